/*
 * Deprecated callbacks for a peer Node connecting or disconnecting.
 */
package wearable;

@Deprecated
public interface PeerCallbacks {
    @Deprecated
    void onConnected(Node peer);

    @Deprecated
    void onDisconnected(Node peer);
}
