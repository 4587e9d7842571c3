package wearable;

import androidx.annotation.RecentlyNonNull;

public interface ConnectionState {
    @RecentlyNonNull
    String getAddress();

    /**
     * A primitive flag, so the connection state is never null.
     */
    boolean isConnected();
}
