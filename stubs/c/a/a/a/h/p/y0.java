// Stands in for the wearable library's DataClient implementation; hands every call on to the data-layer stand-in's MessageClient.
package c.a.a.a.h.p;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

public class y0 extends wearable.DataClient {

    public y0(Context context, c.a.a.a.c.i.e.a_2 settings) {
        super(context, settings);
    }

    @Override
    public c.a.a.a.g.g<Void> sendAsset(MessageCallbacks messageCallbacks, Uri uri, int i) {
        return new c.a.a.a.g.g<>(Wearable.getMessageClient(context).addListener(new Forward(messageCallbacks), uri, i));
    }

    @Override
    public c.a.a.a.g.g<Boolean> removeListener(MessageCallbacks messageCallbacks) {
        return new c.a.a.a.g.g<>(Wearable.getMessageClient(context).removeListener(new Forward(messageCallbacks)));
    }

    @Override
    public c.a.a.a.g.g<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return new c.a.a.a.g.g<>(Wearable.getMessageClient(context).sendMessage(nodeId, path, data));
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
