/*
 * Non-null id and non-null name that describe a peer.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

public interface PeerInfo {
    @RecentlyNonNull
    String getId();

    @RecentlyNonNull
    String getName();
}
