package app.broadcast;

import android.content.Context;
import android.media.AudioManager;

import com.samsung.android.host.SemHost;

public class AudioVolumeUtil {

    /**
     * Gets the current system media volume.
     * @return The current system media volume.
     */
    public static int getMusicVolume() {
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        // Returns -1 when the audio service is unavailable, which no real volume level can be.
        if (audioManager == null) {
            return -1;
        } else {
            return SemHost.semGetStreamVolume(audioManager, AudioManager.STREAM_MUSIC, 8);
        }
    }
}
