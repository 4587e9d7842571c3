/*
 * Converts between byte arrays, ints, shorts, hex strings and colon-separated MAC strings, derives
 * short values from MAC octets, and answers device-type checks from a system property. Every MAC
 * helper goes through macToBytes, which strips colons and hands the rest to hexToBytes. The hex
 * encoders share the uppercase hexDigits table. Each device check keeps a -1/0/1 value in a static
 * field, so the property is read at most once per field and later calls answer from that cache;
 * isLteWatch builds on isWatch.
 */
package app.broadcast;

import android.os.SemSystemProperties;

import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class ByteUtils {

    public static final Random random = new Random();

    /**
     * Read once when the class loads; DsLogger copies this flag to decide whether its mask helpers
     * return input unchanged.
     */
    public static final boolean isProductDev = SemHost.semIsProductDev();

    /**
     * Indexed by a 4-bit nibble value 0..15, so the shift and mask results below can never go out
     * of range.
     */
    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String toColonHex(byte[] address) {
        // Three chars are reserved per byte, but the last byte gets no colon, so i ends at 3n-1
        // and the return trims to i; {0x0A, 0xFF} gives "0A:FF", and an empty array gives "".
        char[] hexChars = new char[address.length * 3];
        int i = 0;
        for (int index = 0; index < address.length; index++) {
            int v = address[index] & 0xFF;
            hexChars[i++] = hexDigits[v >>> 4];
            hexChars[i++] = hexDigits[v & 0xF];
            boolean needColon = index < (address.length - 1);
            if (needColon) {
                hexChars[i++] = ':';
            }
        }
        return String.valueOf(hexChars, 0, i);
    }

    public static byte[] macToBytes(String mac) {
        return hexToBytes(mac.replace(":", ""));
    }

    /**
     * Reads big-endian; the fast path handles exactly four bytes.
     */
    public static int bytesToInt(byte[] value) {
        if (value.length == 4) {
            return ((value[3] & 0xFF) |
                    ((value[2] & 0xFF) << 8) |
                    ((value[1] & 0xFF) << 16) |
                    ((value[0] & 0xFF) << 24));
        }
        byte[] subBA = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shorter input is left-padded with zeros, so {0x01, 0x02} becomes {0,0,1,2} = 258.
            // Longer input keeps only its last four bytes: for length 6 the index (6+i)-4 picks
            // bytes 2..5.
            if (value.length + i < 4) {
                subBA[i] = 0;
            } else {
                subBA[i] = value[(value.length + i) - 4];
            }
        }
        return ByteBuffer.wrap(subBA).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    // High byte: XOR of all six octets; low byte: the last octet.
    public static short bluetoothChecksum(String mac) {
        byte[] macOctets = macToBytes(mac);
        if (macOctets.length != 6) {
            DsLogger.info("Utils", "encodeBluetoothAddress", "Invalid address " + DsLogger.maskMac(mac));
            return 0;
        }

        int checksum = 0;
        for (byte value : macOctets) {
            // Sign extension of negative bytes only touches bits above the low eight, which the
            // mask below drops; for 11:22:33:44:55:66 the XOR is 0x77, so the result is 0x7766.
            checksum ^= value;
        }

        return (short) (((checksum & 0xFF) << 8) | (macOctets[5] & 0xFF));
    }

    public static int randomInt(int range) {
        // Returns 0..range-1 from the shared generator; Random.nextInt throws
        // IllegalArgumentException unless range is positive.
        return random.nextInt(range);
    }

    /**
     * Null yields a single zero byte rather than an empty array.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null) {
            return new byte[]{0};
        }
        int length = hex.length();
        byte[] data = new byte[length / 2];
        // Each pair of hex characters makes one byte, high nibble first; "0aFF" gives {0x0A,
        // (byte) 0xFF}.
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }

    public static byte[] intToBytes(int value) {
        // Big-endian, the reverse of the four-byte path in bytesToInt.
        return new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value) & 0xFF)};
    }

    /**
     * Each cached* field holds -1 until its property is read, then 1 for true or 0 for false.
     */
    public static int cachedTablet = -1;

    public static int cachedWatch = -1;

    public static int cachedPhone = -1;

    public static int cachedLteWatch = -1;

    public static boolean isTablet() {

        if (cachedTablet == -1) {

            final String characteristics = SemSystemProperties.get("ro.build.characteristics");
            // Matches a substring anywhere in the property, so a missing property counts as false.
            final boolean result = (characteristics != null) && characteristics.contains("tablet");

            cachedTablet = result ? 1 : 0;
        }

        return (cachedTablet == 1);
    }

    public static boolean isWatch() {

        if (cachedWatch == -1) {

            final String characteristics = SemSystemProperties.get("ro.build.characteristics");
            final boolean result = (characteristics != null) && characteristics.contains("watch");

            cachedWatch = result ? 1 : 0;
        }

        return (cachedWatch == 1);
    }

    public static boolean isPhone() {

        if (cachedPhone == -1) {

            final String characteristics = SemSystemProperties.get("ro.build.characteristics");
            final boolean result = (characteristics != null) && characteristics.contains("phone");

            cachedPhone = result ? 1 : 0;
        }

        return (cachedPhone == 1);
    }

    public static boolean isLteWatch() {

        if (cachedLteWatch == -1) {

            // Non-watch devices cache 0 and return false. On a watch, the value "yes" for
            // ro.radio.noril caches 0, and any other value, including a missing one, caches 1.
            if (ByteUtils.isWatch()) {
                String noRil = SemSystemProperties.get("ro.radio.noril");
                DsLogger.info("Utils", "isLteWatch", "noRil : "+noRil);

                if ((noRil != null) && noRil.equals("yes")) {
                    cachedLteWatch = 0;
                } else {
                    cachedLteWatch = 1;
                }

            } else {
                DsLogger.info("Utils", "isLteWatch", "Not supported for mobile");
                cachedLteWatch = 0;
                return false;
            }
        }

        return (cachedLteWatch == 1);
    }

    public static short macToShort(String mac) {
        byte[] macOctets = macToBytes(mac);

        if (macOctets.length == 6) {
            // Packs the fourth and fifth octets big-endian: 11:22:33:44:55:66 gives 0x4455, the
            // same pair maskMac leaves visible.
            return (short) ((macOctets[3] & 0xFF) << 8 | (macOctets[4] & 0xFF));
        } else {
            return 0;
        }
    }

    // Bit 0 is the lowest bit of the last byte.
    public static void setBit(byte[] values, int bitIndex) {
        // With a 2-byte array, bitIndex 9 gives valIndex 0 and bit 1, so values[0] gets 0x02 set.
        // An index past the array throws ArrayIndexOutOfBoundsException.
        int valIndex = values.length - (bitIndex / 8) - 1;
        values[valIndex] |= (1 << (bitIndex % 8));
    }

    public static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value) & 0xFF)};
    }

    public static String byteToHex(byte b) {
        char[] hexChars = new char[2];
        // Masking makes negative bytes print correctly: (byte) -1 gives "FF".
        int unsignedByte = (b & 0xFF);
        hexChars[0] = hexDigits[unsignedByte >>> 4];
        hexChars[1] = hexDigits[unsignedByte & 0x0F];
        return new String(hexChars);
    }

    public static String intToHex(int i) {
        // Unlike the other encoders, this is lowercase and unpadded: 255 gives "ff", and -1 gives
        // "ffffffff".
        return Integer.toHexString(i);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        return bytesToHexLimited(bytes, bytes.length);
    }

    public static String bytesToHexLimited(byte[] bytes, int maxBytes) {
        if (bytes == null) {
            return "";
        }

        // maxBytes above the array length is clamped; {0x01, 0xAB, 0x02} with maxBytes 2 gives
        // "01AB".
        int limit = Math.min(bytes.length, maxBytes);
        char[] hexChars = new char[limit * 2];
        for (int j = 0; j < limit; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }
}
