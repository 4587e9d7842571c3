/*
 * Base for the monitors: each holds a type number and a sink, and every emit sends that type with
 * the state so the sink can tell the sources apart.
 */
package app.media.monitor;

public abstract class ObserverBase {
    public final int observerType;
    public final StateSink callback;
    public String tag;

    public ObserverBase(int observerType, StateSink callback) {
        this.observerType = observerType;
        this.callback = callback;
    }

    public abstract void stop();

    public abstract void start();

    public void emit(Object state) {
        callback.onStateChanged(observerType, state);
    }

    public void emitState(int stateFlags) {
        callback.onStateChanged(observerType, stateFlags);
    }
}
