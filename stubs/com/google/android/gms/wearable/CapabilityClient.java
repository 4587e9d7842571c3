// Stands in for the wearable data layer's CapabilityClient; answers from the nodes the WearableHost registry holds.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CapabilityClient {

    CapabilityClient() {
    }

    /**
     * The Uri's path names the capability (path "/communication"); filterType 0 literal, 1 prefix.
     * Called on the main thread whenever a node declaring a matching capability comes,
     * changes or goes.
     */
    public Task<Void> addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        WearableHost.addListener(WearableHost.capabilityListeners, listener, uri, filterType);
        // Completes at once, unlike the library's task, which completes after the service takes
        // the listener.
        return Tasks.forResult(null);
    }

    public Task<Boolean> removeListener(OnCapabilityChangedListener listener) {
        return Tasks.forResult(WearableHost.removeListener(WearableHost.capabilityListeners, listener));
    }

    /**
     * The registry holds connected nodes only, so 0 (all) and 1 (reachable) give the same nodes.
     */
    public Task<CapabilityInfo> getCapability(String name, int nodeFilter) {
        return Tasks.forResult(WearableHost.capability(name));
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }
}
