/*
 * Pairs a Connection with one-shot close notifications: close shuts the connection, calls the
 * CloseCallback, then passes the connection's common name to the Consumer.
 */
package bluetooth.connection;

import app.log.DsLogger;

import java.util.function.Consumer;

public class DataChannel {
    public String tag;
    public Connection connection;
    public CloseCallback closeListener;
    public Consumer<String> closeCallback;
    public int state;

    public void close(){
        DsLogger.debug(tag, "close", "");
        state = 0;
        connection.close();
        // Each listener is cleared after it fires, so a repeated close still closes the connection
        // but notifies no one.
        if(closeListener != null){
            closeListener.onClosed();
            closeListener = null;
        }
        if(closeCallback != null){
            closeCallback.accept(connection.getCommonName());
            closeCallback = null;
        }
    }

    @Override
    public String toString() {
        return "DataChannel{" +
                ", S=" + state +
                ", " + connection.toString() +
                '}';
    }
}
