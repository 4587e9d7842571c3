/*
 * Turns a provider reply into either success or an exception. A non-null bundle with RESULT true
 * passes. Anything else is thrown as a KeyStoreException, taken from a fixed table when the reply
 * carries a known ERROR_CODE. BaseKeyStoreClient runs this on every reply, so callers only see
 * bundles that report success.
 */
package app.keystore;

import android.os.Bundle;

import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.connect.core.cloud.keystore.log.KeyStoreLogger;

import java.util.HashMap;
import java.util.Map;

public class KeyStoreResultChecker {

    public static final String TAG = "f";

    /**
     * Keys are the integer codes the provider puts under ERROR_CODE; values are the exceptions
     * thrown for them, each with its own message and long code.
     */
    public static final Map<Integer, KeyStoreException> errorMap;

    static {
        errorMap = new HashMap<>();

        errorMap.put(1,
                new KeyStoreException("No Such Algorithm exception", 999000101L));
        errorMap.put(2,
                new KeyStoreException("Signature Exception", 999000102L));
        errorMap.put(3,
                new KeyStoreException("Invalid Key Exception", 999000103L));
        errorMap.put(4,
                new KeyStoreException("IO Exception", 999000012L));
        errorMap.put(5,
                new KeyStoreException("Certificate Exception", 999000105L));
        errorMap.put(6,
                new KeyStoreException("No Such Provider Exception", 999000106L));
        errorMap.put(7,
                new KeyStoreException("Certificate Encoding Exception", 999000107L));
        errorMap.put(8,
                new KeyStoreException("Invalid Algorithm Parameter Exception", 999000108L));
        errorMap.put(9,
                new KeyStoreException("No Such Padding", 999000109L));
        errorMap.put(10,
                new KeyStoreException("KeyStore Exception", 999000110L));
        errorMap.put(11,
                new KeyStoreException("Unrecoverable Entry Exception", 999000111L));
        errorMap.put(12,
                new KeyStoreException("Operator Creation Exception", 999000112L));
        errorMap.put(13,
                new KeyStoreException("Bad Padding Exception", 999000113L));
        errorMap.put(14,
                new KeyStoreException("Illegal Block Size Exception", 999000114L));

        errorMap.put(21,
                new KeyStoreException("Invalid Certificate", 999000121L));
        errorMap.put(22,
                new KeyStoreException("Expired Certificate", 999000122L));
        errorMap.put(23,
                new KeyStoreException("Expired AES Key", 999000123L));
        errorMap.put(24,
                new KeyStoreException("Expired Key Pair Exception", 999000124L));
        errorMap.put(25,
                new KeyStoreException("Invalid DB", 999000125L));

        // Same code as CryptoArgumentValidator's argument errors, so a provider-side invalid value
        // and a local one look alike to callers.
        errorMap.put(26,
                new KeyStoreException("Invalid value", 999000021L));
        errorMap.put(30,
                new KeyStoreException("Network is not available", 999000130L));
        errorMap.put(31,
                new KeyStoreException("Auth fail", 999000131L));
        errorMap.put(32,
                new KeyStoreException("No Account", 999000132L));
        errorMap.put(41,
                new KeyStoreException("Internal server error", 999000141L));

        errorMap.put(1000,
                new KeyStoreException("Not support API", 999001000L));
        // Carries the same message and code that callProvider uses when the provider authority is
        // unknown.
        errorMap.put(1001,
                new KeyStoreException("Cloud Agent not supports KeyStore", 999001001L));
        errorMap.put(1002,
                new KeyStoreException("Not allowed your application", 999001002L));
    }

    /**
     * Example: RESULT false with ERROR_CODE 23 throws Expired AES Key, 999000123; with ERROR_CODE
     * 15, or with no ERROR_CODE, it throws Unknown Exception, 999000000.
     */
    public static void checkResult(Bundle result) throws KeyStoreException {
        if (result == null) {
            throw new KeyStoreException("Result is null", 999000100L);
        }

        // getBoolean returns false for an absent key, so a reply without RESULT is treated as a
        // failure.
        boolean isSuccess = result.getBoolean("RESULT");
        if (isSuccess) {
            return;
        }

        // containsKey guards getInt, whose default of 0 would otherwise be read as a code.
        if (result.containsKey("ERROR_CODE")) {
            int errorCode = result.getInt("ERROR_CODE");
            if (errorMap.containsKey(errorCode)) {
                KeyStoreException exception = errorMap.get(errorCode);
                KeyStoreLogger.error(TAG, " Code : " + exception.getCode() + ", Message : " + exception.getMessage());
                throw exception;
            }
        }

        throw new KeyStoreException("Unknown Exception", 999000000L);
    }

}
