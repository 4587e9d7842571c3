/*
 * Keeps the local device's advertising context in step with auto-switch state and handler events,
 * and passes it to the discovery controller. Handlers register by id: the first registration
 * fetches the controller, removing the last drops it, and each handler's mode feeds advertiseMode.
 * Context changes end in applyContext. It cancels any delayed start, then sets the context, or
 * clears it to null when mode 2 is off and the context has neither events nor services. When a
 * profile has just dropped, updateAutoSwitchDevice stores the context and defers the apply by a
 * 4-second main-looper message instead.
 */
package app.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import app.communication.DefaultCommunicationManager;
import app.communication.DiscoveryController;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.Event;
import app.session.event.ProtocolContext;

public class BluetoothAdvertiseHelper {
    public DiscoveryController advertiser;
    public int advertiseMode = 0;
    /**
     * a2dpState and hfpState hold the profile states seen in the last single-entry snapshot, so
     * isDelayRequired can detect a drop.
     */
    public int a2dpState;
    public final SparseArray<AdvertiseHandlerMode> handlerModes = new SparseArray<>();
    public int hfpState;
    /**
     * Message 1001 rebuilds a full context from the current local device rather than the snapshot
     * passed earlier, so the deferred apply sees the latest entries.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1001) {
                DsLogger.debug("BluetoothAdvertiseHelper", "handleMessage", "MSG_START_ADVERTISE");
                DeviceSnapshot snapshot = DomainHolder.getLocalDevice();
                BluetoothAdvertiseHelper.this.applyContext(snapshot, ContextFactory.createFullContext(snapshot));
            }
        }
    };

    public static BluetoothAdvertiseHelper getInstance() {
        return AdvertiseHelperHolder.getInstance();
    }

    /**
     * Holder class, so the single instance is created on the first getInstance call, under the
     * JVM's class-initialisation locking.
     */
    public static final class AdvertiseHelperHolder {
        public static final BluetoothAdvertiseHelper INSTANCE = new BluetoothAdvertiseHelper();

        public static BluetoothAdvertiseHelper getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Returns true when applying now should wait. That happens with no entries, where both stored
     * states are reset to 0, or with a single entry whose A2DP went from 4 to 0 or whose HFP went
     * from a value with bit 0 or 1 set to 0. Example: stored hfp 2 and new hfp 0 give 2 & 3 = 2,
     * so the delay applies. Two or more entries never delay and leave the stored states unchanged.
     */
    public final boolean isDelayRequired(DeviceSnapshot device) {
        if (device.entries.size() == 0) {
            DsLogger.debug("BluetoothAdvertiseHelper", "isDelayRequired", "autoSwitchDevice is removed. add to pending");
            this.a2dpState = 0;
            this.hfpState = 0;
            return true;
        }
        if (device.entries.size() == 1) {
            int lastA2dp = this.a2dpState;
            int lastHfp = this.hfpState;
            // The map holds exactly one value here, so the loop just copies that entry's states.
            for (DeviceAdvert advert : device.entries.values()) {
                this.a2dpState = advert.getA2dp();
                this.hfpState = advert.getHfp();
            }
            if (lastA2dp == 4 && this.a2dpState == 0) {
                DsLogger.debug("BluetoothAdvertiseHelper", "isDelayRequired", "a2dp is disconnected. add to pending");
                return true;
            } else if ((lastHfp & 3) != 0 && this.hfpState == 0) {
                DsLogger.debug("BluetoothAdvertiseHelper", "isDelayRequired", "hfp is disconnected. add to pending");
                return true;
            }
        }
        return false;
    }

    public final void scheduleStart() {
        this.handler.removeMessages(1001);
        this.handler.sendEmptyMessageDelayed(1001, 4000);
    }

    public final void cancelScheduledStart() {
        this.handler.removeMessages(1001);
    }

    /**
     * The size check runs before put, so only the first registration starts the helper; re-adding
     * an existing id replaces its entry with a fresh mode of 0.
     */
    public void addHandler(int handlerId) {
        if (this.handlerModes.size() == 0) {
            startInternal();
        }
        this.handlerModes.put(handlerId, new AdvertiseHandlerMode());
    }

