/*
 * Hosts one insecure L2CAP channel listener held in static fields and passes each accepted client
 * socket to the currently registered ConnectionCallback. open starts listening on a
 * system-assigned PSM and hands acceptClient to ServerRunner; a repeated open only replaces the
 * callback. close shuts the listener and clears both fields. getPsm exposes the PSM that peers
 * connect to, or -1 when nothing is listening.
 */
package bluetooth.l2cap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import app.log.DsLogger;
import bluetooth.connection.Connection;
import bluetooth.connection.ConnectionCallback;
import bluetooth.connection.ServerRunner;

import java.io.IOException;

public class CocServer {

    /**
     * Null while not listening. Each method copies it into a local first, so a concurrent close
     * cannot null it between the check and the use.
     */
    public static BluetoothServerSocket serverSocket;
    /**
     * Read after each accept, so a callback replaced by a later open receives the next client.
     */
    public static ConnectionCallback consumer;

    /**
     * Blocks in accept until a client arrives, and an IOException from accept propagates to the
     * caller. With no consumer registered, the client socket is closed and false is returned.
     */
    public static boolean acceptClient() throws IOException {
        BluetoothServerSocket server = serverSocket;
        if (server == null) {
            DsLogger.warn("CocServer", "acceptClient", "missing BluetoothServerSocket");
            return false;
        }
        BluetoothSocket socket = server.accept();
        ConnectionCallback target = consumer;
        if (target == null) {
            DsLogger.warn("CocServer", "acceptClient",
                    "close - no consumer to communicate with client");
            socket.close();
            return false;
        }
        DsLogger.debug("CocServer", "acceptClient",
                "client is connected, socket=" + socket);
        // This Connection carries only the accepted socket, with no address and no GATT handle.
        target.onConnected(new Connection(1,
                null, socket, null));
        return true;
    }

    /**
     * Does nothing when not listening. The fields are reset even if closing the socket throws.
     */
    public static void close() {
        BluetoothServerSocket server = serverSocket;
        if (server == null) {
            return;
        }
        DsLogger.info("CocServer", "close", "");
        try {
            server.close();
        } catch (IOException e) {
            DsLogger.warn("CocServer", "close", "IOException : " + e.getMessage());
        }
        serverSocket = null;
        consumer = null;
    }

    public static int getPsm() {
        BluetoothServerSocket server = serverSocket;
        if (server == null) {
            return -1;
        }
        return server.getPsm();
    }

    /**
     * If already listening, only the consumer is replaced and the existing PSM is kept. Otherwise
     * the socket field is set before the accept loop starts, so that acceptClient finds it.
     */
    public static boolean open(ConnectionCallback callback) {
        BluetoothServerSocket server = serverSocket;
        if (server != null) {
            int psm = server.getPsm();
            consumer = callback;
            DsLogger.infoWithBuffer("CocServer", "open", "already run at " + psm);
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            DsLogger.warnWithBuffer("CocServer", "open", "null bluetoothAdapter");
            return false;
        }
        try {
            server = adapter.listenUsingInsecureL2capChannel();
            serverSocket = server;
        } catch (IOException e) {
            DsLogger.warnWithBuffer("CocServer", "open", "IOException : " + e.getMessage());
            return false;
        }
        DsLogger.infoWithBuffer("CocServer", "open", "listen L2capChannel " + server.getPsm());
        consumer = callback;
        ServerRunner.serve(CocServer::acceptClient);
        return true;
    }
}
