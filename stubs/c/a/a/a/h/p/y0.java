// Stands in for the wearable library's DataClient implementation; hands every call on to the data-layer stand-in's MessageClient.
package c.a.a.a.h.p;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

public class y0 extends wearable.DataClient {

    public y0(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    @Override
    public Task<Void> sendAsset(MessageCallbacks messageCallbacks, Uri uri, int i) {
        return Wearable.getMessageClient(context).addListener(new Forward(messageCallbacks), uri, i);
    }

    @Override
    public Task<Boolean> removeListener(MessageCallbacks messageCallbacks) {
        return Wearable.getMessageClient(context).removeListener(new Forward(messageCallbacks));
    }

    @Override
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.getMessageClient(context).sendMessage(nodeId, path, data);
    }

    /**
     * Adapts the data layer's event to wearable.MessageEvent; equal to any Forward of the same
     * callbacks, so a new one removes the registered one.
     */
    private static final class Forward implements MessageClient.OnMessageReceivedListener {
        private final MessageCallbacks callbacks;

        Forward(MessageCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onMessageReceived(com.google.android.gms.wearable.MessageEvent event) {
            callbacks.onMessageReceived(new wearable.MessageEvent() {
                @Override
                public String getPath() {
                    return event.getPath();
                }

                @Override
                public byte[] getData() {
                    return event.getData();
                }
            });
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Forward && ((Forward) other).callbacks == callbacks;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(callbacks);
        }
    }
}
