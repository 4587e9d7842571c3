/*
 * Reports the media state from computeMediaState as its final state.
 */
package app.media.monitor;

public class PowerStateObserver extends MediaStateObserver {
    public PowerStateObserver(StateSink stateSink) {
        super(stateSink);
    }

    @Override
    public int getFinalState() {
        return computeMediaState();
    }
}
