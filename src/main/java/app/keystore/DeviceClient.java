/*
 * Client for the device-owner side of the key store. Its one request asks the provider for device
 * details and converts the returned bundle array into DeviceDetails objects plus a revision
 * number.
 */
package app.keystore;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreContract.KeyOwnerType;
import app.keystore.KeyStoreContract.KeyStoreMethod;
import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.connect.core.cloud.keystore.log.KeyStoreLogger;

public class DeviceClient extends BaseKeyStoreClient {
    public static final String TAG = "b";

    public DeviceClient(Context context, String appId, KeyChainType keyChainType) {
        super(context, appId, keyChainType, KeyOwnerType.DEVICE, TAG);
    }

    public DeviceDetailsResult getDeviceDetailsInfo() throws KeyStoreException {
        KeyStoreLogger.info(TAG, "getDeviceDetailsInfo");

        Bundle args = buildBaseArguments();
        Bundle result = callProvider(KeyStoreMethod.GET_DEVICE_DETAILS, args);
        // callProvider has already thrown unless RESULT is true; a missing DEVICE_DETAILS array
        // still yields null rather than an empty result.
        if (result.getBoolean("RESULT")) {
            Parcelable[] parcelables = result.getParcelableArray("DEVICE_DETAILS");
            // REVISION is -1 when the provider sends none.
            int revision = result.getInt("REVISION", -1);

            if (parcelables != null) {
                // Arrays.copyOf with Bundle[].class throws ArrayStoreException if any element is
                // not a Bundle, so the provider must send a bundle array.
                Bundle[] bundles = Arrays.copyOf(parcelables, parcelables.length, Bundle[].class);
                DeviceDetails[] details = new DeviceDetails[bundles.length];
                for (int i = 0; i < bundles.length; i++) {
                    details[i] = new DeviceDetails(bundles[i]);
                }

                return new DeviceDetailsResult(details, revision);
            }
        }

        return null;
    }
}
