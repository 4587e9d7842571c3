/*
 * Client for user-owned keys: it encrypts and decrypts byte arrays and fetches a fingerprint
 * through the key store provider. Each call validates its input where needed, adds its data to the
 * base arguments, makes one provider call and reads the output from the BYTES entry of the reply.
 */
package app.keystore;

import android.content.Context;
import android.os.Bundle;

import app.keystore.KeyStoreContract.CipherAlgorithm;
import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreContract.KeyOwnerType;
import app.keystore.KeyStoreContract.KeyStoreMethod;
import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.connect.core.cloud.keystore.log.KeyStoreLogger;

public class UserKeyClient extends BaseKeyStoreClient {
    public static final String TAG = "i";

    public UserKeyClient(Context context, String appId, KeyChainType keyChainType) {
        super(context, appId, keyChainType, KeyOwnerType.USER, TAG);
    }

    public byte[] decryptBytes(byte[] cipherBytes, byte[] iv, CipherAlgorithm algorithm) throws KeyStoreException {
        KeyStoreLogger.info(TAG, "decryptBytes");

        // Validating first means bad input fails locally with code 999000021 and no provider call
        // is made; e.g. an empty cipherBytes array is rejected here.
        CryptoArgumentValidator.validateDecryptArgs(cipherBytes, iv, algorithm);

        Bundle args = buildBaseArguments();
        // The provider reads the input under BYTES, IV and ALGORITHM and answers with its output
        // under BYTES again.
        args.putByteArray("BYTES", cipherBytes);
        args.putByteArray("IV", iv);
        args.putString("ALGORITHM", algorithm.value);
        Bundle result = callProvider(KeyStoreMethod.DECRYPT, args);

        // callProvider only returns replies whose RESULT is true, so the result is whatever the
        // provider put under BYTES, or null if that entry is absent.
        if (result.getBoolean("RESULT")) {
            return result.getByteArray("BYTES");
        }

        return null;
    }

    public byte[] encryptBytes(byte[] plainBytes, byte[] iv, CipherAlgorithm algorithm) throws KeyStoreException {
        KeyStoreLogger.info(TAG, "encryptBytes");

        CryptoArgumentValidator.validateEncryptArgs(plainBytes, iv, algorithm);

        Bundle args = buildBaseArguments();
        args.putByteArray("BYTES", plainBytes);
        args.putByteArray("IV", iv);
        args.putString("ALGORITHM", algorithm.value);
        Bundle result = callProvider(KeyStoreMethod.ENCRYPT, args);

        if (result.getBoolean("RESULT")) {
            return result.getByteArray("BYTES");
        }

        return null;
    }

    public byte[] getFingerPrint() throws KeyStoreException {
        KeyStoreLogger.info(TAG, "getFingerPrint");

        Bundle args = buildBaseArguments();
        Bundle result = callProvider(KeyStoreMethod.GET_FINGER_PRINT, args);
        if (result.getBoolean("RESULT")) {
            return result.getByteArray("BYTES");
        }

        return null;
    }
}
