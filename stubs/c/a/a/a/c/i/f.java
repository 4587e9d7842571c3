// Stands in for the Play services API client's connection callback types that wearable.WearableClientFactory names.
package c.a.a.a.c.i;

public abstract class f {

    /**
     * Connection callbacks.
     */
    public interface a_2 {
    }

    /**
     * Connection failed listener.
     */
    public interface b_2 {
    }
}
