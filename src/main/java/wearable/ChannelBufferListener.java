/*
 * Callback interface that receives a ChannelBuffer once it is ready.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public interface ChannelBufferListener {
    void onBufferReady(@RecentlyNonNull ChannelBuffer buffer);
}
