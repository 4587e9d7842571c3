package app.ble.discovery;

import c.b.a.a.c0.device.DeviceInfo;

/**
 * Callback interface for BLE device discovery events.
 * <p>
 * Implement this to receive notifications when devices are found or lost.
 */
public interface DiscoveryListener {

    /**
     * DiscoveryBehavior always passes 1 as type.
     */
    void onDeviceFound(DeviceInfo device, int type);

    void onDeviceLost(DeviceInfo device, int type);

}
