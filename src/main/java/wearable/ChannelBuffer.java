/*
 * Wraps a DataHolder as an entity buffer that is also an API Result. The status is built once, in
 * the constructor, from the holder's status code. Each entry is made on demand as a row view over
 * that same holder.
 */
package wearable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.common.data.EntityBuffer;

public class ChannelBuffer extends EntityBuffer<Object> implements Result {
    public final Status status;

    public ChannelBuffer(@RecentlyNonNull DataHolder dataHolder) {
        super(dataHolder);
        status = new Status(dataHolder.getStatusCode());
    }

    @RecentlyNonNull
    @Override
    public final Object getEntry(int row, int column) {
        return new c.a.a.a.h.p.DataHolderRow(mDataHolder, row, column);
    }

    @RecentlyNonNull
    @Override
    public final String getPrimaryDataMarkerColumn() {
        return "path";
    }

    @RecentlyNonNull
    @Override
    public Status getStatus() {
        return status;
    }
}
