// Stands in for the IMS library's com.sec.ims.ImsManager (CMC registration and call state of one phone).
package com.sec.ims;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.ims.cmc.CmcCallInfo;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host part sets each phone's CMC registration and call state. Listeners registered on any
 * manager of that phone hear registration changes; a listener registered while the phone is
 * registered hears onRegistered at once.
 */
public class ImsManager {
    private static final ConcurrentHashMap<Integer, Boolean> cmcRegistered = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, Integer> cmcCallStates = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<ImsManager> managers = new CopyOnWriteArrayList<>();

    private final int phoneId;
    private final ConnectionListener connectionListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IImsRegistrationListener> cmcListeners = new CopyOnWriteArrayList<>();
    private final Runnable connectedTask = this::onConnected;
    private final Runnable disconnectedTask = this::onDisconnected;
    private boolean connectRequested;
    private boolean connected;

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    /**
     * The context is ignored, and no IMS service is bound in this stub.
     */
    public ImsManager(Context context, ConnectionListener listener, int phoneId) {
        this.phoneId = phoneId;
        this.connectionListener = listener;
        managers.addIfAbsent(this);
    }

    // Host side.

    /**
     * Notifies the phone's listeners only when the registration flips.
     */
    public static void setCmcRegistered(int phoneId, boolean registered) {
        boolean previous = Boolean.TRUE.equals(cmcRegistered.put(phoneId, registered));
        if (previous == registered) {
            return;
        }
        for (ImsManager manager : managers) {
            if (manager.phoneId == phoneId) {
                for (IImsRegistrationListener listener : manager.cmcListeners) {
                    notify(listener, registered);
                }
            }
        }
    }

    public static boolean isCmcRegistered(int phoneId) {
        return Boolean.TRUE.equals(cmcRegistered.get(phoneId));
    }

    /**
     * 0 means no CMC call (getCmcCallInfo gives null); 1 ringing, 2 and 3 off-hook, 4 PD call.
     */
    public static void setCmcCallState(int phoneId, int state) {
        if (state == 0) {
            cmcCallStates.remove(phoneId);
        } else {
            cmcCallStates.put(phoneId, state);
        }
    }

    public static void clear() {
        cmcRegistered.clear();
        cmcCallStates.clear();
        managers.clear();
    }

    private static void notify(IImsRegistrationListener listener, boolean registered) {
        if (registered) {
            // Listeners get a fresh, empty ImsRegistration that carries none of the registration's
            // data.
            listener.onRegistered(new ImsRegistration());
        } else {
            listener.onDeregistered(new ImsRegistration(), new ImsRegistrationError());
        }
    }

    // Program side.

    /**
     * onConnected follows on the main looper; a second call while connecting or connected does
     * nothing.
     */
    public synchronized void connectService() {
        managers.addIfAbsent(this);
        if (!connectRequested) {
            connectRequested = true;
            handler.removeCallbacks(disconnectedTask);
            if (!connected) {
                // The connection is only simulated: onConnected follows on the main looper without
                // any service behind it.
                handler.post(connectedTask);
            }
        }
    }

    /**
     * A connection still pending is dropped without callbacks; an established one hears
     * onDisconnected on the main looper.
     */
    public synchronized void disconnectService() {
        managers.remove(this);
        if (connectRequested) {
            connectRequested = false;
            handler.removeCallbacks(connectedTask);
            if (connected) {
                handler.post(disconnectedTask);
            }
        }
    }

    public CmcCallInfo getCmcCallInfo() {
        Integer state = cmcCallStates.get(phoneId);
        return state != null ? new CmcCallInfo(state) : null;
    }

    public void registerCmcRegistrationListener(IImsRegistrationListener listener) {
        if (cmcListeners.addIfAbsent(listener) && isCmcRegistered(phoneId)) {
            notify(listener, true);
        }
    }

    public void unregisterCmcRegistrationListener(IImsRegistrationListener listener) {
        cmcListeners.remove(listener);
    }

    private void onConnected() {
        synchronized (this) {
            if (!connectRequested || connected) {
                return;
            }
            connected = true;
        }
        if (connectionListener != null) {
            connectionListener.onConnected();
        }
    }

    private void onDisconnected() {
        synchronized (this) {
            if (connectRequested || !connected) {
                return;
            }
            connected = false;
        }
        if (connectionListener != null) {
            connectionListener.onDisconnected();
        }
    }
}
