/*
 * Adds three extra conditions to the inherited screen and Bluetooth checks: a non-idle call, a UI
 * mode other than the watch face, or a now-is-convenient update-lock signal. Any one of them, with
 * the screen on and Bluetooth on, lets onUpdate start scanning and, once setDevices has run, send
 * the pending devices again. The receiver for the UI-mode and update-lock broadcasts is registered
 * in onStart and removed in onStop only when a telephony service exists.
 */
package app.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import app.broadcast.AppContext;
import app.broadcast.ByteUtils;
import app.log.DsLogger;

public class WearDiscoveryHelper extends BluetoothDiscoveryHelper {
    public boolean callNotIdle;
    public boolean nowIsConvenient;
    public boolean uiModeNotWatchFace;

    public final BroadcastReceiver uiModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if ("com.samsung.android.wearable.sysui.action.CHANGE_UI_MODE".equals(intent.getAction())) {
                    // Any UI mode except MODE_WATCH_FACE, including a missing extra, counts as not
                    // watch face.
                    WearDiscoveryHelper.this.uiModeNotWatchFace = !"MODE_WATCH_FACE".equals(intent.getStringExtra("uiMode"));
                    DsLogger.debug("BluetoothDiscoveryHelper", "onReceive", "IsNotWatchFaceUiMode : " + WearDiscoveryHelper.this.uiModeNotWatchFace);
                    WearDiscoveryHelper.this.onUpdate();
                } else if ("android.os.UpdateLock.UPDATE_LOCK_CHANGED".equals(intent.getAction())) {
                    // A missing extra reads as false.
                    WearDiscoveryHelper.this.nowIsConvenient = intent.getBooleanExtra("nowisconvenient", false);
                    DsLogger.debug("BluetoothDiscoveryHelper", "onReceive", "NIS : " + WearDiscoveryHelper.this.nowIsConvenient);
                    WearDiscoveryHelper.this.onUpdate();
                }
            }
        }
    };
    /**
     * Resolved once at construction; when null, onStart skips the receiver and treats the call and
     * UI-mode conditions as met.
     */
    public final TelephonyManager telephonyManager = ((TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE));

    public static final class WearDiscoveryHelperHolder {
        public static final WearDiscoveryHelper INSTANCE = new WearDiscoveryHelper();

        public static WearDiscoveryHelper getInstance() {
            return INSTANCE;
        }
    }

    public static WearDiscoveryHelper getInstance() {
        return WearDiscoveryHelperHolder.getInstance();
    }

    @Override
    public void onStart() {
        if (this.telephonyManager != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.samsung.android.wearable.sysui.action.CHANGE_UI_MODE");
            filter.addAction("android.os.UpdateLock.UPDATE_LOCK_CHANGED");
            AppContext.getContext().registerReceiver(this.uiModeReceiver, filter);
            // Only a watch shows a watch face; it waits for its UI-mode broadcast.
            this.uiModeNotWatchFace = !ByteUtils.isWatch();
            return;
        }
        // Without telephony both flags are forced true, so only the screen and Bluetooth decide in
        // onUpdate.
        this.uiModeNotWatchFace = true;
        this.callNotIdle = true;
    }

    @Override
    public void onStop() {
        if (this.telephonyManager != null) {
            AppContext.getContext().unregisterReceiver(this.uiModeReceiver);
        }
    }

    public void onCallStateChanged(int state) {
        // Ringing and off-hook both count as not idle.
        this.callNotIdle = state != TelephonyManager.CALL_STATE_IDLE;
        DsLogger.debug("BluetoothDiscoveryHelper", "onCallStateChanged", "IsNotCallIdle : " + this.callNotIdle);
        onUpdate();
    }

    @Override
    public void onUpdate() {
        if (this.screenInteractive && this.bluetoothEnabled && (this.callNotIdle || this.uiModeNotWatchFace || this.nowIsConvenient)) {
            startScan();
            if (this.started) {
                // Sends the last device set again; if it is null, applyDevices only writes null
                // back to pendingDevices.
                applyDevices(this.pendingDevices);
            }
        }
    }
}
