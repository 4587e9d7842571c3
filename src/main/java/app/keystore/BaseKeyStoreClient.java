/*
 * Shared base for the key store clients. It fixes the owner, app id and key chain type at
 * construction and builds the common argument bundle. It sends each request to the key store
 * content provider and turns every failure into a KeyStoreException. Subclasses add their own keys
 * to buildBaseArguments and then pass the bundle to callProvider.
 */
package app.keystore;

import android.content.Context;
import android.os.Bundle;

import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreContract.KeyOwnerType;
import app.keystore.KeyStoreContract.KeyStoreMethod;
import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.connect.core.cloud.keystore.log.KeyStoreLogger;

public abstract class BaseKeyStoreClient {
    public final KeyOwnerType keyOwner;

    public final String tag;
    public final Context appContext;
    public final String appId;
    public final KeyChainType keyChainType;

    public BaseKeyStoreClient(Context context, String appId, KeyChainType keyChainType, KeyOwnerType keyOwner, String tag) {
        this.keyOwner = keyOwner;
        this.appContext = context.getApplicationContext();
        this.appId = appId;
        this.keyChainType = keyChainType;
        this.tag = tag;
    }

    public Bundle callProvider(KeyStoreMethod method, Bundle args) throws KeyStoreException {
        Bundle result;

        try {
            // The method name goes as the call's method and the owner string as its arg, so one
            // provider serves user, device and util requests.
            result = appContext.getContentResolver().call(KeyStoreContract.CONTENT_URI, method.value, keyOwner.value, args);
            KeyStoreResultChecker.checkResult(result);
            // checkResult has already thrown unless RESULT is true, so the logged result is true
            // whenever this line runs.
            KeyStoreLogger.info(tag, "Method : " + method.value + ", Argument : " + keyOwner.value + ", Result : " + result.getBoolean("RESULT"));

        } catch (KeyStoreException e) {
            // Rethrown unchanged so the mapped errors from KeyStoreResultChecker are not replaced
            // by the generic Throwable branch below.
            throw e;
        } catch (IllegalArgumentException | SecurityException e) {
            e.printStackTrace();
            KeyStoreLogger.error(tag, "Unknown authority");
            // ContentResolver.call throws IllegalArgumentException for an unknown authority, so
            // both cases are reported as the provider not supporting the key store.
            throw new KeyStoreException("Cloud Agent not supports KeyStore", 999001001L);

        } catch (Throwable e) {
            e.printStackTrace();
            KeyStoreLogger.error(tag, "Unknown exception");
            throw new KeyStoreException("Unknown exception", 999000000L);
        }

        return result;
    }

    public Bundle buildBaseArguments() {
        Bundle args = new Bundle();
        args.putInt("VERSION_CODE", 1);
        args.putString("APP_ID", appId);
        args.putString("KEY_CHAIN_TYPE", keyChainType.value);
        return args;
    }
}
