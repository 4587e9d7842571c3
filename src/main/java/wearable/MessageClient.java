/*
 * Abstract GoogleApi client, bound like CapabilityClient to Wearable.API with default options. It
 * sends a byte message to a node on a path and registers receivers filtered by Uri. Results come
 * back as Tasks, and RpcService answers a request with a Task of bytes or null.
 */
package wearable;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public abstract class MessageClient extends GoogleApi<Wearable.WearableOptions> {
    public MessageClient(@RecentlyNonNull Context context, @RecentlyNonNull GoogleApi.Settings settings) {
        super(context, Wearable.API, Wearable.WearableOptions.DEFAULT_OPTIONS, settings);
    }

    /**
     * Undo with removeListener, passing the same listener object.
     */
    @RecentlyNonNull
    public abstract Task<Void> addListener(@RecentlyNonNull OnMessageReceivedListener listener, @RecentlyNonNull Uri uri, int filterType);

    @RecentlyNonNull
    public abstract Task<Boolean> removeListener(@RecentlyNonNull OnMessageReceivedListener listener);

    /**
     * Unlike nodeId and path, data carries no null annotation.
     */
    @RecentlyNonNull
    public abstract Task<Integer> sendMessage(@RecentlyNonNull String nodeId, @RecentlyNonNull String path, byte[] data);

    /**
     * A service may return null instead of a task.
     */
    public interface RpcService {
        @RecentlyNullable
        Task<byte[]> onRequest(@RecentlyNonNull String nodeId, @RecentlyNonNull String path, @RecentlyNonNull byte[] request);
    }

    /**
     * Implementers must handle onMessageReceived from MessageListener.
     */
    public interface OnMessageReceivedListener extends MessageListener {}
}
