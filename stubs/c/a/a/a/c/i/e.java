// Stands in for the Play services API client base class that wearable.MessageClient and wearable.CapabilityClient extend.
package c.a.a.a.c.i;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApi;

public class e<O> {
    protected final Context context;

    public e(Context context, c.a.a.a.c.i.a_2<O> api, O options, GoogleApi.Settings settings) {
        this.context = context;
    }
}
