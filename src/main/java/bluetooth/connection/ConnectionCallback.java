/*
 * Receives a Connection when it is established and again when it drops.
 */
package bluetooth.connection;

public interface ConnectionCallback {
    void onConnected(Connection c);
    void onDisconnected(Connection c);
}
