// Stands in for the vendor sem* members of framework classes (BluetoothDevice, BluetoothAdapter, BluetoothA2dp, BluetoothHeadset, AudioManager, Debug, BLE builders).
package com.samsung.android.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.le.AdvertisingSetParameters;
import android.bluetooth.le.ScanSettings;
import android.media.AudioManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each sem* call takes the framework receiver as its first argument. Per-device values are keyed
 * by address and set by the host part; without one the framework's own equivalent answers.
 */
public class SemHost {
    private static final ConcurrentHashMap<String, Integer> autoSwitchModes = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, String> aliasNames = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, byte[]> manufacturerData = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, byte[]>> metadata = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> a2dpPriorities = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> headsetPriorities = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> initialAvrcpVolumes = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Integer> smepConnectRequests = new ConcurrentHashMap<>();
    private static volatile byte[] localBleIrk;
    private static volatile boolean productDev;

    // Host side.

    public static void setAutoSwitchMode(String address, Integer mode) {
        put(autoSwitchModes, address, mode);
    }

    public static void setAliasName(String address, String alias) {
        put(aliasNames, address, alias);
    }

    public static void setManufacturerData(String address, byte[] data) {
        put(manufacturerData, address, data != null ? data.clone() : null);
    }

    /**
     * value must fit the one-byte length of a record; null removes the tag.
     */
    public static void setMetadata(String address, int tag, byte[] value) {
        if (value == null) {
            Map<Integer, byte[]> tags = metadata.get(address);
            if (tags != null) {
                tags.remove(tag & 0xFFFF);
            }
            return;
        }
        if (value.length > 0xFF) {
            throw new IllegalArgumentException("metadata value longer than 255 bytes");
        }
        metadata.computeIfAbsent(address, a -> new ConcurrentHashMap<>()).put(tag & 0xFFFF, value.clone());
    }

    public static void setA2dpPriority(String address, Integer priority) {
        put(a2dpPriorities, address, priority);
    }

    public static void setHeadsetPriority(String address, Integer priority) {
        put(headsetPriorities, address, priority);
    }

    /**
     * The initial AVRCP volume last asked for the device, or null.
     */
    public static Integer getInitialAvrcpVolume(String address) {
        return initialAvrcpVolumes.get(address);
    }

    /**
     * How many times an SPP (SMEP) connect was asked for the device.
     */
    public static int getSmepConnectRequests(String address) {
        return smepConnectRequests.getOrDefault(address, 0);
    }

    public static void clear() {
        autoSwitchModes.clear();
        aliasNames.clear();
        manufacturerData.clear();
        metadata.clear();
        a2dpPriorities.clear();
        headsetPriorities.clear();
        initialAvrcpVolumes.clear();
        smepConnectRequests.clear();
        localBleIrk = null;
        productDev = false;
    }

    private static <V> void put(ConcurrentHashMap<String, V> map, String address, V value) {
        if (value == null) {
            map.remove(address);
        } else {
            map.put(address, value);
        }
    }

    // BluetoothDevice.

    /**
     * 1 on, 0 off, -1 not supported (nothing set for the device).
     */
    public static int semGetAutoSwitchMode(BluetoothDevice device) {
        Integer mode = autoSwitchModes.get(device.getAddress());
        return mode != null ? mode : -1;
    }

    public static String semGetAliasName(BluetoothDevice device) {
        String alias = aliasNames.get(device.getAddress());
        if (alias == null) {
            alias = device.getAlias();
        }
        return alias != null ? alias : device.getName();
    }

    public static byte[] semGetManufacturerData(BluetoothDevice device) {
        byte[] data = manufacturerData.get(device.getAddress());
        return data != null ? data.clone() : null;
    }

    public static boolean semCreateBond(BluetoothDevice device, byte transport) {
        return device.createBond(transport);
    }

