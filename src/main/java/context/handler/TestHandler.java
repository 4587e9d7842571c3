/*
 * Handler 127 driven by two named intent actions. The send action builds a buds switch request for
 * the last device seen in onDeviceChanged and sends it on the main looper. The update action sends
 * an empty payload and advertises on every fifth sequence. The constructor registers the receiver,
 * and destroy unregisters it after the superclass teardown.
 */
package context.handler;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.broadcast.IntentUtil;
import app.log.DsLogger;
import app.communication.DiscoveryController;
import app.autoswitch.AutoSwitchCommand;
import app.bluetooth.BluetoothHandler;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceInfo;

import java.util.function.BiConsumer;

/**
 * Test handler driven by the TEST_SEND_COMMAND and TEST_UPDATE_EVENT intent actions.
 */

public class TestHandler extends BluetoothHandler {

    /**
     * The latest device from onDeviceChanged; the send action needs both it and its context to be
     * non-null.
     */
    public DeviceInfo device = null;
    public BiConsumer<Integer, Intent> commandReceiver = null;

    public TestHandler(DiscoveryController dc, byte seq) {
        super(127, "TestHandler", dc, seq);
        registerReceiver();
    }

    @Override
    public void onDeviceChanged(DeviceInfo device) {
        this.device = device;
    }

    @Override
    public void onPacket(Command command) {
        DsLogger.info(tag, "onReceiveCommand", command.toString());
    }

    @Override
    public void destroy() {
        DsLogger.warn(tag, "destroy", "");
        super.destroy();
        unregisterReceiver();
    }

    public final void registerReceiver() {
        // A non-null receiver means the actions are already registered, so a second call adds
        // nothing.
        if (commandReceiver != null) {
            return;
        }

        commandReceiver = (type, intent) -> {
            if ("com.samsung.android.mcfds.handler.TEST_SEND_COMMAND".equals(intent.getAction())) {
                if (this.device != null && this.device.context != null) {
                    sendTestCommand(this.device);
                } else {
                    DsLogger.warn(tag, "onReceive", "device is not found");
                }
            } else if ("com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT".equals(intent.getAction())) {
                onUpdateEvent();
            }
        };

        IntentUtil.registerConsumerByName("com.samsung.android.mcfds.handler.TEST_SEND_COMMAND", commandReceiver);
        IntentUtil.registerConsumerByName("com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT", commandReceiver);
    }

    /**
     * Building and sending are posted to the main looper whatever thread delivered the intent; a
     * null request from makeBudsSwitchRequest is not sent.
     */
    public final void sendTestCommand(DeviceInfo device) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DeviceAdvert advertInfo = new DeviceAdvert("11:22:33:44:55:66");
            Command request = AutoSwitchCommand.makeBudsSwitchRequest(device, advertInfo, 0x01);
            if (request != null) {
                sendPacket(request);
            }
        });
    }

    /**
     * Removes both actions with the same lambda object that was registered.
     */
    public final void unregisterReceiver() {
        if (commandReceiver != null) {
            IntentUtil.unregisterConsumerByName("com.samsung.android.mcfds.handler.TEST_SEND_COMMAND", commandReceiver);
            IntentUtil.unregisterConsumerByName("com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT", commandReceiver);
        }
    }

    /**
     * Sends an empty payload and, on every fifth sequence, calls advertise().
     */
    public final void onUpdateEvent() {
        sendPayload(null);
        DsLogger.info(tag, "updateEventExample", "ADD" + " Handler=" + getHandlerId() + " Sequence=" + getSequence());
        // The sequence is read after sendPayload; for example, sequence 10 calls advertise and 11
        // does not.
        if (getSequence() % 5 == 0) {
            advertise();
            DsLogger.info(tag, "updateEventExample", "REMOVE" + " Handler=" + getHandlerId() + " Sequence=" + getSequence());
        }
    }
}
