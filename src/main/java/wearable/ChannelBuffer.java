package wearable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

/**
 * Row objects are built on demand from the wrapped DataHolder.
 */
public class ChannelBuffer extends c.a.a.a.c.j.e<Object> implements c.a.a.a.c.i.j {
    public final Status status;

    public ChannelBuffer(@RecentlyNonNull DataHolder dataHolder) {
        super(dataHolder);
        // The status is fixed at construction and never changes afterwards.
        status = new Status(dataHolder.getStatusCode());
    }

    @RecentlyNonNull
    @Override
    public final Object c(int row, int column) {
        // Each call builds a new row object; nothing is cached.
        return new c.a.a.a.h.p.l(c_4, row, column);
    }

    @RecentlyNonNull
    @Override
    public final String d() {
        // This returns the same constant for every instance.
        return "path";
    }

    @RecentlyNonNull
    @Override
    public Status n() {
        return status;
    }
}
