/*
 * Serializes a ProtocolContext into the byte packet that PacketParser reads. newPacket writes a
 * three-byte header. makePacket then appends one nearby element, one element per event, one per
 * device and a closing sequence element. Each element opens with a byte whose high nibble counts
 * the bytes that follow and whose low nibble is its type, so payloads are cut to keep that count
 * within four bits. The sequence counter and the cached device mode are static and shared by every
 * packet built in the process.
 */
package ble.packet;

import android.util.SparseArray;

import app.broadcast.ByteUtils;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceAdvert;
import app.session.event.Event;
import app.session.event.ProtocolContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PacketMaker {

    private static final String TAG = "BlePacketMaker";

    public static int sequence = 0;
    /**
     * -1 marks the mode as not yet computed; getDeviceMode never stores -1, because its result
     * always has 0x10 set.
     */
    public static byte deviceMode = -1;

    /**
     * The first call writes 1. After 62 it wraps to 1, so the value fits the 6 bits PacketParser
     * keeps as channel number. The address code is written big-endian.
     */
    public static void writeSequence(ByteArrayOutputStream baos){
        sequence++;
        // sequence number 1~62
        if(sequence >= 63) sequence = 1;
        // 4bit length(3) + 4bit type(4)
        baos.write(52);
        // With the 0x34 before them, these four bytes form a type-4 element of length 3, which
        // PacketParser reads as channel number plus address code and marks as flagged.
        baos.write(sequence);
        short addressCode = DomainHolder.getLocalDevice().addressCode;
        baos.write(((addressCode&0xFF00)>>8));
        baos.write((addressCode&0xFF));
    }

    public static void appendDevices(ByteArrayOutputStream baos, SparseArray<DeviceAdvert> services) {
        if (services != null) {
            byte lenValue,lenType;
            short addressChecksum;
            DeviceAdvert service;
            byte data[];
            for (int i = 0; i < services.size(); i++) {
                service = services.valueAt(i);
                data = service.getData();
                if (data == null) {
                    lenValue = 0;
                    // With no data the element holds only name code and flags: header 0x33, then
                    // three bytes.
                    lenType = 3;
                } else {
                    if (data.length > 2){
                        DsLogger.warn(TAG, "appendAutoSwitchDevices", "Device " + service.getAddressChecksum() + " size (" + data.length + ") is exceed");
                        // Data past two bytes is dropped, so the element stays within the 3 to 5
                        // bytes PacketParser accepts for type 3; 2 data bytes give lenType 5 and
                        // header byte 0x53.
                        lenValue = 2;
                    } else lenValue = (byte) data.length;
                    lenType = (byte) (lenValue+3);
                }
                try {
                HEADER_SERVICE:
                {
                    // 4bit length(name code, flags, data) + 4bit type(3 : device)
                    baos.write(((lenType << 4) | 3));
                    addressChecksum = service.getAddressChecksum();
                    // name code
                    baos.write(ByteUtils.shortToBytes(addressChecksum));
                    // flags
                    baos.write((service.getFlags()));
                }
                // Writes only lenValue bytes, so truncated data still matches the length in the
                // header byte.
                if(data != null)  baos.write(data, 0, lenValue);
                }catch (IOException e){
                    DsLogger.warn(TAG, "appendAutoSwitchDevices", e.getMessage());
                }
            }
        }
    }

    public static void appendEvents(ByteArrayOutputStream baos, SparseArray<Event> events){
        if(events != null){
            byte lenValue, lenType;
            Event event;
            byte data[];
            for (int i = 0; i < events.size(); i++) {
                event = events.valueAt(i);
                data = event.getData();
                if (data == null) {
                    lenValue = 0;
                    lenType = 2;
                } else {
                    if (data.length > 12){
                        DsLogger.warn(TAG, "appendEvents", "Handler " + event.getHeader() + " size (" + data.length + ") is exceed");
                        // Capped at 12 so lenType is at most 14, inside PacketParser's 2 to 14
                        // range for events.
                        lenValue = 12;
                    } else lenValue = (byte) data.length;
                    // 5 data bytes give lenType 7 and header byte 0x72, followed by header, index
                    // and the 5 bytes.
                    lenType = (byte) (lenValue +2);
                }
            HEADER_EVENT:
            {
                // 4bit length(handlerID ~ data) + 4bit type(2 : event)
                baos.write(((lenType << 4) | 2));
                // header
                baos.write((event.getHeader()));
                // index
                baos.write((event.getIndex()));
            }
            if(data != null) baos.write(data, 0, lenValue);
            }
        }
    }

    public static void appendNearby(ByteArrayOutputStream baos, ProtocolContext nearby) {
        try {
            // 4bit length(10) + 4bit type(1 : nearby)
            baos.write(-95);
            byte[] mac = nearby.mac;
            // A missing or wrongly sized mac is written as five zero bytes, so the element keeps
            // its fixed 10-byte length.
            if(mac != null && mac.length == 5) baos.write(mac, 0, 5);
            else baos.write(new byte[5], 0, 5);
            baos.write(ByteUtils.shortToBytes(nearby.coc));
            baos.write(nearby.ds);
            baos.write(nearby.ns);
            baos.write(nearby.flags);
        }catch(IOException e){
            DsLogger.error(TAG, "appendNearby", "IOException : " + e);
        }
    }

    public static ByteArrayOutputStream newPacket(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PacketParser.parse ignores the whole packet unless byte 1 is 24, and keeps the low
        // nibble of byte 2 as its type.
        baos.write(2);
        baos.write(24);
        baos.write(getDeviceMode());
        return baos;
    }

    public static byte getDeviceMode(){
        // Computed once: 0x11 by default, 0x12 on a tablet, 0x13 on a watch.
        if(deviceMode == -1){
            // device type in the low nibble, 0x10 in the high nibble
            deviceMode = (byte) (((ByteUtils.isTablet()
                                    ? 2
                                    : ByteUtils.isWatch()
                                            ? 3
                                            : 1) & 0xF)
                                    | 0x10);
        }
        return deviceMode;
    }

    public static byte[] makePacket(ProtocolContext nearby){
        ByteArrayOutputStream baos = newPacket();
        // Nearby must come before events and devices, because PacketParser only adds those to a
        // nearby context it has already created.
        appendNearby(baos, nearby);
        appendEvents(baos, nearby.getEvents());
        appendDevices(baos, nearby.getServices());
        // Each call advances the shared sequence, even if the packet is never sent.
        writeSequence(baos);
        return baos.toByteArray();
    }
}
