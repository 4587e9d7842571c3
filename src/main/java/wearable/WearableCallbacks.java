package wearable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Result;

/**
 * Both nested interfaces are deprecated along with this container.
 */
@Deprecated
public interface WearableCallbacks {
    @Deprecated
    public interface ConnectionListener {
        void onNodeConnected(@RecentlyNonNull NodeInfo node);
    }

    @Deprecated
    public interface ConnectionInfoResult extends Result {
        @RecentlyNonNull
        NodeInfo fetchNode();
    }
}
