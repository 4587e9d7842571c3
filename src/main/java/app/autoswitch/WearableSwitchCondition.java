package app.autoswitch;

import app.communication.DiscoveryController;
import app.session.device.DeviceInfo;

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
}
