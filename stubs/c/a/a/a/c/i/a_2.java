// Stands in for the Play services Api descriptor (name, client builder, client key) that wearable.Wearable declares.
package c.a.a.a.c.i;

import android.content.Context;
import android.os.Looper;

public final class a_2<O> {

    public a_2(String name, a_3<?, O> clientBuilder, g<?> clientKey) {
    }

    /**
     * Client key.
     */
    public static final class g<C extends f> {
    }

    /**
     * Client builder.
     */
    public abstract static class a_3<T extends f, O> {
        public abstract T a(Context context, Looper looper, c.a.a.a.c.l.e clientSettings, O options,
                c.a.a.a.c.i.f.a_2 connectionCallbacks, c.a.a.a.c.i.f.b_2 connectionFailedListener);
    }

    /**
     * Api options.
     */
    public interface d {
    }

    /**
     * Client.
     */
    public interface f {
    }
}
