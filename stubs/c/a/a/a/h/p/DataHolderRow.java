// Stands in for the wearable library's row object that wearable.ChannelBuffer builds over a DataHolder row.
package c.a.a.a.h.p;

import com.google.android.gms.common.data.DataHolder;

public class DataHolderRow {
    public final DataHolder dataHolder;
    public final int row;
    public final int column;

    public DataHolderRow(DataHolder dataHolder, int row, int column) {
        this.dataHolder = dataHolder;
        this.row = row;
        this.column = column;
    }
}
