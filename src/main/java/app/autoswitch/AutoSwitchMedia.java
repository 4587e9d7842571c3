/*
 * Keeps the media state around a device switch and decides whether playback may resume after it.
 * setMediaState stamps lastPlayTime when playback leaves state 3. setMediaStateAtNoisy and
 * setMediaStateAtReady take snapshots, and the noisy one counts a stop within 100 ms of that stamp
 * as still playing. getMediaStateBeforeSwitching then picks the ready snapshot, live playback or
 * the noisy snapshot. A resume is armed with setResumePending(true), which also starts the 7000 ms
 * timeout, and tryResume consumes it, sending a play key only when every package in
 * playingPackages is resumable.
 */
package app.autoswitch;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.log.DsLogger;
import app.media.monitor.MediaPolicy;
import app.session.holder.DomainHolder;

import java.util.ArrayList;

public class AutoSwitchMedia {
    /**
     * Used only in getMediaStateBeforeSwitching, to ask whether the current device may take audio.
     */
    public final AutoSwitchSpeakerConnection connection;
    /**
     * Written by setMediaStateAtReady and resetMediaStates. Returned when the current device
     * exists but is refused audio.
     */
    public int readyMediaState;
    /**
     * May hold 3 even when a lower state was passed in (see setMediaStateAtNoisy). It is the
     * fallback answer of getMediaStateBeforeSwitching.
     */
    public int noisyMediaState;
    /**
     * Only compared with 3, to spot the end of playback.
     */
    public int mediaState;
    public int btVolume;
    /**
     * Empty until setPlayingPackages fills it, and an empty list lets isMediaResumeAllowed return
     * true.
     */
    public ArrayList<String> playingPackages = new ArrayList<>(0);
    /**
     * Wall clock ms of the latest move out of state 3. While it is 0, the 100 ms window in
     * setMediaStateAtNoisy stays closed.
     */
    public long lastPlayTime;
    /**
     * Write it through setResumePending so the timeout message stays in step with the flag.
     */
    public boolean resumePending;
    /**
     * Runs on the main looper. Message 1030 clears resumePending once its 7000 ms timeout expires.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1030) {
                DsLogger.info("AutoSwitchMedia", "handleMessage", "MSG_RESET_MEDIA_AUTO_RESUME (timeout)");
                // Going through setResumePending also removes any other queued 1030 and starts no
                // new one.
                setResumePending(false);
            }
        }
    };

    public AutoSwitchMedia(AutoSwitchSpeakerConnection connection) {
        this.connection = connection;
    }

    /**
     * Does nothing unless the flag is set, so once the timeout has cleared it no play key is sent.
     */
    public void tryResume() {
        if (resumePending) {
            // Pending is cleared before the check, so each pending flag yields at most one resume.
            setResumePending(false);
            if (isMediaResumeAllowed()) {
                sendMediaAutoResumeEvent();
            }
        }
    }

    public int getBtVolume() {
        return btVolume;
    }

    /**
     * Reads the shared local device from DomainHolder, so the answer depends on state outside this
     * object as well as on the two snapshots.
     */
    public int getMediaStateBeforeSwitching(String currentAddress) {
        BluetoothDevice device = BluetoothUtil.getRemoteDeviceByAddress(currentAddress);
        // When the current device exists but audio is not allowed, the state saved at ready is
        // used. Otherwise live playback (3) overrides the state saved at noisy. An unknown address
        // falls to the noisy branch.
        if (device != null && !connection.isAudioConnectionAllowed(device)) {
            DsLogger.info("AutoSwitchMedia", "getMediaStateBeforeSwitching", "At Ready : " + readyMediaState);
            return readyMediaState;
        } else {
            if (DomainHolder.getLocalDevice().mediaState == 3) {
                DsLogger.info("AutoSwitchMedia", "getMediaStateBeforeSwitching", "Now Playing");
                return 3;
            }
            DsLogger.info("AutoSwitchMedia", "getMediaStateBeforeSwitching", "At Noisy : " + noisyMediaState);
            return noisyMediaState;
        }
    }

    public boolean isMediaResumeAllowed() {
        // Every package must be resumable. An empty list allows resume.
        for (String item : playingPackages) {
            if (!MediaPolicy.isResumable(item)) {
                DsLogger.info("AutoSwitchMedia", "isMediaResumeAllowed", DsLogger.maskText(item) + " : Not allowed");
                return false;
            }
        }

        return true;
    }

    /**
     * The noisy snapshot goes through setMediaStateAtNoisy, so within 100 ms of a stop it ends up
     * 3, not 1.
     */
    public void resetMediaStates() {
        setMediaStateAtReady(1);
        setMediaStateAtNoisy(1);
    }

    /**
     * Checks neither resumePending nor the package list; tryResume does both before calling it.
     * Does nothing when the audio service is not available.
     */
    public void sendMediaAutoResumeEvent() {
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        if ((audioManager != null)) {
            DsLogger.info("AutoSwitchMedia", "sendMediaAutoResumeEvent", "");
            // Down followed by up makes one play key press.
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
            audioManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
        }
    }

    public void setBtVolume(int value) {
        if (btVolume != value) {
            DsLogger.info("AutoSwitchMedia", "setLastBtVolume", "bt vol : " + btVolume + " -> " + value);
            btVolume = value;
        }
    }

    public void setResumePending(boolean pending) {
        resumePending = pending;
        // Each call cancels the previous timeout, and true starts a fresh 7000 ms one.
        timeoutHandler.removeMessages(1030);
        if (pending) {
            timeoutHandler.sendEmptyMessageDelayed(
                    1030,
                    7000L
            );
        }
    }

    /**
     * Replaces the list rather than merging into it. Passing playingPackages itself leaves it
     * empty, since it is cleared before the copy.
     */
    public void setPlayingPackages(ArrayList<String> packages) {
        playingPackages.clear();
        // Copies the elements, so later changes to packages do not show up here.
        playingPackages.addAll(packages);
    }

    public void setMediaStateAtNoisy(int state) {
        // Example: playback stops at t and noisy arrives at t+60 ms, which stores 3. At t+150 ms
        // the given state is stored. Relies on setMediaState recording lastPlayTime.
        if (state != 3 && System.currentTimeMillis() - lastPlayTime < 100) {
            // A stop reported right after playback still counts as playing
            noisyMediaState = 3;
        } else {
            noisyMediaState = state;
        }
        DsLogger.info("AutoSwitchMedia", "setMediaStateAtNoisy", "media state : " + noisyMediaState);
    }

    public void setMediaStateAtReady(int state) {
        readyMediaState = state;
    }

    /**
     * Example: 3 then 2 stamps lastPlayTime, while 2 then 1, or 3 then 3, leaves it unchanged.
     */
    public void setMediaState(int state) {
        // Only a move from 3 to 1 or 2 records the stop time.
        if ((state == 1 || state == 2) && mediaState == 3) {
            lastPlayTime = System.currentTimeMillis();
        }
        mediaState = state;
    }
}
