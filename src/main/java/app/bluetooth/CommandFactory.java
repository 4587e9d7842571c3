/*
 * Builds Command objects from an address, header, command code, type and payload; the three typed
 * helpers differ only in the type value 1, 2 or 3 they pass to createPacket.
 */
package app.bluetooth;

import app.broadcast.ByteUtils;
import c.b.a.a.c0.command.Command;

public class CommandFactory {
    public static Command createType1Packet(String address, int header, int commandCode, byte[] payload) {
        return createPacket(address, header, commandCode, 1, payload);
    }

    public static Command createType2Packet(String address, int header, int commandCode, byte[] payload) {
        return createPacket(address, header, commandCode, 2, payload);
    }

    public static Command createType3Packet(String address, int header, int commandCode, byte[] payload) {
        return createPacket(address, header, commandCode, 3, payload);
    }

    public static Command createPacket(String address, int header, int commandCode, int type, byte[] payload) {
        // Payloads over 20480 bytes are rejected only when ByteUtils.isProductDev is set;
        // otherwise any size, and a null payload, pass through as given.
        if (payload != null && payload.length > 20480 && ByteUtils.isProductDev) {
            throw new IllegalArgumentException("payload size exceed 20KB");
        }
        Command p = new Command();
        p.address = address;
        p.header = header;
        p.commandCode = commandCode;
        p.type = type;
        p.payload = payload;
        return p;
    }
}
