/*
 * Sends one request to the service from the command line, run as a Robolectric test. It installs
 * the host state, binds the service, prints its descriptor and whether SyncControllerBase reports
 * started within 10 s. It then builds a Message from system properties, attaches a printing
 * callback for what 1 or 10, and sends the Message as binder code 1 or 2. It pumps the main looper
 * so callbacks can print, can print the service's dump, and destroys the service.
 */
package host;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.PersistableBundle;

import app.welnetix.buds.SyncControllerBase;

import com.samsung.android.mcfds.DeviceSyncService;

import devicesync.ipc.DeviceSyncCallback;
import devicesync.ipc.common.SimpleCallback;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;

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

    /**
     * Properties and their defaults: what 1000, input 0, code 1, waitMs 500, dump false. Example:
     * -Dwhat=10 -Dcode=2 attaches PrintingStateCallback and sends code 2.
     */
    @Test
    public void run() throws Exception {
        HostSetup.install();
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        // onBind is called on the service object itself, with no ServiceConnection; the binder it
        // returns is used in this process.
        IBinder binder = controller.get().onBind(new Intent());
        System.out.println("descriptor: " + HostSetup.descriptor(binder));
        // A timeout only prints false; the request is still sent.
        System.out.println("started: " + HostSetup.waitFor(SyncControllerBase::isStarted, 10000));

        Message message = Message.obtain();
        message.what = Integer.getInteger("what", 1000);
        Bundle bundle = new Bundle();
        bundle.putInt("input", Integer.getInteger("input", 0));
        // what 1 and 10 register a listener: it prints what the service sends it.
        if (message.what == 1) {
            bundle.putBinder("CALLBACK", new PrintingSyncCallback());
        } else if (message.what == 10) {
            bundle.putBinder("CALLBACK", new PrintingStateCallback());
        }
        message.obj = bundle;
        if (Integer.getInteger("code", 1) == 2) {
            System.out.println("code 2 what " + message.what + ": " + processMessageWithData(binder, message));
        } else {
            System.out.println("what " + message.what + ": " + HostSetup.processMessage(binder, message));
        }
        // The condition never holds, so this pumps the main looper for the whole waitMs, letting
        // replies the service posts reach the callbacks before dump and destroy.
        HostSetup.waitFor(() -> false, Long.getLong("waitMs", 500));
        if (Boolean.getBoolean("dump")) {
            // What `dumpsys activity service` prints: Service.dump is protected.
            Method dump = Service.class.getDeclaredMethod("dump", FileDescriptor.class, PrintWriter.class, String[].class);
            dump.setAccessible(true);
            dump.invoke(controller.get(), null, new PrintWriter(System.out, true), new String[0]);
        }
        controller.destroy();
    }

    /** Binder code 2: prints the result and the bundle sent back. */
    private static String processMessageWithData(IBinder binder, Message message) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(HostSetup.DESCRIPTOR);
            data.writeInt(1);
            message.writeToParcel(data, 0);
            binder.transact(2, data, reply, 0);
            reply.setDataPosition(0);
            reply.readException();
            int result = reply.readInt();
            Bundle extras = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
            return result + " " + extras;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    private static final class PrintingSyncCallback extends DeviceSyncCallback.Stub {
        PrintingSyncCallback() {
            // attachInterface ties this object to the callback descriptor, so queryLocalInterface
            // for that descriptor in this process returns the object itself rather than a proxy.
            attachInterface(this, "com.samsung.android.mcfds.lib.IDeviceSyncCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onSyncStatus(PersistableBundle bundle) {
            System.out.println("onSyncStatus: " + bundle);
        }

        @Override
        public void onSyncProgress(PersistableBundle bundle) {
            System.out.println("onSyncProgress: " + bundle);
        }

        @Override
        public void onSyncCompleted(PersistableBundle bundle) {
            System.out.println("onSyncCompleted: " + bundle);
        }
    }

    private static final class PrintingStateCallback extends SimpleCallback.Stub {
        PrintingStateCallback() {
            attachInterface(this, "com.samsung.android.mcfds.lib.common.ISimpleCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onResult(Message message) {
            // Only what and arg1 of each result are printed; other Message fields are left out.
            System.out.println("onResult: what " + message.what + " arg1 " + message.arg1);
        }
    }
}
