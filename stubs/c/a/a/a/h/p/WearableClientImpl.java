// Stands in for the wearable library's API client that wearable.WearableClientFactory builds; the work is done by the data-layer stand-in.
package c.a.a.a.h.p;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public class WearableClientImpl implements c.a.a.a.c.i.a_2.f {

    public WearableClientImpl(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener, ClientSettings clientSettings) {
    }
}
