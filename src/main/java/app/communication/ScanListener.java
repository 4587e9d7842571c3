package app.communication;

import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;

/**
 * Packet and result calls arrive only for the header the listener was registered under. Device
 * changes go to every listener.
 */
public interface ScanListener {
    void onPacket(Command packet);
    void onPacketResult(Command packet, int result);
    void onDeviceChanged(DeviceInfo device);
}
