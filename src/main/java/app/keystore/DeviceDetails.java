/*
 * Read-only view of one device entry from the provider, filled from a single bundle; the bluetooth
 * part keeps the BT_MAC_ADDRESS and IRK values.
 */
package app.keystore;

import android.os.Bundle;

public class DeviceDetails {
    public final String deviceModel;
    public final String deviceName;
    public final String deviceType;
    public final BluetoothInfo bluetoothInfo;

    /**
     * Missing keys leave the matching fields null, since Bundle getters return null for absent
     * string and byte array entries.
     */
    public DeviceDetails(Bundle bundle) {
        bundle.getString("DEVICE_ID");
        this.deviceModel = bundle.getString("DEVICE_MODEL");
        this.deviceName = bundle.getString("DEVICE_NAME");
        this.deviceType = bundle.getString("DEVICE_TYPE");
        new WifiInfo(bundle);
        this.bluetoothInfo = new BluetoothInfo(bundle);
    }

    public static class WifiInfo {
        public WifiInfo(Bundle bundle) {
            bundle.getString("WIFI_MAC_ADDRESS");
        }
    }

    public static class BluetoothInfo {
        public String macAddress;
        public byte[] irk;

        public BluetoothInfo(Bundle bundle) {
            this.macAddress = bundle.getString("BT_MAC_ADDRESS");
            this.irk = bundle.getByteArray("IRK");
        }
    }
}
