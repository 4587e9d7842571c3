/*
 * Abstract GoogleApi client for capabilities. It adds or removes a change listener filtered by a
 * Uri and a filter type, and looks up one capability by name for a node filter. Every call returns
 * a Task that completes later.
 */
package wearable;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

/**
 * Every instance is bound to Wearable.API with DEFAULT_OPTIONS, so callers pick only the context
 * and settings.
 */
public abstract class CapabilityClient extends GoogleApi<Wearable.WearableOptions> {
    public CapabilityClient(@RecentlyNonNull Context context, @RecentlyNonNull GoogleApi.Settings settings) {
        super(
                context,
                Wearable.API,
                Wearable.WearableOptions.DEFAULT_OPTIONS,
                settings);
    }

    /**
     * Remove it later with removeListener, passing the same listener object.
     */
    @RecentlyNonNull
    public abstract Task<Void> addListener(@RecentlyNonNull OnCapabilityChangedListener listener, @RecentlyNonNull Uri uri, int filterType);

    @RecentlyNonNull
    public abstract Task<CapabilityInfo> getCapability(@RecentlyNonNull String name, int nodeFilter);

    @RecentlyNonNull
    public abstract Task<Boolean> removeListener(@RecentlyNonNull OnCapabilityChangedListener listener);

    /**
     * Implementers must handle onCapabilityChanged from CapabilityListener.
     */
    public interface OnCapabilityChangedListener extends CapabilityApi.CapabilityListener {}
}
