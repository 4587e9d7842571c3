// Stands in for the Play services wearable data layer's entry point (com.google.android.gms.wearable.Wearable).
package com.google.android.gms.wearable;

import android.content.Context;

/**
 * Every client works on the one in-process registry, WearableHost, so a client fetched per call
 * sees the listeners that another instance added.
 */
public class Wearable {

    private Wearable() {
    }

    /**
     * The context is ignored in this stub.
     */
    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }
}
