/*
 * Receives each state change, tagged with its observer's type.
 */
package app.media.monitor;

public interface StateSink {

    void onStateChanged(int stateType, Object state);
}
