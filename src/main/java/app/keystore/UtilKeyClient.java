/*
 * Key store client bound to the util owner; it only sets the owner and log tag and adds no
 * requests of its own.
 */
package app.keystore;

import android.content.Context;

import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreContract.KeyOwnerType;

public class UtilKeyClient extends BaseKeyStoreClient {
    public static final String TAG = "j";

    public UtilKeyClient(Context context, String appId, KeyChainType keyChainType) {
        super(context, appId, keyChainType, KeyOwnerType.UTIL, TAG);
    }
}
