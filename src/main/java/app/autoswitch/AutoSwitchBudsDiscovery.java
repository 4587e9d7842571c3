/*
 * Keeps a scan list of auto-switch buds whose addresses are bonded, and starts or pauses discovery
 * through the WearDiscoveryHelper as that list and the local connection state change.
 * refreshConnectedBuds seeds connectedAddresses from the bonded set, registers one intent listener
 * and recomputes the list; intents 30 and 31 then remove or add single addresses, and each change
 * reruns updateScanList. A separate set of buds the user disconnected from settings makes
 * isAutoConnectable return false for them. An entry leaves that set when this device's config
 * shows both a2dp and hfp again, or when a buds context reports a service for that address's
 * checksum. reset clears addresses, pauses scanning and drops the listener.
 */
package app.autoswitch;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.util.ArraySet;

import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.IntentUtil;
import app.log.DsLogger;
import app.bluetooth.WearDiscoveryHelper;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceConfig;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.ProtocolContext;

import java.util.function.BiConsumer;

/**
 * Tracks bonded and user-disconnected buds and keeps the host's scan list in sync.
 */

public abstract class AutoSwitchBudsDiscovery {
    public final WearDiscoveryHelper discoveryHelper;

    /**
     * Devices handed to the discovery helper by the last applyScanList; only stopScan clears it,
     * so it is non-empty only while scanActive is true.
     */
    public final ArraySet<DeviceInfo> scanDevices = new ArraySet<>(5);
    /**
     * Bluetooth addresses of bonded devices, adjusted by intent 30 (remove) and 31 (add);
     * getScanList keeps only buds whose address is in this set.
     */
    public final ArraySet<String> connectedAddresses = new ArraySet<>(5);
    /**
     * Addresses reported by the settings-disconnect intent; while an address is here,
     * isAutoConnectable returns false for it.
     */
    public final ArraySet<String> disconnectedByUser = new ArraySet<>(5);
    /**
     * Non-null only between registerIntentReceiver and unregisterIntentReceiver; the null check
     * there makes registration happen once.
     */
    public BiConsumer<Integer, Intent> intentListener;
    public boolean scanActive = false;

    public AutoSwitchBudsDiscovery(WearDiscoveryHelper discoveryHelper) {
        this.discoveryHelper = discoveryHelper;
    }

    /**
     * Rebuilds the address set from the bonded devices, so adds and removes made earlier by
     * intents 30 and 31 are replaced.
     */
    public void refreshConnectedBuds() {
        connectedAddresses.clear();
        for (BluetoothDevice btDevice : BluetoothUtil.getBondedDeviceSet()) {
            connectedAddresses.add(btDevice.getAddress());
        }
        // Registration is skipped when a listener already exists, so repeated refreshes do not add
        // a second consumer.
        registerIntentReceiver();
        updateScanList();
    }

    /**
     * Uses exact string comparison, so an address that differs only in letter case is treated as
     * not disconnected and returns true.
     */
    public boolean isAutoConnectable(String btAddress) {
        if (disconnectedByUser.size() == 0) {
            DsLogger.info("AutoSwitchBudsDiscovery", "isAutoConnectable", "list is empty");
            return true;
        }

        for (String address : disconnectedByUser) {
            if (btAddress.equals(address)) {
                DsLogger.info("AutoSwitchBudsDiscovery", "isAutoConnectable", DsLogger.maskMac(address) + "(disconnected by user)");
                return false;
            }
        }
        return true;
    }

    public boolean isConnectedAddress(String btAddress) {
        return connectedAddresses.contains(btAddress);
    }

    /**
     * disconnectedByUser is left untouched, so user disconnects are still honoured after a reset.
     */
    public void reset() {
        connectedAddresses.clear();
        stopScan();
        unregisterIntentReceiver();
    }

    public abstract boolean isSwitchableNow();

    /**
     * Any of the three blocking checks pauses discovery and returns before the list is compared.
     * Only a list that differs from scanDevices restarts scanning, and stopScan must run first
     * because applyScanList does nothing while scanActive is true. Example: scanning two buds, one
     * bond is removed, the new list has size 1 against 2, so stopScan clears the set and
     * applyScanList hands the single bud to the helper.
     */
    public void updateScanList() {
        ArraySet<DeviceInfo> scanList = getScanList();

        if (scanList.isEmpty()) {
            stopScan();
            return;
        }

        if (isAnyBudsConnected()) {
            stopScan();
            return;
        }

        if (isSwitchableNow()) {
            stopScan();
            return;
        }

        if (hasUpdatedScanList(scanList)) {
            stopScan();
            applyScanList(scanList);
        }
    }

    /**
     * Only devices that pass isAutoSwitchDevice (type 3, form factor at least 302, mode 1) trigger
     * a recompute; onDeviceDisconnected below uses the same filter.
     */
    public void onDeviceConnected(DeviceInfo device) {
        if (AutoSwitchUtils.isAutoSwitchDevice(device)) {
            updateScanList();
        }
    }

    public void onDeviceDisconnected(DeviceInfo device) {
        if (AutoSwitchUtils.isAutoSwitchDevice(device)) {
            updateScanList();
        }
    }

    public void onBudsStateChanged(DeviceInfo budsDevice) {
        ProtocolContext context = budsDevice.context;
        if (context != null) {
            updateDisconnectedBudsList(context);
        }
    }

