/*
 * Receives the local device snapshot and the context id that changed.
 */
package app.continuity.state;

import c.b.a.a.c0.device.DeviceSnapshot;

public interface StateCallback {
    void onContextChanged(DeviceSnapshot device, int context);
}
