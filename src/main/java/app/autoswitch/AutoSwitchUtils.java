/*
 * Static helpers that classify and look up auto-switch buds through DomainHolder: type and
 * form-factor checks, lookup by address checksum, address and wearable checks on the local
 * snapshot, and a foreground service start for a tips intent.
 */
package app.autoswitch;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.broadcast.ByteUtils;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;

public class AutoSwitchUtils {
    /**
     * check buds are supported auto switch and MyDevice or not.
     *
     * @param device a target device
     */
    public static boolean isAutoSwitchDevice(DeviceInfo device) {
        // Builds on isSupportedDevice, so a null device returns false before mode is read.
        return AutoSwitchUtils.isSupportedDevice(device)
                && device.mode == 1;
    }

    /**
     * check buds are supported auto switch or not.
     *
     * @param device a target device
     * @return {@code true} is supported a target device
     */
    public static boolean isSupportedDevice(DeviceInfo device) {
        // Example: deviceType 3 with formFactor 301 gives false, while 302 gives true.
        return device != null
                && device.deviceType == 3
                && device.formFactor >= 302;
    }

    /**
     * Linear search that returns the first bud whose addressChecksum matches; null when none
     * matches, after an info log.
     */
    public static DeviceInfo getDeviceByAdvId(short advId) {
        for (DeviceInfo device : DomainHolder.getAutoSwitchBudsList()) {
            if (advId == device.addressChecksum) {
                return device;
            }
        }

        DsLogger.info("AutoSwitchUtils", "getDeviceByAdvId", advId + " is not myDevice");
        return null;
    }

    /**
     * Exact match against the local config keys; equals is called on btAddress, so it must be
     * non-null.
     */
    public static boolean hasDeviceWithAddress(String btAddress) {
        for (String address : DomainHolder.getLocalDevice().configs.keySet()) {
            if (btAddress.equals(address)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasConnectedBuds() {
        if (!ByteUtils.isWatch()) {
            return false;
        }

        // The watch's parent mobile; none yields false without any lookup.
        String btAddress = DomainHolder.getLocalDevice().parentDevice;
        return !TextUtils.isEmpty(btAddress)
                && DomainHolder.getKnownDevice(btAddress) != null;
    }

    /**
     * The Short is unboxed when passed to getDeviceByAdvId, so a null argument throws
     * NullPointerException.
     */
    public static boolean isDeviceRegistered(Short advId) {
        return AutoSwitchUtils.getDeviceByAdvId(advId) != null;
    }

    public static boolean isWearableConnected() {
        int count = DomainHolder.getLocalDevice().wearableConnectedDevices.size();
        DsLogger.info("AutoSwitchUtils", "isWearableConnected", "wearableConnectedDevices :" + count);
        return count > 0;
    }

    /**
     * Targets the service by explicit package and class name with fixed extra values.
     */
    public static void sendTipsIntent(Context context) {
        DsLogger.info("AutoSwitchUtils", "sendTipsIntent", "** send Tips intent **");
        Intent tipsBuds2Intent = new Intent();
        tipsBuds2Intent.setClassName("com.samsung.android.app.tips", "com.samsung.android.app.tips.TipsIntentService");
        tipsBuds2Intent.putExtra("tips_extras", 8);
        tipsBuds2Intent.putExtra("tips_extras2", "BUDS_9001");
        context.startForegroundService(tipsBuds2Intent);
    }

}
