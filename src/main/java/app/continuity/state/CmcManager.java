/*
 * Keeps a static CMC activity flag that is true while any phone's IMS service reports CMC
 * registration. The first state listener creates one PhoneCmc per phone. Each handler connects its
 * ImsManager, adds a registration listener once the service connects, and calls updateState when
 * its own flag flips. updateState ORs all handler flags and tells listeners only when the overall
 * value changes. Removing the last listener closes every handler and clears the flag. The call
 * state is only read on tablets.
 */
package app.continuity.state;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.broadcast.AppContext;
import app.broadcast.ByteUtils;
import app.log.DsLogger;

import com.sec.ims.IImsRegistrationListener;
import com.sec.ims.ImsManager;
import com.sec.ims.ImsRegistration;
import com.sec.ims.ImsRegistrationError;
import com.sec.ims.cmc.CmcCallInfo;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * Tracks the CMC registration and call state of each phone through ImsManager.
 */
public class CmcManager {
    /**
     * Consumers told of each change of cmcActive; whether this list is empty decides when handlers
     * are created and disposed.
     */
    public static final ArrayList<Consumer<Boolean>> stateListeners = new ArrayList<>(1);
    /**
     * One handler per phone index, filled by initHandlers and emptied by dispose.
     */
    public static final ArrayList<PhoneCmc> phoneHandlers = new ArrayList<>(2);
    /**
     * Written only by updateState and removeStateListener; listeners are told only when it
     * changes.
     */
    public static boolean cmcActive;

    /**
     * Closes each handler, which unregisters its IMS listener and disconnects, then clears the
     * list so a later initHandlers builds new ones; cmcActive is left as it is.
     */
    public static void dispose() {
        for (PhoneCmc handler : phoneHandlers) {
            handler.close();
        }
        phoneHandlers.clear();
    }

    /**
     * Always 0 when not on a tablet or with no handlers; on a tablet, returns the first nonzero
     * state in handler order, e.g. handlers giving 0 then 2 yield 2.
     */
    public static int getCallState() {
        int callState = 0;
        if (ByteUtils.isTablet()) {
            for (PhoneCmc handler : phoneHandlers) {
                if ((callState = handler.getCallState()) != 0) {
                    break;
                }
            }
        }

        return callState;
    }

    /**
     * One phone on a tablet, otherwise the active modem count, falling back to 1 when the
     * telephony service is unavailable.
     */
    public static int getPhoneCount() {
        int phoneCount = 1;

        if (!ByteUtils.isTablet()) {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            phoneCount = tm != null ? tm.getActiveModemCount() : 1;
        }
        return phoneCount;
    }

    /**
     * The emptiness check keeps repeated calls from adding a second set of handlers.
     */
    public static void initHandlers() {
        if (phoneHandlers.isEmpty()) {
            for (int i = 0; i < getPhoneCount(); i++) {
                PhoneCmc handler = new PhoneCmc(i);
                // listen stores updateState as the callback before it connects the service, so the
                // first registration event already reaches updateState.
                handler.listen(CmcManager::updateState);
                phoneHandlers.add(handler);
            }
        }
    }

    public static boolean isCmcActive() {
        return cmcActive;
    }

    /**
     * ORs the handler flags, e.g. phone 0 registered and phone 1 deregistering still gives true,
     * so no listener runs; listeners run only when the combined value flips.
     */
    public static void updateState() {
        boolean active = false;

        for (PhoneCmc handler : phoneHandlers) {
            if (handler.isRegistered()) {
                active = true;
                break;
            }
        }

        if (cmcActive != active) {
            cmcActive = active;
            for (Consumer<Boolean> listener : stateListeners) {
                listener.accept(active);
            }
        }
    }

