// Stands in for the wearable library's CapabilityClient implementation; hands every call on to the data-layer stand-in's CapabilityClient.
package c.a.a.a.h.p;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;
import java.util.Set;

public class CapabilityClientImpl extends wearable.CapabilityClient {

    public CapabilityClientImpl(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    private static wearable.CapabilityInfo toCapabilityInfo(CapabilityInfo capabilityInfo) {
        Set<wearable.Node> nodes = new HashSet<>();
        for (Node node : capabilityInfo.getNodes()) {
            nodes.add(new wearable.Node() {
                @Override
                public String getId() {
                    return node.getId();
                }

                @Override
                public boolean isNearby() {
                    return node.isNearby();
                }
            });
        }
        return new wearable.CapabilityInfo() {
            @Override
            public String getName() {
                return capabilityInfo.getName();
            }

            @Override
            public Set<wearable.Node> getNodes() {
                return nodes;
            }
        };
    }

    @Override
    public Task<Void> addListener(wearable.CapabilityClient.OnCapabilityChangedListener listener, Uri uri, int filterType) {
        return Wearable.getCapabilityClient(getApplicationContext()).addListener(new Forward(listener), uri, filterType);
    }

    @Override
    public Task<wearable.CapabilityInfo> getCapability(String name, int nodeFilter) {
        return Wearable.getCapabilityClient(getApplicationContext()).getCapability(name, nodeFilter)
                .continueWith(Runnable::run, task -> toCapabilityInfo(task.getResult()));
    }

    @Override
    public Task<Boolean> removeListener(wearable.CapabilityClient.OnCapabilityChangedListener listener) {
        return Wearable.getCapabilityClient(getApplicationContext()).removeListener(new Forward(listener));
    }

    /**
     * Equal to any Forward of the same listener, so a new one removes the registered one.
     */
    private static final class Forward implements CapabilityClient.OnCapabilityChangedListener {
        private final wearable.CapabilityClient.OnCapabilityChangedListener listener;

        Forward(wearable.CapabilityClient.OnCapabilityChangedListener listener) {
            this.listener = listener;
        }

        @Override
        public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
            listener.onCapabilityChanged(toCapabilityInfo(capabilityInfo));
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Forward && ((Forward) other).listener == listener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(listener);
        }
    }
}
