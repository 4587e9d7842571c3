/*
 * Builds the client for the Wearable Api that Wearable registers. It casts the options to
 * WearableOptions and creates a WearableClientImpl from the context, looper, settings and both
 * connection callbacks.
 */
package wearable;

import android.content.Context;
import android.os.Looper;

import c.a.a.a.h.p.WearableClientImpl;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class WearableClientFactory extends Api.AbstractClientBuilder {
    // Builds the Wearable client; the options object is only type-checked.
    @Override
    public final Api.Client buildClient(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            Object options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener
    ) {
        // Options of any other type make this cast throw ClassCastException before any client is
        // created.
        Wearable.WearableOptions wearableOptions = (Wearable.WearableOptions) options;
        return new WearableClientImpl(context, looper, connectionCallbacks, connectionFailedListener, clientSettings);
    }
}
