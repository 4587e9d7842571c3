package wearable;

import androidx.annotation.RecentlyNonNull;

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
    public interface ConnectionInfoResult extends c.a.a.a.c.i.j {
        @RecentlyNonNull
        NodeInfo fetchNode();
    }
}
