/*
 * Handles Welnetix buds-connect commands between mobiles. A type 1 request from a known mobile is
 * answered with a result derived from the local auto-switch mode, and a local audio connect is
 * scheduled whether or not a response was sent. A type 2 response carries a buds address and a
 * result byte, which are passed to commandCallback. Outgoing commands are built by
 * AutoSwitchCommand and handed to the sender consumer. sendWelnetixConnectionRequest refuses to
 * send until setWelnetixCommandReceiveCallback has registered a callback.
 */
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
        final int type = command.type;
        if (type == 1) {
            if (command.address == null || command.payload == null) {
                DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "invalid argument");
                return;
            }
            this.handleWelnetixConnectRequest(command);
        } else if (type == 2) {
            if (command.payload == null || command.payload.length < 7) {
                DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "invalid argument");
                return;
            }
            // Bytes 0–5 form the buds address and byte 6 the result. Because the byte is signed, a
            // result byte of 0xFF reaches the callback as -1.
            final byte[] addressBytes = Arrays.copyOfRange(command.payload, 0, 6);
            final byte result = command.payload[6];
            final String budsAddress = ByteUtils.toColonHex(addressBytes);
            DsLogger.info("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", " CMD_TYPE_RESPONSE from : " + DsLogger.maskMac(command.address) + "," + DsLogger.maskMac(budsAddress) + "," + result);
            if (this.commandCallback != null) {
                this.commandCallback.accept(budsAddress, (int) result);
            }
        }
    }

    /**
     * Mode 0 maps to result 2, and -1 maps to result 1. Mode is -1 when there is no Bluetooth
     * device for the address or the SemHost call is missing. Any other mode maps to result 0. An
     * unknown sender gets no response.
     */
    public final void handleWelnetixConnectRequest(final Command command) {
        String budsAddress = ByteUtils.toColonHex(command.payload);
        DsLogger.info("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", " CMD_TYPE_REQUEST from : " + DsLogger.maskMac(command.address) + "," + DsLogger.maskMac(budsAddress));
        final DeviceInfo mobile = DomainHolder.getMobile(command.address);
        if (mobile != null) {
            final BluetoothDevice budsDevice = BluetoothUtil.getRemoteDeviceByAddress(budsAddress);
            int autoSwitchMode = -1;
            if (budsDevice != null) {
                try {
                    // NoSuchMethodError is caught, so a platform without this method leaves the
                    // mode at -1 instead of crashing.
                    autoSwitchMode = SemHost.semGetAutoSwitchMode(budsDevice);
                } catch (NoSuchMethodError noSuchMethodError) {
                    DsLogger.warn("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "error" + noSuchMethodError);
                }
            }
            if (autoSwitchMode == 0) {
                this.sendWelnetixConnectionResponse(mobile, budsAddress, 2);
            } else if (autoSwitchMode == -1) {
                this.sendWelnetixConnectionResponse(mobile, budsAddress, 1);
            } else {
                this.sendWelnetixConnectionResponse(mobile, budsAddress, 0);
            }
        }
        DsLogger.debug("AutoSwitchWelnetix", "receiveWelnetixConnectCommand", "connect  5sec delay");
        // The audio connect is posted after 1000 ms, even when the sending mobile was unknown and
        // no response went out.
        ExecutorUtil.postDelayed(() -> this.connection.connectAudio(budsAddress, -1, 4), 1000L);
    }

    /**
     * Returns 1 once the request is sent, or -1 for null input or when no callback is registered.
     * The command is built before the callback check, but it is sent only in the success case.
     */
    public int sendWelnetixConnectionRequest(final DeviceInfo mobile, final String budsAddress) {
        if (mobile != null && budsAddress != null) {
            final Command welnetixBudsConnectRequestCommand = AutoSwitchCommand.makeWelnetixBudsConnectRequestCommand(mobile, budsAddress);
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

    /**
     * A null command from the builder is dropped with only a debug log, so the requester receives
     * nothing.
     */
    public final void sendWelnetixConnectionResponse(final DeviceInfo mobile, final String budsAddress, final int result) {
        final Command welnetixBudsConnectResponse = AutoSwitchCommand.makeWelnetixBudsConnectResponse(mobile, budsAddress, result);
        if (welnetixBudsConnectResponse == null) {
            DsLogger.debug("AutoSwitchWelnetix", "sendWelnetixConnectionResponse", "command is null");
            return;
        }
        this.sender.accept(welnetixBudsConnectResponse);
    }

}
