/*
 * Runs the started sync service as a tablet and checks how the context observers feed the local
 * DeviceSnapshot, how CMC state comes from the IMS stub, and how the media policy loads. start()
 * only prepares the host, sets the tablet property and clears the IMS stub and recorded events.
 * startService() then boots and binds the service. Tests register a recorder for context types 1
 * to 5 on the ContextManager singleton, trigger system changes through broadcasts, shadows,
 * settings or provider stubs, and poll with HostSetup.waitFor until the snapshot shows the result.
 * stop() must unregister the recorder before destroying the service, because the manager outlives
 * each test.
 */
package app.continuity.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SemSystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import app.media.monitor.MediaPolicy;
import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.device.DeviceSnapshot;

import com.samsung.android.mcfds.DeviceSyncService;
import com.samsung.android.mcfds.ScpmBroadcastReceiver;
import com.samsung.android.host.SemHost;
import com.sec.ims.ImsManager;

import host.HostSetup;
import host.provider.PolicyProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** A tablet: the context observers, CMC and the media policy as the started service runs them. */
@RunWith(RobolectricTestRunner.class)
public class ContextTest {
    /**
     * Context types in the order callbacks reported them; cleared by start().
     */
    private final List<Integer> heard = new ArrayList<>();
    /**
     * Records only the type and ignores the device.
     */
    private final StateCallback recorder = (device, type) -> heard.add(type);

    private Context start() {
        Context context = HostSetup.install();
        // Must be set before the service starts so it runs as a tablet.
        SemSystemProperties.set("ro.build.characteristics", "tablet");
        ImsManager.clear();
        heard.clear();
        return context;
    }

    private ServiceController<DeviceSyncService> startService() {
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        controller.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        // waitFor with a condition that is never true simply waits 200 ms, letting observers that
        // start late register before the test acts.
        HostSetup.waitFor(() -> false, 200);
        return controller;
    }

    private void stop(ServiceController<DeviceSyncService> controller) {
        for (int type = 1; type <= 5; type++) {
            // Types 1 to 5 match the range registered in the tests; unregistering a type that was
            // never registered is also done here.
            ContextManager.getInstance().unregisterListener(type, recorder);
        }
        controller.destroy();
    }

    @Test
    public void observersUpdateTheLocalSnapshotAndReachListeners() {
        Context context = start();
        ServiceController<DeviceSyncService> controller = startService();
        ContextManager manager = ContextManager.getInstance();
        for (int type = 1; type <= 5; type++) {
            manager.registerListener(type, recorder);
        }
        // Handler 5 already listens to 1, 2, 4 and 5; the recorder is the first listener of 3.
        assertTrue(HostSetup.waitFor(() -> manager.observersByType.get(3) != null && heard.contains(3), 2000));
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        // Starting values: screen 1, media 1, network 3; each later step changes one of them and
        // polls for it.
        assertEquals(1, device.screenState);
        assertEquals(1, device.mediaState);
        assertEquals(3, device.networkState);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        HostSetup.waitFor(() -> device.screenState == 0, 1000);
        assertEquals(0, device.screenState);

        // Call state 2 is TelephonyManager.CALL_STATE_OFFHOOK; the snapshot's mode mirrors it and
        // a type-2 callback follows.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(2);
        HostSetup.waitFor(() -> device.mode == 2, 1000);
        assertEquals(2, device.mode);
        assertTrue(heard.contains(2));

        MediaSession session = new MediaSession(context, "player");
        MediaController media = new MediaController(context, session.getSessionToken());
        shadowOf(media).setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        // Adding a playing controller to the active sessions makes mediaState 3; removing every
        // controller brings it back to 1.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(media);
        HostSetup.waitFor(() -> device.mediaState == 3, 1000);
        assertEquals(3, device.mediaState);
        // The playing session leaves the active list: nothing plays any more.
        shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).clearControllers();
        HostSetup.waitFor(() -> device.mediaState == 1, 1000);
        assertEquals(1, device.mediaState);

        // Bluetooth turned off lowers networkState from 3 to 2.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        HostSetup.waitFor(() -> device.networkState == 2, 1000);
        assertEquals(2, device.networkState);

