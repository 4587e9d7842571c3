package host;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import app.welnetix.buds.SyncControllerBase;

import com.samsung.android.mcfds.DeviceSyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the service on Robolectric with the host's part done, binds it, sends the Message given
 * by -Dwhat (and -Dinput) and prints the replies. Run by name; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        HostSetup.install();
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        IBinder binder = controller.get().onBind(new Intent());
        System.out.println("descriptor: " + HostSetup.descriptor(binder));
        System.out.println("started: " + HostSetup.waitFor(SyncControllerBase::isStarted, 10000));

        Message message = Message.obtain();
        message.what = Integer.getInteger("what", 1000);
        Bundle bundle = new Bundle();
        bundle.putInt("input", Integer.getInteger("input", 0));
        message.obj = bundle;
        System.out.println("what " + message.what + ": " + HostSetup.processMessage(binder, message));
        controller.destroy();
    }
}
