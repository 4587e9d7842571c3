/*
 * Base for protocol handlers that share one discovery controller. At construction each instance
 * registers under its id as a scan listener, an advertise handler and a discovery client, and
 * destroy undoes those registrations. Callbacks default to no-ops for subclasses to override.
 * Outgoing work, meaning packets, advertise refreshes and event payloads, is posted to the UI
 * thread, and the sequence that tags each event is advanced inside those posted tasks.
 */
package app.bluetooth;

import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.communication.DiscoveryController;
import app.communication.ScanListener;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.Event;

public abstract class BluetoothHandler implements ScanListener {
    public BluetoothAdvertiseHelper advertiseHelper;
    public final int handlerId;
    public DiscoveryController controller;
    public WearDiscoveryHelper discoveryHelper;
    public BluetoothPairingHelper pairingHelper;
    public byte sequence;
    public final String tag;

    @Override
    public void onDeviceChanged(DeviceInfo device) {
    }

    public void onDeviceConnected(DeviceInfo device) {
    }

    public void onDeviceDisconnected(DeviceInfo device) {
    }

    public void onModeChanged(int mode) {
    }

    @Override
    public void onPacket(Command p) {
    }

    @Override
    public void onPacketResult(Command p, int result) {
    }

    /**
     * Registering with the advertise and discovery helpers starts them when this is their first
     * handler or client, so constructing a handler can fetch the controller and begin scanning.
     */
    public BluetoothHandler(int id, String tag, DiscoveryController controller, byte sequence) {
        this.handlerId = id;
        this.tag = tag;
        this.sequence = sequence;
        this.controller = controller;
        controller.addCallback(id, this);
        this.pairingHelper = BluetoothPairingHelper.getInstance();
        this.advertiseHelper = BluetoothAdvertiseHelper.getInstance();
        this.advertiseHelper.addHandler(this.handlerId);
        this.discoveryHelper = WearDiscoveryHelper.getInstance();
        this.discoveryHelper.addClient(this.handlerId);
        DsLogger.debug(this.tag, this.tag, "initialize handler id:" + this.handlerId + ", seq:" + ByteUtils.byteToHex(this.sequence));
    }

    public void destroy() {
        this.discoveryHelper.removeClient(this.handlerId);
        this.advertiseHelper.removeHandler(this.handlerId);
        // unregisterAll drops every bond receiver in the shared pairing helper, not only those
        // tied to this handler.
        this.pairingHelper.unregisterAll();
        this.controller.removeCallback(this.handlerId);
        DsLogger.debug(this.tag, this.tag, "destroy handler id:" + this.handlerId + ", seq:" + ByteUtils.byteToHex(this.sequence));
    }

    public void advertise() {
        ExecutorUtil.runOnUiThread(() -> {
            // The handler id, cast to a byte, is the event key removed from the context before it
            // is applied again.
            this.advertiseHelper.refreshContextWithMode((byte) getHandlerId());
        });
    }

    public BluetoothAdvertiseHelper getAdvertiseHelper() {
        return this.advertiseHelper;
    }

    public WearDiscoveryHelper getDiscoveryHelper() {
        return this.discoveryHelper;
    }

    public int getHandlerId() {
        return this.handlerId;
    }

    public byte getSequence() {
        return this.sequence;
    }

    public void sendPacket(Command p) {
        ExecutorUtil.runOnUiThread(() -> {
            DsLogger.debug(this.tag, "sendCommand", p.toString());
            this.controller.sendPacket(p);
        });
    }

    public void setAdvertiseMode(int mode) {
        this.advertiseHelper.setHandlerMode(this.handlerId, mode);
    }

    public void advertiseDevice(DeviceSnapshot device) {
        ExecutorUtil.runOnUiThread(() -> {
            this.advertiseHelper.updateAutoSwitchDevice(device);
        });
    }

    public void sendPayload(byte[] payload) {
        ExecutorUtil.runOnUiThread(() -> {
            // Example: sequence 0xFF plus one wraps to 0 and is bumped to 1, so events only ever
            // carry non-zero sequence bytes.
            this.sequence = (byte) (this.sequence + 1);
            // Skip zero when the sequence wraps around
            if (this.sequence == 0) {
                this.sequence = (byte) (this.sequence + 1);
            }
            Event event = new Event((byte) getHandlerId(), this.sequence, payload);
            this.advertiseHelper.updateEventContext(event);
        });
    }
}
