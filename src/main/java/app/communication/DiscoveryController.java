/*
 * Operations callers use to drive communication: listener registration keyed by type, context
 * updates, account and buds discovery control, keeping device connections, and sending packets.
 */
package app.communication;

import android.util.ArraySet;

import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;
import app.session.event.ProtocolContext;

public interface DiscoveryController {
    void addCallback(int type, ScanListener listener);
    void removeCallback(int type);

    void updateContext(ProtocolContext context);

    boolean startDiscovery();
    boolean stopDiscovery();

    void setDeviceConnected(DeviceInfo device, boolean connected);

    void startBudsDiscovery(ArraySet<DeviceInfo> devices);

    void stopBudsDiscovery(boolean force);

    void sendPacket(Command command);
}
