package app.autoswitch;

import app.communication.DiscoveryController;
import c.b.a.a.c0.device.DeviceInfo;

public class WearableSwitchCondition extends AutoSwitchTarget {

    public WearableSwitchCondition(DiscoveryController dc) {
        super(dc);
    }

    /**
     * Ignored when the device has no token. Any non-zero callState counts as a call; for example, 2
     * sets mobileInCall to true.
     */
    public void updateCallState(DeviceInfo device, int callState) {
        if (!device.hasToken()) {
            return;
        }
        mobileInCall = (callState != 0);
    }

    public void reset() {
        cancelClearTimer();
        clearTarget();
        resetAutoResumeDevice();
        setScanDevice(null);
        mobileInCall = false;
    }

    /**
     * The token-holding mobile reports a call through updateCallState.
     */
    public boolean isMobileInCall() {
        return mobileInCall;
    }

    public boolean isWearableOff() {
        return currentDevice == null || currentDevice.context == null;
    }
}
