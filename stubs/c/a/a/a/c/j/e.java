// Stands in for the Play services entity buffer base that wearable.ChannelBuffer extends (rows of a served DataHolder).
package c.a.a.a.c.j;

import com.google.android.gms.common.data.DataHolder;

public abstract class e<T> {
    protected final DataHolder c_4;

    public e(DataHolder dataHolder) {
        c_4 = dataHolder;
    }

    /**
     * Builds the entity of one row.
     */
    public abstract T c(int row, int column);

    /**
     * Name of the column that keys the rows.
     */
    public abstract String d();
}
