/*
 * Holds one link to a peer: its streams, transport object, optional GATT handle, and the key
 * material and auth state that other code stores on it. The socket constructor takes its streams
 * from a BluetoothSocket. The address-only constructor uses a bare Object as transport and leaves
 * alarmManager null, in which case the timeout methods do nothing. startTimeout and cancelTimeout
 * arm and disarm a 20-second alarm on the UI thread, and a fired alarm closes the connection on
 * the computation executor.
 */
package bluetooth.connection;

import android.app.AlarmManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyPair;

public class Connection {
    public String address;
    public byte[] sessionKey;
    public KeyPair localKeyPair;
    public String commonName;
    public int type, authState;

    public InputStream inputStream;
    public OutputStream outputStream;

    /**
     * A BluetoothSocket, or a bare Object from the address-only constructor; close and
     * describeTransport choose their work by its runtime class.
     */
    public final Object transport;
    public BluetoothGatt gatt;

    public boolean timeoutArmed;
    public AlarmManager alarmManager;
    public boolean open;

    /**
     * With a null handler the alarm calls back on the main looper, so the blocking close is moved
     * to the computation executor; the flag is cleared first because a fired alarm needs no
     * cancel.
     */
    public AlarmManager.OnAlarmListener timeoutListener = () -> {
        timeoutArmed = false;
        ExecutorUtil.executeOnComputation(() -> {
            DsLogger.info(TAG, "onAlarm", "Connection timeout");
            close();
        });
    };

    private static final String TAG = "Connection";
    public Connection(int type, String address, final BluetoothSocket socket, final BluetoothGatt gatt) throws IOException {
        this.transport = socket;
        this.inputStream = socket.getInputStream();
        this.outputStream = socket.getOutputStream();
        this.gatt = gatt;
        // initialize runs after the streams are taken, so a failing getInputStream or
        // getOutputStream throws before the connection is marked open.
        initialize(type, address);
    }

    public Connection(int type, String address){
        this.type = type;
        this.address = address;
        this.transport = new Object();
        this.open = true;
    }

    public final void initialize(int type, String address){
        this.type = type;
        this.address = address;
        this.alarmManager = (AlarmManager)AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
        this.open = true;
    }

    public static String describeTransport(Object transport) {
        if(transport instanceof BluetoothSocket){
            String address = ((BluetoothSocket) transport).getRemoteDevice().getAddress();
            return DsLogger.maskMac(address);
        } else if(transport instanceof Socket){
            Socket s = (Socket) transport;
            return DsLogger.maskAddress(s.getInetAddress()) + ",port=" + DsLogger.maskPid(s.getPort()) + ",localPort=" + DsLogger.maskPid(s.getLocalPort());
        }
        return "";
    }

    public synchronized void close(){
        // Later calls return at once, so the timeout and DataChannel can both call close without
        // repeating the teardown.
        if(!open) return;

        DsLogger.debug(TAG, "close", this.toString());
        authState = 0;
        // open is cleared before any I/O, so a close that throws partway still counts as done.
        open = false;

        if(timeoutArmed) {
            if(alarmManager != null){
                alarmManager.cancel(timeoutListener);
                timeoutArmed = false;
            }
        }

        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (outputStream != null) {
                outputStream.close();
                outputStream = null;
            }
            // Only type 1 closes the Bluetooth socket and GATT; an IOException at any step skips
            // the steps after it.
            if(type == 1 && transport instanceof BluetoothSocket){
                ((BluetoothSocket) transport).close();

                // disconnect GATT
                if (gatt != null) {
                    DsLogger.debug(TAG, "close", "GATT disconnect & close");
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
            } else if(transport instanceof Socket) {
                ((Socket) transport).close();
            }
        } catch (IOException e) {
            DsLogger.warn(TAG, "close", "IOException : " + e.getMessage());
        }
    }

    public String getAddress() {
        return address;
    }

    public int getAuthState() {
        return authState;
    }

    public String getCommonName() {
        return commonName;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public KeyPair getLocalKeyPair() {
        return localKeyPair;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public int getType() {
        return type;
    }

    public void setAddress(String address) {
        DsLogger.debug(TAG, "setAddress", DsLogger.maskMac(address));
        this.address = address;
    }

    public void setAuthState(int newState) {
        DsLogger.debug(TAG, "setAuthState", authState + " to " + newState);
        this.authState = newState;
    }

    public void setCommonName(final String commonName) {
        this.commonName = commonName;
    }

    public void setLocalKeyPair(KeyPair keyPair) {
        DsLogger.debug(TAG, "setLocalKeyPair", "set new KeyPair");
        localKeyPair = keyPair;
    }

    public void setSessionKey(byte[] sessionKey) {
        DsLogger.debug(TAG, "setSessionKey", "set new sessionKey");
        this.sessionKey = sessionKey;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String toString() {
        // Address and transport pass through DsLogger masking before they reach the string.
        return "Connection{" + "T=" + type + (commonName != null ? ", CN="+commonName : "") + ", E=" + authState + ", A=" + DsLogger.maskMac(address) + '\'' + ", S=" + describeTransport(transport) + '}';
    }

    /**
     * Runs on the UI thread, like startTimeout and the keep check that decides it, so a start
     * decided before a keep request cannot run after that request's cancel.
     */
    public void cancelTimeout(){
        ExecutorUtil.runOnUiThread(() -> {
            if(alarmManager != null){
                if(timeoutArmed) {
                    alarmManager.cancel(timeoutListener);
                    timeoutArmed = false;
                }
            }
        });
    }

    public void startTimeout(){
        ExecutorUtil.runOnUiThread(() -> {
            if(alarmManager != null) {
                if(timeoutArmed) alarmManager.cancel(timeoutListener);
                // Any pending alarm is replaced, so each call moves the deadline to 20 seconds
                // from now; ELAPSED_REALTIME counts time spent asleep but does not wake the
                // device.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, 20000L + SystemClock.elapsedRealtime(), "MCFDS_CONNECTION_TIMEOUT", timeoutListener, null);
                timeoutArmed = true;
            }
        });
    }
}
