package wearable;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/**
 * Every instance is bound to Wearable.API with DEFAULT_OPTIONS, so callers pick only the context
 * and settings.
 */
public abstract class NodeClient extends c.a.a.a.c.i.e<Wearable.WearableOptions> {
    public NodeClient(@RecentlyNonNull Context context, @RecentlyNonNull GoogleApi.Settings settings) {
        super(
                context,
                Wearable.API,
                Wearable.WearableOptions.DEFAULT_OPTIONS,
                settings);
    }

    @RecentlyNonNull
    public abstract Task<Void> sendAsset(@RecentlyNonNull NodeCallbacks nodeCallbacks, @RecentlyNonNull Uri uri, int i);

    @RecentlyNonNull
    public abstract Task<NodeInfo> fetchNodeById(@RecentlyNonNull String nodeId, int requestFlags);

    @RecentlyNonNull
    public abstract Task<Boolean> unregisterListener(@RecentlyNonNull NodeCallbacks nodeCallbacks);

    /**
     * Implementers must handle onNodeConnected from ConnectionListener.
     */
    public interface NodeCallbacks extends WearableCallbacks.ConnectionListener {}
}
