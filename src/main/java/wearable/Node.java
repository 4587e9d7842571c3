/*
 * Minimal node view: a non-null id and whether the node is nearby.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

public interface Node {
    @RecentlyNonNull
    String getId();

    /**
     * A primitive flag, so the nearby state is never null.
     */
    boolean isNearby();
}
