package wearable;

@Deprecated
public interface CountResult extends c.a.a.a.c.i.j {
    /**
     * This is a primitive int, so a result never has a null count.
     */
    int getCount();
}