    /**
     * The first listener starts the handlers; a listener already in the list is not added again,
     * so it is called once per change.
     */
    public static void addStateListener(Consumer<Boolean> listener) {
        if (stateListeners.isEmpty()) {
            initHandlers();
        }

        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    /**
     * Removing the last listener disposes the handlers; with nothing tracking the registration,
     * cmcActive goes back to false until new handlers hear it again.
     */
    public static void removeStateListener(Consumer<Boolean> listener) {
        stateListeners.remove(listener);
        if (stateListeners.isEmpty()) {
            dispose();
            cmcActive = false;
        }
    }

    public static class PhoneCmc {
        public final int phoneId;
        public final ImsManager imsManager;
        /**
         * Non-null while a listener is registered with the IMS service; registerListener uses it
         * to avoid registering twice.
         */
        public IImsRegistrationListener registrationListener;
        /**
         * Run on every change of registered; null until listen is called.
         */
        public Runnable callback;

        /**
         * The last state reported by this phone's registration listener; starts false.
         */
        public boolean registered;

        /**
         * Only builds the ImsManager; the service is connected later by listen, and a disconnect
         * drops the registration listener so the next onConnected can add a new one.
         */
        public PhoneCmc(int id) {
            this.phoneId = id;
            imsManager = new ImsManager(AppContext.getContext(), new ImsManager.ConnectionListener() {
                @Override
                public void onConnected() {
                    DsLogger.debug("CmcHelper", "onConnected", "phoneId:" + phoneId);
                    PhoneCmc.this.registerListener();
                }

                @Override
                public void onDisconnected() {
                    DsLogger.debug("CmcHelper", "onDisconnected", "phoneId:" + phoneId);
                    PhoneCmc.this.unregisterListener();
                }
            }, id);
        }

        /**
         * Unregisters before disconnecting; any failure, including missing IMS classes or methods,
         * is logged rather than thrown.
         */
        public void close() {
            unregisterListener();
            try {
                imsManager.disconnectService();
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                DsLogger.error("CmcHelper", "close", e.getMessage());
            }
        }

        /**
         * Maps the CMC state, e.g. 1 gives 1, 2 or 3 give 2, 4 gives 4, and any other value gives
         * 0; null info or any thrown error also gives 0.
         */
        public int getCallState() {
            int state = 0;
            try {
                CmcCallInfo callInfo = imsManager.getCmcCallInfo();
                if (callInfo == null) {
                    return 0;
                }
                int cmcState = callInfo.getCmcCallState();
                switch (cmcState) {
                    case 1:
                        state = 1;
                        break;
                    case 2:
                    case 3:
                        state = 2;
                        break;
                    case 4:
                        state = 4;
                        break;
                    default:
                        break;
                }
                DsLogger.debug("CmcHelper", "getCallState", "cmcState:" + cmcState + ", state:" + state);
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                DsLogger.error("CmcHelper", "getCallState", e.getMessage());
            }
            return state;
        }

        public boolean isRegistered() {
            return registered;
        }

        /**
         * A failed connectService is only logged, so no registration events arrive for this phone.
         */
        public void listen(Runnable callback) {
            this.callback = callback;

            try {
                imsManager.connectService();
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                DsLogger.error("CmcHelper", "listen", e.getMessage());
            }
        }

        /**
         * Runs the callback only on a real change, so repeated registered or deregistered events
         * do not trigger updateState.
         */
        public final void updateRegistered(boolean active) {
            if (registered != active) {
                registered = active;
                if (callback != null) {
                    callback.run();
                }
            }
        }

        /**
         * Returns at once if a listener is already set; the stub's callbacks feed
         * updateRegistered.
         */
        public final void registerListener() {
            if (registrationListener != null) {
                return;
            }

            try {
                registrationListener = new IImsRegistrationListener.Stub() {
                    @Override
                    public void onDeregistered(ImsRegistration reg, ImsRegistrationError err) {
                        DsLogger.warn("CmcHelper", "onDeregistered", "phoneId:"+phoneId);
                        updateRegistered(false);
                    }

                    @Override
                    public void onRegistered(ImsRegistration reg) {
                        DsLogger.warn("CmcHelper", "onRegistered", "phoneId:"+phoneId);
                        updateRegistered(true);
                    }
                };
                DsLogger.debug("CmcHelper", "setCmcRegistrationListener", "registerCmcRegistrationListener. phoneId:" + phoneId);
                imsManager.registerCmcRegistrationListener(registrationListener);
            } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                DsLogger.error("CmcHelper", "setCmcRegistrationListener", e.getMessage());
            }
        }

        /**
         * The field is cleared only after a successful unregister call, so after a failed call it
         * stays set and the next call tries again.
         */
        public final void unregisterListener() {
            if (registrationListener != null) {
                try {
                    DsLogger.debug("CmcHelper", "unSetCmcRegistrationListener", "unregisterCmcRegistrationListener. phoneId:" + phoneId);
                    imsManager.unregisterCmcRegistrationListener(registrationListener);
                    registrationListener = null;
                } catch (NoClassDefFoundError | NoSuchMethodError | Exception e) {
                    DsLogger.error("CmcHelper", "unSetCmcRegistrationListener", e.getMessage());
                }
            }
        }
    }
}