    /**
     * Iterates over a copy so the loop can remove entries from the live set.
     */
    public void onThisDeviceChange(DeviceSnapshot local) {
        for (String address : new ArraySet<>(disconnectedByUser)) {
            DeviceConfig config = local.configs.get(address);
            // An address is released only when its config exists, is auto switch, and both a2dp
            // and hfp are non-zero; with a2dp alone it stays blocked.
            if (config != null && config.isAutoSwitch() && config.a2dp != 0) {
                if (config.hfp != 0) {
                    DsLogger.info("AutoSwitchBudsDiscovery", "onThisDeviceChange", DsLogger.maskMac(address) + "(auto-connectable)");
                    disconnectedByUser.remove(address);
                }
            }
        }

        updateScanList();
    }

    /**
     * Builds a fresh set on each call; auto-switch buds whose address is not in connectedAddresses
     * are left out, and an empty result makes updateScanList pause scanning.
     */
    public final ArraySet<DeviceInfo> getScanList() {
        ArraySet<DeviceInfo> scanList = new ArraySet<>();
        for (DeviceInfo device : DomainHolder.getAutoSwitchBudsList()) {
            if (isConnectedAddress(device.address)) {
                DsLogger.debug("AutoSwitchBudsDiscovery", "getBudsInDB", "add to scan list : " + DsLogger.maskMac(device.address));
                scanList.add(device);
            }
        }

        return scanList;
    }

    /**
     * Returns true at the first local config that reports any profile; with no configs it returns
     * false.
     */
    public static boolean isAnyBudsConnected() {
        for (DeviceConfig config : DomainHolder.getLocalDevice().configs.values()) {
            if (config.hasAnyProfile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares sizes first and then membership: equal sizes with every scanList element in
     * scanDevices means both sets hold the same members.
     */
    public final boolean hasUpdatedScanList(ArraySet<DeviceInfo> scanList) {
        if (scanList.size() != scanDevices.size()) {
            return true;
        }
        for (DeviceInfo device : scanList) {
            if (!scanDevices.contains(device)) {
                DsLogger.debug("AutoSwitchBudsDiscovery", "hasUpdatedScanList", "Updated - new device " + DsLogger.maskMac(device.address));
                return true;
            }
        }
        return false;
    }

    /**
     * Starts only from the idle state; scanDevices is filled with addAll and relies on stopScan
     * having cleared it.
     */
    public final void applyScanList(ArraySet<DeviceInfo> scanList) {
        if (!scanActive && !scanList.isEmpty()) {
            discoveryHelper.setDevices(scanList);
            scanActive = true;
            scanDevices.addAll(scanList);
        }
    }

    /**
     * Does nothing when idle, so the early returns in updateScanList do not pause the helper
     * again.
     */
    public final void stopScan() {
        if (!scanActive) {
            return;
        }

        scanActive = false;
        scanDevices.clear();
        discoveryHelper.pauseDiscovery();
    }

    /**
     * The same method reference is registered for consumer type 3 and for the named settings
     * action; handleIntent tells them apart by request code.
     */
    public final void registerIntentReceiver() {
        if (intentListener == null) {
            intentListener = this::handleIntent;
            IntentUtil.addConsumer(3, intentListener);
            IntentUtil.registerConsumerByName("com.samsung.android.mcfds.autoswitch.BUDS_DISCONNECTED_BY_SETTINGS", intentListener);
        }
    }

    /**
     * Codes 30 and 31 read a BluetoothDevice extra, and a missing extra is ignored. Code 1000 is
     * also filtered by action, and buds unknown to DomainHolder or with mode -1 are not recorded.
     */
    public final void handleIntent(int requestCode, Intent intent) {
        switch (requestCode) {
            case 30:
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device == null) {
                    break;
                }
                connectedAddresses.remove(device.getAddress());
                updateScanList();
                break;

            case 31:
                device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device == null) {
                    break;
                }
                connectedAddresses.add(device.getAddress());
                updateScanList();
                break;

            case 1000:
                if (!"com.samsung.android.mcfds.autoswitch.BUDS_DISCONNECTED_BY_SETTINGS".equals(intent.getAction())) {
                    break;
                }
                device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device == null) {
                    break;
                }
                String btAddress = device.getAddress();
                DsLogger.info("AutoSwitchBudsDiscovery", "handleIntent", "ACTION_BUDS_DISCONNECTED_BY_SETTINGS" + "-" + DsLogger.maskMac(btAddress));
                DeviceInfo budsDevice = DomainHolder.getBuds(btAddress);
                if (budsDevice == null) {
                    break;
                }

                if (budsDevice.mode == -1) {
                    break;
                }

                disconnectedByUser.add(btAddress);
                break;
        }
    }

    /**
     * Unregisters consumer types 3 and 7 and the named action, then nulls the field so a later
     * registerIntentReceiver registers again.
     */
    public final void unregisterIntentReceiver() {
        if (intentListener != null) {
            IntentUtil.unregisterConsumer(3, intentListener);
            IntentUtil.unregisterConsumer(7, intentListener);
            IntentUtil.unregisterConsumerByName("com.samsung.android.mcfds.autoswitch.BUDS_DISCONNECTED_BY_SETTINGS", intentListener);
            intentListener = null;
        }
    }

    /**
     * Takes the first user-disconnected address whose bluetoothChecksum the context holds a
     * service for, and removes it from the set; returns at once when the set is empty.
     */
    public final void updateDisconnectedBudsList(ProtocolContext context) {
        String btAddress = null;
        if (disconnectedByUser.size() <= 0) {
            return;
        }

        for (String address : disconnectedByUser) {
            if (context.getService(ByteUtils.bluetoothChecksum(address)) != null) {
                btAddress = address;
                break;
            }
        }

        DsLogger.info("AutoSwitchBudsDiscovery", "updateDisconnectedBudsList", DsLogger.maskMac(btAddress) + "(auto-connectable)");
        disconnectedByUser.remove(btAddress);
    }
}
