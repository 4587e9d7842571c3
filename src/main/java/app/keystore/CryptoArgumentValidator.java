/*
 * Static checks that run before any crypto request leaves the process. The data and the IV must be
 * non-null and non-empty, and the algorithm must be set and not NONE. Otherwise a
 * KeyStoreException with code 999000021 is thrown.
 */
package app.keystore;

import app.keystore.KeyStoreContract.CipherAlgorithm;
import app.connect.core.cloud.keystore.error.KeyStoreException;

public class CryptoArgumentValidator {

    /**
     * Checks run in the order data, IV, algorithm, so when several arguments are bad only the
     * first is reported; e.g. an empty array together with a null IV fails on the array.
     */
    public static void validateEncryptArgs(byte[] plainBytes, byte[] iv, CipherAlgorithm algorithm) throws KeyStoreException {
        if (plainBytes == null || plainBytes.length == 0) {
            throw new KeyStoreException("PlanBytes is null or empty.", 999000021L);
        }

        if (iv == null || iv.length == 0) {
            throw new KeyStoreException("Initial vector is null or empty.", 999000021L);
        }

        if (algorithm == null || algorithm == CipherAlgorithm.NONE) {
            throw new KeyStoreException("CipherAlgorithm is null.", 999000021L);
        }
    }

    public static void validateDecryptArgs(byte[] cipherBytes, byte[] iv, CipherAlgorithm algorithm) throws KeyStoreException {
        if (cipherBytes == null || cipherBytes.length == 0) {
            throw new KeyStoreException("PlanBytes is null or empty.", 999000021L);
        }

        if (iv == null || iv.length == 0) {
            throw new KeyStoreException("Initial vector is null or empty.", 999000021L);
        }

        if (algorithm == null || algorithm == CipherAlgorithm.NONE) {
            throw new KeyStoreException("CipherAlgorithm is null.", 999000021L);
        }
    }
}
