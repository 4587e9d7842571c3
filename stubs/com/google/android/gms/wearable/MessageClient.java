// Stands in for the wearable data layer's MessageClient; hands every call to the WearableHost registry.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {

    MessageClient() {
    }

    /**
     * filterType 0 matches the Uri's path literally, 1 as a prefix; the Uri's host is a node id or
     * "*" for any node. Listeners are called on the main thread.
     */
    public Task<Void> addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
        WearableHost.addListener(WearableHost.messageListeners, listener, uri, filterType);
        // Completes at once, unlike the library's task, which completes after the service takes
        // the listener.
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnMessageReceivedListener listener) {
        return Tasks.forResult(WearableHost.removeListener(WearableHost.messageListeners, listener));
    }

    /**
     * Gives back the request id, or fails with ApiException 4000 (target node not connected).
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return WearableHost.send(nodeId, path, data);
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }
}
