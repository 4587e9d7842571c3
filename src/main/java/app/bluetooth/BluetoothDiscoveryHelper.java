/*
 * Tracks screen and Bluetooth state for discovery clients and turns it into scan and
 * buds-discovery requests to the shared controller. Subclasses supply onStart, onStop and
 * onUpdate. When the screen turns on or Bluetooth is enabled, onBroadcast calls onUpdate to decide
 * on scanning, while screen-off or Bluetooth-off stop the scan directly. Device lists set while
 * either condition is false wait in pendingDevices for a later applyDevices.
 */
package app.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.ArraySet;

import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ExecutorUtil;
import app.broadcast.IntentUtil;
import app.communication.DefaultCommunicationManager;
import app.communication.DiscoveryController;
import app.log.DsLogger;
import c.b.a.a.c0.device.DeviceInfo;

import java.util.function.BiConsumer;

/**
 * Discovery counted by client: the first client added starts listening for screen and Bluetooth
 * broadcasts, and removing the last one stops it. Scan changes are posted to the executor, which
 * reads scanning and controller when the task runs; the stop for the last client runs at once.
 */
public abstract class BluetoothDiscoveryHelper {
    /**
     * Non-null exactly while the broadcast consumers are registered; startInternal and
     * stopInternal use it as the registered flag.
     */
    public BiConsumer<Integer, Intent> callback;
    public final ArraySet<Integer> clientIds = new ArraySet<>();
    public DiscoveryController controller;
    /**
     * The last device set, either held back by setDevices or passed on; each applyDevices task
     * overwrites it when it runs.
     */
    public ArraySet<DeviceInfo> pendingDevices;
    public boolean screenInteractive;
    public boolean bluetoothEnabled;
    /**
     * True only after the controller accepted startDiscovery; it is set and cleared in executor
     * tasks and also cleared directly in stopInternal.
     */
    public boolean scanning;
    /**
     * Set by setDevices and cleared by pauseDiscovery; gates whether stops and updates touch buds
     * discovery.
     */
    public boolean started;

    // Categories 0/1 report the screen going off/on, 20/21 Bluetooth going off/on
    public final void onBroadcast(int category, Intent intent) {
        // Example: category 20 clears bluetoothEnabled and falls through to stopAndNotify, just as
        // category 0 does after clearing screenInteractive; 1 and 21 set their flag and call
        // onUpdate; any other category is ignored.
        if (category != 0) {
            if (category == 1) {
                this.screenInteractive = true;
                onUpdate();
                return;
            }
            if (category == 20) {
                this.bluetoothEnabled = false;
            } else if (category != 21) {
                return;
            } else {
                this.bluetoothEnabled = true;
                onUpdate();
                return;
            }
        } else {
            this.screenInteractive = false;
        }
        stopAndNotify();
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onUpdate();

    /**
     * Only the change from no clients to one starts listening; a duplicate id changes nothing,
     * since the set keeps one copy.
     */
    public void addClient(int clientId) {
        boolean empty = this.clientIds.isEmpty();
        this.clientIds.add(clientId);
        if (empty) {
            startInternal();
        }
    }

    public void removeClient(int clientId) {
        this.clientIds.remove(clientId);
        if (this.clientIds.isEmpty()) {
            stopInternal();
        }
    }

    public void setDevices(ArraySet<DeviceInfo> devices) {
        this.started = true;
        // Devices go out only while both the screen and Bluetooth are on; otherwise they wait in
        // pendingDevices until onUpdate applies them.
        if (this.screenInteractive && this.bluetoothEnabled) {
            applyDevices(devices);
        } else {
            this.pendingDevices = devices;
        }
    }

    /**
     * Null devices skip startBudsDiscovery but still overwrite pendingDevices with null.
     */
    public void applyDevices(ArraySet<DeviceInfo> devices) {
        ExecutorUtil.postDelayed(() -> {
            DiscoveryController discoveryController = controller;
            if (!(discoveryController == null || devices == null)) {
                discoveryController.startBudsDiscovery(devices);
            }
            pendingDevices = devices;
        }, 0L);
    }

    public void startScan() {
        // scanning is checked when the task runs, not when it is posted. A false result from
        // startDiscovery, or a missing controller, leaves scanning false, so a later call can try
        // again.
        ExecutorUtil.postDelayed(() -> {
            if (!scanning) {
                DiscoveryController discoveryController = controller;
                boolean result = false;
                if (discoveryController != null) {
                    result = discoveryController.startDiscovery();
                }
                scanning = result;
            }
        }, 0L);
    }

    public void pauseDiscovery() {
        // Clearing started means later screen-off events and updates leave buds discovery alone
        // until setDevices runs again; this stop is forced.
        this.started = false;
        stopBudsDiscovery(true);
    }

    public void stopBudsDiscovery(boolean force) {
        ExecutorUtil.postDelayed(() -> {
            DiscoveryController discoveryController = controller;
            if (discoveryController != null) {
                discoveryController.stopBudsDiscovery(force);
            }
        }, 0L);
    }

    public final void startInternal() {
        DsLogger.debug("BluetoothDiscoveryHelper", "startInternal", "");
        if (this.controller == null) {
            this.controller = DefaultCommunicationManager.getInstance();
        }
        if (this.callback == null) {
            // The same method reference is registered for categories 0 and 2 and kept, so
            // stopInternal can unregister exactly that instance.
            BiConsumer<Integer, Intent> biConsumer = this::onBroadcast;
            this.callback = biConsumer;
            IntentUtil.addConsumer(0, biConsumer);
            IntentUtil.addConsumer(2, this.callback);
            onStart();
        }
        // Screen and Bluetooth state are read fresh on each start, because stopInternal resets
        // both flags to false.
        PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            this.screenInteractive = powerManager.isInteractive();
        }
        this.bluetoothEnabled = BluetoothUtil.isBluetoothEnabled();
        if (this.screenInteractive && this.bluetoothEnabled) {
            startScan();
        }
    }

    public final void stopInternal() {
        DsLogger.debug("BluetoothDiscoveryHelper", "stopInternal", "");
        if (this.callback != null) {
            IntentUtil.unregisterConsumer(0, this.callback);
            IntentUtil.unregisterConsumer(2, this.callback);
            onStop();
            this.callback = null;
        }
        // Stopped here, not posted: a posted stop would run after scanning and controller are
        // cleared below and find nothing to stop.
        if (this.scanning && this.controller != null) {
            this.controller.stopDiscovery();
        }
        this.screenInteractive = false;
        this.bluetoothEnabled = false;
        this.scanning = false;
        this.controller = null;
    }

    public final void stopAndNotify() {
        stopScan();
        // Buds discovery is stopped only if setDevices has run since the last pause, and unlike
        // pauseDiscovery this stop is not forced.
        if (this.started) {
            stopBudsDiscovery(false);
        }
    }

    public void stopScan() {
        ExecutorUtil.postDelayed(() -> {
            if (scanning) {
                DiscoveryController discoveryController = controller;
                if (discoveryController != null) {
                    discoveryController.stopDiscovery();
                }
                scanning = false;
            }
        }, 0L);
    }
}
