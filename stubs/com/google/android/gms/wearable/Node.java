// Stands in for the wearable data layer's Node: a connected peer's id and whether it is nearby.
package com.google.android.gms.wearable;

import java.util.Set;

/**
 * Unlike the real Node, which is an interface, this has no getDisplayName.
 */
public final class Node {
    private final String id;
    private final boolean nearby;
    final Set<String> capabilities;

    Node(String id, boolean nearby, Set<String> capabilities) {
        this.id = id;
        this.nearby = nearby;
        this.capabilities = capabilities;
    }

    public String getId() {
        return id;
    }

    public boolean isNearby() {
        return nearby;
    }

    @Override
    public String toString() {
        return "Node{" + id + ", nearby=" + nearby + "}";
    }
}
