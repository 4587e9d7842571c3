/*
 * Runs one BLE scan at a time with manufacturer-data filters. The filters are either one per known
 * device address with a fixed pattern, or a single filter with no address built from a four-byte
 * header followed by caller bytes. The scanner is obtained lazily through createScanner. Both
 * start methods share the scanning flag and the one ScanCallback given at construction, so a
 * second start is refused until stopScan succeeds. Each start builds its filters, logs a summary
 * assembled in a StringBuilder, then applies the same scan settings. Failures are logged and
 * returned as false rather than thrown.
 */
package ble.packet;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.ArraySet;

import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import c.b.a.a.c0.device.DeviceInfo;
import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BleScanner {
    /**
     * Paired with the mask below: a mask byte of 0xFF requires an exact match and 0x00 ignores the
     * byte, so the first four bytes are fixed and the next five are free.
     */
    public static final byte[] HEADPHONE_MANUFACTURER_DATA = {
            (byte) 0x42, 9, (byte) 0x81, 2,
            0, 0, 0, 0,
            0, 8};
    /**
     * The last mask byte 0x78 compares only bits 3 to 6 of the last data byte against 8: a
     * received 0x0A passes (0x0A & 0x78 = 0x08), while 0x18 fails (0x18 & 0x78 = 0x18).
     */
    public static final byte[] HEADPHONE_MANUFACTURER_MASK = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x78};
    /**
     * Holds the caller's tag wrapped with the class name; every method logs under it.
     */
    public String tag;
    /**
     * The same object is passed to both startScan and stopScan, which is how the stop call
     * identifies the scan started here.
     */
    public ScanCallback callback;
    /**
     * Set only after the platform startScan returns without throwing, and cleared only after a
     * successful stopScan.
     */
    public boolean scanning;
    /**
     * Null until createScanner succeeds, then reused for every later scan.
     */
    public BluetoothLeScanner scanner;

    public BleScanner(String tag, ScanCallback callback) {
        this.callback = callback;
        this.tag = "BleScanner(" + tag + ")";
    }

    /**
     * Builds one filter per device, each bound to the address held in the device's name field and
     * requiring the headphone pattern. sb receives the masked addresses, then the pattern and mask
     * in hex. An empty set yields an empty list. An invalid address makes setDeviceAddress throw,
     * which startBudsScan catches.
     */
    public static List<ScanFilter> buildBudsFilters(
            ArraySet<DeviceInfo> budsList, StringBuilder sb) {
        ScanFilter.Builder filterBuilder = null;
        List<ScanFilter> filterList = new ArrayList<>(2);
        for (DeviceInfo info : budsList) {
            filterBuilder = new ScanFilter.Builder();
            filterBuilder.setDeviceAddress(info.name)
                    .setManufacturerData(117, HEADPHONE_MANUFACTURER_DATA, HEADPHONE_MANUFACTURER_MASK);
            filterList.add(filterBuilder.build());
            sb.append(DsLogger.maskMac(info.name))
                    .append(", ");
        }
        sb.append("[")
                .append(ByteUtils.bytesToHex(HEADPHONE_MANUFACTURER_DATA))
                .append("], [")
                .append(ByteUtils.bytesToHex(HEADPHONE_MANUFACTURER_MASK))
                .append("]");
        return filterList;
    }

    /**
     * Builds one filter with no address. It matches the header bytes followed by the caller's
     * data, under the header mask followed by the caller's mask. Both streams grow in step, so
     * equal-length inputs give equal-length arrays. Unequal lengths make setManufacturerData throw
     * IllegalArgumentException, which startScan catches and returns as false.
     */
    public static List<ScanFilter> buildDataFilters(
            byte[] manufacturerData, byte[] manufacturerMask, StringBuilder builder) {

        List<ScanFilter> filterList = new ArrayList<>(1);
        ScanFilter.Builder filterBuilder = new ScanFilter.Builder();
        ByteArrayOutputStream newData = new ByteArrayOutputStream();
        ByteArrayOutputStream newMask = new ByteArrayOutputStream();
        byte[] bData = null;
        byte[] bMask = null;

        // Fixed four-byte header in front of the caller's data and mask
        newData.write(0x02);
        newMask.write(0xff);
        newData.write(0x18);
        newMask.write(0xff);
        // Mask 0x00 leaves the third byte unchecked. Mask 0x0F on the fourth byte compares only
        // its low nibble with 1, so both 0x21 and 0x01 match.
        newData.write(0x00);
        newMask.write(0x00);
        newData.write(0x01);
        newMask.write(0x0F);

        newData.write(manufacturerData, 0, manufacturerData.length);
        newMask.write(manufacturerMask, 0, manufacturerMask.length);

        bData = newData.toByteArray();
        bMask = newMask.toByteArray();

        builder.append("[")
                .append(ByteUtils.bytesToHex(bData))
                .append("], [")
                .append(ByteUtils.bytesToHex(bMask))
                .append("]");
        filterBuilder.setManufacturerData(0x75, bData, bMask);
        filterList.add(filterBuilder.build());
        return filterList;
    }

    /**
     * If setting the scan mode or the custom parameters throws, the error is logged and the
     * settings are built from whatever was applied before the failure, so the scan still starts.
     */
    public final ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        try {
            builder.setScanMode(100);
            SemHost.semSetCustomScanParams(builder, 3120, 160);
        } catch (IllegalArgumentException e) {
            DsLogger.error(tag, "getCustomBuilder", "IllegalArgument : " + e.getMessage());
        } catch (RuntimeException e) {
            DsLogger.error(tag, "getCustomBuilder", "RuntimeException : " + e.getMessage());
        }
        return builder.build();
    }

    /**
     * Returns true without a new lookup when a scanner is already held. A failed lookup leaves the
     * field null, so the next call tries again.
     */
    public final boolean createScanner() {
        if (scanner != null) {
            DsLogger.debug(tag, "createScanner", "already created");
            return true;
        }
        scanner = BluetoothUtil.getBleScanner();
        if (scanner == null) {
            DsLogger.warn(tag, "createScanner", "getBluetoothLeScanner fail");
            return false;
        }
        DsLogger.debug(tag, "createScanner", "scanner is created");
        return true;
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Creates the scanner if needed and refuses to start while a scan is running. scanning is
     * marked only once the platform call completes; any exception from building the filters or
     * starting the scan returns false and leaves scanning unchanged.
     */
    public boolean startBudsScan(ArraySet<DeviceInfo> budsList) {
        if (scanner == null) {
            if (!createScanner() || scanner == null) {
                return false;
            }
        }
        if (scanning) {
            DsLogger.error(tag, "startBudsScan", "already scanning");
            return false;
        }
        try {
            StringBuilder sb = new StringBuilder(128);
            List<ScanFilter> filterList = buildBudsFilters(budsList, sb);
            DsLogger.infoWithBuffer(tag, "startBudsScan", sb.toString());
            scanner.startScan(filterList, buildScanSettings(), callback);
        } catch (Exception e) {
            DsLogger.error(tag, "startBudsScan", "Exception : " + e.getMessage());
            return false;
        }
        scanning = true;
        return true;
    }

    /**
     * Follows the same sequence as startBudsScan, using the single address-free filter from
     * buildDataFilters.
     */
    public boolean startScan(byte[] manufacturerData, byte[] manufacturerMask) {
        if (scanner == null) {
            if (!createScanner() || scanner == null) {
                return false;
            }
        }
        if (scanning) {
            DsLogger.error(tag, "startScan", "already scanning");
            return false;
        }
        try {
            StringBuilder sb = new StringBuilder(64);
            List<ScanFilter> filterList = buildDataFilters(manufacturerData, manufacturerMask, sb);
            DsLogger.infoWithBuffer(tag, "startScan", sb.toString());
            scanner.startScan(filterList, buildScanSettings(), callback);
        } catch (Exception e) {
            DsLogger.errorWithBuffer(tag, "startScan", "Exception : " + e.getMessage());
            return false;
        }
        scanning = true;
        return true;
    }

    /**
     * Returns false when no scanner exists, and true when no scan is running. If the platform
     * stopScan throws, scanning stays true, so later start calls keep being refused.
     */
    public boolean stopScan() {
        if (scanner == null) {
            DsLogger.debug(tag, "stopScan", "ignore - no scanner");
            return false;
        }
        if (!scanning) {
            DsLogger.debug(tag, "stopScan", "ignore - not started");
            return true;
        }
        DsLogger.infoWithBuffer(tag, "stopScan", "stop");
        try {
            scanner.stopScan(callback);
            scanning = false;
        } catch (Exception e) {
            DsLogger.errorWithBuffer(tag, "stopScan", "Exception : " + e.getMessage());
            return false;
        }
        return true;
    }
}
