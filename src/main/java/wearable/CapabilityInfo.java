/*
 * Read-only view of one capability: its name and the set of nodes that report it.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

import java.util.Set;

public interface CapabilityInfo {
    @RecentlyNonNull
    String getName();

    /**
     * As a Set, this holds no duplicate nodes under equals.
     */
    @RecentlyNonNull
    Set<Node> getNodes();
}
