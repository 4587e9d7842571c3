/*
 * Builds and parses the auto-switch packets sent between devices. The static makers pack each
 * payload with a ByteArrayOutputStream and wrap it through CommandFactory, where the command code
 * tells the message kinds apart. The instance send methods take devices from wearableCondition,
 * build a packet and pass it to sink. For resume and switch requests they then update the
 * condition's auto-resume state, whether or not a packet was built. The nested Reader works the
 * other way, pulling an address, a short or a reason out of a received packet by its type and
 * command code, so its offsets must match the layouts the makers write.
 */
package app.autoswitch;

import app.bluetooth.CommandFactory;
import app.broadcast.ByteUtils;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Builds auto-switch packets and hands them to sink, with wearableCondition supplying the
 * devices. Static makers return null on bad input or a write failure, and the send methods then
 * skip sending.
 * Requests use packet type 1, responses type 2 and events type 3.
 */
public class AutoSwitchCommand {
    /**
     * Serves as the source of devices for the send methods and as the holder of the auto-resume
     * state that sendAutoResume and sendBudsSwitch change after building.
     */
    public final WearableSwitchCondition wearableCondition;
    /**
     * Receives each packet a send method builds; a send method calls it at most once per call.
     */
    public final Consumer<Command> sink;

    public AutoSwitchCommand(WearableSwitchCondition wearableCondition, Consumer<Command> sink) {
        this.wearableCondition = wearableCondition;
        this.sink = sink;
    }

    /**
     * Returns null when mobile, buds or the buds address is missing, or when a write fails;
     * otherwise it returns a type-1 packet for mobile.address.
     */
    public static Command makeAutoResumeRequest(DeviceInfo mobile, DeviceAdvert buds) {
        if (mobile == null || buds == null || buds.getAddress() == null) {
            DsLogger.warn("AutoSwitchCommand", "makeAutoResumeRequest", "Invalid input");
            return null;
        }

        // Payload is 7 bytes: a 6-byte address from buds.getAddress(), then the volume's low byte
        // (300 & 0xFF = 44). Reader.getAddress expects this layout for command 3.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            outStream.write(ByteUtils.macToBytes(buds.getAddress()));      // 6 bytes
            outStream.write(buds.getVolume() & 0xFF);                   // 1 byte
        } catch (IOException e) {
            DsLogger.error("AutoSwitchCommand", "makeAutoResumeRequest", "IOException : " + e);
            return null;
        }

