package wearable;

import androidx.annotation.RecentlyNonNull;

import java.util.Set;

public interface NodeInfo {
    @RecentlyNonNull
    String getNodeId();

    /**
     * As a Set, this holds no duplicate states under equals.
     */
    @RecentlyNonNull
    Set<ConnectionState> getConnections();
}
