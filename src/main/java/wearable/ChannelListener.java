/*
 * Callback interface for channel lifecycle events: open, full close, and close of the input or
 * output side, with reason codes.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.wearable.Channel;

@Deprecated
public interface ChannelListener {
    void onChannelOpened(@RecentlyNonNull Channel channel, int closeReason, int appErrorCode);

    void onChannelClosed(@RecentlyNonNull Channel channel, int closeReason, int appErrorCode);

    void onInputClosed(@RecentlyNonNull Channel channel);

    void onOutputClosed(@RecentlyNonNull Channel channel, int closeReason, int appErrorCode);
}
