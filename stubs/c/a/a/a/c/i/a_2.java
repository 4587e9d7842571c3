// Stands in for the Play services Api descriptor (name, client builder, client key) that wearable.Wearable declares.
package c.a.a.a.c.i;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

public final class a_2<O> {

    public a_2(String name, a_3<?, O> clientBuilder, g<?> clientKey) {
    }

    /**
     * Client key.
     */
    public static final class g<C extends f> {
    }

    /**
     * Client builder.
     */
    public abstract static class a_3<T extends f, O> {
        public abstract T buildClient(Context context, Looper looper, ClientSettings clientSettings, O options,
                GoogleApiClient.ConnectionCallbacks connectionCallbacks,
                GoogleApiClient.OnConnectionFailedListener connectionFailedListener);
    }

    /**
     * Client.
     */
    public interface f {
    }
}
