/*
 * Speaker variant of the connection that reads and sets the music stream volume through SemHost
 * and scales a level down by ten for AVRCP, so 50 becomes 5.
 */
package app.autoswitch;

import android.media.AudioManager;

import app.log.DsLogger;

import com.samsung.android.host.SemHost;

public class AutoSwitchSpeakerConnection extends AutoSwitchConnection {

    public AutoSwitchSpeakerConnection(AutoSwitchCommand responseSender, WearableSwitchCondition wearableCondition) {
        super(responseSender, wearableCondition);
    }

    @Override
    public void setSpeakerVolume(int level) {
        if (audioManager == null) {
            DsLogger.warn("AutoSwitchConnection", "setSpeakerVolume", "AudioManager is null");
            return;
        }
        DsLogger.info("AutoSwitchConnection", "setSpeakerVolume", "(semSetStreamVolume) " + level);
        // Flags are 0. The last argument, 2, must match the one passed in getSpeakerVolume.
        SemHost.semSetStreamVolume(audioManager, AudioManager.STREAM_MUSIC, level, 0, 2);
    }

    @Override
    public int getSpeakerVolume() {
        if (audioManager == null) {
            DsLogger.warn("AutoSwitchConnection", "getSpeakerVolume", "AudioManager is null");
            return 0;
        }
        return SemHost.semGetStreamVolume(audioManager, AudioManager.STREAM_MUSIC, 2);
    }

    @Override
    public int getAvrcpVolume(int level) {
        // Integer division truncates: 57 gives 5, and anything below 10 gives 0.
        return level / 10;
    }
}
