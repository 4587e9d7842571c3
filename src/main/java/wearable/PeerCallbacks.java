package wearable;

@Deprecated
public interface PeerCallbacks {
    @Deprecated
    void onConnected(ConnectionState peer);

    @Deprecated
    void onDisconnected(ConnectionState peer);
}
