/*
 * Drives auto-switching of buds from changes in the local call mode, commands received from the
 * buds side and auto-connect targets, and passes the decision to the inherited trySwitchingBuds.
 * Mode changes either schedule message 1080 after a delay or cancel it and attempt a switch. A
 * non-request command marks the call active, while a request is answered with an empty type-2
 * packet that has code 5. isAutoResumeAllowed holds back a switch when the mobile's state must be
 * asked for first.
 */
package app.autoswitch;

import android.text.TextUtils;

import app.bluetooth.CommandFactory;
import app.broadcast.ByteUtils;
import app.communication.DiscoveryController;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.holder.DomainHolder;

public class BudsAutoSwitch extends AutoSwitchHandler {

    public BudsAutoSwitch(DiscoveryController controller, byte modelId) {
        super(controller, modelId);
    }

    @Override
    public void onConnectedStateChange(DeviceSnapshot local) {
        // Mode 0 clears callActive and, when auto-resume after a call applies, schedules message
        // 1080 once after 1000 ms; the hasMessages check keeps copies from stacking. Modes 1 to 3
        // cancel that message and switch only when isAutoResumeAllowed did not just send a state
        // request.
        switch (local.mode) {
            case 0:
                if (wearableCondition.isAutoResumeAfterCall() && !handler.hasMessages(1080)) {
                    handler.sendEmptyMessageDelayed(1080, 1000);
                }
                switchPolicy.setCallActive(false);
                break;
            case 1:
            case 2:
            case 3:
                if (!isAutoResumeAllowed()) {
                    handler.removeMessages(1080);
                    trySwitchingBuds(0, 2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveBudsCommand(Command command) {
        AutoSwitchCommand.Reader reader = new AutoSwitchCommand.Reader(command);
        if (!reader.isRequest()) {
            DsLogger.info(tag, "receiveGetDeviceStateCommand", "receive response");
            switchPolicy.setCallActive(true);
            // Only local mode 2 switches right away; other modes just record the active call.
            if (DomainHolder.getLocalDevice().mode == 2) {
                trySwitchingBuds(0, 2);
            }
        } else {
            DsLogger.info(tag, "receiveGetDeviceStateCommand", "send response");
            sendPacket(CommandFactory.createType2Packet(command.address, 1, 5, null));
        }
    }

    @Override
    public void onAutoConnectTarget(DeviceInfo autoConnect) {
        // When setAutoSwitchTarget returns false and the target is the current device, the target
        // is cleared. A target that is accepted triggers a switch only while the local mode is 1.
        if (wearableCondition.setAutoSwitchTarget(autoConnect)) {
            if (DomainHolder.getLocalDevice().mode == 1 && !isAutoResumeAllowed()) {
                DsLogger.info(tag, "trySwitchingBudsOnRinging", "connectBuds by call");
                trySwitchingBuds(0, 2);
            }
        } else {
            if (autoConnect.address.equals(wearableCondition.getCurrentAddress())) {
                wearableCondition.clearTarget();
            }
        }
    }

    @Override
    public void onInitDone() {
        setAdvertiseMode(1);
    }

    // Requests the local device state first when it has not been received yet
    public final boolean isAutoResumeAllowed() {
        // Returns true only after sending a state request to the parent address, which requires an
        // LTE watch, no recorded active call, a connected wearable or buds, and a non-empty parent
        // address. Callers then skip switching; the reply arrives through onReceiveBudsCommand,
        // which sets callActive, so the next check here returns false.
        if (ByteUtils.isLteWatch()
                && !switchPolicy.getCallActive()
                && (AutoSwitchUtils.isWearableConnected() || AutoSwitchUtils.hasConnectedBuds())) {
            String address = DomainHolder.getLocalDevice().parentDevice;
            if (!TextUtils.isEmpty(address)) {
                responder.sendGetDeviceState(address);
                return true;
            }
        }

        return false;
    }
}
