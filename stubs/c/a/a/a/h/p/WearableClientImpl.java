// Stands in for the wearable library's API client that wearable.WearableClientFactory builds; the work is done by the data-layer stand-in.
package c.a.a.a.h.p;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public class WearableClientImpl extends GmsClient<IInterface> {

    public WearableClientImpl(Context context, Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener, ClientSettings clientSettings) {
        super(context, looper, 14, clientSettings);
    }

    @Override
    protected String getServiceDescriptor() {
        return "com.google.android.gms.wearable.internal.IWearableService";
    }

    @Override
    protected String getStartServiceAction() {
        return "com.google.android.gms.wearable.BIND";
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        // Returns null, unlike the library's client, which wraps the bound binder in an
        // IWearableService interface.
        return null;
    }
}
