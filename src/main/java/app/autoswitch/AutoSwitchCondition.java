/*
 * Decides whether buds may be switched to this device for a media or call reason. isSwitchable
 * runs isSwitchablePreCondition first. That check needs a current device and target from
 * WearableSwitchCondition, wearing or a temporary override, support, auto-switch registration,
 * buds not already connected here, at most one known device counted with buds, no guest mode or
 * mirroring, and no other headset. Then a call or media check runs. switchableWithoutWearing is
 * turned on by setSwitchableWithoutWearing, and a main-looper message turns it off again after two
 * minutes. init, isMirroring, isGuestMode and the other non-final checks can be overridden by
 * subclasses.
 */
package app.autoswitch;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import app.broadcast.AppContext;
import app.broadcast.ByteUtils;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceInfo;

public abstract class AutoSwitchCondition {
    public final AutoSwitchSpeakerConnection connection;

    public final AutoSwitchCmcHelper cmcHelper;
    public final WearableSwitchCondition wearableCondition;

    public boolean switchableWithoutWearing;
    public boolean duoExtraCall;

    /**
     * Runs on the main looper; message 1000 is the only one handled, and only
     * setSwitchableWithoutWearing schedules it.
     */
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1000:
                    DsLogger.debug("AutoSwitchCondition", "handleMessage", "MSG_UPDATE_SWITCHABLE_WITHOUT_WEARING_FALSE");
                    setSwitchableWithoutWearing(false);
                    break;
            }
        }
    };

    /**
     * cmcHelper is built from the same wearableCondition that is stored in the field.
     */
    public AutoSwitchCondition(AutoSwitchSpeakerConnection connection, WearableSwitchCondition wearableCondition) {
        cmcHelper = new AutoSwitchCmcHelper(wearableCondition);
        this.connection = connection;
        this.wearableCondition = wearableCondition;
    }

    public void init() {
    }

    /**
     * For each known device with services, it counts the device at the first service checksum that
     * differs from the last counted checksum. Consecutive devices reporting the same buds
     * therefore count once. Example: A and B both report 0x1234, so A counts (0 against 0x1234)
     * and B does not, giving 1; with 0x1234 and 0x5678 the count is 2 and the precondition fails.
     * A first service checksum of 0 is not counted.
     */
    public final int getNumOfMyDeviceWithBuds() {
        short prevAddressChecksum = 0;
        int count = 0;
        for (DeviceInfo device : DomainHolder.getKnownDevices()) {

            SparseArray<DeviceAdvert> services = null;
            if (device.context != null) {
                services = device.context.getServices();
            }
            if (services == null || services.size() <= 0) {
                continue;
            }

            for (int i = 0; i < services.size(); i++) {
                short addressChecksum = services.valueAt(i).getAddressChecksum();
                if (prevAddressChecksum != addressChecksum) {
                    prevAddressChecksum = addressChecksum;
                    count++;
                    break;
                }
            }
        }
        DsLogger.info("AutoSwitchCondition", "getNumOfMyDeviceWithBuds", "num of MyDevice with buds : " + count);
        return count;
    }

    /**
     * An existing Bluetooth A2DP or HFP connection is checked before a USB headset; either one
     * logs a warning and returns true.
     */
    public boolean hasOtherHeadset() {
        String msg;

        if (connection.hasOtherA2dpConnection()
                || connection.hasOtherHfpConnection()) {
            msg = "Other bluetooth device is already connected";
        } else if (hasUsbHeadset()) {
            msg = "usb headset is connected";
        } else {
            return false;
        }

        DsLogger.warn("AutoSwitchCondition", "hasOtherHeadset", msg);
        return true;
    }

    /**
     * Looks only at output devices; the first USB headset output returns true.
     */
    public boolean hasUsbHeadset() {
        AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo output : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (output.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) {
                DsLogger.info("AutoSwitchCondition", "hasUsbHeadset", "TRUE");
                return true;
            }
        }
        return false;
    }

    /**
     * Ringing requires local mode 1 plus one of three things: this build is a watch, the current
     * device is a watch, or the CMC state is ringing.
     */
    public final boolean isRinging() {
        return DomainHolder.getLocalDevice().mode == 1
                && (ByteUtils.isWatch() || wearableCondition.isCurrentDeviceWatch() || cmcHelper.isInCmcCallStateRinging());
    }

    /**
     * A service for the checksum in the local device's context means those buds are already
     * connected here; with a null context it returns false.
     */
    public final boolean isAlreadyConnectedBuds(short addressChecksum) {
        if (DomainHolder.getLocalDevice().getContext() != null
                && DomainHolder.getLocalDevice().getContext().getService(addressChecksum) != null) {
            DsLogger.warn("AutoSwitchCondition", "isAlreadyConnectedBuds", "Already connected " + addressChecksum);
            return true;
        }
        return false;
    }

    public boolean isCmcPrimaryDevice() {
        return cmcHelper.isCmcPD();
    }

    public final boolean isDuoExtraCall() {
        return duoExtraCall;
    }

    public boolean isMirroring() {
        return false;
    }

    public boolean isGuestMode() {
        return false;
    }

    /**
     * On non-watch builds every advert counts as supported; on a watch the advert's own flag
     * decides.
     */
    public static boolean isBudsSupported(DeviceAdvert advertService) {
        if (ByteUtils.isWatch()) {
            return advertService.isWatchSupported();
        }
        return true;
    }

    /**
     * Reason 2 means call and 1 means media; any other value is logged and passes once the
     * preconditions hold.
     */
    public boolean isSwitchable(int mediaOrCall) {
        if (!isSwitchablePreCondition()) {
            return false;
        }

        if (mediaOrCall == 2) {
            return isSwitchableByCall();
        } else if (mediaOrCall == 1) {
            return isSwitchableByMedia();
        } else {
            DsLogger.info("AutoSwitchCondition", "isSwitchable", "reason : " + mediaOrCall);
            return true;
        }
    }

    /**
     * A ringing state blocks first, before the active auto-switch check is reached.
     */
    public boolean isSwitchableByCall() {
        if (isRinging()) {
            DsLogger.info("AutoSwitchCondition", "isSwitchableByCall", "ignore ringing");
            return false;
        }

        // A switch is blocked while auto switch is active, unless the call is off-hook, the
        // current device is a watch, or an extra call is flagged.
        if (wearableCondition.isAutoSwitchActive() &&
                !cmcHelper.isInCmcCallStateOffHook() &&
                !wearableCondition.isCurrentDeviceWatch() &&
                !isDuoExtraCall()) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchableByCall", "MyDevice is in Call - Do NOT switch");
            return false;
        }

        DsLogger.info("AutoSwitchCondition", "isSwitchableByCall", "OK");
        return true;
    }

    public final boolean isSwitchableByMedia() {
        if (wearableCondition.isAutoSwitchActive()) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchableByMedia", "MyDevice is in Call - Do NOT switch");
            return false;
        }

        DsLogger.info("AutoSwitchCondition", "isSwitchableByMedia", "OK");
        return true;
    }

    /**
     * Checks run in order and stop at the first failure; the null checks come first because later
     * checks read the target's address and checksum.
     */
    public boolean isSwitchablePreCondition() {
        DeviceInfo myDevice = wearableCondition.getCurrentDevice();
        DeviceAdvert target = wearableCondition.getTarget();

        if (myDevice == null) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "null (MyDevice with buds)");
            return false;
        }

        if ((target == null) || (target.getAddress() == null)) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "null (target buds)");
            return false;
        }

        // Example: the target is not worn, but setSwitchableWithoutWearing(true) was called less
        // than two minutes ago, so the check continues.
        if (!target.isWearing() && !switchableWithoutWearing) {
            DsLogger.info("AutoSwitchCondition", "isSwitchablePreCondition", "Not in ear");
            return false;
        }

        if (!isBudsSupported(target)) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "not supported buds");
            return false;
        }

        if (DomainHolder.getAutoSwitchBuds(target.getAddress()) == null) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "AutoSwitch is disabled(by ThisDevice)");
            return false;
        }

        if (isAlreadyConnectedBuds(target.getAddressChecksum())) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "+++already connected buds");
            return false;
        }

        // More than one counted device from getNumOfMyDeviceWithBuds blocks the switch.
        if (getNumOfMyDeviceWithBuds() > 1) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "too many MyDevices with Buds");
            return false;
        }

        if (isGuestMode()) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "not supported to guest");
            return false;
        }

        if (isMirroring()) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchablePreCondition", "not supported during mirroring");
            return false;
        }

        if (hasOtherHeadset()) {
            return false;
        }

        DsLogger.info("AutoSwitchCondition", "isSwitchablePreCondition", "OK");
        return true;
    }

    public void setDuoExtraCall(boolean isDuoExtraCall) {
        DsLogger.info("AutoSwitchCondition", "setDuoExtraCall", isDuoExtraCall + "(" + this.duoExtraCall + ")");
        duoExtraCall = isDuoExtraCall;
    }

    /**
     * Each call cancels any pending timeout, and only true schedules a new one after 120000 ms.
     * Repeated true calls therefore restart the window, and false ends it at once.
     */
    public void setSwitchableWithoutWearing(boolean on) {
        DsLogger.info("AutoSwitchCondition", "setSwitchableWithoutWearing", " " + on);
        switchableWithoutWearing = on;
        timeoutHandler.removeMessages(1000);

        if (on) {
            timeoutHandler.sendEmptyMessageDelayed(1000, 2 * 60 * 1000L);
        }
    }
}
