package app.media.monitor;

public class PlaybackStateObserver extends MediaStateObserver {
    public PlaybackStateObserver(StateSink stateSink) {
        super(stateSink);
    }

    @Override
    public int getFinalState() {
        // The media state is reported with no further adjustment.
        return computeMediaState();
    }
}
