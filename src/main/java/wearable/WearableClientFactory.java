package wearable;

import android.content.Context;
import android.os.Looper;

import c.a.a.a.h.p.WearableClientImpl;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class WearableClientFactory extends c.a.a.a.c.i.a_2.a_3 {
    // Builds the Wearable client; the options object is only type-checked.
    @Override
    public final c.a.a.a.c.i.a_2.f buildClient(
            Context context,
            Looper looper,
            ClientSettings clientSettings,
            Object options,
            GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener
    ) {
        // A non-WearableOptions value throws ClassCastException, while null passes the cast.
        Wearable.WearableOptions wearableOptions = (Wearable.WearableOptions) options;
        // Connection callbacks go before clientSettings here, unlike this method's own parameter
        // order.
        return new WearableClientImpl(context, looper, connectionCallbacks, connectionFailedListener, clientSettings);
    }
}
