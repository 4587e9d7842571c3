package app.autoswitch;

import app.broadcast.ByteUtils;
import app.log.DsLogger;
import app.session.holder.DomainHolder;

public class CallCondition extends AutoSwitchCondition {
    public boolean callActive;

    public CallCondition(AutoSwitchSpeakerConnection connection, WearableSwitchCondition wearableCondition) {
        super(connection, wearableCondition);
    }

    @Override
    public boolean isSwitchableByCall() {
        // Refuses a call-driven switch when the device is not an LTE watch, or when
        // wearableCondition.isMobileInCall() says the parent mobile reports a call, which makes the
        // call the mobile's and not the watch's own. It also refuses while a wearable or buds are
        // connected but callActive is still false. Only otherwise does it defer to the base check.
        String warnMessage = null;
        if (!ByteUtils.isLteWatch()) {
            warnMessage = "Ignore call state";
        } else if (wearableCondition.isMobileInCall()) {
            warnMessage = "Not watch's call";
        } else if ((AutoSwitchUtils.isWearableConnected() || AutoSwitchUtils.hasConnectedBuds())
                && !callActive) {
            // To ensure not to AutoSwitch without device state of mobile
            warnMessage = "DO NOT AutoSwitch without device state of mobile";
        }

        if (warnMessage != null) {
            DsLogger.warn("AutoSwitchCondition", "isSwitchableByCall", warnMessage);
            return false;
        }
        return super.isSwitchableByCall();
    }

    public boolean getCallActive() {
        return callActive;
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public boolean hasOtherCall() {
        return DomainHolder.getLocalDevice().mode != 0;
    }

    public void reset() {
        setSwitchableWithoutWearing(false);
        setDuoExtraCall(false);
        callActive = false;
    }
}
