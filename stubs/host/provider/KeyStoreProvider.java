// Stands in for the cloud app's key store provider (content://com.samsung.android.scloud.keystore/).
package host.provider;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.keystore.KeyStoreContract;
import app.keystore.KeyStoreContract.CipherAlgorithm;
import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreContract.KeyOwnerType;
import app.keystore.KeyStoreContract.KeyStoreMethod;

public class KeyStoreProvider extends HostProvider {
    public static final String AUTHORITY = "com.samsung.android.scloud.keystore";
    public static final Uri BASE_URI = KeyStoreContract.CONTENT_URI;

    // Provider codes from KeyStoreResultChecker's table.
    public static final int ERROR_NO_SUCH_ALGORITHM = 1;
    public static final int ERROR_INVALID_KEY = 3;
    public static final int ERROR_INVALID_ALGORITHM_PARAMETER = 8;
    public static final int ERROR_NO_SUCH_PADDING = 9;
    public static final int ERROR_BAD_PADDING = 13;
    public static final int ERROR_ILLEGAL_BLOCK_SIZE = 14;
    public static final int ERROR_INVALID_VALUE = 26;
    public static final int ERROR_NO_ACCOUNT = 32;
    public static final int ERROR_NOT_SUPPORT_API = 1000;
    public static final int ERROR_NOT_ALLOWED_APP = 1002;

    private static final Object LOCK = new Object();
    private static final Map<String, Bundle> DEVICES = new LinkedHashMap<>();
    private static byte[] userKey;
    private static byte[] fingerprint;
    private static int revision;
    private static KeyStoreProvider current;

    /**
     * The account's AES key, 16 or 32 bytes; null means no account key (every call fails with 32).
     */
    public static void setUserKey(byte[] key) {
        if (key != null && key.length != 16 && key.length != 32) {
            throw new IllegalArgumentException("AES key must be 16 or 32 bytes");
        }
        synchronized (LOCK) {
            userKey = key == null ? null : key.clone();
        }
    }

    /**
     * Null falls back to SHA-256 of the user key, the same on all of the user's devices.
     */
    public static void setFingerprint(byte[] value) {
        synchronized (LOCK) {
            fingerprint = value == null ? null : value.clone();
        }
    }

    public static void setRevision(int value) {
        synchronized (LOCK) {
            revision = value;
        }
    }

    public static int getRevision() {
        synchronized (LOCK) {
            return revision;
        }
    }

    /**
     * Adds or replaces (same id) one of the account's devices; each list change raises the
     * revision by one and notifies the base URI.
     */
    public static void addDevice(String deviceId, String model, String name, String type, String wifiMac,
                                 String btMac, byte[] irk) {
        if (deviceId == null || !("phone".equals(type) || "tablet".equals(type) || "watch".equals(type))) {
            throw new IllegalArgumentException("device id and type phone/tablet/watch required");
        }
        if (irk != null && irk.length != 16) {
            throw new IllegalArgumentException("IRK must be 16 bytes");
        }
        Bundle device = new Bundle();
        device.putString("DEVICE_ID", deviceId);
        device.putString("DEVICE_MODEL", model);
        device.putString("DEVICE_NAME", name);
        device.putString("DEVICE_TYPE", type);
        device.putString("WIFI_MAC_ADDRESS", wifiMac);
        device.putString("BT_MAC_ADDRESS", btMac);
        device.putByteArray("IRK", irk == null ? null : irk.clone());
        synchronized (LOCK) {
            DEVICES.put(deviceId, device);
        }
        devicesChanged();
    }

    public static void removeDevice(String deviceId) {
        boolean removed;
        synchronized (LOCK) {
            removed = DEVICES.remove(deviceId) != null;
        }
        if (removed) {
            devicesChanged();
        }
    }

    public static void clearDevices() {
        boolean changed;
        synchronized (LOCK) {
            changed = !DEVICES.isEmpty();
            DEVICES.clear();
        }
        if (changed) {
            devicesChanged();
        }
    }

    public static void reset() {
        synchronized (LOCK) {
            DEVICES.clear();
            userKey = null;
            fingerprint = null;
            revision = 0;
        }
    }

    private static void devicesChanged() {
        KeyStoreProvider provider;
        synchronized (LOCK) {
            revision++;
            provider = current;
        }
        if (provider != null && provider.getContext() != null) {
            provider.getContext().getContentResolver().notifyChange(BASE_URI, null);
        }
    }

