/*
 * Exercises the service's binder protocol and command handlers. This covers the interface token
 * check, transaction code 2 carrying a parcelled Message, the device-sync listener on command 1,
 * state listener registration on commands 10 and 11, command 1000 and dump output. Each test first
 * calls start(), which installs the fakes, starts the service, keeps the FeatureSettings binder
 * and waits for the controller; tearDown destroys the service. The two binder stubs write every
 * callback into events as a string, so tests assert the exact order of callbacks.
 */
package com.samsung.android.mcfds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.provider.Settings;

import app.communication.DefaultCommunicationManager;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import app.welnetix.buds.DeviceSyncServiceBase;
import app.welnetix.buds.FeatureSettings;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.device.DeviceInfo;
import devicesync.ipc.DeviceSyncCallback;
import devicesync.ipc.common.SimpleCallback;

import host.HostSetup;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * JUnit makes a new instance for each test, so events starts empty every time and is shared
     * only by the two stubs.
     */
    private final List<String> events = new ArrayList<>();
    private ServiceController<DeviceSyncService> controller;
    private FeatureSettings binder;

    /**
     * tearDown dereferences controller, so every test must call this before anything that can
     * fail.
     */
    private Context start() {
        Context context = HostSetup.install();
        controller = HostSetup.startService();
        binder = (FeatureSettings) controller.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        return context;
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Command code goes in what and the Bundle, possibly null, in obj, which is the shape the
     * binder's commands read.
     */
    private static Message message(int what, Bundle bundle) {
        Message message = Message.obtain();
        message.what = what;
        message.obj = bundle;
        return message;
    }

    /**
     * The service looks up the listener under the key "CALLBACK".
     */
    private static Bundle withCallback(IBinder callback) {
        Bundle bundle = new Bundle();
        bundle.putBinder("CALLBACK", callback);
        return bundle;
    }

    /**
     * attachInterface makes queryLocalInterface return this stub itself, so the service calls it
     * in-process with no parcelling.
     */
    private final DeviceSyncCallback.Stub syncCallback = new DeviceSyncCallback.Stub() {
        {
            attachInterface(this, "com.samsung.android.mcfds.lib.IDeviceSyncCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onSyncCompleted(PersistableBundle bundle) {
            // Each entry keeps device id and type, so assertions check both along with the
            // callback kind.
            events.add("completed " + bundle.getString("DeviceId") + " " + bundle.getInt("DeviceType"));
        }

        @Override
        public void onSyncProgress(PersistableBundle bundle) {
            events.add("progress " + bundle.getString("DeviceId") + " " + bundle.getInt("DeviceType"));
        }

        @Override
        public void onSyncStatus(PersistableBundle bundle) {
            events.add("status " + bundle.getString("DeviceId") + " " + bundle.getString("DeviceName")
                    + " " + bundle.getInt("DeviceType") + " " + bundle.getInt("DeviceSubType"));
        }
    };

    private final SimpleCallback.Stub stateCallback = new SimpleCallback.Stub() {
        {
            attachInterface(this, "com.samsung.android.mcfds.lib.common.ISimpleCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void onResult(Message message) {
            // Recorded as what and arg1, for example "10000:1".
            events.add(message.what + ":" + message.arg1);
        }
    };

    @Test
    public void binderAnswersDescriptorRefusesOtherTokenAndAnswersCodeTwo() throws Exception {
        start();
        assertEquals(HostSetup.DESCRIPTOR, HostSetup.descriptor(binder));

        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // With a foreign token transact still returns true, but the reply carries a
        // SecurityException that readException throws.
        data.writeInterfaceToken("other.IService");
        data.writeInt(0);
        assertTrue(binder.transact(1, data, reply, 0));
        assertThrows(SecurityException.class, reply::readException);

        // Resetting the data size lets both parcels be reused for the second transaction.
        data.setDataSize(0);
        reply.setDataSize(0);
        data.writeInterfaceToken(HostSetup.DESCRIPTOR);
        // The 1 marks a non-null Message ahead of its parcelled form, the usual layout for a
        // parcelable argument.
        data.writeInt(1);
        message(1000, new Bundle()).writeToParcel(data, 0);
        assertTrue(binder.transact(2, data, reply, 0));
        // The reply holds no exception, the result -1, then a non-null marker and a Bundle that is
        // still empty.
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(-1, reply.readInt());
        assertEquals(1, reply.readInt());
        assertTrue(Bundle.CREATOR.createFromParcel(reply).isEmpty());
        data.recycle();
        reply.recycle();

        // A Message whose obj is not a Bundle is refused with -1.
        Message notBundle = Message.obtain();
        notBundle.what = 1000;
        notBundle.obj = "input";
        assertEquals(-1, binder.processMessage(notBundle));
    }

    @Test
    public void deviceSyncListenerHearsMobileFoundUpdatedAndLost() throws Exception {
        Context context = start();
        // Idling runs the posted registration before devices change.
        assertEquals(0, HostSetup.processMessage(binder, message(1, withCallback(syncCallback))));
        shadowOf(Looper.getMainLooper()).idle();

        DeviceInfo mobile = DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS);
        DefaultCommunicationManager dm = DefaultCommunicationManager.getInstance();
        // Trace: context byte 1 with a refresh makes the mobile count as nearby, so 1000 answers
        // 1. Byte 2, a refresh and a timeout drop it to 0. These steps send status, progress, then
        // completed.
        mobile.replaceContext(new ProtocolContext((byte) 1, (byte) 0, (byte) 1));
        dm.deviceScanner.refreshDevice(mobile);
        assertEquals(1, HostSetup.processMessage(binder, message(1000, new Bundle())));
        mobile.replaceContext(new ProtocolContext((byte) 2, (byte) 0, (byte) 1));
        dm.deviceScanner.refreshDevice(mobile);
        dm.deviceScanner.onDeviceTimeout(mobile);
        assertEquals(0, HostSetup.processMessage(binder, message(1000, new Bundle())));
        String id = HostSetup.MOBILE_ADDRESS;
        assertEquals(List.of("status " + id + " " + mobile.getDisplayName() + " 1 " + mobile.formFactor,
                "progress " + id + " 1", "completed " + id + " 1"), events);

        // Without handler 5 (continuity and auto switch off) the listener is refused.
        Settings.System.putInt(context.getContentResolver(), "mcf_continuity", 0);
        assertTrue(HostSetup.waitFor(() -> binder.controller.handlers.get(5) == null, 5000));
        assertEquals(-1, DeviceSyncServiceBase.CommandHandler.executeCommand(binder.commands.get(1),
                message(1, withCallback(syncCallback))));
    }

    @Test
    public void serviceStateListenerHearsStartAndAccountRemovedStop() throws Exception {
        Context context = start();
        // The first event comes right after registering because sync is already running; removing
        // the account stops it and sends a second event with arg1 2.
        assertEquals(0, HostSetup.processMessage(binder, message(10, withCallback(stateCallback))));
        assertTrue(HostSetup.waitFor(() -> events.size() == 1, 2000));
        AccountManager accounts = AccountManager.get(context);
        accounts.removeAccountExplicitly(accounts.getAccountsByType("com.osp.app.signin")[0]);
        assertTrue(HostSetup.waitFor(() -> !SyncControllerBase.isStarted(), 5000));
        assertEquals(List.of("10000:1", "10000:2"), events);
    }

    @Test
    public void unregisteredStateListenerHearsNothingAndNoBinderIsRefused() throws Exception {
        start();
        assertEquals(0, HostSetup.processMessage(binder, message(10, withCallback(stateCallback))));
        assertTrue(HostSetup.waitFor(() -> events.size() == 1, 2000));
        // Command 11 with no Bundle unregisters the listener, so the stop caused by destroy adds
        // nothing to events.
        assertEquals(0, HostSetup.processMessage(binder, message(11, null)));
        shadowOf(Looper.getMainLooper()).idle();
        binder.destroy();
        assertEquals(List.of("10000:1"), events);
        // Command 10 with a Bundle that lacks "CALLBACK" is refused with -1.
        assertEquals(-1, DeviceSyncServiceBase.CommandHandler.executeCommand(binder.commands.get(10),
                message(10, new Bundle())));
    }

    @Test
    public void dumpPrintsSyncStateAndLogBuffer() {
        start();
        StringWriter out = new StringWriter();
        // The dump shows one account mobile, none nearby since no scan found it, and the settings
        // line with feature=3 from the log buffer.
        controller.get().dump(null, new PrintWriter(out, true), new String[0]);
        String text = out.toString();
        assertTrue(text, text.contains("total mobile device count: 1"));
        assertTrue(text, text.contains("nearby account device count: 0"));
        assertTrue(text, text.contains("SettingsHelper(i): initialize - feature=3"));
    }
}
