/*
 * Opens an insecure L2CAP connection-oriented channel to a peer on a background IO thread and
 * reports the outcome through a ConnectionCallback. connect creates a socket for the device
 * address and PSM through createSocket, then connects it with connectSocket for up to two
 * attempts. On success it also opens an LE GATT connection to the same device and hands both the
 * socket and the GATT handle to onConnected. Failures along the way end in onDisconnected with a
 * Connection carrying only the classic address, after which the socket is closed.
 */
package bluetooth.l2cap;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;

import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import c.b.a.a.c0.device.DeviceInfo;
import app.log.DsLogger;
import bluetooth.connection.Connection;
import bluetooth.connection.ConnectionCallback;

import java.io.IOException;

public class CocClient {

    /**
     * Called before each connect attempt, because a discovery in progress slows connection setup.
     */
    public static void cancelDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }
    }

    public static void connect(DeviceInfo info, int psm, String btMac,
                               ConnectionCallback callback) {
        // Everything runs on the IO executor, so the caller returns at once and the callbacks fire
        // on that thread.
        ExecutorUtil.executeOnIO(() -> {
            BluetoothSocket socket = null;
            Connection conn;
            String bleMac = null;
            boolean connected = false;
            // At most two attempts. The loop stops early on success, on a null address, or when no
            // socket can be created.
            for (int retry = 0; retry < 2; retry++) {
                // The address is read from info again on every attempt.
                bleMac = info.name;
                if (bleMac == null) {
                    DsLogger.warn("CocClient", "connect", "null bleMac");
                    break;
                }
                socket = createSocket(bleMac, psm);
                if (socket == null) {
                    break;
                }
                connected = connectSocket(socket);
                if (connected) {
                    break;
                }
                // A failed attempt's socket is closed before the next one replaces it.
                try {
                    socket.close();
                } catch (IOException e) {
                    DsLogger.debug("CocClient", "connect", e.getMessage());
                }
            }
            // If an IOException arises while building or delivering the connected result, control
            // falls through to onDisconnected and the socket is closed.
            if (connected) {
                try {
                    BluetoothGatt gatt = connectGatt(socket.getRemoteDevice());
                    DsLogger.info("CocClient", "connect",
                            "ok " + DsLogger.maskMac(bleMac) + "/" + psm +
                                    ", btMac = " + DsLogger.maskMac(btMac));
                    callback.onConnected(new Connection
                            (1, btMac, socket, gatt));
                    return;
                } catch (IOException e) {
                    DsLogger.warn("CocClient", "connect", e.getMessage());
                }
                conn = new Connection(1, btMac);
            } else {
                DsLogger.debug("CocClient", "connect",
                        "fail" + DsLogger.maskMac(bleMac) + "/" + psm +
                                ", btMac = " + DsLogger.maskMac(btMac));
                conn = new Connection(1, btMac);
            }
            // Reached on every path that did not return above.
            callback.onDisconnected(conn);
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    DsLogger.debug("CocClient", "connect", e.getMessage());
                }
            }
        });
    }

    /**
     * Blocks until connected. An IOException is logged and returned as false so that connect can
     * retry.
     */
    public static boolean connectSocket(BluetoothSocket socket) {
        cancelDiscovery();
        try {
            socket.connect();
        } catch (IOException e) {
            DsLogger.warn("CocClient", "connect", "IOException : " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Makes a direct connection (autoConnect false) over the LE transport, allowing the 1M, 2M and
     * coded PHYs; the callback only logs connected and disconnected transitions. Returns null for
     * a null device.
     */
    public static BluetoothGatt connectGatt(BluetoothDevice device) {
        if (device == null) {
            return null;
        }
        DsLogger.debug("CocClient", "connectGatt", DsLogger.maskMac(device.getAddress()));
        return device.connectGatt(AppContext.getContext(), false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                int newState) {
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        DsLogger.info("CocClient", "connectGatt", "CONNECTED : " +
                                DsLogger.maskMac(gatt.getDevice().getAddress()));
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        DsLogger.info("CocClient", "connectGatt", "DISCONNECTED : " +
                                DsLogger.maskMac(gatt.getDevice().getAddress()) + ", status=" + status);
                        break;
                    default:
                        break;
                }
            }
        }, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK
                | BluetoothDevice.PHY_LE_2M_MASK | BluetoothDevice.PHY_LE_CODED_MASK);
    }

    /**
     * Returns null when no adapter exists or channel creation throws IOException. The returned
     * socket is not yet connected.
     */
    public static BluetoothSocket createSocket(String bleMac, int psm) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            DsLogger.warn("CocClient", "getBluetoothSocket", "fail to get bluetoothAdapter");
            return null;
        }
        BluetoothDevice device = adapter.getRemoteDevice(bleMac);
        if (device == null) {
            DsLogger.warn("CocClient", "getBluetoothSocket", "fail to get bluetoothDevice");
            return null;
        }
        BluetoothSocket socket;
        try {
            socket = device.createInsecureL2capChannel(psm);
        } catch (IOException e) {
            DsLogger.warn("CocClient", "getBluetoothSocket", "IOException : " + e.getMessage());
            return null;
        }
        DsLogger.debug("CocClient", "getBluetoothSocket", "ok to create L2capChannel");
        return socket;
    }
}
