/*
 * Answers whether this device is acting in a CMC role or is in a CMC call state. It combines the
 * local device snapshot and the known-device list from DomainHolder, the phone/tablet check from
 * ByteUtils and the WearableSwitchCondition passed to the constructor. Each call-state query first
 * requires local CMC to be on and a registered peer to be detected. Tablets then read
 * cmcCallState, while phones read mode and also require the wearable not to be off. The helper
 * keeps no state of its own beyond that condition object.
 */
package app.autoswitch;

import app.log.DsLogger;
import app.broadcast.ByteUtils;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;

public class AutoSwitchCmcHelper {

    public final WearableSwitchCondition wearableCondition;

    public AutoSwitchCmcHelper(WearableSwitchCondition wearableCondition) {
        this.wearableCondition = wearableCondition;
    }

    /**
     * Scans known devices in order and returns the ds value of the first with form factor 102
     * whose context has NS enabled, or -1 when none matches or the list is empty. Being static, it
     * ignores the wearable condition.
     */
    public static int getCmcDeviceCallState() {
        for (DeviceInfo di : DomainHolder.getKnownDevices()) {
            if (di.formFactor == 102 && di.context != null && di.context.isNsEnabled()) {
                return di.context.ds;
            }
        }
        return -1;
    }

    /**
     * The && chain short-circuits, so peer detection runs only once CMC is on and the device is a
     * phone.
     */
    public boolean isCmcPD() {
        DsLogger.warn("AutoSwitchCmcHelper", "isCmcPD", " " + ByteUtils.isPhone());
        return DomainHolder.getLocalDevice().isCmcOn() && ByteUtils.isPhone() && isCmcRegisteredDetected();
    }

    /**
     * An SPP-connectable wearable counts as detection before any scan. Otherwise any known device
     * with a non-null, NS-enabled context qualifies, of any form factor, unlike
     * getCmcDeviceCallState, which also requires 102.
     */
    public final boolean isCmcRegisteredDetected() {
        if (wearableCondition.isSppConnectable()) {
            return true;
        }
        for (DeviceInfo di : DomainHolder.getKnownDevices()) {
            if (di.context != null && di.context.isNsEnabled()) {
                DsLogger.warn("AutoSwitchCmcHelper", "isCmcRegisteredDeviceDetected", " ");
                return true;
            }
        }
        return false;
    }

    public boolean isInCmcCallStateOffHook() {
        DeviceSnapshot status = DomainHolder.getLocalDevice();
        if (!status.isCmcOn() || !isCmcRegisteredDetected()) {
            DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateOffHook", "NOT CMC OFF_HOOK");
            return false;
        }

        // Tablets check the CMC call state, phones the local mode. On phones this holds only while
        // the wearable is not off. State 2 is what this method reports as off-hook.
        if (ByteUtils.isTablet()) {
            if (status.cmcCallState == 2) {
                DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateOffHook", "SD : CMC OFF_HOOK");
                return true;
            }
        } else if (!wearableCondition.isWearableOff() && status.mode == 2) {
            DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateOffHook", "PD : OFF_HOOK");
            return true;
        }
        DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateOffHook", "NOT CMC OFF_HOOK");
        return false;
    }

    /**
     * Same gate and branch structure as isInCmcCallStateOffHook, but the ringing value is 1
     * instead of 2. isCmcRegisteredDetected is evaluated once for the log and again for the gate,
     * so its log line can appear twice.
     */
    public boolean isInCmcCallStateRinging() {
        DeviceSnapshot status = DomainHolder.getLocalDevice();
        DsLogger.warn("AutoSwitchCmcHelper", "isInCmcCallRinging", status.isCmcOn() + ", " + isCmcRegisteredDetected());
        if (!status.isCmcOn() || !isCmcRegisteredDetected()) {
            DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateRinging", "NOT CMC RINGING");
            return false;
        }

        DsLogger.warn("AutoSwitchCmcHelper", "isInCmcCallRinging", " " + ByteUtils.isTablet());
        if (ByteUtils.isTablet()) {
            if (status.cmcCallState == 1) {
                DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallRinging", "SD : CMC RINGING");
                return true;
            }
        } else if (!wearableCondition.isWearableOff() && status.mode == 1) {
            DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallRinging", "PD : RINGING and CMC registered tablet is around");
            return true;
        }
        DsLogger.info("AutoSwitchCmcHelper", "isInCmcCallStateRinging", "NOT CMC RINGING");
        return false;
    }
}