    @Override
    public boolean onCreate() {
        synchronized (LOCK) {
            current = this;
        }
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (extras == null || extras.getInt("VERSION_CODE") != 1
                || !KeyChainType.TYPE_01.value.equals(extras.getString("KEY_CHAIN_TYPE"))) {
            return failure(ERROR_INVALID_VALUE);
        }
        String appId = extras.getString("APP_ID");
        if (appId == null || appId.isEmpty()) {
            return failure(ERROR_NOT_ALLOWED_APP);
        }
        synchronized (LOCK) {
            if (userKey == null) {
                return failure(ERROR_NO_ACCOUNT);
            }
            if (KeyStoreMethod.ENCRYPT.value.equals(method)) {
                return crypt(Cipher.ENCRYPT_MODE, arg, extras);
            } else if (KeyStoreMethod.DECRYPT.value.equals(method)) {
                return crypt(Cipher.DECRYPT_MODE, arg, extras);
            } else if (KeyStoreMethod.GET_FINGER_PRINT.value.equals(method)) {
                return KeyOwnerType.USER.value.equals(arg) ? success(currentFingerprint()) : failure(ERROR_INVALID_VALUE);
            } else if (KeyStoreMethod.GET_DEVICE_DETAILS.value.equals(method)) {
                return KeyOwnerType.DEVICE.value.equals(arg) ? deviceDetails() : failure(ERROR_INVALID_VALUE);
            }
            return failure(ERROR_NOT_SUPPORT_API);
        }
    }

    /**
     * AES with the user key: a 12-byte IV means GCM (128-bit tag), a 16-byte IV CBC/PKCS5Padding.
     * "aes128" uses the key's first 16 bytes, "aes256" needs a 32-byte key.
     */
    private static Bundle crypt(int mode, String owner, Bundle extras) {
        if (!KeyOwnerType.USER.value.equals(owner)) {
            return failure(ERROR_INVALID_VALUE);
        }
        byte[] input = extras.getByteArray("BYTES");
        byte[] iv = extras.getByteArray("IV");
        if (input == null || input.length == 0 || iv == null || iv.length == 0) {
            return failure(ERROR_INVALID_VALUE);
        }
        String algorithm = extras.getString("ALGORITHM");
        int keyLength;
        if (CipherAlgorithm.AES128.value.equals(algorithm)) {
            keyLength = 16;
        } else if (CipherAlgorithm.AES256.value.equals(algorithm)) {
            keyLength = 32;
        } else {
            return failure(ERROR_NO_SUCH_ALGORITHM);
        }
        if (userKey.length < keyLength) {
            return failure(ERROR_INVALID_KEY);
        }
        String transformation;
        AlgorithmParameterSpec spec;
        if (iv.length == 12) {
            transformation = "AES/GCM/NoPadding";
            spec = new GCMParameterSpec(128, iv);
        } else if (iv.length == 16) {
            transformation = "AES/CBC/PKCS5Padding";
            spec = new IvParameterSpec(iv);
        } else {
            return failure(ERROR_INVALID_ALGORITHM_PARAMETER);
        }
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(Arrays.copyOf(userKey, keyLength), "AES"), spec);
            return success(cipher.doFinal(input));
        } catch (NoSuchAlgorithmException e) {
            return failure(ERROR_NO_SUCH_ALGORITHM);
        } catch (NoSuchPaddingException e) {
            return failure(ERROR_NO_SUCH_PADDING);
        } catch (InvalidKeyException e) {
            return failure(ERROR_INVALID_KEY);
        } catch (InvalidAlgorithmParameterException e) {
            return failure(ERROR_INVALID_ALGORITHM_PARAMETER);
        } catch (BadPaddingException e) {
            return failure(ERROR_BAD_PADDING);
        } catch (IllegalBlockSizeException e) {
            return failure(ERROR_ILLEGAL_BLOCK_SIZE);
        }
    }

    private static byte[] currentFingerprint() {
        if (fingerprint != null) {
            return fingerprint.clone();
        }
        try {
            return MessageDigest.getInstance("SHA-256").digest(userKey);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle deviceDetails() {
        Parcelable[] details = new Parcelable[DEVICES.size()];
        int i = 0;
        for (Bundle device : DEVICES.values()) {
            details[i++] = new Bundle(device);
        }
        Bundle result = new Bundle();
        result.putBoolean("RESULT", true);
        result.putParcelableArray("DEVICE_DETAILS", details);
        result.putInt("REVISION", revision);
        return result;
    }

    private static Bundle success(byte[] bytes) {
        Bundle result = new Bundle();
        result.putBoolean("RESULT", true);
        result.putByteArray("BYTES", bytes);
        return result;
    }

    private static Bundle failure(int errorCode) {
        Bundle result = new Bundle();
        result.putBoolean("RESULT", false);
        result.putInt("ERROR_CODE", errorCode);
        return result;
    }
}
