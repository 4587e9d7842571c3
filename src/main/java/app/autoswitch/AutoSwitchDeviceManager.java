/*
 * Tracks which bonded devices have an auto-switch mode and which addresses are connected on A2DP
 * and HFP, and reports changes in the mode counts through AutoSwitchSALogger. start registers
 * dispatchEvent as the consumer for IntentUtil keys 3 and 4, then seeds autoSwitchModes from
 * bonded devices whose address checksum is registered. Later intents are routed by event number to
 * the mode or profile handlers, and updateDeviceCount recomputes the available and enabled counts
 * from the mode map. reset zeroes the counts, empties both profile sets and unregisters the
 * consumer, but leaves the static mode map, which clearAutoSwitchModes empties separately.
 */
package app.autoswitch;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.ArraySet;

import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.IntentUtil;
import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

public class AutoSwitchDeviceManager {
    public final ArraySet<String> a2dpDevices = new ArraySet<>(5);
    public final ArraySet<String> hfpDevices = new ArraySet<>(5);
    /**
     * Because the map is static, every instance shares it. A mode of -1 stays in the map but is
     * not counted.
     */
    public static final HashMap<String, Integer> autoSwitchModes = new HashMap<>(5);
    /**
     * Holds the last reported value; updateDeviceCount sends an event only when the new count
     * differs from it, and likewise for enabledCount.
     */
    public int availableCount;
    public int enabledCount;
    /**
     * Keeping one reference lets unregisterReceivers pass IntentUtil the same object it
     * registered, since a second method reference is not guaranteed to be equal to the first.
     */
    public BiConsumer<Integer, Intent> broadcastReceiver;

    public final void onAutoSwitchModeChanged(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // The mode is -1 when the extra is missing. It is stored anyway, so the device stays in
        // the map but drops out of both counts.
        int newMode = intent.getIntExtra("com.samsung.bluetooth.device.extra.AUTO_SWITCH_MODE", -1);
        if (device != null) {
            String address = device.getAddress();
            DsLogger.info("AutoSwitchDeviceManager", "autoSwitchModeChanged", DsLogger.maskMac(address) + " : " + newMode);
            autoSwitchModes.put(address, newMode);
        }
        // Runs even when the intent has no device, which only logs the unchanged counts.
        updateDeviceCount();
    }

    public final void onDeviceModeEvent(int dsEvent, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Devices that fail hasDeviceTypeValue are ignored entirely, and the counts are not
        // recomputed for them.
        if (device != null && BluetoothUtil.hasDeviceTypeValue(device)) {
            String address = device.getAddress();
            // Event 31 reads the current mode from SemHost; any other event routed here removes
            // the address.
            if (dsEvent == 31) {
                autoSwitchModes.put(address, SemHost.semGetAutoSwitchMode(device));
            } else {
                autoSwitchModes.remove(address);
            }
            updateDeviceCount();
        }
    }

