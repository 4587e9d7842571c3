/*
 * Entry object that builds the user and device key store clients from one context, app id and key
 * chain type and exposes them as fields; getUri returns the provider URI.
 */
package app.keystore;

import android.content.Context;
import android.net.Uri;

import app.keystore.KeyStoreContract.KeyChainType;

public class KeyStoreSession {

    public UserKeyClient userClient;
    public DeviceClient deviceClient;

    @SuppressWarnings({"unused", "WeakerAccess"})
    public KeyStoreSession(Context context, String appId, KeyChainType keyChainType) {
        this.userClient = new UserKeyClient(context, appId, keyChainType);
        this.deviceClient = new DeviceClient(context, appId, keyChainType);
        new UtilKeyClient(context, appId, keyChainType);
    }

    /**
     * @return the KeyStore Content URI
     */
    @SuppressWarnings({"unused", "WeakerAccess"})
    public static Uri getUri() {
        return KeyStoreContract.CONTENT_URI;
    }


}
