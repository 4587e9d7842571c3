package app.autoswitch;

import app.communication.DiscoveryController;
import c.b.a.a.c0.device.DeviceInfo;

public class WearableSwitchCondition extends AutoSwitchTarget {

    public WearableSwitchCondition(DiscoveryController dc) {
        super(dc);
    }

    /**
     * Ignored when the device has no token. Any non-zero inEar counts as worn; for example, 2 sets
     * pendingTarget to true.
     */
    public void updateWearing(DeviceInfo device, int inEar) {
        if (!device.hasToken()) {
            return;
        }
        pendingTarget = (inEar != 0);
    }

    public void reset() {
        cancelClearTimer();
        clearTarget();
        resetAutoResumeDevice();
        setScanDevice(null);
        pendingTarget = false;
    }

    /**
     * The token-holding mobile reports a call through updateWearing.
     */
    public boolean isWatchCall() {
        return pendingTarget;
    }

    public boolean isWearableOff() {
        return currentDevice == null || currentDevice.context == null;
    }
}
