/*
 * Tracks the buds advert that auto-switch currently targets and the mobile it came from, plus an
 * auto-resume copy of both that is kept across a call. setAutoSwitchTarget, setTargetByAutoResume
 * and setTargetByAutoSwitchCommand each fill target and currentDevice. The last two arm a
 * 10-second timer on the main looper (message 1050) that ends in clearTarget, while a successful
 * setAutoSwitchTarget cancels that timer. setAutoResumeDevice marks the saved device connected on
 * the DiscoveryController, and clearAutoResumeTarget and resetAutoResumeDevice mark it
 * disconnected again.
 */
package app.autoswitch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import app.session.holder.DomainHolder;
import app.session.event.ProtocolContext;
import app.log.DsLogger;
import app.communication.DiscoveryController;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceInfo;

public abstract class AutoSwitchTarget {
    // Fields
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 1050) {
                DsLogger.info("AutoSwitchTarget", "handleMessage", "MSG_CLEAR_TARGET");
                AutoSwitchTarget.this.clearTarget();
            }
        }
    };
    public boolean mobileInCall;
    public DeviceInfo autoResumeDevice;
    public DeviceInfo scanDevice;
    public boolean autoResumeAfterCall;
    public DeviceInfo currentDevice;
    public final DiscoveryController manager;
    public DeviceAdvert target;
    public DeviceAdvert autoResumeTarget;

    // Constructors
    public AutoSwitchTarget(DiscoveryController manager) {
        this.manager = manager;
    }

    // Public Methods
    public boolean setAutoSwitchTarget(final DeviceInfo device) {
        final ProtocolContext context = device.context;
        if (context == null) return false;
        if (context.getServices() == null || context.getServices().size() == 0) {
            if (this.currentDevice != null && this.currentDevice.address.equals(device.address)) {
                DsLogger.info("AutoSwitchTarget", "setAutoSwitchTarget", DsLogger.maskMac(this.currentDevice.address) + " lost buds");
            }
            return false;
        }

        var buds = this.getSwitchableBuds(context);
        if (buds == null) return false;
        this.currentDevice = device;
        this.target = buds;
        buds.getVolume();
        final DeviceInfo deviceInfo = AutoSwitchUtils.getDeviceByAdvId(this.target.getAddressChecksum());
        if (deviceInfo == null) {
            DsLogger.warn("AutoSwitchTarget", "setAutoSwitchTarget", "buds is not myDevice");
            return false;
        }
        // Replaces the advert's address with the matched known device's address, which the SPP
        // connect below and getTargetAddress then use.
        this.target.setAddress(deviceInfo.address);
        DsLogger.info("AutoSwitchTarget", "setAutoSwitchTarget", "[Buds:" + this.target.getAddressChecksum() + ", vol:" + this.target.getVolume() + ", hfp:" + this.target.getHfp() + ", a2dp:" + this.target.getA2dp() + ", spp connectable:" + this.target.isSppConnectable() + ", btMac:" + DsLogger.maskMac(this.target.getAddress()) + "]");
        if (this.target.isSppConnectable() && this.target.getAddress() != null) {
            AutoSwitchConnection.connectSpp(this.target.getAddress());
        }
        // Cancels any timer armed earlier by the command or auto-resume paths, so the freshly set
        // target is not cleared by it.
        this.cancelClearTimer();
        return true;
    }

    /**
     * Rebuilds a target from the saved auto-resume address with hfp 1 and a2dp 4. Since 1 & 2 ==
     * 0, isTargetFlagSet stays false. If getMobile finds nothing, currentDevice ends up null and
     * the previous target is kept.
     */
    public void setTargetByAutoResume() {
        if (this.autoResumeTarget == null || this.autoResumeTarget.getAddress() == null || this.autoResumeDevice == null) {
            DsLogger.info("AutoSwitchTarget", "setTargetByAutoResume", "no device");
            return;
        }
        this.currentDevice = DomainHolder.getMobile(this.autoResumeDevice.address);
        if (this.currentDevice == null) {
            DsLogger.info("AutoSwitchTarget", "setTargetByAutoResume", "not myDevice");
            return;
        }
        DsLogger.info("AutoSwitchTarget", "setTargetByAutoResume", "buds : " + DsLogger.maskMac(this.autoResumeTarget.getAddress()) + ", myDevice : " + DsLogger.maskMac(this.autoResumeDevice.address));
        this.target = new DeviceAdvert(this.autoResumeTarget.getAddress());
        this.target.setHfp(1);
        this.target.setA2dp(4);
        this.scheduleClear(true);
        return;
    }

    /**
     * Neither the mobile nor the address is checked, so a null budsAddress still produces a
     * target. The clear timer is restarted either way.
     */
    public void setTargetByAutoSwitchCommand(final DeviceInfo mobile, final String budsAddress, final int reason) {
        DsLogger.info("AutoSwitchTarget", "setTargetByAutoSwitchCommand", " ");
        this.target = new DeviceAdvert(budsAddress);
        // reason 2 sets hfp bit 2, making isTargetFlagSet true. reason 1 sets only a2dp. Any other
        // reason leaves both at the advert's defaults.
        if (reason == 2) {
            this.target.setHfp(2);
        } else if (reason == 1) {
            this.target.setA2dp(4);
        }
        this.currentDevice = mobile;
        this.scheduleClear(true);
    }

    public void onTargetAddress(String targetAddress) {
    }

    public void cancelClearTimer() {
        this.handler.removeMessages(1050);
    }

    /**
     * Marks the auto-resume device disconnected but, unlike resetAutoResumeDevice, keeps the
     * auto-resume fields. It then clears the current target, the current device and the timer.
     */
    public void clearAutoResumeTarget() {
        if (this.autoResumeDevice != null) {
            this.manager.setDeviceConnected(this.autoResumeDevice, false);
        }
        this.clearTarget();
    }

    /**
     * Nulls only target; currentDevice and any pending clear are left untouched, unlike
     * clearTarget.
     */
    public void clearCurrentTarget() {
        this.target = null;
    }

    public DeviceInfo getScanDevice() {
        return scanDevice;
    }

    public DeviceAdvert getAutoResumeTarget() {
        return autoResumeTarget;
    }

    public DeviceInfo getAutoResumeDevice() {
        return autoResumeDevice;
    }

    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    public String getCurrentAddress() {
        if (currentDevice != null) return currentDevice.address;
        return null;
    }

    public DeviceAdvert getTarget() {
        return target;
    }

    /**
     * The advert checksum is used as the type value, and 0 is returned when there is no target.
     */
    public short getTargetType() {
        if (target != null) return target.getAddressChecksum();
        return 0;
    }

    public String getTargetAddress() {
        if (target != null) return target.getAddress();
        return null;
    }

    public int getTargetVolume() {
        if (target != null) return target.getVolume();
        return 0;
    }

    public boolean isAutoResumeAfterCall() {
        DsLogger.info("AutoSwitchTarget", "isAutoResumeAfterCallRequired", " " + this.autoResumeAfterCall);
        return autoResumeAfterCall;
    }

    /**
     * True only with a raw scan record in state 2, no known device of type 1 nearby, and a nonzero
     * local screenState.
     */
    public boolean isBudsConnectionRequired() {
        if (scanDevice == null || scanDevice.rawBytes == null) {
            return false;
        }
        if (scanDevice.state != 2) {
            DsLogger.info("AutoSwitchTarget", "isBudsConnectionRequired", "skip - state:" + scanDevice.state);
            return false;
        }
        // Any known device of type 1 blocks the connection; an empty list lets the check pass.
        for (DeviceInfo mobile : DomainHolder.getKnownDevices()) {
            if (mobile.deviceType == 1) {
                DsLogger.info("AutoSwitchTarget", "isBudsConnectionRequired", "skip - has nearby device :" + DsLogger.maskText(mobile.getDisplayName()));
                return false;
            }
        }
        if (DomainHolder.getLocalDevice().screenState == 0) {
            DsLogger.info("AutoSwitchTarget", "isBudsConnectionRequired", "skip - screen off");
            return false;
        }
        // The elapsed time since the scan is only logged and does not affect the result.
        long lastScanElapsed = SystemClock.elapsedRealtime() - scanDevice.timestamp;
        DsLogger.info("AutoSwitchTarget", "isBudsConnectionRequired", "ok. lastScanElapsed:" + lastScanElapsed);
        return true;
    }

    /**
     * Reflects whether the current mobile's context has NS enabled, not the target advert's own
     * isSppConnectable flag.
     */
    public boolean isSppConnectable() {
        final DeviceInfo currentDevice = this.currentDevice;
        ProtocolContext ctx = null;
        if (currentDevice != null) {
            ctx = currentDevice.context;
        }
        if (ctx != null) {
            return ctx.isNsEnabled();
        }
        return false;
    }

    /**
     * Tests hfp bit 2. For example, hfp 2 or 3 gives true, while hfp 1, as set by
     * setTargetByAutoResume, gives false.
     */
    public boolean isTargetFlagSet() {
        return target != null && (target.getHfp() & 2) != 0;
    }

    /**
     * True during a mobile call even when no target is set.
     */
    public boolean isAutoSwitchActive() {
        return this.mobileInCall || this.isTargetFlagSet();
    }

    /**
     * Form factor 101 here and 103 in isCurrentDeviceWatch; CmcHelper uses 102 for its CMC peer.
     */
    public boolean isCurrentDevicePhone() {
        return this.currentDevice != null && this.currentDevice.formFactor == 101;
    }

    /**
     * A null address never matches, because equals on a non-null target address returns false for
     * null.
     */
    public boolean isTargetAddress(final String address) {
        return this.getTarget() != null && this.getTargetAddress() != null && this.getTargetAddress().equals(address);
    }

    public boolean isCurrentDeviceWatch() {
        return this.currentDevice != null && this.currentDevice.formFactor == 103;
    }

    /**
     * The manager is told about the disconnect before the reference is nulled. autoResumeAfterCall
     * is reset to false, so isAutoResumeAfterCall reports false afterwards.
     */
    public void resetAutoResumeDevice() {
        DsLogger.info("AutoSwitchTarget", "resetAutoResumeDevice", " ");
        if (this.autoResumeDevice != null) {
            this.manager.setDeviceConnected(this.autoResumeDevice, false);
        }
        autoResumeDevice = null;
        autoResumeTarget = null;
        autoResumeAfterCall = false;
    }

    /**
     * With restart set, the pending 1050 is removed and reposted, so the 10 s countdown starts
     * over. Without it, a pending message keeps its earlier deadline. For example, calls at t=0
     * and t=3 s with false still clear at t=10 s.
     */
    public void scheduleClear(final boolean restart) {
        if (restart) {
            this.handler.removeMessages(1050);
            this.handler.sendEmptyMessageDelayed(1050, 10000L);
        } else if (!this.handler.hasMessages(1050)) {
            this.handler.sendEmptyMessageDelayed(1050, 10000L);
        }
    }

    public void setScanDevice(final DeviceInfo scanDevice) {
        this.scanDevice = scanDevice;
    }

    /**
     * The current device and target become the auto-resume pair, and autoResumeAfterCall turns
     * true even when both are null. Only a non-null device is reported connected.
     */
    public void setAutoResumeDevice() {
        DsLogger.info("AutoSwitchTarget", "setAutoResumeDeviceWithCurrentTarget", " ");
        autoResumeDevice = this.getCurrentDevice();
        autoResumeTarget = this.getTarget();
        autoResumeAfterCall = true;
        if (this.autoResumeDevice != null) {
            this.manager.setDeviceConnected(this.autoResumeDevice, true);
        }
    }

    public void clearTarget() {
        DsLogger.info("AutoSwitchTarget", "clearTarget", " ");
        this.clearCurrentTarget();
        this.currentDevice = null;
        // Removing 1050 here keeps a timer that was already pending from firing again after an
        // explicit clear.
        this.handler.removeMessages(1050);
    }

    /**
     * More than one buds also clears the current target. An empty array is not handled here;
     * setAutoSwitchTarget rejects it before calling.
     */
    public final DeviceAdvert getSwitchableBuds(final ProtocolContext context) {
        final SparseArray<DeviceAdvert> services = context.getServices();
        if (services == null) {
            DsLogger.warn("AutoSwitchTarget", "getSwitchableBuds", "no switchable Buds");
            return null;
        }
        if (services.size() > 1) {
            DsLogger.warn("AutoSwitchTarget", "getSwitchableBuds", "too many switchable Buds (num :" + services.size() + ")");
            this.clearCurrentTarget();
            return null;
        }
        return services.valueAt(0);
    }

}
