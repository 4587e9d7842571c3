/*
 * Keeps the shared set of auto-switch earbuds in DomainHolder in step with the phone's paired
 * devices and tells a DeviceCallback about additions and removals. start seeds the set from the
 * settings provider and then subscribes to Bluetooth intents. Later intents add or drop single
 * devices, and a sync intent re-reads the provider on an I/O thread and applies the result on the
 * UI thread. After each change, updateHasBuds tells the listener only when the set flips between
 * empty and non-empty.
 */
package app.device.mfdata;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.broadcast.IntentUtil;
import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.host.SemHost;

import java.util.ArrayList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class BluetoothDeviceHelper {
    private static final String TAG = "BluetoothDeviceHelper";

    public boolean hasBuds;
    public Consumer<Boolean> listener;
    public BiConsumer<Integer, Intent> intentObserver;
    public boolean started;
    public final DeviceCallback store;

    public BluetoothDeviceHelper(DeviceCallback store) {
        this.store = store;
    }

    public final void addDevice(BluetoothDevice device) {
        String name = SemHost.semGetAliasName(device);
        byte[] manufacturerData = SemHost.semGetManufacturerData(device);
        tryAddBuds(device, name, manufacturerData);
    }

    /**
     * Reads the device's current auto-switch mode so addBuds can compare it with any stored entry.
     */
    public final boolean tryAddBuds(BluetoothDevice device, String name, byte[] manufacturerData) {
        int mode = SemHost.semGetAutoSwitchMode(device);
        return addBuds(device, name, manufacturerData, mode);
    }

    /**
     * A negative type from the manufacturer data means the device is not earbuds, and the method
     * returns false. An existing entry with the same mode counts as success without rebuilding it
     * or calling store. Otherwise a new DeviceInfo, with a BLE address derived from the classic
     * one, replaces any entry under that address and store.onDeviceAdded runs, so a changed mode
     * notifies store again for a device it already knows.
     */
    public final boolean addBuds(BluetoothDevice remoteDevice, String name, byte[] manufacturerData, int mode) {
        int subDeviceType = BluetoothUtil.getDeviceTypeFromManufacturer(manufacturerData);
        if (subDeviceType < 0) {
            DsLogger.debug(TAG, "addBuds", "not a buds. name=" + DsLogger.maskText(name));
            return false;
        }

        String address = remoteDevice.getAddress();
        DeviceInfo info = DomainHolder.getAutoSwitchBuds(address);
        if (info != null && info.mode == mode) {
            DsLogger.debug(TAG, "addBuds", "already exist " + DsLogger.maskMac(info.address) + " name=" + DsLogger.maskText(name));
            return true;
        }

        info = new DeviceInfo(address, name, BluetoothUtil.toBleMacAddress(address), 3, subDeviceType, mode);
        DomainHolder.putBuds(address, info);

        String desc = DsLogger.maskText(info.getDescription());
        String bt = DsLogger.maskMac(info.address);
        String ble = DsLogger.maskMac(info.name);

        DsLogger.info(TAG, "addBuds", "(added) name=" + desc + ", bt=" + bt + ", ble=" + ble + ", subtype=" + info.formFactor);

        store.onDeviceAdded(info);

        return true;
    }

    /**
     * Action 1000 carries named intents, so the action string is checked before syncing. Code 31
     * adds the device and 30 may drop it. Code 32 re-adds the device and then removes it from the
     * auto-switch set unless the extra reports mode 1; a missing extra reads as -1, so that device
     * is removed too.
     */
    public final void onBluetoothIntent(int action, Intent intent) {
        switch (action) {
            case 1000:
                if ("com.samsung.android.intent.action.NOTIFY_SC_SYNC_BLUETOOTH".equals(intent.getAction())) {
                    syncDevices();
                }
                break;
            case 31:
                BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (dev == null) return;

                addDevice(dev);
                updateHasBuds();
                break;
            case 30:
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) return;

                // The checks run on an I/O thread because getRestoredDevices queries a content
                // provider. The removal itself is posted back to the UI thread.
                ExecutorUtil.executeOnIO(() -> {
                    // Keep devices that are in auto switch mode and still listed in the settings provider
                    boolean dropDevice = SemHost.semGetAutoSwitchMode(device) != 1 || !BluetoothDeviceDb.getRestoredDevices().contains(device);
                    if (dropDevice) {
                        ExecutorUtil.runOnUiThread(() -> {
                            removeDevice(device);
                            updateHasBuds();
                        });
                    }
                });
                break;
            case 32:
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (btDevice == null) return;

                int autoMode = intent.getIntExtra("com.samsung.bluetooth.device.extra.AUTO_SWITCH_MODE", -1);

                addDevice(btDevice);
                // This removal goes straight to DomainHolder and does not call
                // store.onDeviceRemoved.
                if (autoMode != 1) {
                    DomainHolder.removeAutoSwitchBuds(btDevice.getAddress());
                }

                updateHasBuds();
                break;
        }
    }

    public boolean hasBudsDevices() {
        return hasBuds;
    }

    /**
     * The null check stops repeated calls from subscribing twice. The same consumer is added to
     * intent group 3 and to the named sync action, and unregisterObserver removes it from both.
     */
    public final void registerObserver() {
        if (intentObserver == null) {
            DsLogger.debug(TAG, "registerObserver", "register");
            intentObserver = this::onBluetoothIntent;
            IntentUtil.addConsumer(3, intentObserver);
            IntentUtil.registerConsumerByName("com.samsung.android.intent.action.NOTIFY_SC_SYNC_BLUETOOTH", intentObserver);
        }
    }

    public final void removeDevice(BluetoothDevice device) {
        String address = device.getAddress();
        DeviceInfo info = DomainHolder.getAutoSwitchBuds(address);

        if (info != null) {
            DomainHolder.removeBuds(address);
            String bt = DsLogger.maskMac(address);
            DsLogger.info(TAG, "removeBuds", "(removed) " + bt);

            store.onDeviceRemoved(info);
        }
    }

    public void setListener(Consumer<Boolean> listener) {
        this.listener = listener;
    }

    /**
     * Here the first provider read runs on the calling thread, not on an I/O thread as in
     * syncDevices. started turns repeat calls into no-ops until stop.
     */
    public void start() {
        if (!started) {
            updateDeviceList(BluetoothDeviceDb.retrieveBackupDevices(AppContext.getContext()));
            updateHasBuds();
            registerObserver();
            started = true;
        }
    }

    /**
     * hasBuds is reset without calling the listener, so the next start reports true again if
     * earbuds are found. The entries in DomainHolder are left in place.
     */
    public void stop() {
        if (started) {
            hasBuds = false;
            unregisterObserver();
            started = false;
        }
    }

    public final void unregisterObserver() {
        if (intentObserver != null) {
            DsLogger.debug(TAG, "unregisterObserver", "unregister");
            IntentUtil.unregisterConsumer(3, intentObserver);
            IntentUtil.unregisterConsumerByName("com.samsung.android.intent.action.NOTIFY_SC_SYNC_BLUETOOTH", intentObserver);
            intentObserver = null;
        }
    }

    /**
     * Example: the set goes from empty to one entry, so newState is true while hasBuds is false,
     * and the listener gets true once. Further additions leave newState equal to hasBuds and call
     * nothing.
     */
    public final void updateHasBuds() {
        boolean newState = DomainHolder.getAutoSwitchBudsList().size() > 0;
        if (newState != hasBuds) {
            hasBuds = newState;
            Consumer<Boolean> listener = this.listener;
            if (listener != null) {
                listener.accept(newState);
            }
        }
    }

    public final void syncDevices() {
        ExecutorUtil.executeOnIO(() -> {
            ArrayList<BluetoothDeviceDb.DeviceRecord> deviceList = BluetoothDeviceDb.retrieveBackupDevices(AppContext.getContext());
            ExecutorUtil.runOnUiThread(() -> {
                updateDeviceList(deviceList);
                updateHasBuds();
            });
        });
    }

    /**
     * Starts by marking every held address for removal. Each record that resolves to a device is
     * added again, or removed if it is not earbuds, and its address is taken off the removal list
     * either way. Records whose address gives no device are skipped, so their entries stay marked.
     * Example: held {A, B} and records [A, C], with C being earbuds, keeps A, adds C and removes B
     * in the final loop.
     */
    public final void updateDeviceList(ArrayList<BluetoothDeviceDb.DeviceRecord> deviceList) {
        ArrayList<String> removeDevices = new ArrayList<>(2);
        for (DeviceInfo info : DomainHolder.getAutoSwitchBudsList()) {
            removeDevices.add(info.address);
        }

        DsLogger.debug(TAG, "updateBluetoothDeviceList", "deviceList size:" + deviceList.size());

        for (BluetoothDeviceDb.DeviceRecord record : deviceList) {
            BluetoothDevice remoteDevice = BluetoothUtil.getRemoteDeviceByAddress(record.getAddress());
            if (remoteDevice == null) continue;

            boolean isBuds = tryAddBuds(remoteDevice, record.getName(), ByteUtils.hexToBytes(record.getManufacturerData()));
            if (!isBuds) {
                removeDevice(remoteDevice);
            }
            removeDevices.remove(remoteDevice.getAddress());
        }

        // drop buds that are no longer in the device list
        for (String addr : removeDevices) {
            DeviceInfo info = DomainHolder.removeBuds(addr);
            if (info != null) {
                DsLogger.info(TAG, "updateBluetoothDeviceList", "(removed) " + DsLogger.maskMac(addr));

                store.onDeviceRemoved(info);
            }
        }
    }
}
