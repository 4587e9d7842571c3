/*
 * A singleton that fans out device context changes by type id, from 1 to 5. The first listener for
 * a type creates a listener list and an observer for that type. Observers report to
 * onContextChanged, onCallStateChanged or onCompanionDeviceChanged. These write the new values
 * into the local DeviceSnapshot from DomainHolder and notify that type's listeners. When a type's
 * last listener leaves, its list is dropped and its observer stopped.
 */
package app.continuity.state;

import android.util.SparseArray;

import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.media.monitor.CallStateObserver;
import app.media.monitor.DeviceStateObserver;
import app.media.monitor.NetworkStateObserver;
import app.media.monitor.ObserverBase;
import app.media.monitor.PowerStateObserver;
import app.media.monitor.ScaledObserver;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceConfig;
import c.b.a.a.c0.device.DeviceSnapshot;

import java.util.concurrent.CopyOnWriteArrayList;

public class ContextManager {
    /**
     * Listeners per context id; a key stays only while its list is non-empty. Copy-on-write lists
     * let a callback unregister during notification without breaking the loop.
     */
    public final SparseArray<CopyOnWriteArrayList<StateCallback>> listenersByType = new SparseArray<>();
    /**
     * At most one observer per type, present from createObserver until removeObserver.
     */
    public final SparseArray<ObserverBase> observersByType = new SparseArray<>();


    /**
     * The instance is created when Holder is first loaded, which happens on the first call here.
     */
    public static ContextManager getInstance() {
        return ContextManager.Holder.getInstance();
    }

    /**
     * Names the 0/1/2 values that context 1 stores in screenState.
     */
    public static String getScreenStateName(int contextFlag) {
        return switch (contextFlag) {
            case 0 -> "SCREEN_OFF";
            case 1 -> "SCREEN_ON";
            case 2 -> "LOCKED";
            default -> "NOT_SET";
        };
    }

    public static String getMediaStateName(int state) {
        return switch (state) {
            case 3 -> "PLAYING";
            case 2 -> "PAUSED";
            case 1 -> "IDLE";
            case -1 -> "UNKNOWN";
            default -> "Invalid";
        };
    }

    public static String getCallStateName(int callState) {
        return switch (callState) {
            case 2 -> "OFF_HOOK";
            case 1 -> "RINGING";
            case 4 -> "PDCALL";
            case 3 -> "VOIP";
            case 0 -> "IDLE";
            default -> "Invalid";
        };
    }

    /**
     * Decodes bit flags one by one, e.g. 5 (bits 1 and 4) gives "BT ON + WIFI OFF + WIFI CONNECTED
     * + CMC OFF".
     */
    public static String getNetworkStateName(int state) {
        String result = ((state & 1) != 0 ? "BT ON" : "BT OFF") + " + ";
        result += ((state & 2) != 0 ? "WIFI ON" : "WIFI OFF") + " + ";
        result += ((state & 4) != 0 ? "WIFI CONNECTED" : "WIFI DISCONNECTED") + " + ";
        result += ((state & 8) != 0 ? "CMC ON" : "CMC OFF");

        return result;
    }

    /**
     * Stops the observer before dropping it; an unknown type does nothing.
     */
    public final void removeObserver(int type) {
        ObserverBase observer = observersByType.get(type);
        if (observer != null) {
            observer.stop();
            observersByType.remove(type);
        }
    }

    /**
     * Does nothing when no listener is registered for the id.
     */
    public void notifyListeners(DeviceSnapshot device, int contextId) {
        CopyOnWriteArrayList<StateCallback> listeners = listenersByType.get(contextId);
        if (listeners != null) {
            for (StateCallback l : listeners) {
                l.onContextChanged(device, contextId);
            }
        }
    }

    /**
     * Types 1, 3 and 4 report to onContextChanged, type 2 to onCallStateChanged, and type 5 to
     * onCompanionDeviceChanged; other ids and types that are already observed are ignored.
     */
    public final void createObserver(int type) {
        ObserverBase observer = observersByType.get(type);
        if (observer != null) {
            return;
        }

        switch (type) {
            case 1 -> observer = new DeviceStateObserver(this::onContextChanged);
            case 3 -> observer = new PowerStateObserver(this::onContextChanged);
            case 2 -> observer = new CallStateObserver(this::onCallStateChanged);
            case 4 -> observer = new NetworkStateObserver(this::onContextChanged);
            case 5 -> observer = new ScaledObserver(this::onCompanionDeviceChanged);
            default -> { return; }
        }

        observersByType.put(type, observer);
        // Starts only if removeObserver has not taken it out before the post runs.
        final ObserverBase created = observer;
        // Start runs in a posted task rather than inline, and the identity check skips a start for
        // an observer that was replaced or removed in the meantime.
        ExecutorUtil.postDelayed(() -> {
            if (observersByType.get(type) == created) {
                created.start();
            }
        }, 0L);
    }

