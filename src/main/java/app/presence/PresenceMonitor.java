/*
 * Decides when known devices count as lost and reports each loss to the listener. DomainHolder
 * holds the known devices, and this class keeps per-device timers as delayed messages on a
 * main-looper Handler. There is one message kind for mobile devices (type 1) and one for BLE
 * beacons (type 3). checkTimeouts arms the timers and stopMonitoring or stop clear them. Every
 * report goes through notifyDeviceLost, which cancels that device's pending timer before calling
 * the listener.
 */
package app.presence;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class PresenceMonitor {
    private static final String TAG = "PresenceMonitor";
    private static final int TYPE_DEVICE = 1;
    private static final int TYPE_BLE_BEACON = 3;
    private static final int MSG_MOBILE_DEVICE_LOST = 1001;
    private static final int MSG_BEACON_DEVICE_LOST = 1002;

    public final Consumer<DeviceInfo> listener;
    /**
     * Runs on the main thread, so timer-driven reports reach the listener there; direct calls to
     * notifyDeviceLost run on the caller's thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_MOBILE_DEVICE_LOST:
                case MSG_BEACON_DEVICE_LOST:
                    notifyDeviceLost((DeviceInfo) msg.obj);
                    break;
            }
        }
    };

    public PresenceMonitor(Consumer<DeviceInfo> listener) {
        this.listener = listener;
    }

    public final void notifyAllDevicesLost() {
        Collection<DeviceInfo> knownList = DomainHolder.getKnownDevices();
        if (knownList.size() > 0) {
            DsLogger.debug(TAG, "generateOnDeviceLost", "size " + knownList.size());
            for (DeviceInfo device : knownList) {
                notifyDeviceLost(device);
            }
        }
    }

    public void refreshDiscoveredList() {
        DsLogger.info(TAG, "onAccountDeviceChanged", "refresh Discovered list");
        refreshDevices();
    }

    public void onDeviceRemoved(DeviceInfo removedDevice) {
        if (DomainHolder.isKnown(removedDevice)) {
            notifyDeviceLost(removedDevice);
        }
    }

    /**
     * Check if ranged devices are gone
     */
    public void checkTimeouts(int deviceType) {
        Collection<DeviceInfo> devices = DomainHolder.getKnownDevices();
        if (devices.isEmpty()) {
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();
        // Mobile devices get 12640 ms and beacons 20000 ms; any other type uses the mobile value.
        long lostTimeout = 12640;
        if (deviceType == TYPE_BLE_BEACON) {
            lostTimeout = 20000;
        }

        for (DeviceInfo device : devices) {
            if (device.deviceType != deviceType) {
                continue;
            }

            // Both times are SystemClock.elapsedRealtime milliseconds, the clock
            // scheduleDeviceLost stamps. Example: a beacon stamped 25000 ms ago gives diff 25000
            // >= 20000 and is reported now; a mobile seen 5000 ms ago gets a new 12640 ms timer.
            long diff = currentTime - device.timestamp;
            // seen recently enough: wait another full interval before reporting it lost
            if (diff < lostTimeout) {
                device.rawBytes = null;
                scheduleDeviceLost(device, lostTimeout);
            } else {
                notifyDeviceLost(device);
            }
        }
    }

    public final void refreshDevices() {
        stopMonitoring(TYPE_DEVICE);
        // Iterates a copy because the loop removes and re-adds entries in DomainHolder.
        List<DeviceInfo> knownDevices = new ArrayList<>(DomainHolder.getKnownDevices());
        for (DeviceInfo knownDevice : knownDevices) {
            if (knownDevice.deviceType != TYPE_DEVICE) {
                continue;
            }

            DeviceInfo device = DomainHolder.getMobile(knownDevice.address);
            // still present: re-register it, otherwise report it lost
            if (device != null) {
                // Removing then adding swaps in the instance DomainHolder.getMobile returned for
                // that address.
                DomainHolder.removeKnownDevice(device);
                DomainHolder.addKnownDevice(device);
            } else {
                notifyDeviceLost(knownDevice);
            }
        }
        // Re-arms the mobile timers that stopMonitoring cleared at the start.
        checkTimeouts(TYPE_DEVICE);
    }

    public void stop() {
        // Passing null removes every pending message of both kinds before the final loss reports,
        // so no timer fires after stop.
        handler.removeCallbacksAndMessages(null);
        notifyAllDevicesLost();
    }

    public void stopMonitoring(int deviceType) {
        DsLogger.info(TAG, "stopMonitoring", "deviceType:" + deviceType);
        if (deviceType == TYPE_DEVICE) {
            handler.removeMessages(MSG_MOBILE_DEVICE_LOST);
        } else if (deviceType == TYPE_BLE_BEACON) {
            handler.removeMessages(MSG_BEACON_DEVICE_LOST);
        }
    }

    public void removeDeviceMessage(DeviceInfo device) {
        int type = MSG_MOBILE_DEVICE_LOST;
        if (device.deviceType == TYPE_DEVICE) {
            type = MSG_MOBILE_DEVICE_LOST;
        } else if (device.deviceType == TYPE_BLE_BEACON) {
            type = MSG_BEACON_DEVICE_LOST;
        } else {
            return;
        }
        handler.removeMessages(type, device);
    }

    public void scheduleDeviceLost(DeviceInfo device, long delay) {
        int type = MSG_MOBILE_DEVICE_LOST;
        if (device.deviceType == TYPE_BLE_BEACON) {
            type = MSG_BEACON_DEVICE_LOST;
        }

        // The timestamp is reset to now, so the next checkTimeouts measures age from this
        // scheduling, not from the last sighting.
        device.timestamp = SystemClock.elapsedRealtime();
        // Handler.removeMessages matches the object by identity, so at most one loss timer per
        // device instance and kind is pending.
        handler.removeMessages(type, device);
        Message msg = handler.obtainMessage();
        msg.what = type;
        msg.obj = device;
        handler.sendMessageDelayed(msg, delay);
    }

    public final void notifyDeviceLost(DeviceInfo device) {
        // Cancelling first keeps a pending timer from reporting the same device a second time.
        removeDeviceMessage(device);
        listener.accept(device);
    }
}
