/*
 * Reports the music volume times ten, so a volume of 7 becomes 70.
 */
package app.media.monitor;

import app.broadcast.AudioVolumeUtil;

public class ScaledObserver extends CompanionDeviceObserver {
    public ScaledObserver(StateSink callback) {
        super(callback);
    }

    @Override
    public int getCurrentMediaVolume() {
        return AudioVolumeUtil.getMusicVolume() * 10;
    }
}