    /**
     * tags holds 2-byte little-endian tags. The reply is one record per kept tag, in the order
     * asked: 2-byte little-endian tag, 1-byte length, value. null when no asked tag is kept.
     */
    public static byte[] semGetMetadata(BluetoothDevice device, byte[] tags) {
        Map<Integer, byte[]> kept = metadata.get(device.getAddress());
        if (kept == null || tags == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < tags.length; i += 2) {
            int tag = (tags[i] & 0xFF) | ((tags[i + 1] & 0xFF) << 8);
            byte[] value = kept.get(tag);
            if (value != null) {
                out.write(tags[i]);
                out.write(tags[i + 1]);
                out.write(value.length);
                out.write(value, 0, value.length);
            }
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    public static void semConnectSmep(BluetoothDevice device) {
        // Only counts the request for getSmepConnectRequests; no SPP connection is made in this
        // stub.
        smepConnectRequests.merge(device.getAddress(), 1, Integer::sum);
    }

    /**
     * records holds metadata records laid out as semGetMetadata answers them; each is kept.
     */
    public static boolean semSetMetadata(BluetoothDevice device, byte[] records) {
        int i = 0;
        while (i + 3 <= records.length) {
            int length = records[i + 2] & 0xFF;
            if (i + 3 + length > records.length) {
                break;
            }
            int tag = (records[i] & 0xFF) | ((records[i + 1] & 0xFF) << 8);
            setMetadata(device.getAddress(), tag, Arrays.copyOfRange(records, i + 3, i + 3 + length));
            i += 3 + length;
        }
        return true;
    }

    // BluetoothAdapter.

    public static boolean semIsBleEnabled(BluetoothAdapter adapter) {
        return adapter.isEnabled() || adapter.isLeEnabled();
    }

    /**
     * The kept 16-byte IRK, or null.
     */
    public static byte[] semGetLocalBleIrk(BluetoothAdapter adapter) {
        // localBleIrk is only ever set to null in this stub, so this always gives null, where the
        // vendor call gives the adapter's IRK.
        byte[] irk = localBleIrk;
        return irk != null ? irk.clone() : null;
    }

    // BluetoothA2dp and BluetoothHeadset.

    public static int semGetPriority(BluetoothA2dp a2dp, BluetoothDevice device) {
        Integer priority = a2dpPriorities.get(device.getAddress());
        return priority != null ? priority : a2dp.getConnectionPolicy(device);
    }

    public static int semGetPriority(BluetoothHeadset headset, BluetoothDevice device) {
        Integer priority = headsetPriorities.get(device.getAddress());
        return priority != null ? priority : headset.getConnectionPolicy(device);
    }

    public static void semSetInitialAvrcpAbsoluteVolume(BluetoothA2dp a2dp, BluetoothDevice device, int volume) {
        // Only records the volume for getInitialAvrcpVolume; nothing reaches the device in this
        // stub.
        initialAvrcpVolumes.put(device.getAddress(), volume);
    }

    public static boolean semConnect(BluetoothA2dp a2dp, BluetoothDevice device) {
        return a2dp.connect(device);
    }

    public static boolean semConnect(BluetoothHeadset headset, BluetoothDevice device) {
        return headset.connect(device);
    }

    // AudioManager: the output device argument has no framework equivalent and is not used.

    public static void semSetStreamVolume(AudioManager audioManager, int stream, int index, int flags, int device) {
        audioManager.setStreamVolume(stream, index, flags);
    }

    public static int semGetStreamVolume(AudioManager audioManager, int stream, int device) {
        return audioManager.getStreamVolume(stream);
    }

    // Debug.

    public static boolean semIsProductDev() {
        // productDev is only ever set to false in this stub, so this always gives false.
        return productDev;
    }

    // BLE builders.

    public static ScanSettings.Builder semSetCustomScanParams(ScanSettings.Builder builder, int window, int interval) {
        // window and interval are ignored in this stub and the builder comes back unchanged, where
        // the vendor call applies them to the scan settings.
        return builder;
    }

    public static AdvertisingSetParameters.Builder semSetStrictIntervalEnabled(AdvertisingSetParameters.Builder builder, boolean enabled) {
        // enabled is ignored in this stub and the builder comes back unchanged.
        return builder;
    }
}
