/*
 * Base for handler 5 that links ContextManager events and local mode changes to the advertise
 * helper, and forwards context changes of type-1 devices to a registered DeviceSyncCallback. The
 * constructor registers contextListener for each type from getEventTypes, and destroy unregisters
 * the types it returns then, so both calls must give the same set. onModeChanged feeds
 * checkStatusChange, which refreshes the advertised context only when a context flag bit differs
 * from the stored paired or connected value.
 */
package context.handler;

import android.os.PersistableBundle;
import android.os.RemoteException;

import app.log.DsLogger;
import app.communication.DiscoveryController;
import app.continuity.state.ContextManager;
import app.continuity.state.StateCallback;
import devicesync.ipc.DeviceSyncCallback;
import app.bluetooth.BluetoothHandler;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;

public abstract class DeviceContextHandler extends BluetoothHandler {
    /**
     * A single method reference kept in a field, so unregisterListener receives the same object
     * that was registered.
     */
    public final StateCallback contextListener = this::onEvent;
    public DeviceSyncCallback syncCallback;

    public abstract int[] getEventTypes();

    public abstract void handleCallState(int callState);

    /**
     * getEventTypes is called here, before a subclass constructor body runs, so it must not depend
     * on subclass fields.
     */
    public DeviceContextHandler(DiscoveryController dc, byte seq) {
        super(5, "ContextHandler", dc, seq);
        registerListeners();
    }

    public void registerListeners() {
        ContextManager contextManager = ContextManager.getInstance();
        for (int eventType : getEventTypes()) {
            contextManager.registerListener(eventType, contextListener);
        }
    }

    public void unregisterListeners() {
        ContextManager contextManager = ContextManager.getInstance();
        for (int eventType : getEventTypes()) {
            contextManager.unregisterListener(eventType, contextListener);
        }
    }

    /**
     * Event types 1 and 4 notify the snapshot directly. Type 2 first passes device.mode to
     * handleCallState() and then notifies. Any other registered type, such as 5, returns without
     * notifying.
     */
    public void onEvent(DeviceSnapshot device, int eventType) {
        switch (eventType) {
            case 1:
            case 4:
                break;
            case 2:
                handleCallState(device.mode);
                break;
            default:
                // other event types do not update the snapshot
                return;
        }

        getAdvertiseHelper().refreshContext(device);
    }

    /**
     * Notifies the snapshot when the context flag for the given mode (1 or 2)
     * differs from the stored paired or connected value.
     *
     * @param mode 1 (paired) or 2 (connected)
     */
    public final void checkStatusChange(int mode) {
        // Example: mode 2, context flags 3 and device.connected false; bit 2 is set and differs,
        // so the context is refreshed. A null context counts as the flag being clear.
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        boolean flagSet = false;
        if (mode == 1) {
            flagSet = device.getContext() != null
                    && (device.getContext().flags & 1) != 0;
            if (flagSet != device.paired) {
                getAdvertiseHelper().refreshContext(device);
            }
        } else if (mode == 2) {
            flagSet = device.getContext() != null
                    && (device.getContext().flags & 2) != 0;
            if (flagSet != device.connected) {
                getAdvertiseHelper().refreshContext(device);
            }
        }
    }

    /**
     * Returns -1 for null and 0 otherwise; a second registration replaces the first callback.
     */
    public int registerSyncCallback(DeviceSyncCallback callback) {
        if (callback == null) {
            DsLogger.error(tag, "registerDeviceSyncCallback", "callback is null");
            return -1;
        }
        if (syncCallback != null) {
            DsLogger.info(tag, "registerDeviceSyncCallback", "update mDeviceSyncCallback");
        }
        syncCallback = callback;

        return 0;
    }

    @Override
    public void onModeChanged(int mode) {
        if (mode == 1 || mode == 2) {
            checkStatusChange(mode);
        }
    }

    /**
     * Acts only for deviceType 1 with a callback set. Contexts are compared by reference: null to
     * non-null reports found, non-null to null reports lost, a different object reports updated,
     * and the same object reports nothing.
     */
    @Override
    public void onDeviceChanged(DeviceInfo device) {
        DsLogger.info(tag, "onContextChange", device.toString());
        try {
            if (syncCallback == null) {
                return;
            }
            if (device.deviceType != 1) {
                return;
            }

            if (device.prevContext == null && device.context != null) {
                DsLogger.debug(tag, "onContextChange", "onDeviceFound");
                syncCallback.onSyncStatus(toBundle(device));
            } else if (device.prevContext != null && device.context == null) {
                DsLogger.debug(tag, "onContextChange", "onDeviceLost");
                syncCallback.onSyncCompleted(toBundle(device));
            } else if (device.prevContext != device.context) {
                DsLogger.debug(tag, "onContextChange", "onDeviceUpdated");
                syncCallback.onSyncProgress(toBundle(device));
            }
        } catch (RemoteException e) {
            // A RemoteException from the callback is logged and not rethrown, so the device change
            // itself is not interrupted.
            DsLogger.warn(tag, "onContextChange", "remote exception :" + e);
        }
    }

    @Override
    public void destroy() {
        unregisterListeners();
        super.destroy();
    }

    /**
     * Copies address, display name, type and form factor into the IPC DeviceInfo and returns its
     * bundle form.
     */
    public static PersistableBundle toBundle(DeviceInfo info) {
        return new devicesync.ipc.common.DeviceInfo(
                info.address, info.getDisplayName(), info.deviceType, info.formFactor).toBundle();
    }
}