    public void removeHandler(int handlerId) {
        // The mode is recomputed before the empty check, so advertiseMode falls to 0 when the last
        // handler leaves.
        this.handlerModes.remove(handlerId);
        updateAdvertiseMode();
        if (this.handlerModes.size() == 0) {
            stopInternal();
        }
    }

    public void setHandlerMode(int handlerId, int modeFlag) {
        AdvertiseHandlerMode handlerMode = this.handlerModes.get(handlerId);
        if (handlerMode != null) {
            handlerMode.setMode(modeFlag);
            updateAdvertiseMode();
        }
    }

    // Uses the highest mode requested by any handler; 2 is the maximum
    public final void updateAdvertiseMode() {
        // Example: modes 1, 0, 2 give 1 after the first entry, skip the 0, then stop at 2. With no
        // handlers the mode stays 0.
        int mode = 0;
        int i = 0;
        while (true) {
            if (i >= this.handlerModes.size()) {
                break;
            }
            AdvertiseHandlerMode value = this.handlerModes.valueAt(i);
            int modeFlag = value != null ? value.getMode() : 0;
            if (modeFlag != 0 && mode < modeFlag) {
                mode = modeFlag;
                if (mode == 2) {
                    break;
                }
            }
            i++;
        }
        if (this.advertiseMode != mode) {
            DsLogger.info("BluetoothAdvertiseHelper", "updateAdvertiseMode", "AdvertiseMode : " + mode);
            this.advertiseMode = mode;
        }
    }

    public void updateAutoSwitchDevice(DeviceSnapshot device) {
        DsLogger.debug("BluetoothAdvertiseHelper", "updateAutoSwitchDevice", " ");
        ProtocolContext ctx = ContextFactory.createFullContext(device);
        // On delay the context is only stored on the device; the advertiser hears of it when
        // message 1001 fires, unless another applyContext call cancels that message first.
        if (isDelayRequired(device)) {
            device.setContext(ctx);
            scheduleStart();
            return;
        }
        applyContext(device, ctx);
    }

    public void refreshContextWithMode(byte key) {
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        applyContext(device, ContextFactory.createModeContext(device, key));
    }

    public void refreshContext(DeviceSnapshot entry) {
        applyContext(entry, ContextFactory.createAdvertiseContext(entry));
    }

    public void updateEventContext(Event event) {
        DsLogger.debug("BluetoothAdvertiseHelper", "updateEventContext", event.toString());
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        applyContext(device, ContextFactory.createEventContext(device, event));
    }

    public final void applyContext(DeviceSnapshot device, ProtocolContext ctx) {
        // Every apply cancels a pending delayed start, so a direct update supersedes a deferred
        // one.
        cancelScheduledStart();
        if (this.advertiseMode == 2 || ctx.hasEvents() || ctx.hasServices()) {
            device.setContext(ctx);
        } else {
            device.setContext(null);
        }
        DiscoveryController discoveryController = this.advertiser;
        if (discoveryController != null) {
            discoveryController.updateContext(device.getContext());
        }
    }

    /**
     * The shared controller is fetched only once; a repeated start keeps the existing one.
     */
    public final void startInternal() {
        DsLogger.debug("BluetoothAdvertiseHelper", "startInternal", "");
        if (this.advertiser == null) {
            this.advertiser = DefaultCommunicationManager.getInstance();
        }
    }

    /**
     * Cancelling the deferred start keeps message 1001 from applying a context after stopping;
     * with advertiser null, applyContext still updates the device but reaches no controller.
     */
    public final void stopInternal() {
        DsLogger.debug("BluetoothAdvertiseHelper", "stopInternal", "");
        cancelScheduledStart();
        this.advertiser = null;
    }

    public static class AdvertiseHandlerMode {
        public int mode;

        public AdvertiseHandlerMode() {
            this.mode = 0;
        }

        public int getMode() {
            return this.mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }
    }
}
