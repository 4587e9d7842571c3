/*
 * Callback and result types for capability lookups: a listener told when a CapabilityInfo changes,
 * and a Result that also yields one CapabilityInfo.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Result;

/**
 * Both nested interfaces are deprecated along with this container.
 */
@Deprecated
public interface CapabilityApi {
    @Deprecated
    public interface CapabilityListener {
        void onCapabilityChanged(@RecentlyNonNull CapabilityInfo capabilityInfo);
    }

    @Deprecated
    public interface GetCapabilityResult extends Result {
        @RecentlyNonNull
        CapabilityInfo getCapability();
    }
}
