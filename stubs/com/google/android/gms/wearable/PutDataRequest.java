// Stands in for the wearable data layer's PutDataRequest value (built by wearable.PutDataRequestCreator).
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Bundle;

/**
 * Lacks the real class's create factories and getters.
 */
public class PutDataRequest {
    public final Uri uri;
    public final Bundle assets;
    public final byte[] data;
    public final long syncDeadline;

    public PutDataRequest(Uri uri, Bundle assets, byte[] data, long syncDeadline) {
        this.uri = uri;
        this.assets = assets;
        this.data = data;
        this.syncDeadline = syncDeadline;
    }
}
