/*
 * Constants for talking to the key store content provider: the URI every call goes to, and enums
 * whose value strings are exactly what is written into calls and bundles.
 */
package app.keystore;

import android.net.Uri;

public class KeyStoreContract {
    /**
     * All clients call this single URI; only the method name, owner arg and bundle change per
     * request.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.samsung.android.scloud.keystore/");

    public enum KeyChainType {
        TYPE_01("KC01", 1);

        public final String value;

        KeyChainType(String description, int id) {
            this.value = description;
        }
    }

    public enum KeyOwnerType {
        NONE("none", 0),
        USER("user", 1),
        DEVICE("device", 2),
        UTIL("util", 3);

        public final String value;

        KeyOwnerType(String description, int id) {
            this.value = description;
        }
    }

    /**
     * NONE is rejected by CryptoArgumentValidator; the value string is sent under ALGORITHM.
     */
    public enum CipherAlgorithm {
        NONE("none", 0),
        AES128("aes128", 1),
        AES256("aes256", 2);

        public final String value;

        CipherAlgorithm(String description, int id) {
            this.value = description;
        }
    }

    /**
     * The value string becomes the method name passed to ContentResolver.call.
     */
    public enum KeyStoreMethod {
        NONE("none", 0),
        ENCRYPT("encrypt", 1),
        DECRYPT("decrypt", 2),
        GET_KEY_DETAILS("get_key_details", 3),
        GET_DEVICE_ID("get_device_id", 101),
        GET_DEVICE_DETAILS("get_device_details", 102),
        GET_CERTIFICATE("get_certificate", 201),
        GET_FINGER_PRINT("get_finger_print", 202),
        SIGN("sign", 203),
        VERIFY("verify", 204);

        public final String value;

        KeyStoreMethod(String description, int id) {
            this.value = description;
        }
    }
}
