/*
 * Decodes an advertised packet back into a ProtocolContext plus a channel number and address code,
 * the reverse of PacketMaker. parse checks the header, resets the fields, then walks the
 * length-prefixed elements and hands each one to parseType by its type nibble. The nearby element
 * creates the context, later event and device elements are added to it, and a sequence element
 * sets the channel fields. Results stay in public fields until the next packet that passes the
 * header check. toHexString uses the same element framing to format packets for logs.
 */
package ble.packet;

import app.log.DsLogger;
import c.b.a.a.c0.device.DeviceAdvert;
import app.session.event.Event;
import app.session.event.ProtocolContext;

import java.util.Arrays;

public class PacketParser {
    private static final String TAG = "BlePacketParser";

    public ProtocolContext nearby;
    /**
     * Low nibble of header byte 2, where PacketMaker writes the device type; isActive compares it
     * to 2.
     */
    public byte type;
    public int channelNumber;
    public boolean flagged;
    public short addressCode;

    public static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    /**
     * Appends data[from] up to, but not including, data[to] as two uppercase hex digits per
     * byte.
     */
    public static void appendHex(final byte[] data, final StringBuilder chars, int from, final int to){
        for(byte b;from<to;from++){
            b = data[from];
            chars.append(HEX_DIGITS[(b & 0xF0) >>> 4]);
            chars.append(HEX_DIGITS[b & 0x0F]);
        }
    }

    // header bytes, then each length-prefixed element, separated by spaces
    public static String toHexString(final byte[] data){
        // 14 bytes is the header plus the 11-byte nearby element; shorter input gives an empty
        // string.
        if(data != null && data.length >= 14){
            final StringBuilder chars = new StringBuilder(64);
            byte b, ADV_DATA_HEADER_LENGTH=3;
            appendHex(data, chars,0, ADV_DATA_HEADER_LENGTH);
            chars.append(" ");
            for(int i = ADV_DATA_HEADER_LENGTH,n; i < data.length;){
                b = data[i];
                n = i + ((b&0xF0) >>> 4) + 1;
                // A zero length nibble or an element running past the end stops the dump and keeps
                // earlier output; header byte 0xA1 at index 3 gives n = 14, so bytes 3 to 13 print
                // as one group.
                if(n <= i + 1 || n > data.length){
                    break;
                }

                appendHex(data, chars,i, n);
                i = n;
                chars.append(" ");
            }
            return chars.toString();
        }
        return "";
    }

    public final void reset(){
        this.nearby = null;
        this.channelNumber = 0;
        this.flagged = false;
        this.addressCode = 0;
    }

    public int getChannelNumber(){
        return this.channelNumber;
    }

    public ProtocolContext getNearby(){
        return this.nearby;
    }

    public short getAddressCode(){
        return addressCode;
    }

    public boolean isFlagged(){
        return this.flagged;
    }

    public boolean isActive(){
        return (type == 2);
    }

    public void parse(byte[] data){
        // A rejected packet leaves the previous results in place, because reset only runs after
        // these checks.
        if(data == null || data.length < 3 || data[1] != 24) return;
        reset();
        type = (byte) (data[2] & 0xF);
        int i = 3;
        while (i < data.length) {
            // 4bit length + 4bit type, followed by length bytes
            int length = (data[i] & 0xF0) >> 4;
            int dataType = data[i] & 0x0F;
            i++;
            // Elements are applied as they are read, so a bad length further on returns with the
            // earlier elements already stored.
            if (length > 0 && i + length <= data.length) {
                parseType(i, data, length, dataType);
                i += length;
                continue;
            }
            DsLogger.warn(TAG, "parse", "Invalid length(" + length + ") at " + i);
            return;
        }
    }

    public final void parseType(int i, byte[] data, int length, int dataType){
        byte[] payload = null;
        switch (dataType) {
            case 1:
            // mac(5) + coc(2) + ds(1) + ns(1) + flags(1)
            {
                if (length >= 10) {
                    // The five mac bytes at i to i+4 are skipped; coc is rebuilt high byte first,
                    // so 0x01 0x02 gives 258. A second nearby element replaces the first along
                    // with its events and devices.
                    short coc = (short) (((data[i + 5] & 0xFF) << 8) | (data[i + 6] & 0xFF));
                    byte ds = data[i + 7];
                    byte ns = data[i + 8];
                    byte flags = (byte) (data[i + 9] & 0xF);
                    nearby = new ProtocolContext(coc, ds, ns, flags);
                }
                break;
            }
            case 2:
            // handlerID(1) + index(1) + data
            {
                // Length 2 leaves payload null; 14 allows 12 data bytes, the same cap PacketMaker
                // applies.
                if (length >= 2 && length <= 14) {
                    final byte
                            handlerID = data[i],
                            index = data[i + 1];
                    if (length > 2) payload = Arrays.copyOfRange(data, i + 2, i + length);
                    // Events and devices that arrive before any nearby element are discarded.
                    if (nearby != null) nearby.putEvent(handlerID, new Event(handlerID, index, payload));
                }
                break;
            }
            case 3:
            // addressChecksum(2) + flags(1) + data
            {
                // 3 to 5 bytes allows 0 to 2 data bytes, the same cap PacketMaker applies.
                if (length >= 3 && length <= 5) {
                    short addressChecksum = (short) (((data[i] & 0xFF) << 8) | (data[i + 1] & 0xFF));
                    byte flags = data[i + 2];
                    if (length > 3) payload = Arrays.copyOfRange(data, i + 3, i + length);
                    if (nearby != null) {
                        final DeviceAdvert service = new DeviceAdvert(addressChecksum, flags, payload);
                        nearby.putService(addressChecksum, service);
                    }
                }
                break;
            }
            case 4:
            {
                if (length >= 1) {
                    // Only the low 6 bits are kept. addressCode and flagged are set only when the 2
                    // address code bytes are present.
                    channelNumber = (data[i] & 0x3F);
                    if (length >= 3) {
                        flagged = true;
                        addressCode = (short) (((data[i + 1] & 0xFF) << 8) | (data[i + 2] & 0xFF));
                    }
                }
                break;
            }
            default:
                // Unknown types are only logged; parse still skips their bytes by the element
                // length.
                if(DsLogger.logEnabled) DsLogger.debug(TAG, "parseType", "Unknown type (" + dataType + ")");
        }
    }
}
