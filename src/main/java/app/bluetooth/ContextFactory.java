/*
 * Derives or updates the protocol context attached to a device snapshot. Each builder reuses the
 * snapshot's existing context and mutates it in place, or falls back to a fresh advertise context.
 * Results are not set on the device here; callers such as applyContext store them. Reusing an
 * existing context in createAdvertiseContext overwrites its event type, device id and flags.
 */
package app.bluetooth;

import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.Event;
import app.session.event.ProtocolContext;

public class ContextFactory {
    public static ProtocolContext createAdvertiseContext(DeviceSnapshot device) {
        ProtocolContext protocolContext = device.getContext();
        if (protocolContext == null) {
            return new ProtocolContext(getEventType(device), getDeviceId(device), getFlags(device));
        }
        protocolContext.ds = getEventType(device);
        protocolContext.ns = getDeviceId(device);
        protocolContext.flags = getFlags(device);
        return protocolContext;
    }

    /**
     * Drops the event stored under key; with no existing context it returns a freshly built
     * advertise context instead.
     */
    public static ProtocolContext createModeContext(DeviceSnapshot device, byte key) {
        ProtocolContext protocolContext = device.getContext();
        if (protocolContext == null) {
            return createAdvertiseContext(device);
        }
        protocolContext.removeEvent(key);
        return protocolContext;
    }

    public static ProtocolContext createFullContext(DeviceSnapshot device) {
        ProtocolContext protocolContext = device.getContext();
        if (protocolContext == null) {
            protocolContext = createAdvertiseContext(device);
        }
        // Services are rebuilt from scratch, so adverts no longer in the snapshot disappear; each
        // remaining advert is keyed by its address checksum.
        protocolContext.clearServices();
        for (DeviceAdvert advert : device.entries.values()) {
            protocolContext.putService(advert.getAddressChecksum(), advert);
        }
        return protocolContext;
    }

    public static ProtocolContext createEventContext(DeviceSnapshot device, Event event) {
        ProtocolContext protocolContext = device.getContext();
        if (protocolContext == null) {
            protocolContext = createAdvertiseContext(device);
        }
        protocolContext.putEvent(event.getHeader(), event);
        return protocolContext;
    }

    public static byte getDeviceId(DeviceSnapshot device) {
        // Keeps only the low 8 bits of networkState; for example 0x1234 becomes 0x34.
        return (byte) (device.networkState & 0xff);
    }

    public static byte getFlags(DeviceSnapshot device) {
        // Bit 0 marks paired and bit 1 connected: paired and connected gives 3, connected only
        // gives 2.
        byte flags = 0;
        if (device.paired) {
            flags = 1;
        }
        return device.connected ? (byte) (flags | 2) : flags;
    }

    public static byte getEventType(DeviceSnapshot device) {
        // Mode 0 maps screenState 1 or 2 to 10 or 11, and modes 1 to 3 map to 20 to 22. Anything
        // else gives 0, including mode 0 with any other screenState.
        int mode = device.mode;
        if (mode == 0) {
            int profileMask = device.screenState;
            if (profileMask == 1) {
                return 10;
            }
            if (profileMask == 2) {
                return 11;
            }
        } else if (mode == 1) {
            return 20;
        } else if (mode == 2) {
            return 21;
        } else if (mode == 3) {
            return 22;
        }
        return 0;
    }
}
