// Stands in for the wearable library's MessageClient implementation; hands every call on to the data-layer stand-in's MessageClient.
package c.a.a.a.h.p;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.Wearable;

public class MessageClientImpl extends wearable.MessageClient {

    public MessageClientImpl(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    @Override
    public Task<Void> addListener(wearable.MessageClient.OnMessageReceivedListener listener, Uri uri, int filterType) {
        return Wearable.getMessageClient(getApplicationContext()).addListener(new Forward(listener), uri, filterType);
    }

    @Override
    public Task<Boolean> removeListener(wearable.MessageClient.OnMessageReceivedListener listener) {
        return Wearable.getMessageClient(getApplicationContext()).removeListener(new Forward(listener));
    }

    @Override
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Wearable.getMessageClient(getApplicationContext()).sendMessage(nodeId, path, data);
    }

    /**
     * Adapts the data layer's event to wearable.MessageEvent; equal to any Forward of the same
     * listener, so a new one removes the registered one.
     */
    private static final class Forward implements MessageClient.OnMessageReceivedListener {
        private final wearable.MessageClient.OnMessageReceivedListener listener;

        Forward(wearable.MessageClient.OnMessageReceivedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onMessageReceived(com.google.android.gms.wearable.MessageEvent event) {
            listener.onMessageReceived(new wearable.MessageEvent() {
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
            return other instanceof Forward && ((Forward) other).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }
}
