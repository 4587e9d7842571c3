// Stands in for the wearable library's API client that wearable.WearableClientFactory builds; the work is done by the data-layer stand-in.
package c.a.a.a.h.p;

import android.content.Context;
import android.os.Looper;

public class t1 implements c.a.a.a.c.i.a_2.f {

    public t1(Context context, Looper looper, c.a.a.a.c.i.f.a_2 connectionCallbacks,
            c.a.a.a.c.i.f.b_2 connectionFailedListener, c.a.a.a.c.l.e clientSettings) {
    }
}
