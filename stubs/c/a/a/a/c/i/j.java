// Stands in for the Play services Result interface (its status) that wearable/ results implement.
package c.a.a.a.c.i;

import com.google.android.gms.common.api.Status;

public interface j {
    Status n();
}