    /**
     * Only Integer payloads for contexts 1, 3 and 4 change anything; other ids fall through and
     * notify no one.
     */
    public void onContextChanged(int contextId, Object eventData) {
        if (!(eventData instanceof Integer value)) {
            return;
        }

        DeviceSnapshot device = DomainHolder.getLocalDevice();
        boolean notify = false;
        switch (contextId) {
            case 1 -> {
                // Compared with the stored value so listeners hear only real changes; the same
                // check guards the media and network cases.
                if (device.screenState != value) {
                    DsLogger.info("ContextManager", "onContextChanged", "DEVICE STATE : " + getScreenStateName(value));
                    device.screenState = value;
                    notify = true;
                }
            }
            case 3 -> {
                if (device.mediaState != value) {
                    DsLogger.info("ContextManager", "onContextChanged", "MEDIA STATE : " + getMediaStateName(value));
                    device.mediaState = value;
                    notify = true;
                }
            }
            case 4 -> {
                if (device.networkState != value) {
                    DsLogger.info("ContextManager", "onContextChanged", "NETWORK STATE : " + getNetworkStateName(value));
                    device.networkState = value;
                    notify = true;
                }
            }
        }

        if (notify) {
            notifyListeners(device, contextId);
        }
    }

    /**
     * Needs a CallState payload under context 2. The normal and CMC call states are compared
     * separately, but a change to either or both produces a single log line and a single
     * notification.
     */
    public void onCallStateChanged(int contextId, Object eventData) {
        if (!(eventData instanceof CallStateObserver.CallState) || contextId != 2) {
            return;
        }

        DeviceSnapshot device = DomainHolder.getLocalDevice();
        CallStateObserver.CallState callState = (CallStateObserver.CallState) eventData;
        int callStateValue = callState.getCallState();
        int cmcCallStateValue = callState.getCmcState();

        boolean notify = false;
        StringBuilder stringBuilder = new StringBuilder(64);
        if (device.mode != callStateValue) {
            stringBuilder.append(" CALL STATE : ").append(getCallStateName(callStateValue)).append(", ");
            device.mode = callStateValue;
            notify = true;
        }
        if (device.cmcCallState != cmcCallStateValue) {
            stringBuilder.append(" CMC CALL STATE : ").append(getCallStateName(cmcCallStateValue));
            device.cmcCallState = cmcCallStateValue;
            notify = true;
        }
        if (notify) {
            DsLogger.info("ContextManager", "onContextChangedCall", stringBuilder.toString());
            notifyListeners(device, contextId);
        }
    }

    /**
     * Stores the config under its address while it has any profile, otherwise removes it;
     * listeners are notified even if the map did not change.
     */
    public void onCompanionDeviceChanged(int contextId, Object eventData) {
        if (eventData instanceof DeviceConfig config
                && contextId == 5) {
            DeviceSnapshot device = DomainHolder.getLocalDevice();
            if (config.hasAnyProfile()) {
                device.configs.put(config.address, config);
            } else {
                device.configs.remove(config.address);
            }
            notifyListeners(device, contextId);
        }
    }

    /**
     * The first listener for an id creates its list and asks for an observer; createObserver
     * ignores ids outside 1 to 5, so such ids get listeners but no observer.
     */
    public void registerListener(int contextId, StateCallback listener) {
        CopyOnWriteArrayList<StateCallback> listeners = listenersByType.get(contextId);
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
            listenersByType.put(contextId, listeners);

            createObserver(contextId);
        }

        if (!listeners.contains(listener)) {
            listeners.add(listener);

            DsLogger.info("ContextManager", "register", "type:" + contextId +
                    ", callbacks:" + listeners.size() +
                    ", activeContexts:" + listenersByType.size());
        }
    }

    /**
     * An id with no list does nothing; removing the last listener drops the list and stops the
     * observer.
     */
    public void unregisterListener(int contextId, StateCallback listener) {
        CopyOnWriteArrayList<StateCallback> listeners = listenersByType.get(contextId);
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.isEmpty()) {
                listenersByType.remove(contextId);
                removeObserver(contextId);
            }

            DsLogger.info("ContextManager", "unRegister", "type:" + contextId +
                    ", callbacks:" + listeners.size() +
                    ", activeContexts:" + listenersByType.size());
        }
    }

    public static final class Holder {
        public static final ContextManager INSTANCE = new ContextManager();

        public static ContextManager getInstance() {
            return INSTANCE;
        }
    }
}
