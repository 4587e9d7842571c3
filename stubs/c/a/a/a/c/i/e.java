// Stands in for the Play services API client base class that wearable.DataClient and wearable.NodeClient extend.
package c.a.a.a.c.i;

import android.content.Context;

public class e<O> {
    protected final Context context;

    public e(Context context, c.a.a.a.c.i.a_2<O> api, O options, e.a_2 settings) {
        this.context = context;
    }

    /**
     * Client settings; c is the default.
     */
    public static final class a_2 {
        public static final a_2 c = new a_2();
    }
}
