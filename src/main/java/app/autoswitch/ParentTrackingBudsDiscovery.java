/*
 * Feeds every buds state change and every refresh through updateParents. It follows devices of
 * type 1 by token and address and rebuilds the scan list whenever the parent appears, changes or
 * leaves. isSwitchableNow depends on parentAddress alone, and reset clears it after the base
 * state.
 */
package app.autoswitch;

import app.log.DsLogger;
import app.session.holder.DomainHolder;
import app.bluetooth.WearDiscoveryHelper;
import c.b.a.a.c0.device.DeviceInfo;

/**
 * Tracks a single parent device of type 1 holding a token. Buds count as switchable only while one
 * is present.
 */
public class ParentTrackingBudsDiscovery extends AutoSwitchBudsDiscovery {

    /**
     * Null while there is no parent. Changed only by updateParents and reset.
     */
    public String parentAddress;

    public ParentTrackingBudsDiscovery(WearDiscoveryHelper helper) {
        super(helper);
    }

    @Override
    public void reset() {
        super.reset();
        parentAddress = null;
    }

    @Override
    public void onBudsStateChanged(DeviceInfo newBuds) {
        // The base sees newBuds first, so the scan list rebuilt here follows its update.
        super.onBudsStateChanged(newBuds);
        updateParents(newBuds);
    }

    @Override
    public void refreshConnectedBuds() {
        super.refreshConnectedBuds();
        // After the base refresh, replays every known device so parentAddress matches the current
        // tokens.
        DomainHolder.getKnownDevices().forEach(this::updateParents);
    }

    /**
     * Example: with parent P, {type 1, P, null token} clears it, and {type 1, Q, token} then sets
     * Q. A null token for another address, or a token arriving again for P, changes nothing.
     */
    public final void updateParents(DeviceInfo info) {
        if (info.deviceType != 1) {
            return;
        }
        // A null token on the current parent means it disconnected. The scan list is rebuilt
        // without it.
        if (info.token == null && info.address.equals(parentAddress)) {
            DsLogger.info("AutoSwitchBudsDiscovery", "updateParents",
                    "disconnected with " + DsLogger.maskMac(parentAddress));
            parentAddress = null;
            updateScanList();
        }
        // A token on a different address replaces the parent, so the latest connected device wins.
        if (info.token != null && !info.address.equals(parentAddress)) {
            parentAddress = info.address;
            DsLogger.info("AutoSwitchBudsDiscovery", "updateParents",
                    "connected with " + DsLogger.maskMac(parentAddress));
            updateScanList();
        }
    }

    @Override
    public boolean isSwitchableNow() {
        return parentAddress != null;
    }
}
