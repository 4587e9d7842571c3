/*
 * Robolectric tests of the sync service running as a watch whose account holds two phones.
 * startWatch sets up a watch build, an account, a stored second phone and a bonded buds device
 * with auto switch on, then starts and binds the service and waits until the sync controller
 * reports started. connect plays a phone node through the address handshake, reusing the sent and
 * macMessage helpers from WearTest. The single test runs two service lifetimes in order: the first
 * sets the parent phone and a keystore revision, and the second checks that the parent survives
 * the restart and is not replaced by a later phone.
 */
package app.wear.capability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.SemSystemProperties;

import app.broadcast.ByteUtils;
import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.status.StatusLiveData;

import com.google.android.gms.wearable.WearableHost;
import com.samsung.android.host.SemHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.BtSettingsProvider;
import host.provider.KeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Watch side of the link: a watch whose account holds two phones.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    /**
     * Address of the second phone. startWatch stores it in the key store on every start, but it is
     * connected only in the second lifetime, after a parent already exists.
     */
    static final String OTHER_PHONE = "44:55:66:77:88:99";

    /**
     * Called once for each service lifetime. Calling it a second time after destroy is how the
     * test stands for a restart, so the assertions that follow it check what the service kept.
     */
    static ServiceController<DeviceSyncService> startWatch() {
        HostSetup.install();
        // The value "watch" makes the service take the watch role rather than the phone role that
        // WearTest exercises.
        SemSystemProperties.set("ro.build.characteristics", "watch");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user@example.com", "com.samsung.android.wearable.samsungaccount"));
        KeyStoreProvider.addDevice("mobile-3", "SM-S911", "Third phone", "phone", "04:55:66:77:88:99", OTHER_PHONE,
                new byte[16]);
        // Bonded buds turn auto switch on, which is what starts the link on a watch.
        BtSettingsProvider.addBondDevice("AA:BB:CC:DD:EE:01", "Buds", "000075000000020110", 2, 1L);
        SemHost.setAutoSwitchMode("AA:BB:CC:DD:EE:01", 1);
        WearableHost.reset();
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        controller.get().onBind(new Intent());
        // Fails the test if the controller has not started within 10 s, because connect depends on
        // a running service.
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        return controller;
    }

    /**
     * Ties the node to the device with the given address. It adds the node as nearby with the
     * "communication" capability, expects the program's address request, answers it, and returns
     * only once the tie is visible.
     */
    static void connect(String node, String mac) {
        WearableHost.addNode(node, true, "communication");
        // Exactly one request is expected. sent keeps polling for up to 10 s, so a missing request
        // fails here rather than later.
        assertEquals(1, WearTest.sent(node, "mcfds/node_mac", 1).size());
        // Type 2 is the reply form, the counterpart of the type 1 request that the program sends
        // and WearTest checks.
        WearableHost.deliverMessage(node, "mcfds/node_mac", WearTest.macMessage(2, mac));
        DeviceInfo phone = DomainHolder.getMobile(mac);
        // The phone's DeviceInfo holds the node id in token once the node is tied to it. The wait
        // allows for asynchronous handling of the reply.
        assertTrue(HostSetup.waitFor(() -> node.equals(phone.token), 5000));
    }

    @Test
    public void watchKeepsItsFirstPhoneAsParentAndTakesItsRevision() {
        ServiceController<DeviceSyncService> controller = startWatch();
        connect("phone-node", HostSetup.MOBILE_ADDRESS);
        assertTrue(HostSetup.waitFor(() -> HostSetup.MOBILE_ADDRESS.equals(DomainHolder.getLocalDevice().parentDevice), 5000));
        // The phone pushes revision 9, encoded with intToBytes, and the watch is expected to
        // publish it through StatusLiveData.
        WearableHost.deliverMessage("phone-node", "mcfds/node_keystore_revision", ByteUtils.intToBytes(9));
        assertTrue(HostSetup.waitFor(() -> Integer.valueOf(9).equals(StatusLiveData.getInstance().getValue()), 5000));
        controller.destroy();

        // Kept across a restart, and a later phone does not replace it.
        controller = startWatch();
        // Checked before any phone connects in the second lifetime, so the parent can only come
        // from state kept from the first lifetime.
        assertTrue(HostSetup.waitFor(() -> HostSetup.MOBILE_ADDRESS.equals(DomainHolder.getLocalDevice().parentDevice), 5000));
        connect("other-node", OTHER_PHONE);
        // Asserted without waiting, since connect has already waited for the second phone's token.
        assertEquals(HostSetup.MOBILE_ADDRESS, DomainHolder.getLocalDevice().parentDevice);
        controller.destroy();
    }
}