    public final void onProfileEvent(int dsEvent, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device != null) {
            String address = device.getAddress();
            switch (dsEvent) {
                case 41:
                    updateA2dpDevices(address,  true);
                    break;
                case 40:
                    updateA2dpDevices(address, false);
                    break;
                case 43:
                    // Watches are kept out of the HFP set here and in initDevices, but not out of
                    // the A2DP set.
                    if (!BluetoothUtil.isWatchDevice(device)) {
                        updateHfpDevices(address, true);
                    }
                    break;
                case 42:
                    if (!BluetoothUtil.isWatchDevice(device)) {
                        updateHfpDevices(address, false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void clearAutoSwitchModes() {
        autoSwitchModes.clear();
    }

    public int getA2dpDeviceCount() {
        return a2dpDevices.size();
    }

    public int getHfpDeviceCount() {
        return hfpDevices.size();
    }

    /**
     * This one method is the consumer for both IntentUtil keys. Values outside 30 to 32 and 40 to
     * 43 are dropped.
     */
    public final void dispatchEvent(int event, Intent intent) {
        switch (event) {
            case 40:
            case 41:
            case 42:
            case 43:
                onProfileEvent(event, intent);
                break;
            case 32:
                onAutoSwitchModeChanged(intent);
                break;
            case 30:
            case 31:
                onDeviceModeEvent(event, intent);
                break;
            default:
                break;
        }
    }

    /**
     * Replaces both sets instead of merging into them; a null list leaves its set empty, and
     * duplicate addresses collapse into one entry.
     */
    public void initDevices(List<BluetoothDevice> a2dp, List<BluetoothDevice> hfp) {
        DsLogger.info("AutoSwitchDeviceManager", "initDevices", " ");
        a2dpDevices.clear();
        hfpDevices.clear();
        if (a2dp != null) {
            for (BluetoothDevice device : a2dp) {
                a2dpDevices.add(device.getAddress());
            }
        }
        if (hfp != null) {
            for (BluetoothDevice device : hfp) {
                if (!BluetoothUtil.isWatchDevice(device)) {
                    hfpDevices.add(device.getAddress());
                }
            }
        }
    }

    public final void registerReceivers() {
        // Use external variable to add consumer in IntentUtil
        if (broadcastReceiver == null) {
            broadcastReceiver = this::dispatchEvent;
        }
        // Both keys share one consumer, so unregisterReceivers must remove it from both.
        IntentUtil.addConsumer(3, broadcastReceiver);
        IntentUtil.addConsumer(4, broadcastReceiver);
    }

    public void start() {
        registerReceivers();

        for (BluetoothDevice device : BluetoothUtil.getBondedDeviceSet()) {
            // Only bonded devices whose address checksum is registered are seeded; other devices
            // enter the map only through mode intents.
            if (AutoSwitchUtils.isDeviceRegistered(ByteUtils.bluetoothChecksum(device.getAddress()))) {
                autoSwitchModes.put(device.getAddress(), SemHost.semGetAutoSwitchMode(device));
            }
        }
        updateDeviceCount();
    }

    /**
     * Zeroing the counts without logging means the next updateDeviceCount reports any non-zero
     * count as a change.
     */
    public void reset() {
        availableCount = 0;
        enabledCount = 0;
        hfpDevices.clear();
        a2dpDevices.clear();
        unregisterReceivers();
    }

    public final void unregisterReceivers() {
        if (broadcastReceiver != null) {
            IntentUtil.unregisterConsumer(3, broadcastReceiver);
            IntentUtil.unregisterConsumer(4, broadcastReceiver);
            // Clearing the field lets registerReceivers create a new reference next time, and
            // makes a second call a no-op.
            broadcastReceiver = null;
        }
    }

    /**
     * Adding an address already present, or removing one that is absent, leaves the set unchanged,
     * so repeated events do not skew getA2dpDeviceCount.
     */
    public final void updateA2dpDevices(String address, boolean isConnected) {
        DsLogger.info("AutoSwitchDeviceManager", "updateA2dpDevices", DsLogger.maskMac(address) + (isConnected ? " Connected" : " Disconnected"));
        if (isConnected) {
            a2dpDevices.add(address);
        } else {
            a2dpDevices.remove(address);
        }
    }

    /**
     * Example: with modes {A:1, B:0, C:-1} the result is available 2 and enabled 1. If the
     * previous counts were 2 and 0, only the enabled event is sent.
     */
    public final void updateDeviceCount() {
        int newAvailable = 0;
        int newEnabled = 0;
        for (int newMode : autoSwitchModes.values()) {
            if (newMode != -1) {
                newAvailable++;
                if (newMode == 1) {
                    newEnabled++;
                }
            }
        }

        DsLogger.info("AutoSwitchDeviceManager", "updateDeviceCount",
                "Available# [" + availableCount + "->" + newAvailable + "], "
                        + "Enabled# [" + enabledCount + "->" + newEnabled + "]");

        if (availableCount != newAvailable) {
            AutoSwitchSALogger.sendSa2010Event(newAvailable);
            availableCount = newAvailable;
        }

        if (enabledCount != newEnabled) {
            AutoSwitchSALogger.sendSa2011Event(newEnabled);
            enabledCount = newEnabled;
        }
    }

    public final void updateHfpDevices(String address, boolean isConnected) {
        DsLogger.info("AutoSwitchDeviceManager", "updateHfpDevices", DsLogger.maskMac(address) + (isConnected ? " Connected" : " Disconnected"));
        if (isConnected) {
            hfpDevices.add(address);
        } else {
            hfpDevices.remove(address);
        }
    }
}
