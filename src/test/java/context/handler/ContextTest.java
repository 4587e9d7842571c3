/*
 * Drives the phone-side context handlers through system settings, broadcasts and telephony
 * changes, and checks the controller's handler map and the local DeviceSnapshot. start() resets
 * the host fakes and FeatureFlags.cachedSupport and sets the continuity floating feature. It can
 * also bond a buds device with auto switch on before starting the service and waiting for the
 * controller. stop() destroys the service and resets cachedSupport again, so each start reads the
 * feature value it sets. Settings observers and receivers react asynchronously, so putSetting and
 * broadcast pause 100 ms of real time before tests assert.
 */
package context.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.bluetooth.BluetoothAdvertiseHelper;
import app.bluetooth.WearDiscoveryHelper;
import app.broadcast.FeatureFlags;
import app.communication.DefaultCommunicationManager;
import app.communication.ScanListener;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import app.welnetix.buds.FeatureSettings;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import devicesync.ipc.DeviceSyncCallback;

import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.host.SemHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.BtSettingsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** A phone: the settings, handlers 5 and 127 and the Bluetooth advertise and discovery helpers. */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {
    /**
     * Address of the buds device bonded in start when buds is true.
     */
    private static final String BUDS = "AA:BB:CC:DD:EE:01";

    private ServiceController<DeviceSyncService> service;

    private SyncControllerBase start(boolean buds, int feature) {
        HostSetup.install();
        SemHost.clear();
        // Set back to the same value in stop, so every start begins from it.
        FeatureFlags.cachedSupport = -100;
        SemFloatingFeature.setInt("SEC_FLOATING_FEATURE_MCF_SUPPORT_CONTINUITY", feature);
        if (buds) {
            // The same bytes serve as the bond record's data and as the device's manufacturer
            // data.
            byte[] data = {0, 0, 0x75, 0, 0, 0, 2, 1, 0x30};
            BtSettingsProvider.addBondDevice(BUDS, "Buds", data, 2, 1L);
            SemHost.setManufacturerData(BUDS, data);
            SemHost.setAutoSwitchMode(BUDS, 1);
        }
        service = HostSetup.startService();
        FeatureSettings binder = (FeatureSettings) service.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        // A condition that is never true makes waitFor a fixed 200 ms real pause, letting handlers
        // built during start settle before assertions.
        HostSetup.waitFor(() -> false, 200);
        return binder.controller;
    }

    @After
    public void stop() {
        service.destroy();
        FeatureFlags.cachedSupport = -100;
    }

    private static void putSetting(String key, int value, boolean global) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        if (global) {
            // Global and System are separate tables, so the caller must pick the one the observer
            // watches; multisound_state is written to Global.
            Settings.Global.putInt(resolver, key, value);
        } else {
            Settings.System.putInt(resolver, key, value);
        }
        HostSetup.waitFor(() -> false, 100);
    }

    private static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        HostSetup.waitFor(() -> false, 100);
    }

    @Test
    public void settingsTurnHandlersOnAndOffAndAreSaved() {
        // With buds and feature 3 the handlers are 1, 5 and 127, the local device is paired and
        // connected, and the auto switch state is saved.
        SyncControllerBase controller = start(true, 3);
        DeviceSnapshot local = DomainHolder.getLocalDevice();
        assertEquals(Set.of(1, 5, 127), controller.handlers.keySet());
        assertTrue(local.paired && local.connected);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("autoswitch_state", 0).getBoolean("autoswitch_state", false));

        // Continuity off drops handler 127 and clears paired; context flags go from 3 to 2 here
        // and back to 3 when it returns.
        putSetting("mcf_continuity", 0, false);
        assertEquals(Set.of(1, 5), controller.handlers.keySet());
        assertFalse(local.paired);
        // Handler 5 heard mode 1 and re-advertised: only the connected flag is left.
        assertEquals(2, local.getContext().flags);

        // Device type and app are written first without a pause, so they are in place when the
        // multisound_state change makes the handler read all three.
        Settings.System.putInt(context.getContentResolver(), "multisound_devicetype", 0);
        Settings.System.putString(context.getContentResolver(), "multisound_app", "com.example.music");
        putSetting("multisound_state", 1, true);
        assertTrue(local.multiSoundEnabled);
        assertEquals(0, local.multiSoundDeviceType);
        assertEquals("com.example.music", local.multiSoundApp);
        assertTrue(context.getSharedPreferences("multi_sound_state", 0).getBoolean("multi_sound_state", false));

        putSetting("mcf_continuity", 1, false);
        assertEquals(Set.of(1, 5, 127), controller.handlers.keySet());
        assertEquals(3, local.getContext().flags);
    }

    @Test
    public void featureValueGatesTheSettings() {
        // Feature 1 gives handlers 5 and 127 but not 1.
        SyncControllerBase controller = start(true, 1);
        assertEquals(Set.of(5, 127), controller.handlers.keySet());
        // The first service is destroyed here because start overwrites the field and stop destroys
        // only the second.
        service.destroy();

        // Feature 0 builds no handler, and toggling continuity still adds none.
        controller = start(true, 0);
        assertTrue(controller.handlers.isEmpty());
        putSetting("mcf_continuity", 0, false);
        putSetting("mcf_continuity", 1, false);
        assertTrue(controller.handlers.isEmpty());
    }

    @Test
    public void contextChangesAreAdvertisedAndGateScanning() {
        // Without buds no device is bonded, so handler 5 uses the plain advertise path.
        start(false, 3);
        DeviceSnapshot local = DomainHolder.getLocalDevice();
        WearDiscoveryHelper discovery = WearDiscoveryHelper.getInstance();
        // Handler 5 asks for advertise mode 2, so the plain context goes out.
        assertEquals(2, BluetoothAdvertiseHelper.getInstance().advertiseMode);
        ProtocolContext advertised = local.getContext();
        assertNotNull(advertised);
        assertNotNull(DefaultCommunicationManager.getInstance().advertiseBehavior.advData);
        // First advertised context: ds 10, ns 3, flags 1.
        assertEquals(10, advertised.ds);
        assertEquals(3, advertised.ns);
        assertEquals(1, advertised.flags);
        assertTrue(discovery.scanning);

        // Screen off sets ds to 0 and stops discovery scanning.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(0, local.getContext().ds);
        assertFalse(discovery.scanning);
        // A phone shows no watch face, so screen on scans again.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(10, local.getContext().ds);
        assertTrue(discovery.scanning);

        // Call state 2 sets ds to 21 and callNotIdle while scanning continues; the wait's result
        // is not asserted because the next lines check it.
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(2);
        HostSetup.waitFor(() -> discovery.callNotIdle, 1000);
        assertEquals(21, local.getContext().ds);
        assertTrue(discovery.callNotIdle && discovery.scanning);

        // Wi-Fi disabled changes only ns, to 1.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(1, local.getContext().ns);

        // A mobile found nearby reaches the device-sync callback.
        List<String> calls = new ArrayList<>();
        // The callback is registered on handler 5 directly, not through the binder, so
        // RecordingCallback needs no binder.
        DeviceContextHandler handler = (DeviceContextHandler) ((FeatureSettings) service.get().onBind(new Intent()))
                .controller.handlers.get(5);
        handler.registerSyncCallback(new RecordingCallback(calls));
        DeviceInfo mobile = DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS);
        // A find with a context, then a loss with none, gives status followed by completed and no
        // progress.
        mobile.replaceContext(new ProtocolContext((byte) 10, (byte) 3, (byte) 1));
        DefaultCommunicationManager.getInstance().discoveryListener.onDeviceFound(mobile, 1);
        mobile.replaceContext(null);
        DefaultCommunicationManager.getInstance().discoveryListener.onDeviceLost(mobile, 1);
        assertEquals(List.of("status:" + HostSetup.MOBILE_ADDRESS, "completed:" + HostSetup.MOBILE_ADDRESS), calls);
    }

    @Test
    public void testHandlerIntentsSendARequestAndUpdateTheEvent() {
        SyncControllerBase controller = start(false, 3);
        TestHandler handler = (TestHandler) controller.handlers.get(127);
        DeviceSnapshot local = DomainHolder.getLocalDevice();
        // Each TEST_UPDATE_EVENT raises the sequence by one, compared as a byte so it wraps.
        int sequence = handler.getSequence();
        broadcast(new Intent("com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT"));
        assertEquals((byte) (sequence + 1), handler.getSequence());
        // Event 127 is present unless the sequence is a multiple of 5; for example, 3 becomes 4
        // with the event present, and the loop then stops at 5 with it cleared.
        if (handler.getSequence() % 5 != 0) {
            assertNotNull(local.getContext().getEvents().get(127));
        }
        while (handler.getSequence() % 5 != 0) {
            broadcast(new Intent("com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT"));
        }
        assertNull(local.getContext().getEvents().get(127));

        // The request goes out under header 1; with no link to the mobile its failure comes back there.
        List<Command> failed = new ArrayList<>();
        // Records every packet result sent back under header 1.
        DefaultCommunicationManager.getInstance().addCallback(1, new ScanListener() {
            public void onPacket(Command packet) {
            }

            public void onPacketResult(Command packet, int result) {
                failed.add(packet);
            }

            public void onDeviceChanged(DeviceInfo device) {
            }
        });
        DeviceInfo mobile = DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS);
        mobile.replaceContext(new ProtocolContext((byte) 10, (byte) 3, (byte) 1));
        // The mobile is reported found first so the test command has a target.
        DefaultCommunicationManager.getInstance().discoveryListener.onDeviceFound(mobile, 1);
        broadcast(new Intent("com.samsung.android.mcfds.handler.TEST_SEND_COMMAND"));
        assertTrue(HostSetup.waitFor(() -> !failed.isEmpty(), 5000));
        // The failed packet is addressed to the mobile with command code 1 and type 1.
        assertEquals(HostSetup.MOBILE_ADDRESS, failed.get(0).address);
        assertEquals(1, failed.get(0).commandCode);
        assertEquals(1, failed.get(0).type);
        // The manager is a singleton, so the callback is removed before the test ends.
        DefaultCommunicationManager.getInstance().removeCallback(1);
    }

    /**
     * Plain in-process DeviceSyncCallback that records the kind and device id; asBinder returns
     * null since it never crosses a binder.
     */
    private static final class RecordingCallback implements DeviceSyncCallback {
        private final List<String> calls;

        RecordingCallback(List<String> calls) {
            this.calls = calls;
        }

        @Override
        public void onSyncCompleted(PersistableBundle bundle) {
            calls.add("completed:" + bundle.getString("DeviceId"));
        }

        @Override
        public void onSyncProgress(PersistableBundle bundle) {
            calls.add("progress:" + bundle.getString("DeviceId"));
        }

        @Override
        public void onSyncStatus(PersistableBundle bundle) {
            calls.add("status:" + bundle.getString("DeviceId"));
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
