/*
 * A sync controller whose only work happens when sync starts, and that work runs on the IO
 * executor. The dump, registration and sub-handler hooks do nothing, and createSubHandler returns
 * null.
 */
package app.welnetix.buds;

import app.bluetooth.BluetoothHandler;
import app.communication.DefaultCommunicationManager;
import app.session.holder.DomainHolder;
import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import app.broadcast.SharedPrefs;

import java.io.PrintWriter;

public class ParentDeviceLoader extends SyncControllerBase {
    @Override
    public void dumpDetails(PrintWriter out) {
    }

    @Override
    public void onHandlerRegistered(int id) {
    }

    @Override
    public BluetoothHandler createSubHandler(int id, DefaultCommunicationManager dm, byte sequence) {
        return null;
    }

    @Override
    public void onSyncStarted() {
        // Copies the stored parent device into the local device record
        ExecutorUtil.executeOnIO(() -> {
            // The preferences file and the key share the same name.
            String parentDevice = new SharedPrefs(AppContext.getContext(), "parent_device").getString("parent_device");
            // When nothing is stored, the local record keeps its current parentDevice instead of
            // being set to null.
            if (parentDevice != null) {
                DomainHolder.getLocalDevice().parentDevice = parentDevice;
            }
        });
    }
}
