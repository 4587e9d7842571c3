/*
 * Received message, exposed as a non-null path and a non-null byte payload.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

public interface MessageEvent {
    @RecentlyNonNull
    String getPath();

    @RecentlyNonNull
    byte[] getData();
}
