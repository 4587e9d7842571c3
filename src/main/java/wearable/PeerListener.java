/*
 * Deprecated callback that receives the list of peer Nodes on change.
 */
package wearable;

import java.util.List;

@Deprecated
public interface PeerListener {
    @Deprecated
    void onPeersChanged(List<Node> peers);
}