        // Command code 3 is what Reader.getAddress matches on type-1 packets to read the address
        // from offset 0, given at least 7 bytes.
        return CommandFactory.createType1Packet(mobile.address, 1, 3, outStream.toByteArray());
    }

    /**
     * Replies to the address carried by budsRequest rather than to a device from
     * wearableCondition, so the answer goes back to the sender of the request.
     */
    public static Command makeAutoResumeResponse(Command budsRequest, boolean isSuccess) {
        if (budsRequest == null) {
            DsLogger.warn("AutoSwitchCommand", "makeAutoResumeResponse", "Invalid input");
            return null;
        }

        byte[] payload = encodeResumeFlag(isSuccess);
        DsLogger.info("AutoSwitchCommand", "makeAutoResumeResponse", isSuccess + ", " + ByteUtils.bytesToHex(payload));
        // Type 2 with code 3 pairs this response with the resume request. Reader.getAddress finds
        // no address in it, since its type-2 branch handles only code 2.
        return CommandFactory.createType2Packet(budsRequest.address, 1, 3, payload);
    }

    /**
     * The payload is 9 bytes: a 2-byte checksum of the buds address, the 6-byte address, then the
     * reason. For command 1, Reader reads these back: getPayloadShort takes bytes 0 and 1,
     * getAddress takes bytes 2 to 7, and getReason takes byte 8.
     */
    public static Command makeBudsSwitchRequest(DeviceInfo mobile, DeviceAdvert buds, int reason) {
        if (mobile == null || buds == null || buds.getAddress() == null) {
            DsLogger.warn("AutoSwitchCommand", "makeBudsSwitchRequest", "Invalid input");
            return null;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            outStream.write(ByteUtils.shortToBytes(buds.getAddressChecksum()));    // 2 bytes
            outStream.write(ByteUtils.macToBytes(buds.getAddress()));          // 6 bytes
            // Only the low byte is kept, so a reason of 258 is written as 2. getReason returns the
            // value as a signed byte, so 128 to 255 come back as negative numbers.
            outStream.write(reason & 0xFF);                                 // 1 byte
        } catch (IOException e) {
            DsLogger.error("AutoSwitchCommand", "makeBudsSwitchRequest", "IOException : " + e);
            return null;
        }

        return CommandFactory.createType1Packet(mobile.address, 1, 1, outStream.toByteArray());
    }

    /**
     * The payload is 9 bytes: a status byte (0x01 for success, 0x02 for failure), a 2-byte
     * checksum computed here from the buds string, then its 6-byte address. Because the status
     * comes first, Reader.getPayloadShort reads the checksum from bytes 1 and 2 for non-request
     * packets.
     */
    public static Command makeBudsSwitchResponse(Command budsRequest, String buds, boolean isSuccess) {
        if (budsRequest == null || buds == null) {
            DsLogger.warn("AutoSwitchCommand", "makeBudsSwitchResponse", "Invalid input");
            return null;
        }

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            if (isSuccess) {
                outStream.write(0x01);                                                          // 1 byte
            } else {
                outStream.write(0x02);                                                          // 1 byte
            }
            outStream.write(ByteUtils.shortToBytes(ByteUtils.bluetoothChecksum(buds)));    // 2 bytes
            outStream.write(ByteUtils.macToBytes(buds));                                    // 6 bytes
        } catch (IOException e) {
            DsLogger.error("AutoSwitchCommand", "makeBudsSwitchResponse", "IOException : " + e);
            return null;
        }

        return CommandFactory.createType2Packet(budsRequest.address, 1, 1, outStream.toByteArray());
    }

    /**
     * mobile.address is dereferenced with no null check here, so mobile must not be null.
     */
    public static Command makeWelnetixBudsConnectRequestCommand(DeviceInfo mobile, String budsAddress) {
        // The whole payload is the address under command code 2, which matches the type-1, code-2
        // branch of Reader.getAddress; that branch needs at least 6 bytes.
        byte[] payload = ByteUtils.macToBytes(budsAddress);
        DsLogger.info("AutoSwitchCommand", "makeWelnetixBudsConnectRequestCommand", budsAddress + ", " + ByteUtils.bytesToHex(payload));
        return CommandFactory.createType1Packet(mobile.address, 1, 2, payload);
    }

    /**
     * Performs no input checks, and caller.address is read directly, so caller must not be null.
     * The 7-byte payload of address then reason meets the type-2, code-2 branch of
     * Reader.getAddress, which needs at least 7 bytes.
     */
    public static Command makeWelnetixBudsConnectResponse(DeviceInfo caller, String buds, int reason) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        try {
            outStream.write(ByteUtils.macToBytes(buds));    // 6 bytes
            outStream.write(reason & 0xFF);                 // 1 byte
        } catch (IOException e) {
            DsLogger.error("AutoSwitchCommand", "makeWelnetixBudsConnectResponse", "IOException : " + e);
            return null;
        }

        // toByteArray returns a new array on each call, so the logged bytes and the sent payload
        // are separate arrays with the same content.
        DsLogger.info("AutoSwitchCommand", "makeWelnetixBudsConnectResponse", buds + ", " + ByteUtils.bytesToHex(outStream.toByteArray()));
        return CommandFactory.createType2Packet(caller.address, 1, 2, outStream.toByteArray());
    }

    /**
     * Uses the same one-byte status as the resume response but command code 4, and is sent back to
     * the requester's address.
     */
    public static Command makeCmcConnectResponse(Command budsRequest, boolean isSuccess) {
        if (budsRequest == null) {
            DsLogger.warn("AutoSwitchCommand", "makeCmcConnectResponse", "Invalid input");
            return null;
        }

        byte[] payload = encodeResumeFlag(isSuccess);
        DsLogger.info("AutoSwitchCommand", "makeCmcConnectResponse", isSuccess + ", " + ByteUtils.bytesToHex(payload));
        return CommandFactory.createType2Packet(budsRequest.address, 1, 4, payload);
    }

    /**
     * Shared by the resume and CMC connect responses: true gives {0x01} and false gives {0x02}.
     */
    public static byte[] encodeResumeFlag(boolean isSuccess) {
        byte[] payload = new byte[1];
        if (isSuccess) {
            payload[0] = 0x01;
        } else {
            payload[0] = 0x02;
        }
        return payload;
    }

    public static Command makeGetDeviceStateRequest(String mobileAddress) {
        DsLogger.info("AutoSwitchCommand", "makeGetDeviceStateRequest", " ");
        // Carries no payload. BudsAutoSwitch answers a request of this kind with an empty type-2
        // packet that has code 5.
        return CommandFactory.createType1Packet(mobileAddress, 1, 5, null);
    }

    /**
     * Returns null only when mobile is null; otherwise it returns a type-3 event with code 10 and
     * no payload.
     */
    public static Command makeReadyEvent(DeviceInfo mobile) {
        if (mobile == null) {
            DsLogger.warn("AutoSwitchCommand", "makeReadyEvent", "Invalid input");
            return null;
        }
        DsLogger.info("AutoSwitchCommand", "makeReadyEvent", " ");
        return CommandFactory.createType3Packet(mobile.address, 1, 10, null);
    }

    /**
     * Performs no check on mobileAddress and builds an empty type-3 event with code 11.
     */
    public static Command makeStubEvent(String mobileAddress) {
        DsLogger.info("AutoSwitchCommand", "makeStubEvent", " ");
        return CommandFactory.createType3Packet(mobileAddress, 1, 11, null);
    }

    /**
     * The two wearableCondition updates run after the send attempt even when no request was built,
     * so a missing device or target still clears the pending auto-resume.
     */
    public void sendAutoResume() {
        Command resume = makeAutoResumeRequest(wearableCondition.getAutoResumeDevice(), wearableCondition.getAutoResumeTarget());
        if (resume != null) {
            sink.accept(resume);
        }
        wearableCondition.setTargetByAutoResume();
        wearableCondition.resetAutoResumeDevice();
    }

    public void sendAutoResumeResponse(Command request, boolean isSuccess) {
        Command response = makeAutoResumeResponse(request, isSuccess);
        if (response != null) {
            sink.accept(response);
        }
    }

    /**
     * After the send attempt, reason 2 marks the current device for auto-resume and every other
     * reason clears it. This runs even when no packet was built, for example when there is no
     * target.
     */
    public void sendBudsSwitch(int reason) {
        Command command = makeBudsSwitchRequest(wearableCondition.getCurrentDevice(), wearableCondition.getTarget(), reason);
        if (command != null) {
            sink.accept(command);
        }
        if (reason == 2) {
            wearableCondition.setAutoResumeDevice();
        } else {
            wearableCondition.resetAutoResumeDevice();
        }
    }

    public void sendBudsSwitchResponse(Command request, String address, boolean isSuccess) {
        Command response = makeBudsSwitchResponse(request, address, isSuccess);
        if (response != null) {
            sink.accept(response);
        }
    }

    public void sendCmcConnectResponse(Command request, boolean isSuccess) {
        Command response = makeCmcConnectResponse(request, isSuccess);
        if (response != null) {
            sink.accept(response);
        }
    }

    public void sendGetDeviceState(String mobileAddress) {
        Command command = makeGetDeviceStateRequest(mobileAddress);
        if (command != null) {
            sink.accept(command);
        }
    }

    public void sendReadyEvent() {
        Command command = makeReadyEvent(wearableCondition.getCurrentDevice());
        if (command != null) {
            sink.accept(command);
        }
    }

    public void sendStubEvent(String mobileAddress) {
        Command command = makeStubEvent(mobileAddress);
        sink.accept(command);
    }

    /**
     * Reads a received packet without changing it. Each getter returns 0 or null instead of
     * throwing when the payload is missing or too short.
     */
    public static class Reader {
        public final Command packet;

        public Reader(Command packet) {
            this.packet = packet;
        }

        /**
         * Joins two bytes big-endian: offsets 0 and 1 for requests, and 1 and 2 for other types,
         * which skips the status byte. For example, a response payload {0x01, 0x12, 0x34, …} gives
         * 0x1234. A return of 0 cannot be told apart from a real checksum of 0.
         */
        public short getPayloadShort() {
            boolean isRequest = isRequest();

            if (isRequest && (packet.payload != null) && (packet.payload.length > 1)) {
                // Masking the low byte matters: an unmasked 0x80 widens to 0xFFFFFF80, and the OR
                // would then set every bit of the high half.
                return (short) ((short) ((packet.payload[0] & 0xFF) << 8) | (short) (packet.payload[1] & 0xFF));
            }

            if (!isRequest && (packet.payload != null) && (packet.payload.length > 2)) {
                return (short) ((short) ((packet.payload[1] & 0xFF) << 8) | (short) (packet.payload[2] & 0xFF));
            }
            return 0;
        }

        /**
         * Picks the offset by type and command code to mirror the makers. Switch requests (code 1)
         * skip the 2-byte checksum, resume requests (3) and connect requests (2) start at 0, and
         * among responses only code 2 carries an address. Every other combination, including
         * switch responses, returns null.
         */
        public String getAddress() {
            byte[] address = null;
            switch (getType()) {
                case 1:
                    if (packet.commandCode == 1) {
                        if (packet.payload != null && packet.payload.length >= 8) {
                            address = Arrays.copyOfRange(packet.payload, 2, 8);
                        }
                    } else if (packet.commandCode == 3) {
                        if (packet.payload != null && packet.payload.length >= 7) {
                            address = Arrays.copyOfRange(packet.payload, 0, 6);
                        }
                    } else if (packet.commandCode == 2
                            && packet.payload != null
                            && packet.payload.length >= 6) {
                        address = Arrays.copyOfRange(packet.payload, 0, 6);
                    }
                    break;
                case 2:
                    if (packet.commandCode == 2
                            && packet.payload != null
                            && packet.payload.length >= 7) {
                        address = Arrays.copyOfRange(packet.payload, 0, 6);
                    }
                    break;
            }

            // Formats the 6 bytes as colon-separated hex, and returns null when no branch matched
            // or the payload was too short.
            return address != null ? ByteUtils.toColonHex(address) : null;
        }

        public int getType() {
            return packet.type;
        }

        /**
         * Reads byte 8, the reason written last by makeBudsSwitchRequest. The command code is not
         * checked, but only requests of at least 9 bytes qualify, so a 7-byte resume request
         * returns 0.
         */
        public int getReason() {
            if (isRequest() && packet.payload != null && packet.payload.length >= 9) {
                DsLogger.info("AutoSwitchCommand", "getReason", "reason : " + packet.payload[8]);
                return packet.payload[8];
            }
            return 0;
        }

        /**
         * Only type 1 counts as a request, so events (type 3) take the same non-request path as
         * responses in getPayloadShort and in BudsAutoSwitch.onReceiveBudsCommand.
         */
        public boolean isRequest() {
            return packet.type == 1;
        }
    }
}
