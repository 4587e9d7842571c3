/*
 * Watches the active media sessions, reduces them to one state through the abstract getFinalState,
 * and emits that state whenever it changes. start loads the media policy, tracks the current
 * active sessions, registers for session-list changes on the main looper, and emits the initial
 * state once. Each tracked session gets a SessionEntry whose controller callback normalizes
 * playback states and calls updateFinalState. updateFinalState also publishes the list of playing
 * packages to the local device snapshot. updateControllers reconciles the tracked entries with
 * each new active set, and stop unregisters, releases the callbacks and resets the policy.
 */
package app.media.monitor;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import app.broadcast.AppContext;
import app.log.DsLogger;
import app.session.holder.DomainHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract public class MediaStateObserver extends ObserverBase {
    public int currentState;
    public final ListedMediaPolicy sessionPolicy;

    public MediaStateObserver(StateSink target) {
        super(3, target);
        this.tag = "MediaStateObserver";
        sessionPolicy = new ListedMediaPolicy();
    }

    /**
     * Controller callbacks and active-session changes are both delivered on this main-looper
     * handler.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public MediaSessionManager sessionManager;

    public boolean listening;
    /**
     * Keyed by session token and changed only by updateControllers and clearSessions.
     */
    public final HashMap<MediaSession.Token, SessionEntry> trackedSessions =
            new HashMap<>(8);

    public abstract int getFinalState();

    public final HashMap<MediaSession.Token, MediaController> buildControllerMap(List<MediaController> sessions) {
        final HashMap<MediaSession.Token, MediaController> map = new HashMap<>(8);
        for (MediaController controller : sessions) {
            final String pkgName = controller.getPackageName();
            // Packages in the blocked set and remotely played sessions are left out, so they never
            // get a SessionEntry and never count as playing.
            if (!MediaPolicy.isSessionBlocked(pkgName) &&
                    !isRemotePlayback(controller)) {
                map.put(controller.getSessionToken(), controller);
            }
        }
        return map;
    }


    public final MediaSessionManager.OnActiveSessionsChangedListener activeSessionsListener =
            controllers -> {
                // A null list is ignored, which leaves the current tracked set as it is.
                if (controllers == null) {
                    return;
                }
                updateControllers(buildControllerMap(controllers));
            };

    // 3 = playing, 1 = not playing
    public int computeMediaState() {
        // One playing entry is enough to return 3. Entries holding -1 (unknown) count as not
        // playing.
        for (SessionEntry entry : trackedSessions.values()) {
            if (entry.getState() == 3) {
                return 3;
            }
        }
        return 1;
    }

    public void appendStateDetails(StringBuilder sb) { }

    // Maps a PlaybackState to 3 (playing), 1 (not playing) or -1 (unknown)
    public static int toNormalizedState(int state) {
        // For example, BUFFERING maps to 3 and PAUSED maps to 1. FAST_FORWARDING, REWINDING and
        // the SKIPPING states map to -1.
        switch (state) {
            case PlaybackState.STATE_NONE:     // fall-through
            case PlaybackState.STATE_STOPPED:
            case PlaybackState.STATE_PAUSED:
            case PlaybackState.STATE_ERROR:
                return 1;

            case PlaybackState.STATE_PLAYING:    // fall-through
            case PlaybackState.STATE_BUFFERING:
            case PlaybackState.STATE_CONNECTING:
                return 3;
        }
        return -1;
    }

    public static String describeState(int state) {
        final String name;

        switch (state) {
            case PlaybackState.STATE_PAUSED:
                name = "STATE_PAUSED";
                break;
            case PlaybackState.STATE_PLAYING:
                name = "STATE_PLAYING";
                break;
            case PlaybackState.STATE_FAST_FORWARDING:
                name = "STATE_FAST_FORWARDING";
                break;
            case PlaybackState.STATE_REWINDING:
                name = "STATE_REWINDING";
                break;
            case PlaybackState.STATE_BUFFERING:
                name = "STATE_BUFFERING";
                break;
            case PlaybackState.STATE_ERROR:
                name = "STATE_ERROR";
                break;
            case PlaybackState.STATE_CONNECTING:
                name = "STATE_CONNECTING";
                break;
            case PlaybackState.STATE_SKIPPING_TO_PREVIOUS:
                name = "STATE_SKIPPING_TO_PREVIOUS";
                break;
            case PlaybackState.STATE_SKIPPING_TO_NEXT:
                name = "STATE_SKIPPING_TO_NEXT";
                break;
            case PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM:
                name = "STATE_SKIPPING_TO_QUEUE_ITEM";
                break;
            case PlaybackState.STATE_STOPPED:
                name = "STATE_STOPPED";
                break;
            case PlaybackState.STATE_NONE:
                name = "STATE_NONE";
                break;
            default:
                name = "UNKNOWN " + state;
                break;
        }

        return name;
    }

    @Override
    public void start() {
        final Context context = AppContext.getContext();

        sessionManager = (MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // The policy must load before startListening, because buildControllerMap consults the
        // blocked set while creating the first entries.
        sessionPolicy.initPolicy(context);
        startListening();
        // initMediaState sets currentState without emitting, so the emit on the next line is what
        // publishes the initial state, even when it is 1.
        initMediaState();
        emitState(currentState);
    }

    @Override
    public void stop() {
        stopListening();
        clearSessions();
        // Resets the shared static policy sets, which also affects any other MediaPolicy instance.
        sessionPolicy.reloadPolicy();
    }

    public final void initControllers() {
        if (sessionManager != null) {
            DsLogger.info(tag, "initControllers", "Init with ActiveSessions");
            updateControllers(buildControllerMap(sessionManager.getActiveSessions(null)));
        }
    }

    public final void clearSessions() {
        for (SessionEntry entry : trackedSessions.values()) {
            // Releasing the callbacks before clearing the map stops destroyed-session callbacks
            // from calling updateFinalState on entries that are no longer tracked.
            entry.releaseCallback();
        }
        trackedSessions.clear();
    }

    public final void initMediaState() {
        final StringBuilder sb = new StringBuilder(64);
        appendStateDetails(sb);

        currentState = getFinalState();
        sb.append(" (FINAL_STATE:").append(currentState).append(")");
        DsLogger.info(tag, "initMediaState", sb.toString());

    }

    public final boolean isRemotePlayback(MediaController controller) {

        // A null PlaybackInfo counts as local playback.
        if( null != controller.getPlaybackInfo() && controller.getPlaybackInfo().getPlaybackType() == MediaController.PlaybackInfo.PLAYBACK_TYPE_REMOTE ) {
            DsLogger.info(tag, "isRemotePlayback", "[Remote Playback] " + DsLogger.maskPackage(controller.getPackageName()));
            return true;
        }
        return false;
    }

    /**
     * Session Controller
     */
    public class SessionEntry {
        public final MediaController controller;
        public final String packageName;
        public final MediaController.Callback callback;
        public int state;

        public SessionEntry(MediaController controller) {
            this.controller = controller;
            this.packageName = controller.getPackageName();
            // A new entry counts as not playing until its first playback state arrives.
            this.state = 1;

            callback = new MediaController.Callback() {
                @Override
                public void onPlaybackStateChanged(PlaybackState state) {
                    onPlaybackState(state);
                }

                @Override
                public void onSessionDestroyed() {
                    final StringBuilder sb = new StringBuilder(64).append("(session) destroy ").append(packageName);

                    // A destroyed session only drops to 1 and stays in trackedSessions; it is
                    // removed when the next active-session change omits its token.
                    if (state != 1) {
                        state = 1;
                        updateFinalState(sb);
                    }
                }
            };
            controller.registerCallback(callback, mainHandler);
        }

        public int getState() {
            return state;
        }

        public void releaseCallback() {
            // Setting state to 1 first means a released entry can no longer count as playing.
            state = 1;

            if((controller != null) && (callback != null)) {
                controller.unregisterCallback(callback);
            }
        }

        public void onPlaybackState(PlaybackState playbackState) {
            // A null state keeps the entry's previous value.
            if (playbackState == null) {
                return;
            }

            final StringBuilder sb = new StringBuilder(64);
            sb.append("(session) ");

            int normalized = toNormalizedState(playbackState.getState());

            if( normalized == 3 ) {
                // A multi-sound app that is playing is stored as 1, so it never makes the
                // aggregate state 3.
                if ( MediaPolicy.isMultiSoundApp(packageName) ) {
                    normalized = 1;
                    sb.append("IGNORE : ").append(DsLogger.maskPackage(packageName));
                } else {
                    sb.append("######1 ").append(DsLogger.maskPackage(packageName)).append(" IS PLAYING");
                }
            } else {
                sb.append(DsLogger.maskPackage(packageName)).append(" IS ").append(describeState(playbackState.getState()));
            }
            // -1 is stored as well, and computeMediaState treats it as not playing.
            state = normalized;
            updateFinalState(sb);
        }
    }

    public void startListening() {
        if (!listening) {
            if (sessionManager != null) {
                initControllers();
                sessionManager.addOnActiveSessionsChangedListener(activeSessionsListener, null, mainHandler);
            }
            listening = true;
        }
    }

    public void stopListening() {
        if (listening) {
            if (sessionManager != null) {
                sessionManager.removeOnActiveSessionsChangedListener(activeSessionsListener);
            }
            listening = false;
        }
    }

    public final void updateControllers(HashMap<MediaSession.Token, MediaController> activeMap) {
        // Stale tokens are collected first because removing from trackedSessions while iterating
        // its keySet would throw.
        List<MediaSession.Token> staleList = new ArrayList<>(0);

        for (MediaSession.Token token : trackedSessions.keySet()) {
            if (!activeMap.containsKey(token)) {
                staleList.add(token);
            }
        }

        for (Map.Entry<MediaSession.Token, MediaController> entry : activeMap.entrySet()) {
            final MediaSession.Token token = entry.getKey();

            if (!trackedSessions.containsKey(token)) {
                final MediaController controller = entry.getValue();

                DsLogger.debug(tag, "updateControllers", "add:" + DsLogger.maskPackage(controller.getPackageName()) + ", Token:" + token);
                SessionEntry sessionEntry = new SessionEntry(controller);
                trackedSessions.put(token, sessionEntry);
                // Seeds the state from the controller's current playback state, so a session that
                // is already playing counts right away. This call also runs updateFinalState.
                sessionEntry.onPlaybackState(controller.getPlaybackState());
            }
        }

        for (MediaSession.Token token : staleList) {
            final SessionEntry entry = trackedSessions.get(token);
            if (entry != null) {
                DsLogger.debug(tag, "updateControllers", "remove:" + DsLogger.maskPackage(entry.controller.getPackageName()) + ", Token:" + entry.controller.getSessionToken());
                entry.releaseCallback();
                trackedSessions.remove(token);
            }
        }
        // A session that was playing may be gone, so the aggregate state is worked out again.
        if (!staleList.isEmpty()) {
            updateFinalState(new StringBuilder(64).append("(session) removed"));
        }
    }

    public void updateFinalState(StringBuilder stringBuilder) {
        final int newState = getFinalState();
        final ArrayList<String> playing = new ArrayList<>(trackedSessions.size());
        for (SessionEntry entry : trackedSessions.values()) {
            if (entry.getState() == 3) {
                playing.add(entry.packageName);
            }
        }
        // The playing list is rebuilt and replaced on every call, even when the final state does
        // not change.
        DomainHolder.getLocalDevice().playingPackages = playing;

        stringBuilder.append(" (FINAL_STATE:").append(newState).append(")");
        DsLogger.info(tag, "updateFinalState", stringBuilder.toString());

        // Emits only on a real change, for example 1 to 3, and repeated identical states are only
        // logged.
        if (currentState != newState) {
            emitState(newState);
            currentState = newState;
        }
    }
}
