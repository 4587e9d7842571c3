package app.autoswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.util.Log;

import app.bluetooth.CommandFactory;
import app.broadcast.ByteUtils;
import app.communication.DiscoveryController;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import app.welnetix.buds.FeatureSettings;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.host.SemHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.BtSettingsProvider;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AutoSwitchTest {
    static final String BUDS = "AA:BB:CC:DD:EE:01";
    static final String MOBILE = HostSetup.MOBILE_ADDRESS;
    // Format 1 manufacturer data whose device id 01 30 is a buds sub type.
    static final byte[] MF_DATA = {0x42, 0x09, 0x75, 0x00, 0x00, 0x00, 0x02, 0x01, 0x30};

    final List<Command> sent = new CopyOnWriteArrayList<>();
    ServiceController<DeviceSyncService> service;
    BudsAutoSwitch handler;
    BluetoothAdapter adapter;

    /** Phone with auto switch buds bonded, both audio proxies served, and handler 1 started. */
    BudsAutoSwitch start() {
        HostSetup.install();
        adapter = BluetoothAdapter.getDefaultAdapter();
        SemHost.clear();
        SemHost.setAutoSwitchMode(BUDS, 1);
        SemHost.setManufacturerData(BUDS, MF_DATA);
        SemHost.setA2dpPriority(BUDS, 100);
        SemHost.setHeadsetPriority(BUDS, 100);
        BtSettingsProvider.addBondDevice(BUDS, "Buds", MF_DATA, 2, 1L);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(BUDS)));
        serveProxies();
        ShadowLog.clear();
        service = HostSetup.startService();
        FeatureSettings binder = (FeatureSettings) service.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(() -> binder.controller.handlers.get(1) != null, 10000));
        handler = (BudsAutoSwitch) binder.controller.handlers.get(1);
        DiscoveryController real = handler.controller;
        handler.controller = (DiscoveryController) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DiscoveryController.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPacket")) {
                        Command c = (Command) args[0];
                        sent.add(CommandFactory.createPacket(c.address, c.header, c.commandCode, c.type,
                                c.payload == null ? null : c.payload.clone()));
                    }
                    return method.invoke(real, args);
                });
        return handler;
    }

    void serveProxies() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(String action, String extra, int value, String address) {
        Intent intent = new Intent(action).putExtra(extra, value);
        if (address != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static String analytics() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("[MCF_DS]_SamsungAnalyticsLogger")) {
                sb.append(item.msg).append('\n');
            }
        }
        return sb.toString();
    }

    Command lastSent(int type, int code) {
        assertTrue(HostSetup.waitFor(() -> find(type, code) != null, 3000));
        return find(type, code);
    }

    Command find(int type, int code) {
        Command found = null;
        for (Command command : sent) {
            if (command.type == type && command.commandCode == code) {
                found = command;
            }
        }
        return found;
    }

    /** The other mobile as a scan reports it, advertising the buds it holds (none when flags < 0). */
    static DeviceInfo mobileWithBuds(int flags, String token) {
        DeviceInfo mobile = DomainHolder.getMobile(MOBILE);
        mobile.token = token;
        mobile.context = new ProtocolContext((byte) 0, (byte) 0, (byte) 0);
        if (flags >= 0) {
            short code = ByteUtils.bluetoothChecksum(BUDS);
            mobile.context.putService(code, new DeviceAdvert(code, (byte) flags, new byte[] {(byte) 0xB5}));
        }
        return mobile;
    }

    @Test
    public void startsWithBluetoothAndStopsWhenItGoesOff() {
        start();
        assertTrue(handler.started);
        assertTrue(handler.budsTracker.isConnectedAddress(BUDS));
        assertTrue(handler.budsTracker.scanActive);
        assertNotNull(handler.connector.a2dp);
        assertNotNull(handler.connector.headset);
        assertTrue(analytics().contains("s2010 = 1"));

        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF, null);
        assertFalse(handler.started);
        assertFalse(handler.budsTracker.scanActive);
        assertFalse(handler.budsTracker.isConnectedAddress(BUDS));
        assertNull(handler.connector.a2dp);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.A2DP));

        serveProxies();
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON, null);
        assertTrue(handler.started);
        assertNotNull(handler.connector.a2dp);
    }

    @Test
    public void scanListFollowsSettingsAndTheParentMobile() {
        start();
        Intent byUser = new Intent("com.samsung.android.mcfds.autoswitch.BUDS_DISCONNECTED_BY_SETTINGS")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(BUDS));
        RuntimeEnvironment.getApplication().sendBroadcast(byUser);
        idle();
        assertFalse(handler.budsTracker.isAutoConnectable(BUDS));

        // The mobile holding a session is the buds' parent: no scan while it is there.
        handler.onDeviceChanged(mobileWithBuds(0x24, "token"));
        assertTrue(handler.budsTracker.isSwitchableNow());
        assertFalse(handler.budsTracker.scanActive);
        assertTrue("seen on the mobile again", handler.budsTracker.isAutoConnectable(BUDS));

        handler.onDeviceChanged(mobileWithBuds(-1, null));
        assertFalse(handler.budsTracker.isSwitchableNow());
        assertTrue(handler.budsTracker.scanActive);
    }

    @Test
    public void advertOfNearbyMobileSetsTargetUntilLost() {
        start();
        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x40 | 0x04, "token"));
        assertEquals(BUDS, handler.settings.getTargetAddress());
        assertEquals(MOBILE, handler.settings.getCurrentAddress());
        assertTrue(handler.settings.getTarget().isSppConnectable());
        assertEquals(50, handler.settings.getTargetVolume());

        // The advert drops the buds: the target goes 10 s later.
        handler.onDeviceChanged(mobileWithBuds(-1, "token"));
        assertEquals(BUDS, handler.settings.getTargetAddress());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(handler.settings.getTarget());
    }

    @Test
    public void playingMediaConnectsTargetBudsAndHandsOver() {
        start();
        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x04, "token"));
        DomainHolder.getLocalDevice().mediaState = 3;
        handler.stateListener.onContextChanged(DomainHolder.getLocalDevice(), 3);

        assertTrue(handler.connector.isInProgress());
        assertTrue(handler.connector.audioMuted);
        assertEquals(MOBILE, lastSent(3, 10).address);
        assertTrue(analytics().contains("220/22000 : by media"));

        // The buds' A2DP comes up here: the mobile is told to let them go.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
        Command handOver = lastSent(1, 1);
        assertEquals(MOBILE, handOver.address);
        assertEquals(1, new AutoSwitchCommand.Reader(handOver).getReason());
        assertEquals(BUDS, ByteUtils.toColonHex(java.util.Arrays.copyOfRange(handOver.payload, 2, 8)));
        assertFalse(handler.connector.isInProgress());
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
