/*
 * Tracks the phone's call state together with the CMC call state and reports changes as observer
 * type 2. The state comes from three places: an initial read in start, telephony call-state
 * callbacks, and an audio-mode broadcast whose mode is folded into the same int. Each event goes
 * through updateCallState, which emits only when either value changed. The CallState passed on is
 * the same mutable instance every time.
 */
package app.media.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.broadcast.AppContext;
import app.log.DsLogger;
import app.continuity.state.CmcManager;

public class CallStateObserver extends ObserverBase {
    public final CallState callState;
    public boolean registered;
    public TelephonyManager telephonyManager;

    public final PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            updateCallState(state);
        }
    };

    public final BroadcastReceiver audioModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equals("android.samsung.media.action.AUDIO_MODE")) {
                int mode = intent.getIntExtra("android.samsung.media.extra.AUDIO_MODE", -2);
                DsLogger.info(tag, "mAudioModeReceiver", "mode : " + mode);
                // Known audio modes are passed on as they are, any other value counts as idle
                int callState;
                // Audio modes share this int with telephony states. MODE_NORMAL, MODE_RINGTONE and
                // MODE_IN_CALL have the same values as idle, ringing and off-hook, and
                // MODE_IN_COMMUNICATION adds 3. A missing extra reads as -2 and becomes idle.
                if (mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_NORMAL
                        || mode == AudioManager.MODE_RINGTONE || mode == AudioManager.MODE_IN_CALL) {
                    callState = mode;
                } else {
                    callState = TelephonyManager.CALL_STATE_IDLE;
                }
                updateCallState(callState);

            }
        }
    };

    public CallStateObserver(StateSink callback) {
        super(2, callback);
        tag = "CallStateObserver";
        callState = new CallState();
    }

    /**
     * Mutable pair of call and CMC states; reset sets both to 0, which is idle for the call state.
     */
    public static class CallState {
        public int callStateValue = TelephonyManager.CALL_STATE_IDLE;
        public int cmcStateValue = 0;

        public void reset() {
            callStateValue = TelephonyManager.CALL_STATE_IDLE;
            cmcStateValue = 0;
        }

        public int getCallState() {
            return callStateValue;
        }

        public int getCmcState() {
            return cmcStateValue;
        }

        public void setCallState(int callState) {
            this.callStateValue = callState;
        }

        public void setCmcState(int cmcState) {
            this.cmcStateValue = cmcState;
        }
    }

    /**
     * Listeners are removed before the reset, and no state is emitted for the reset.
     */
    @Override
    public void stop() {
        unregisterListeners();
        callState.reset();
    }

    @Override
    public void start() {
        initCallState();
        registerListeners();
        emit(callState);
    }

    /**
     * Also stores the TelephonyManager that registerListeners uses, so this must run first. If the
     * audio mode is in-communication, 3 replaces the telephony value. Without a TelephonyManager
     * both reads are skipped and the previous or reset value stays.
     */
    public final void initCallState() {
        telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            DsLogger.warn(tag, "initCallState", "TelephonyManager is null");
            return;
        }

        int state = telephonyManager.getCallState();
        callState.setCallState(state);

        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            DsLogger.warn(tag, "initCallState", "AudioManager is null");
            return;
        }

        if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            callState.setCallState(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /**
     * registered prevents a second registration; without a TelephonyManager only the broadcast
     * receiver is set up.
     */
    public final void registerListeners() {
        if (registered) return;

        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.samsung.media.action.AUDIO_MODE");
        AppContext.getContext().registerReceiver(audioModeReceiver, intentFilter);

        registered = true;
    }

    public final void unregisterListeners() {
        if (!registered) return;

        AppContext.getContext().unregisterReceiver(audioModeReceiver);
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        registered = false;
    }

    /**
     * Example: stored call 0 and CMC 0, then a call arrives with state 1 while CMC is still 0. The
     * values differ, so both are stored and the state is emitted. The same pair arriving again
     * returns without emitting.
     */
    public final void updateCallState(int state) {
        int cmcState = CmcManager.getCallState();

        DsLogger.info(tag, "updateCallState", "Call (" + callState.getCallState() + "->" + state + "), CMC(" + callState.getCmcState() + "->" + cmcState + ")");

        if (callState.getCallState() == state && callState.getCmcState() == cmcState) {
            return;
        }

        if (state != TelephonyManager.CALL_STATE_IDLE) {
            DsLogger.info(tag, "updateCallState", "######1 CALL STATE IS CHANGED");
        }

        callState.setCallState(state);
        callState.setCmcState(cmcState);
        emit(callState);

    }
}
