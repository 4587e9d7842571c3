package app.autoswitch;

import android.bluetooth.BluetoothDevice;

import app.log.DsLogger;
import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.host.SemHost;

import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Exchanges Welnetix buds-connect requests and responses with other mobiles through sender.
 */
public class AutoSwitchWelnetix {
    // Fields
    public final AutoSwitchSpeakerConnection connection;
    public BiConsumer<String, Integer> commandCallback;
    public final Consumer<Command> sender;

    // Constructors
    public AutoSwitchWelnetix(AutoSwitchSpeakerConnection connection, Consumer<Command> sender) {
        this.connection = connection;
        this.sender = sender;
    }

    // Public Methods
    public void receiveWelnetixConnectCommand(final Command command) {
        // Type 1 is a request and type 2 a response. Other types are ignored.
        final int type = command.type;
        if (type == 1) {
            if (command.address == null || command.payload == null) {
                DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "invalid argument");
                return;
            }
            this.handleWelnetixConnectRequest(command);
        } else if (type == 2) {
            // A response payload is a 6-byte address followed by a result byte, so at least 7
            // bytes are required.
            if (command.payload == null || command.payload.length < 7) {
                DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "invalid argument");
                return;
            }
            final byte[] copyOfRange = Arrays.copyOfRange(command.payload, 0, 6);
            final byte b = command.payload[6];
            final String colonHex = ByteUtils.toColonHex(copyOfRange);
            DsLogger.info("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", " CMD_TYPE_RESPONSE from : " + DsLogger.maskMac(command.address) + "," + DsLogger.maskMac(colonHex) + "," + b);
            if (this.commandCallback != null) {
                // The byte keeps its sign when widened, e.g. 0xFF arrives as -1.
                this.commandCallback.accept(colonHex, (int) b);
            }
        }
    }

    public final void handleWelnetixConnectRequest(final Command command) {
        // The whole request payload is treated as the buds address.
        String string = ByteUtils.toColonHex(command.payload);
        DsLogger.info("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", " CMD_TYPE_REQUEST from : " + DsLogger.maskMac(command.address) + "," + DsLogger.maskMac(string));
        final DeviceInfo mobile = DomainHolder.getMobile(command.address);
        if (mobile != null) {
            final BluetoothDevice remoteDeviceByAddress = BluetoothUtil.getRemoteDeviceByAddress(string);
            // Stays -1 when the device is unknown or the method is absent. -1 answers 1, 0 answers
            // 2, anything else answers 0.
            int n = -1;
            if (remoteDeviceByAddress != null) {
                try {
                    n = SemHost.semGetAutoSwitchMode(remoteDeviceByAddress);
                } catch (NoSuchMethodError noSuchMethodError) {
                    DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "error" + noSuchMethodError);
                }
            }
            if (n == 0) {
                this.sendWelnetixConnectionResponse(mobile, string, 2);
            } else if (n == -1) {
                this.sendWelnetixConnectionResponse(mobile, string, 1);
            } else {
                this.sendWelnetixConnectionResponse(mobile, string, 0);
            }
        }
        DsLogger.debug("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "connect  5sec delay");
        // Runs 1 s later even when the sender is not a known mobile and no response was sent.
        ExecutorUtil.postDelayed(() -> this.connection.connectAudio(string, -1, 4), 1000L);
    }

    public int sendWelnetixConnectionRequest(final DeviceInfo deviceInfo, final String anObject) {
        if (deviceInfo != null && anObject != null) {
            final Command welnetixBudsConnectRequestCommand = AutoSwitchCommand.makeWelnetixBudsConnectRequestCommand(deviceInfo, anObject);
            // A request is refused while no response callback is registered. The return is 1 when
            // sent and -1 otherwise.
            if (this.commandCallback == null) {
                DsLogger.debug("AutoSwitchWelnetix", "sendWelnetixConnectionRequest", "mWelnetixCommandReceiveCallback is null");
                return -1;
            }
            this.sender.accept(welnetixBudsConnectRequestCommand);
            return 1;
        } else {
            DsLogger.warn("AutoSwitchWelnetix", "sendWelnetixConnectionRequest", "Invalid input:");
            return -1;
        }
    }

    public void setWelnetixCommandReceiveCallback(final BiConsumer<String, Integer> callback) {
        this.commandCallback = callback;
    }

    public final void sendWelnetixConnectionResponse(final DeviceInfo deviceInfo, final String s, final int n) {
        final Command welnetixBudsConnectResponse = AutoSwitchCommand.makeWelnetixBudsConnectResponse(deviceInfo, s, n);
        // A null command means nothing is sent.
        if (welnetixBudsConnectResponse == null) {
            DsLogger.debug("AutoSwitchWelnetix", "sendWelnetixConnectionResponse", "command is null");
            return;
        }
        this.sender.accept(welnetixBudsConnectResponse);
    }

}
