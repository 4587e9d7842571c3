// Stands in for the Play services Objects helper; hands on to the served basement class.
package c.a.a.a.c.l;

import com.google.android.gms.common.internal.Objects;

public final class l {

    private l() {
    }

    public static int b(Object[] objects) {
        return Objects.hashCode(objects);
    }
}
