/*
 * Reads paired Bluetooth devices from the system Bluetooth settings content provider, newest first
 * by the timestamp column. getRestoredDevices turns each matching row's address into a
 * BluetoothDevice through the default adapter. retrieveBackupDevices copies address, name and
 * manufacturer data into DeviceRecord values. Both return a list that is empty rather than null
 * when no cursor comes back or the query throws before any row is read.
 */
package app.device.mfdata;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.broadcast.AppContext;
import app.log.DsLogger;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceDb {
    public BluetoothDeviceDb() {
    }

    /**
     * Only rows whose bond_state is 1 or 4 are returned. On an empty cursor isAfterLast is already
     * true after moveToFirst, so the loop adds nothing. A null cursor is logged, and an
     * IllegalStateException is caught and logged; in both cases the devices collected so far are
     * returned.
     */
    public static List<BluetoothDevice> getRestoredDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<>(10);
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        Uri BT_SETTINGS_PROVIDER_URI = Uri.parse("content://com.samsung.bt.btservice.btsettingsprovider/bonddevice");

        try (Cursor cursor = AppContext.getContext().getContentResolver().query(BT_SETTINGS_PROVIDER_URI, null,
                "bond_state == 1 OR bond_state == 4", null,
                TIMESTAMP_KEY + " DESC")) {
            if (cursor == null) {
                DsLogger.warn(TAG, "getRestoredDevices", "query return null");
            } else {
                DsLogger.debug(TAG, "getRestoredDevices", "cursor count: " + cursor.getCount());
                cursor.moveToFirst();
                int addressIdx = cursor.getColumnIndex("address");

                while (!cursor.isAfterLast()) {
                    devices.add(defaultAdapter.getRemoteDevice(cursor.getString(addressIdx)));
                    cursor.moveToNext();
                }
            }
        } catch (IllegalStateException e) {
            DsLogger.warn(TAG, "getRestoredDevices", "Occurs IllegalStateException");
            e.printStackTrace();
        }

        return devices;
    }

    /**
     * Matches bond_state 2, 1 or 4, one more value than getRestoredDevices, and looks up each
     * column index again on every row. If the cursor throws partway through, the error is logged
     * and the records read before it are still returned.
     */
    public static ArrayList<DeviceRecord> retrieveBackupDevices(Context context) {
        ArrayList<DeviceRecord> restoredList = new ArrayList<>(5);
        Uri uri = Uri.parse("content://com.samsung.bt.btservice.btsettingsprovider/bonddevice");

        if (context.getContentResolver() == null) {
            return restoredList;
        }

        try (Cursor cursor = context.getContentResolver().query(uri, null,
                "bond_state == 2 OR bond_state == 1 OR bond_state == 4", null,
                TIMESTAMP_KEY + " DESC")) {
            if (cursor == null) {
                return restoredList;
            }

            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String address = cursor.getString(cursor.getColumnIndex("address"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String manufacturerData = cursor.getString(cursor.getColumnIndex("manufacturerdata"));
                int bond_state = cursor.getInt(cursor.getColumnIndex("bond_state"));
                restoredList.add(new DeviceRecord(address, name, manufacturerData, bond_state));
                cursor.moveToNext();
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            DsLogger.error(TAG, "retrieveBackupDevices ", e.toString());
        }

        return restoredList;
    }

    private static final String TAG = "BluetoothDeviceDb";
    public static final String TIMESTAMP_KEY = "timestamp";

    /**
     * Holds one provider row. The constructor only logs the bond state, with the address and name
     * masked; it does not keep it.
     */
    public static class DeviceRecord {
        public String address;
        public String name;
        public String manufacturerData;

        public DeviceRecord(String address, String name, String manufacturerData, int bondState) {
            this.address = address;
            this.name = name;
            this.manufacturerData = manufacturerData;

            String add = DsLogger.maskMac(this.address);
            String nm = DsLogger.maskText(this.name);
            DsLogger.info(TAG, "DeviceProperty", add + ", bondState:" + bondState + ", name:" + nm);
        }

        public String getAddress() {
            return address;
        }

        public String getManufacturerData() {
            return manufacturerData;
        }

        public String getName() {
            return name;
        }
    }
}
