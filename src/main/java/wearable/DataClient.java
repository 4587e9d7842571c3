package wearable;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

public abstract class DataClient extends c.a.a.a.c.i.e<Wearable.WearableOptions> {
    public DataClient(@RecentlyNonNull Context context, @RecentlyNonNull GoogleApi.Settings settings) {
        super(context, Wearable.API, Wearable.WearableOptions.DEFAULT_OPTIONS, settings);
    }

    @RecentlyNonNull
    public abstract Task<Void> sendAsset(@RecentlyNonNull MessageCallbacks messageCallbacks, @RecentlyNonNull Uri uri, int i);

    @RecentlyNonNull
    public abstract Task<Boolean> removeListener(@RecentlyNonNull MessageCallbacks messageCallbacks);

    /**
     * Unlike nodeId and path, data carries no null annotation.
     */
    @RecentlyNonNull
    public abstract Task<Integer> sendMessage(@RecentlyNonNull String nodeId, @RecentlyNonNull String path, byte[] data);

    /**
     * A responder may return null instead of a task.
     */
    public interface MessageResponder {
        @RecentlyNullable
        Task<byte[]> respond(@RecentlyNonNull String id, @RecentlyNonNull String path, @RecentlyNonNull byte[] data);
    }

    /**
     * Implementers must handle onMessageReceived from MessageListener.
     */
    public interface MessageCallbacks extends MessageListener {}
}
