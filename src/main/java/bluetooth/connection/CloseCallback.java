/*
 * Single notification fired by DataChannel.close, which then drops its reference.
 */
package bluetooth.connection;

public interface CloseCallback {
    void onClosed();
}
