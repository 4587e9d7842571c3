// Stands in for the wearable library's NodeClient implementation; hands every call on to the data-layer stand-in's CapabilityClient.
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

import wearable.ConnectionState;
import wearable.NodeInfo;

public class e extends wearable.NodeClient {

    public e(Context context, GoogleApi.Settings settings) {
        super(context, settings);
    }

    private static NodeInfo toNodeInfo(CapabilityInfo capabilityInfo) {
        Set<ConnectionState> connections = new HashSet<>();
        for (Node node : capabilityInfo.getNodes()) {
            connections.add(new ConnectionState() {
                @Override
                public String getAddress() {
                    return node.getId();
                }

                @Override
                public boolean isConnected() {
                    return node.isNearby();
                }
            });
        }
        return new NodeInfo() {
            @Override
            public String getNodeId() {
                return capabilityInfo.getName();
            }

            @Override
            public Set<ConnectionState> getConnections() {
                return connections;
            }
        };
    }

    @Override
    public Task<Void> sendAsset(NodeCallbacks nodeCallbacks, Uri uri, int i) {
        return Wearable.getCapabilityClient(context).addListener(new Forward(nodeCallbacks), uri, i);
    }

    @Override
    public Task<NodeInfo> fetchNodeById(String nodeId, int requestFlags) {
        return Wearable.getCapabilityClient(context).getCapability(nodeId, requestFlags)
                .continueWith(Runnable::run, task -> toNodeInfo(task.getResult()));
    }

    @Override
    public Task<Boolean> unregisterListener(NodeCallbacks nodeCallbacks) {
        return Wearable.getCapabilityClient(context).removeListener(new Forward(nodeCallbacks));
    }

    /**
     * Equal to any Forward of the same callbacks, so a new one removes the registered one.
     */
    private static final class Forward implements CapabilityClient.OnCapabilityChangedListener {
        private final NodeCallbacks callbacks;

        Forward(NodeCallbacks callbacks) {
            this.callbacks = callbacks;
        }

        @Override
        public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
            callbacks.onNodeConnected(toNodeInfo(capabilityInfo));
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Forward && ((Forward) other).callbacks == callbacks;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(callbacks);
        }
    }
}