        // Manufacturer data is registered before the A2DP connection broadcast, and the device's
        // config entry is then built from it.
        SemHost.setManufacturerData("AA:BB:CC:DD:EE:01", new byte[] {0, 0, 0x75, 0, 0, 0, 2, 1, 0x30});
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01");
        context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, buds)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        HostSetup.waitFor(() -> device.configs.containsKey("AA:BB:CC:DD:EE:01"), 1000);
        assertEquals(4, device.configs.get("AA:BB:CC:DD:EE:01").a2dp);
        assertTrue(heard.contains(5));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Setting music volume index 9 and sending the volume-changed broadcast makes the config
        // record a volume of 90.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        context.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        HostSetup.waitFor(() -> device.configs.get("AA:BB:CC:DD:EE:01").volume == 90, 1000);
        assertEquals(90, device.configs.get("AA:BB:CC:DD:EE:01").volume);
        stop(controller);
        session.release();
    }

    @Test
    public void cmcRegistrationAndTabletCallStateComeFromIms() {
        Context context = start();
        ServiceController<DeviceSyncService> controller = startService();
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        assertFalse(CmcManager.isCmcActive());

        ImsManager.setCmcRegistered(0, true);
        // CMC registration sets bit 8 in networkState alongside the other network bits.
        HostSetup.waitFor(() -> (device.networkState & 8) != 0, 1000);
        assertTrue(CmcManager.isCmcActive());
        assertEquals(8, device.networkState & 8);

        // The tablet's call is on the phone: CMC state 3 (off-hook) reads as 2.
        ImsManager.setCmcCallState(0, 3);
        assertEquals(2, CmcManager.getCallState());
        // Call state 1 is TelephonyManager.CALL_STATE_RINGING and becomes mode 1; cmcCallState
        // takes the CMC value of 2 instead.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(1);
        HostSetup.waitFor(() -> device.cmcCallState == 2, 1000);
        assertEquals(2, device.cmcCallState);
        assertEquals(1, device.mode);

        // Continuity off stops the network observer; CMC drops while it is stopped, and the restart
        // must not keep the old state.
        ContextManager manager = ContextManager.getInstance();
        // Turning the mcf_continuity setting off removes the type-4 observer, and turning it back
        // on creates a new one.
        Settings.System.putInt(context.getContentResolver(), "mcf_continuity", 0);
        assertTrue(HostSetup.waitFor(() -> manager.observersByType.get(4) == null, 1000));
        ImsManager.setCmcRegistered(0, false);
        Settings.System.putInt(context.getContentResolver(), "mcf_continuity", 1);
        assertTrue(HostSetup.waitFor(() -> manager.observersByType.get(4) != null, 1000));
        // After the restart the observer must read CMC again instead of reusing the registered
        // state it held before.
        HostSetup.waitFor(() -> false, 200);
        assertFalse(CmcManager.isCmcActive());
        assertEquals(0, device.networkState & 8);
        stop(controller);
    }

    @Test
    public void mediaPolicyComesFromTheProviderOnThePolicyBroadcast() {
        Context context = start();
        ServiceController<DeviceSyncService> controller = startService();
        ContextManager.getInstance().registerListener(3, recorder);
        assertTrue(HostSetup.waitFor(() -> heard.contains(3), 2000));
        // Built-in lists until the policy provider holds a newer version.
        assertTrue(MediaPolicy.isSessionBlocked("com.pandora.android"));
        assertFalse(MediaPolicy.isResumable("tv.twitch.android.app.beta"));

        // The provider gets a policy version and two items before the broadcast so the receiver
        // finds newer data to load.
        PolicyProvider.setPolicyVersion("McfAutoSwitchV2", 2030010100);
        PolicyProvider.addPolicyItem("McfAutoSwitchV2", "com.example.radio", "4");
        PolicyProvider.addPolicyItem("McfAutoSwitchV2", "com.example.shorts", "3");
        // The receiver runs directly with just the policy name extra; the policy is applied by the
        // time onReceive returns.
        new ScpmBroadcastReceiver().onReceive(context,
                new Intent().putExtra(ScpmBroadcastReceiver.EXTRA_POLICY_NAME, "McfAutoSwitchV2"));
        assertTrue(MediaPolicy.isSessionBlocked("com.example.radio"));
        // The loaded policy replaces the built-in lists rather than adding to them, so the
        // built-in blocked package is no longer blocked.
        assertFalse(MediaPolicy.isSessionBlocked("com.pandora.android"));
        assertFalse(MediaPolicy.isResumable("com.example.shorts.lite"));
        assertTrue(MediaPolicy.isResumable("tv.twitch.android.app"));
        // The observer stops with its last listener; started again it reads the provider again.
        ContextManager.getInstance().unregisterListener(3, recorder);
        ContextManager.getInstance().registerListener(3, recorder);
        HostSetup.waitFor(() -> false, 200);
        assertTrue(MediaPolicy.isSessionBlocked("com.example.radio"));

        // Multi sound: only with the setting on, device type 0 and the app's package prefix.
        DeviceSnapshot device = DomainHolder.getLocalDevice();
        // All three conditions are needed: enabled defaults off, and changing the device type to 1
        // turns the match off again.
        assertFalse(MediaPolicy.isMultiSoundApp("com.example.music"));
        device.multiSoundEnabled = true;
        device.multiSoundApp = "com.example.music";
        assertTrue(MediaPolicy.isMultiSoundApp("com.example.music"));
        device.multiSoundDeviceType = 1;
        assertFalse(MediaPolicy.isMultiSoundApp("com.example.music"));
        stop(controller);
    }
}
