/*
 * Listener with two hooks, one for a device being added and one for its removal.
 */
package app.device.mfdata;

import c.b.a.a.c0.device.DeviceInfo;

public interface DeviceCallback {
    void onDeviceAdded(DeviceInfo device);

    void onDeviceRemoved(DeviceInfo device);
}
