/*
 * Holds one action's request callback, an optional message callback, a label and an enabled flag.
 * The Builder gathers the callback, label and flag. Both constructors route through assign, and on
 * those paths the message callback is always null. The label starts empty and enabled starts
 * false.
 */
package app.welnetix.buds;

import android.os.Bundle;
import android.os.Message;

public class ActionRequest {
    public RequestCallback callback;
    public MessageCallback messageCallback;
    public boolean enabled;
    public String label = "";

    public interface MessageCallback {
        int handle(Message message);
    }

    public interface RequestCallback {
        int onRequest(int appId, Bundle bundle);
    }

    public static final class Builder {
        public RequestCallback callback;
        public boolean enabled;
        public String label;

        public Builder() {
            this.label = "";
        }

        public ActionRequest build() {
            // build returns null instead of throwing when no callback was set, so callers must
            // check its result.
            if (this.callback == null) {
                return null;
            }
            return new ActionRequest(this.callback, this.label, this.enabled);
        }

        public Builder enable() {
            this.enabled = true;
            return this;
        }

        public Builder setCallback(RequestCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }
    }

    public RequestCallback getCallback() {
        return this.callback;
    }

    public MessageCallback getMessageCallback() {
        return this.messageCallback;
    }

    public String getLabel() {
        return this.label;
    }

    public ActionRequest(RequestCallback callback, String label) {
        assign(callback, null, label, false);
    }

    public ActionRequest(RequestCallback callback, String label, boolean enabled) {
        assign(callback, null, label, enabled);
    }

    /**
     * assign is final, so the constructors that call it can never reach a subclass override.
     */
    public final void assign(RequestCallback callback, MessageCallback messageCallback, String label, boolean enabled) {
        this.callback = callback;
        this.messageCallback = messageCallback;
        this.label = label;
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
