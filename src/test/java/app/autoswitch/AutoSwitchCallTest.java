/*
 * Robolectric tests for switching buds on a call, run on a watch built through AutoSwitchTest,
 * which supplies start-up, the record of sent packets and the broadcast helper. Each test calls
 * startWatch, then drives the handler with context changes, packets, headset broadcasts, telephony
 * states or an extra call intent. It then checks the packets sent and the state of switchPolicy,
 * connector and wearableCondition. The local device mode is shared, so tearDown puts it back to 0.
 */
package app.autoswitch;

import static app.autoswitch.AutoSwitchTest.BUDS;
import static app.autoswitch.AutoSwitchTest.MOBILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.bluetooth.CommandFactory;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceSnapshot;

import host.HostSetup;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Call-triggered switching, which runs on an LTE watch whose parent mobile holds the target buds. */
@RunWith(RobolectricTestRunner.class)
public class AutoSwitchCallTest {
    /**
     * A helper instance rather than a test run. Its sent list holds every packet the handler sends
     * and is read through lastSent and find.
     */
    final AutoSwitchTest host = new AutoSwitchTest();
    BudsAutoSwitch handler;
    DeviceSnapshot local;

    /**
     * Sets handler and local, so every test calls it first.
     */
    void startWatch() {
        handler = host.start("watch");
        local = DomainHolder.getLocalDevice();
        // What the watch link and the scan give: the parent mobile, nearby, advertising worn buds.
        local.parentDevice = MOBILE;
        DomainHolder.addKnownDevice(DomainHolder.getMobile(MOBILE));
        // Delivered straight to the handler, so the buds become the target without a real scan.
        handler.onDeviceChanged(AutoSwitchTest.mobileWithBuds(0x20 | 0x04, "token"));
    }

    @After
    public void tearDown() {
        host.tearDown();
        DomainHolder.getLocalDevice().mode = 0;
    }

    /**
     * Trace: mode 1 plus context change 2 sends type 1 code 5 to the mobile. The type 2 reply,
     * arriving while mode is 2, starts the connect and sends type 3 code 10. Headset state 2 then
     * sends type 1 code 1 with reason 2. Finally mode 0 waits 1 s before type 1 code 3 goes out
     * carrying the buds address and 50.
     */
    @Test
    public void callAsksMobileStateSwitchesAndResumesAfterwards() {
        startWatch();
        local.mode = 1;
        handler.stateListener.onContextChanged(local, 2);
        assertEquals(MOBILE, host.lastSent(1, 5).address);
        // The query alone starts no connect; only the reply does.
        assertFalse(handler.connector.isInProgress());

        // The mobile answers while this watch has taken the call.
        local.mode = 2;
        handler.onPacket(CommandFactory.createType2Packet(MOBILE, 1, 5, null));
        assertTrue(handler.switchPolicy.getCallActive());
        assertTrue(handler.connector.isInProgress());
        assertEquals(MOBILE, host.lastSent(3, 10).address);

        AutoSwitchTest.broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
        assertEquals(2, new AutoSwitchCommand.Reader(host.lastSent(1, 1)).getReason());
        assertTrue(handler.wearableCondition.isAutoResumeAfterCall());

        // Call over: a second later the buds are offered back to the mobile with their volume.
        local.mode = 0;
        handler.stateListener.onContextChanged(local, 2);
        // Uses find, not lastSent, to check without waiting that the offer has not gone out yet.
        assertNull(host.find(1, 3));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Command resume = host.lastSent(1, 3);
        assertEquals(MOBILE, resume.address);
        assertEquals(BUDS, new AutoSwitchCommand.Reader(resume).getAddress());
        // 50 is the target volume that advertOfNearbyMobileSetsTargetUntilLost reads from the same
        // advert.
        assertEquals(50, resume.payload[6]);
        assertTrue(handler.switchPolicy.switchableWithoutWearing);
        assertEquals(BUDS, handler.wearableCondition.getTargetAddress());
        assertFalse(handler.wearableCondition.isAutoResumeAfterCall());
    }

    /**
     * Uses real telephony call states instead of setting mode: offhook starts the query and idle
     * ends the call.
     */
    @Test
    public void budsLostDuringTheCallAreNotOfferedBackAfterIt() {
        startWatch();
        AutoSwitchTest.idle();
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(MOBILE, host.lastSent(1, 5).address);
        handler.onPacket(CommandFactory.createType2Packet(MOBILE, 1, 5, null));
        assertEquals(MOBILE, host.lastSent(3, 10).address);
        AutoSwitchTest.broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
        assertTrue(handler.wearableCondition.isAutoResumeAfterCall());

        // The buds drop while the call goes on: nothing is offered back when it ends.
        AutoSwitchTest.broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 0, BUDS);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The end of the call is handled off the test thread, so it is polled for up to 3000 ms.
        assertTrue(HostSetup.waitFor(() -> !handler.switchPolicy.getCallActive(), 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(host.find(1, 3));
    }

    /**
     * Only the intent whose sender extra is the accepted package starts a connect; the same intent
     * with another sender is ignored.
     */
    @Test
    public void extraCallIntentSwitchesOnlyForItsSender() {
        startWatch();
        handler.onPacket(CommandFactory.createType2Packet(MOBILE, 1, 5, null));
        // The sender holds the permission the receiver asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.samsung.android.mcfds.permission.AUTOSWITCH_EXTRA_CALL");
        Intent call = new Intent("com.samsung.mcfds.autoswitch.extra_call").putExtra("sender", "other.app");
        RuntimeEnvironment.getApplication().sendBroadcast(call);
        AutoSwitchTest.idle();
        assertFalse(handler.connector.isInProgress());

        // The same Intent object, with its sender extra overwritten.
        RuntimeEnvironment.getApplication().sendBroadcast(call.putExtra("sender", "com.google.android.apps.tachyon"));
        AutoSwitchTest.idle();
        assertTrue(handler.connector.isInProgress());
        assertFalse(handler.switchPolicy.isDuoExtraCall());
    }
}
