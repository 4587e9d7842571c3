/*
 * Deprecated callback invoked with each received MessageEvent.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

@Deprecated
public interface MessageListener {
    void onMessageReceived(@RecentlyNonNull MessageEvent messageEvent);
}
