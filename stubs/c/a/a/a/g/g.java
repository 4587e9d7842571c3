// Stands in for the Play services Task type that wearable.DataClient and wearable.NodeClient give back; wraps a served Task.
package c.a.a.a.g;

import com.google.android.gms.tasks.Task;

public final class g<T> {
    public final Task<T> task;

    public g(Task<T> task) {
        this.task = task;
    }
}
