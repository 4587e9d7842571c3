/*
 * Wraps the default Bluetooth adapter and SemHost calls to answer questions about remote devices:
 * bond state, BLE advertiser and scanner access, device type from manufacturer data, and SPP and
 * wearing state from metadata. Metadata is read either by querying the device on each call or by
 * walking a buffer the caller already holds. The buffer is a run of records, each a two-byte
 * little-endian tag, a one-byte length and that many value bytes. Adapter lookups handle a missing
 * adapter by returning null, false, an empty set or a default code.
 */
package app.broadcast;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.util.ArraySet;

import app.device.mfdata.MfDataParser;
import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.util.Locale;
import java.util.Set;

public class BluetoothUtil {

    /**
     * Skips the close entirely when no default adapter is present.
     */
    public static void closeProfileProxy(int profile, BluetoothProfile proxy) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            DsLogger.debug("BluetoothUtil", "closeProfileProxy", "profile = " + profile);
            bluetoothAdapter.closeProfileProxy(profile, proxy);
        }
    }

    @SuppressLint("HardwareIds")
    public static String getBluetoothAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return null;
        }

        return bluetoothAdapter.getAddress();
    }

    /**
     * Turns a colon-separated Bluetooth address into a derived BLE address: bytes 1 to 5 are each
     * rotated left one bit and byte 0 gets its top two bits set. Example: 12:34:56:78:9A:BC gives
     * D2:68:AC:F0:35:79. The address must decode to at least six bytes; an empty decode returns
     * the marker string instead.
     */
    public static String toBleMacAddress(String address) {
        byte[] byData = ByteUtils.hexToBytes(address.replaceAll(":", ""));
        if (byData.length == 0) {
            return "BT_MAC_BYTE_IS_NULL";
        }

        byte[] BleByte = new byte[6];
        for (int i = 1; i < 6; i++) {
            // l is sign-extended, but masking with 0x7F and 0x80 keeps only the byte's own eight
            // bits, so 0x9A still rotates to 0x35.
            int l = byData[i];
            // rotate the byte left by one bit
            BleByte[i] = (byte) (((l & 0x7F) << 1) | ((l & 0x80) >> 7));
        }
        // Byte 0 is not rotated; OR with 0xFFFFFFC0 sets its top two bits, so 0x12 becomes 0xD2
        // once cast back to a byte.
        BleByte[0] = (byte) (byData[0] | 0xFFFFFFC0);
        String byteStr = ByteUtils.bytesToHex(BleByte);
        // Rebuilds the hex string as six colon-separated pairs, two characters per byte.
        StringBuilder BleAddress = new StringBuilder(byteStr.substring(0, 2));
        for (int i = 1; i < 6; i++) {
            BleAddress.append(":").append(byteStr.substring(i * 2, (i * 2) + 2));
        }
        DsLogger.debug("BluetoothUtil", "getBleMacAddrFromBt", "bt:" + DsLogger.maskMac(address) + ", ble:" + DsLogger.maskMac(BleAddress.toString()));
        return BleAddress.toString().toUpperCase(Locale.ENGLISH);
    }

    /**
     * Null when the adapter is missing or SemHost.semIsBleEnabled says BLE is off, so callers must
     * null-check before advertising.
     */
    public static BluetoothLeAdvertiser getBleAdvertiser () {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !SemHost.semIsBleEnabled(bluetoothAdapter)) {
            return null;
        }
        return bluetoothAdapter.getBluetoothLeAdvertiser();
    }

    /**
     * Same null rules as getBleAdvertiser, applied to the scanner.
     */
    public static BluetoothLeScanner getBleScanner () {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !SemHost.semIsBleEnabled(bluetoothAdapter)) {
            return null;
        }
        return bluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Never returns null: a missing adapter or a null bonded set both give an empty set, so
     * isDeviceBonded can iterate without checks.
     */
    public static Set<BluetoothDevice> getBondedDeviceSet() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return new ArraySet<>(0);
        }
        Set<BluetoothDevice> set = bluetoothAdapter.getBondedDevices();
        return set == null ? new ArraySet<>(0) : set;
    }

    /**
     * Reads the first two device-ID bytes as a big-endian value, e.g. 0x01, 0x02 gives 258.
     * Returns 0 when manufacturer data is missing or fails isValidMfData.
     */
    public static int getBudsDeviceType(BluetoothDevice device) {
        int deviceType = 0;
        byte[] rawData = SemHost.semGetManufacturerData(device);
        if (rawData == null) {
            return deviceType;
        }

        MfDataParser parser = new MfDataParser(rawData);
        if (!MfDataParser.isValidMfData(parser.getRawData())) {
            return deviceType;
        }

        byte[] deviceId = parser.getDeviceId();
        deviceType = 256 * deviceId[0] + deviceId[1];
        DsLogger.debug("BluetoothUtil", "getBudsDeviceType", "manufacture = " +
                ByteUtils.byteToHex(deviceId[0]) + "/" +
                ByteUtils.byteToHex(deviceId[1]) + "," + deviceType);
        return deviceType;
    }

    /**
     * Unlike getBudsDeviceType, it makes no isValidMfData check; -1 comes only from null input,
     * and everything else comes from MfDataParser.getDeviceSubType.
     */
    public static int getDeviceTypeFromManufacturer(byte [] rawData) {
        int deviceType = -1;
        if (rawData == null) {
            return deviceType;
        }
        MfDataParser parser = new MfDataParser(rawData);
        return MfDataParser.getDeviceSubType(parser.getDeviceId());

    }
    /**
     * The query bytes are the little-endian tag 0x021F, the same tag getNumOfSppFromMetaData looks
     * for. Returns -1 when the call fails or the reply is shorter than four bytes.
     */
    public static int getNumOfSpp(BluetoothDevice device) {
        byte result = -1;
        byte[] respData = null;

        try {
            respData = SemHost.semGetMetadata(device, new byte[]{0x1F, 0x02});

            String log;
            if (respData != null && respData.length >= 4) {
                // Byte 3 is the value that follows the two tag bytes and the one length byte of
                // the reply record.
                result = respData[3];
                log = "num of connected spp : " + respData[3];
            } else {
                log = "Invalid respData. len:" + (respData != null ? respData.length : -1);
            }

            DsLogger.info("BluetoothUtil", "getNumOfSpp", log);
        } catch (RuntimeException e) {
            DsLogger.warn("BluetoothUtil", "getNumOfSpp", "RuntimeException : " + e.getMessage());
        } catch (Exception e) {
            DsLogger.warn("BluetoothUtil", "getNumOfSpp", "Exception : " + e.getMessage());
        }

        return result;
    }

    /**
     * Works on a buffer the caller already holds instead of querying the device. Under four bytes,
     * too short for one header plus value, gives -1. Otherwise the result is the 0x021F record's
     * value, or -1 if that tag is absent.
     */
    public static int getNumOfSppFromMetaData(byte[] metaData) {
        int numOfSpp;
        if (metaData == null || metaData.length < 4) {
            DsLogger.info("BluetoothUtil", "getNumOfSpp", "Invalid metaData. len:" + (metaData != null ? metaData.length : -1));
            numOfSpp = -1;
        } else {
            numOfSpp = getValueFromMetaData(metaData, 0x021F);
        }
        return numOfSpp;
    }

    public static BluetoothDevice getRemoteDeviceByAddress(String address) {
        if (address == null) {
            return null;
        }
        BluetoothDevice ret = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            ret = bluetoothAdapter.getRemoteDevice(address);
        }
        return ret;
    }

    /**
     * Steps through the records, reading the tag from two little-endian bytes and the length from
     * the third, then skipping length bytes. It returns only the first value byte of the first
     * matching record, or -1 if none matches. Example: 1F 02 01 03 is tag 0x021F, length 1, value
     * 3. Assumes each record's header and value lie inside the array.
     */
    public static byte getValueFromMetaData(byte[] metaData, int targetTag) {
        byte value = -1;
        for (int index = 0; index < metaData.length; ) {
            int tag = (((metaData[index] & 0xFF) | ((metaData[index + 1] & 0xFF) << 8)) & 0xFFFF);
            int len = (metaData[index + 2] & 0xFF);
            index += 3;

            if (tag == targetTag) {
                String strTag = ByteUtils.intToHex(tag);
                value = metaData[index];
                DsLogger.info("BluetoothUtil", "getValueFromMetaData",
                        "tag(" + strTag + ") : " + value);
                break;
            }
            index += len;
        }

        return value;
    }

    /**
     * Queries tags 0x0206 and 0x0207 together. The reply holds two four-byte records, so bytes 3
     * and 7 are their values, logged as L and R. Returns 1 when either is 1, 2 when the reply is
     * complete but neither is 1, and 0 on a short reply or an exception.
     */
    public static int getWearingState(BluetoothDevice device) {
        byte[] respData = null;
        int result = 0;

        try {
            respData = SemHost.semGetMetadata(device, new byte[]{0x6, 0x02, 0x07, 0x02});

            if (respData != null && respData.length >= 8) {
                if (respData[3] == 1 || respData[7] == 1) {
                    DsLogger.info("BluetoothUtil", "getWearingState", "in ear " + "[L:" + respData[3] + "|R:" + respData[7] + "]");
                    return 1;
                }

                result = 2;
                DsLogger.info("BluetoothUtil", "getWearingState", "outside [L:" + respData[3] + "|R:" + respData[7] + "]");
            } else {
                String log = "Invalid respData. len:" + (respData != null ? respData.length : -1);
                DsLogger.info("BluetoothUtil", "getWearingState", log);
            }
        } catch (RuntimeException e) {
            DsLogger.warn("BluetoothUtil", "getWearingState", "RuntimeException : " + e.getMessage());
        } catch (Exception e) {
            DsLogger.warn("BluetoothUtil", "getWearingState", "Exception : " + e.getMessage());
        }

        return result;
    }

    /**
     * Walks the same record layout and looks only at tags 0x0206 and 0x0207. Example: 06 02 01 02
     * 07 02 01 01 first sets 2, then sets 1 from the second record and stops, returning 1. Buffers
     * shorter than four bytes return 0.
     */
    public static int getWearingStateFromMetaData(byte[] metaData) {
        int result = 0;
        if (metaData == null || metaData.length < 4) {
            DsLogger.info("BluetoothUtil", "getWearingState", "Invalid metaData. len:" + (metaData != null ? metaData.length : -1));
            return result;
        }

        StringBuilder stringBuilder = new StringBuilder(64);
        int index = 0;
        for (; index < metaData.length; ) {
            int tag = (((metaData[index] & 0xFF) | ((metaData[index + 1] & 0xFF) << 8)) & 0xFFFF);
            int len = (metaData[index + 2] & 0xFF);
            if (tag == 0x206 || tag == 0x207) {
                byte value = metaData[index + 3];
                // A zero value keeps any state found earlier, and a value of 1 ends the scan, so 1
                // takes precedence over later records.
                if (value != 0) {
                    result = value;
                }

                stringBuilder.append(" tag:").append(ByteUtils.intToHex(tag));
                stringBuilder.append(", value:").append(result);
                if (value == 0x1) {
                    break;
                }
            }

            index += 3;
            index += len;
        }

        stringBuilder.append(" wearing:").append(result);
        stringBuilder.append(" meta:").append(ByteUtils.bytesToHex(metaData));
        DsLogger.info("BluetoothUtil", "getWearingState", stringBuilder.toString());
        return result;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            DsLogger.warn("BluetoothUtil", "isBluetoothEnabled", "null bluetoothAdapter");
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    /**
     * Compares each bonded device's address with exact, case-sensitive equals, so the argument
     * must match the adapter's formatting.
     */
    public static boolean isDeviceBonded(String address) {
        if (address == null) {
            return false;
        }

        for (BluetoothDevice pairedDevice : BluetoothUtil.getBondedDeviceSet()) {
            if (pairedDevice.getAddress().equals(address)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only when valid manufacturer data yields a positive subtype; a null device, missing
     * data or invalid data all give false.
     */
    public static boolean hasDeviceTypeValue(BluetoothDevice device) {
        byte[] rawData = (device != null ? SemHost.semGetManufacturerData(device) : null);
        if (rawData == null) {
            return false;
        }

        MfDataParser parser = new MfDataParser(rawData);
        if (!MfDataParser.isValidMfData(parser.getRawData())) {
            return false;
        }
        int deviceType = MfDataParser.getDeviceSubType(parser.getDeviceId());
        return (deviceType > 0);
    }

    /**
     * Returns false only for a null reply, or for a value byte of 0 in a reply of four or more
     * bytes. Every other outcome, including a logged exception, reaches the true return.
     */
    public static boolean isSppConnected(BluetoothDevice device) {
        try {
            byte[] respData = SemHost.semGetMetadata(device, new byte[]{0x03, (byte) 0xC1});

            if (respData == null || (respData.length >= 4 && respData[3] == 0x0)) {
                return false;
            }
        } catch (RuntimeException e) {
            DsLogger.warn("BluetoothUtil", "isSppConnected", "RuntimeException : " + e.getMessage());
        } catch (Exception e) {
            DsLogger.warn("BluetoothUtil", "isSppConnected", "Exception : " + e.getMessage());
        }

        DsLogger.info("BluetoothUtil", "IsSppConnected", "SPP is already connected");
        return true;
    }

    /**
     * A watch is recognised only by valid manufacturer data whose device ID starts with 0x00,
     * 0x01; the length check guards the two-byte read.
     */
    public static boolean isWatchDevice(BluetoothDevice device) {
        byte[] rawData = SemHost.semGetManufacturerData(device);
        if (rawData == null) {
            return false;
        }

        MfDataParser parser = new MfDataParser(rawData);
        if (!MfDataParser.isValidMfData(parser.getRawData())) {
            return false;
        }

        byte[] deviceId = parser.getDeviceId();
        if (deviceId.length < 2) {
            return false;
        }

        if (deviceId[0] != 0x00 || deviceId[1] != 0x01) {
            return false;
        }

        DsLogger.info("BluetoothUtil", "isWatchDevice", "deviceID:" + ByteUtils.bytesToHex(deviceId));
        DsLogger.debug("BluetoothUtil", "isWatchDevice", "watch");
        return true;
    }
}
