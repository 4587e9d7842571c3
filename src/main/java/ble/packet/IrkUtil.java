/*
 * Checks whether a BLE address string was produced from the local device's identity resolving key.
 * The first three octets of the address are placed at the end of a zeroed 16-byte block and
 * encrypted with AES-128 under the byte-reversed key. The last three bytes of the result are then
 * compared with the address's last three octets. getLocalIrk fetches the key through the host API
 * and keeps it in a static cache shared by all callers. Errors are logged and yield false or null.
 */
package ble.packet;

import android.bluetooth.BluetoothAdapter;

import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class IrkUtil {
    /**
     * Filled on the first non-null read; while it is null, every getLocalIrk call queries the
     * adapter again.
     */
    public static byte[] cachedIrk = null;

    /**
     * Uses ECB with no padding, so the input must be a whole number of 16-byte blocks;
     * resolveIdentity passes exactly one. The key bytes are reversed before use. Returns null on
     * any of the caught crypto exceptions.
     */
    public static byte[] encryptAes128Ecb(byte[] inputdata, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            byte[] reversedKey = reverseBytes(key);
            SecretKeySpec skeySpec = new SecretKeySpec(reversedKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            return cipher.doFinal(inputdata);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                BadPaddingException | IllegalBlockSizeException e) {
            DsLogger.error("IRKUtil", "EncryptAes128Ecb", e.toString());
            return null;
        }
    }

    /**
     * Expects the colon-separated 17-character form and reads the hex digit pairs at indices 9-10,
     * 12-13 and 15-16, which are the last three octets; an octet written "4A" becomes 0x4A.
     */
    public static byte[] parseHashBytes(String mac) {
        byte[] hash = new byte[3];
        hash[0] = (byte) ((Character.digit(mac.charAt(9), 16) << 4) +
                Character.digit(mac.charAt(10), 16));
        hash[1] = (byte) ((Character.digit(mac.charAt(12), 16) << 4) +
                Character.digit(mac.charAt(13), 16));
        hash[2] = (byte) ((Character.digit(mac.charAt(15), 16) << 4) +
                Character.digit(mac.charAt(16), 16));
        return hash;
    }

    public static byte[] getLocalIrk() {
        byte[] localIrk = null;

        if (cachedIrk != null) {
            return cachedIrk;
        }
        // Returns null without caching when there is no adapter, and also when both Bluetooth and
        // BLE are off, so a later call can retry.
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        if (bt == null) {
            DsLogger.error("IRKUtil", "getLocalIRK", "Bluetooth is not supported ");
            return null;
        }

        if (bt.isEnabled() || SemHost.semIsBleEnabled(bt)) {
            try {
                localIrk = SemHost.semGetLocalBleIrk(bt);
                cachedIrk = localIrk;
            } catch (Exception e) {
                // A failing host call returns null and leaves the cache untouched.
                return null;
            }

        } else {
            DsLogger.warn("IRKUtil", "getLocalIRK", "BT and BLE are off");
        }

        return localIrk;
    }

    /**
     * Places the first three octets (indices 0-1, 3-4 and 6-7) at positions 13 to 15 of a zeroed
     * 16-byte block. These are the same positions whose cipher output is compared with
     * parseHashBytes' result.
     */
    public static byte[] toHashBlock(String mac) {
        byte[] block = new byte[16];

        block[13] = (byte) ((Character.digit(mac.charAt(0), 16) << 4) +
                Character.digit(mac.charAt(1), 16));
        block[14] = (byte) ((Character.digit(mac.charAt(3), 16) << 4) +
                Character.digit(mac.charAt(4), 16));
        block[15] = (byte) ((Character.digit(mac.charAt(6), 16) << 4) +
                Character.digit(mac.charAt(7), 16));
        return block;
    }

    // The AES output of the address's first three bytes must match its last three bytes
    public static boolean resolveIdentity(String bleMac, byte[] irk) {
        // 17 is the length of the colon-separated form that both parsers index into.
        if (bleMac == null || irk == null || bleMac.length() != 17) {
            return false;
        }
        byte[] block = toHashBlock(bleMac);
        byte[] hash = encryptAes128Ecb(block, irk);
        if (hash == null || hash.length != 16) {
            DsLogger.warn("IRKUtil", "isResolvedIdentity", "EncryptAes128Ecb error");
            return false;
        }

        byte[] address = parseHashBytes(bleMac);
        // Only the last three bytes of the encrypted block are compared; the other thirteen are
        // ignored.
        if (address[0] == hash[13] && address[1] == hash[14] && address[2] == hash[15]) {
            DsLogger.debug("IRKUtil", "isResolvedIdentity", "IRK is matched "+ DsLogger.maskMac(bleMac));
            return true;
        }
        return false;
    }

    /**
     * The output is always 16 bytes. Input byte i lands at index length-1-i, so a 16-byte key
     * {k0..k15} becomes {k15..k0}. Shorter input fills the low indices in reverse and leaves the
     * rest zero.
     */
    public static byte[] reverseBytes(byte[] inputdata) {
        byte[] outputData = new byte[16];
        int i = 0;
        int inputLen = inputdata.length;
        while (i < inputLen) {
            outputData[(inputdata.length - 1) - i] = inputdata[i];
            i += 1;
        }
        return outputData;
    }
}
