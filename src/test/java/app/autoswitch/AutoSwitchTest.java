/*
 * Robolectric tests and shared fixture for the buds auto switch handler. start installs the host
 * fakes, bonds one buds device in auto switch mode, serves both audio profile proxies and starts
 * DeviceSyncService. It also wraps the handler's DiscoveryController in a proxy that copies every
 * sent packet into sent before passing it on. Tests drive the handler with scan results from
 * mobileWithBuds, packets, context changes and system broadcasts. They check packets through find
 * and lastSent, analytics through the logged lines, and the handler's parts directly.
 * AutoSwitchCallTest reuses start, broadcast, lastSent and mobileWithBuds.
 */
package app.autoswitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.os.SemSystemProperties;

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
    /**
     * Address of the one bonded buds device every test switches.
     */
    static final String BUDS = "AA:BB:CC:DD:EE:01";
    /**
     * Taken from HostSetup so it matches the mobile its fakes describe.
     */
    static final String MOBILE = HostSetup.MOBILE_ADDRESS;
    // Format 1 manufacturer data whose device id 01 30 is a buds sub type.
    static final byte[] MF_DATA = {0x42, 0x09, 0x75, 0x00, 0x00, 0x00, 0x02, 0x01, 0x30};

    /**
     * Copy on write, so find can iterate while the proxy adds packets from another thread.
     */
    final List<Command> sent = new CopyOnWriteArrayList<>();
    /**
     * Kept so tearDown can destroy it.
     */
    ServiceController<DeviceSyncService> service;
    BudsAutoSwitch handler;
    BluetoothAdapter adapter;

    /**
     * Most tests run as a phone; AutoSwitchCallTest passes watch instead.
     */
    BudsAutoSwitch start() {
        return start("phone");
    }

    /** A device of that kind with auto switch buds bonded, both audio proxies served, handler 1 started. */
    BudsAutoSwitch start(String kind) {
        HostSetup.install();
        // Set before the service starts, so the kind is in place when the handler comes up.
        SemSystemProperties.set("ro.build.characteristics", kind);
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("user@example.com", "com.samsung.android.wearable.samsungaccount"));
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Clears SemHost first so values left by an earlier test do not carry into this one.
        SemHost.clear();
        SemHost.setAutoSwitchMode(BUDS, 1);
        SemHost.setManufacturerData(BUDS, MF_DATA);
        SemHost.setA2dpPriority(BUDS, 100);
        SemHost.setHeadsetPriority(BUDS, 100);
        // scanListFollowsSettingsAndTheParentMobile later rewrites this entry with 1 in place of
        // 2.
        BtSettingsProvider.addBondDevice(BUDS, "Buds", MF_DATA, 2, 1L);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(BUDS)));
        // Served before the service starts, so connector.a2dp and connector.headset are set once
        // start returns.
        serveProxies();
        // Cleared so analytics sees only lines logged from this start on.
        ShadowLog.clear();
        service = HostSetup.startService();
        FeatureSettings binder = (FeatureSettings) service.get().onBind(new Intent());
        // The handler map fills in the background, so this waits up to 10 s for entry 1 before
        // casting it.
        assertTrue(HostSetup.waitFor(() -> binder.controller.handlers.get(1) != null, 10000));
        handler = (BudsAutoSwitch) binder.controller.handlers.get(1);
        DiscoveryController real = handler.controller;
        // Every call still reaches the real controller. sendPacket is also recorded as a new
        // packet with a cloned payload, so later changes to the original do not alter what find
        // returns.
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

    /**
     * Called again after Bluetooth goes off, since turning it off releases both proxies.
     */
    void serveProxies() {
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
    }

    @After
    public void tearDown() {
        // Null when start never reached the service.
        if (service != null) {
            service.destroy();
        }
    }

    static void idle() {
        // Runs only main looper tasks that are already due; delayed ones need idleFor with a
        // duration.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * address may be null for adapter-wide broadcasts. The looper is drained, so receivers have
     * run by the time this returns.
     */
    static void broadcast(String action, String extra, int value, String address) {
        Intent intent = new Intent(action).putExtra(extra, value);
        if (address != null) {
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    /**
     * Joins the messages logged under the SamsungAnalyticsLogger tag, one per line, so tests can
     * look for a substring.
     */
    static String analytics() {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("[MCF_DS]_SamsungAnalyticsLogger")) {
                sb.append(item.msg).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Waits up to 3000 ms for a match and returns the newest one. The assertion fails the test on
     * timeout.
     */
    Command lastSent(int type, int code) {
        assertTrue(HostSetup.waitFor(() -> find(type, code) != null, 3000));
        return find(type, code);
    }

    /**
     * Keeps the last match in the list, so the newest packet of that type and code wins. Returns
     * null at once when there is none.
     */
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
        // Returns the shared DomainHolder entry, so each call changes the same object the handler
        // holds.
        DeviceInfo mobile = DomainHolder.getMobile(MOBILE);
        mobile.token = token;
        // A fresh context drops any advert from an earlier call.
        mobile.context = new ProtocolContext((byte) 0, (byte) 0, (byte) 0);
        if (flags >= 0) {
            // The advert is keyed by the checksum of BUDS.
            short code = ByteUtils.bluetoothChecksum(BUDS);
            mobile.context.putService(code, new DeviceAdvert(code, (byte) flags, new byte[] {(byte) 0xB5}));
        }
        return mobile;
    }

    /**
     * Bluetooth off stops the handler, the scan and the buds tracking and releases both proxies.
     * Bluetooth on brings them back once the proxies are served again.
     */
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
        // Restored buds in auto switch mode stay known while unbonded, so handler 1 stays.
        BtSettingsProvider.addBondDevice(BUDS, "Buds", MF_DATA, 1, 1L);
        shadowOf(adapter).setBondedDevices(Set.of());
        // BOND_NONE for the buds stops the scan, and BOND_BONDED puts them back in scanDevices.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE, BUDS);
        assertFalse(handler.budsTracker.scanActive);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(BUDS)));
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED, BUDS);
        assertTrue(handler.budsTracker.scanDevices.contains(DomainHolder.getBuds(BUDS)));

        // A disconnect from settings makes the buds not auto connectable until the mobile shows
        // them again.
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

        // With a null token the mobile stops being the parent, so isSwitchableNow turns false and
        // scanning resumes.
        handler.onDeviceChanged(mobileWithBuds(-1, null));
        assertFalse(handler.budsTracker.isSwitchableNow());
        assertTrue(handler.budsTracker.scanActive);

        // Buds that come back on this device leave the list, each one of them.
        String other = "AA:BB:CC:DD:EE:02";
        handler.budsTracker.disconnectedByUser.add(BUDS);
        handler.budsTracker.disconnectedByUser.add(other);
        for (String address : new String[] {BUDS, other}) {
            c.b.a.a.c0.device.DeviceConfig config = new c.b.a.a.c0.device.DeviceConfig(address);
            config.setAutoSwitch(true);
            config.hfp = 1;
            config.a2dp = 4;
            DomainHolder.getLocalDevice().configs.put(address, config);
        }
        // Context change 5 reads configs from the local device, and both addresses leave
        // disconnectedByUser.
        handler.stateListener.onContextChanged(DomainHolder.getLocalDevice(), 5);
        assertTrue(handler.budsTracker.disconnectedByUser.isEmpty());
        // configs is shared local state, so it is emptied for later tests.
        DomainHolder.getLocalDevice().configs.clear();
    }

    @Test
    public void advertOfNearbyMobileSetsTargetUntilLost() {
        start();
        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x40 | 0x04, "token"));
        assertEquals(BUDS, handler.wearableCondition.getTargetAddress());
        assertEquals(MOBILE, handler.wearableCondition.getCurrentAddress());
        assertTrue(handler.wearableCondition.getTarget().isSppConnectable());
        // 50 comes from the advert built by mobileWithBuds.
        assertEquals(50, handler.wearableCondition.getTargetVolume());
        assertEquals(1, SemHost.getSmepConnectRequests(BUDS));

        // The advert drops the buds: the target goes 10 s later.
        handler.onDeviceChanged(mobileWithBuds(-1, "token"));
        assertEquals(BUDS, handler.wearableCondition.getTargetAddress());
        // Runs the 10 s delayed removal on the paused main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(handler.wearableCondition.getTarget());
    }

    /**
     * Trace: a mobile advert with flags 0x20|0x04, then local state 3 and context change 3, makes
     * the connector mute and connect and sends type 3 code 10 to the mobile. A2DP state 2 then
     * sends type 1 code 1 with reason 1 and ends the connect.
     */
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
        // A2DP starts at the advertised volume (50 gives AVRCP 5); the remote link is released first.
        assertEquals(Integer.valueOf(5), SemHost.getInitialAvrcpVolume(BUDS));
        assertArrayEquals(new byte[] {2, (byte) 0xC1, 1, 0},
                SemHost.semGetMetadata(adapter.getRemoteDevice(BUDS), new byte[] {2, (byte) 0xC1}));

        // The buds' A2DP comes up here: the mobile is told to let them go.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
        Command handOver = lastSent(1, 1);
        assertEquals(MOBILE, handOver.address);
        assertEquals(1, new AutoSwitchCommand.Reader(handOver).getReason());
        // Payload bytes 2 to 7 hold the buds address.
        assertEquals(BUDS, ByteUtils.toColonHex(java.util.Arrays.copyOfRange(handOver.payload, 2, 8)));
        assertFalse(handler.connector.isInProgress());
        assertEquals("BUDS_9001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                .getStringExtra("tips_extras2"));

        // The user takes the buds off this device within 3 minutes: counted as a cancel.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 0, BUDS);
        assertTrue(analytics().contains("220/22001"));
    }

    @Test
    public void mediaSwitchPairsUnbondedBudsAndCancelsWhenRefused() {
        start();
        // Buds not in the ear: the switch is refused and the media stream is given back.
        handler.onDeviceChanged(mobileWithBuds(0x04, "token"));
        DomainHolder.getLocalDevice().mediaState = 3;
        handler.stateListener.onContextChanged(DomainHolder.getLocalDevice(), 3);
        // The refused switch leaves nothing in progress and nothing muted.
        assertFalse(handler.connector.isInProgress());
        assertFalse(handler.connector.audioMuted);

        // Not bonded: pairing comes first, the connect follows the bond.
        shadowOf(adapter).setBondedDevices(Set.of());
        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x04, "token"));
        handler.stateListener.onContextChanged(DomainHolder.getLocalDevice(), 3);
        assertTrue(handler.connector.isInProgress());
        assertEquals(BUDS, handler.connector.pendingAddress);
        // No type 3 code 10 goes out before the bond; pendingAddress holds the buds in the
        // meantime.
        assertNull(find(3, 10));
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice(BUDS)));
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED, BUDS);
        assertNull(handler.connector.pendingAddress);
        // The bond clears pendingAddress, and only then is type 3 code 10 sent.
        assertEquals(MOBILE, lastSent(3, 10).address);
    }

    @Test
    public void budsSwitchRequestHandsTheBudsOverAndSendErrorReadvertises() {
        start();
        DomainHolder.getLocalDevice().mode = 2;
        // Payload layout: bytes 0 and 1 hold the checksum of BUDS, bytes 2 to 7 its address, and
        // byte 8 is set to 2.
        byte[] payload = new byte[9];
        System.arraycopy(ByteUtils.shortToBytes(ByteUtils.bluetoothChecksum(BUDS)), 0, payload, 0, 2);
        System.arraycopy(ByteUtils.macToBytes(BUDS), 0, payload, 2, 6);
        payload[8] = 2;
        handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 1, payload));

        assertTrue(handler.switchPolicy.switchableWithoutWearing);
        assertEquals(BUDS, handler.wearableCondition.getTargetAddress());
        assertTrue(handler.wearableCondition.isTargetFlagSet());
        assertTrue(analytics().contains("210/21000 : by call"));
        // The type 2 code 1 reply to the mobile carries 1 in byte 0.
        Command response = lastSent(2, 1);
        assertEquals(MOBILE, response.address);
        assertEquals(1, response.payload[0]);

        // The user takes the buds back within 3 minutes: counted as a reconnect.
        broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
        assertTrue(analytics().contains("210/21001"));

        // A result of 1 for the same request makes the handler send type 3 code 11 to the mobile.
        handler.onPacketResult(CommandFactory.createType1Packet(MOBILE, 1, 1, payload), 1);
        assertEquals(MOBILE, lastSent(3, 11).address);
        // Mode is shared local state, so it is reset by hand.
        DomainHolder.getLocalDevice().mode = 0;
    }

    /**
     * Trace: both rounds make the request pending and start a connect. When A2DP reaches state 2
     * the key count is 2 * i, so it is 0 after the first player and 2 (a down and an up) after the
     * second.
     */
    @Test
    public void autoResumeRequestReconnectsAndResumesMediaUnlessThePlayerIsListed() {
        start();
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        byte[] payload = new byte[7];
        System.arraycopy(ByteUtils.macToBytes(BUDS), 0, payload, 0, 6);
        // The first player is on the no-resume list: no play key for it.
        String[] players = {"tv.twitch.android.app", "com.example.music"};
        for (int i = 0; i < players.length; i++) {
            MediaController media = new MediaController(context, new MediaSession(context, players[i]).getSessionToken());
            shadowOf(media).setPackageName(players[i]);
            shadowOf(media).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
            shadowOf((MediaSessionManager) context.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(media);
            // Waits for the local media state to reach 3 before each request.
            assertTrue(HostSetup.waitFor(() -> DomainHolder.getLocalDevice().mediaState == 3, 2000));
            handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 3, payload));

            assertTrue(handler.connector.isInProgress());
            assertTrue(handler.media.resumePending);
            assertEquals(1, lastSent(2, 3).payload[0]);
            broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 2, BUDS);
            assertEquals(2 * i, shadowOf(audio).getDispatchedMediaKeyEvents().size());
            // The buds drop and the player pauses, so the next round starts from the same state.
            broadcast(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, 0, BUDS);
            shadowOf(media).executeOnPlaybackStateChanged(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
            idle();
        }
        // Index 0 is the down event from the second round.
        assertEquals(android.view.KeyEvent.KEYCODE_MEDIA_PLAY, shadowOf(audio).getDispatchedMediaKeyEvents().get(0).getKeyCode());
    }

    @Test
    public void cmcConnectRequestConnectsTargetAndReadyRecordsMedia() {
        start();
        handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 4, null));
        assertEquals("no target yet", 2, lastSent(2, 4).payload[0]);

        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x04, "token"));
        // Cleared so lastSent returns only the reply to the second request.
        sent.clear();
        handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 4, null));
        assertEquals(1, lastSent(2, 4).payload[0]);
        assertTrue(handler.connector.isInProgress());

        DomainHolder.getLocalDevice().mediaState = 3;
        // A type 3 code 10 while the local state is 3 stores 3 in readyMediaState.
        handler.onPacket(CommandFactory.createType3Packet(MOBILE, 1, 10, null));
        assertEquals(3, handler.media.readyMediaState);

        // A watch asks for this mobile's state: any answer will do.
        handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 5, null));
        assertEquals(MOBILE, lastSent(2, 5).address);
    }

    /**
     * Message 1090 is rechecked every 2 s while the tablet is known. After 10 rechecks the count
     * is back at 0 and no 1090 is queued.
     */
    @Test
    public void cmcCallWaitsWhileTheTabletRings() {
        start();
        DeviceInfo tablet = new DeviceInfo();
        tablet.address = "33:44:55:66:77:88";
        tablet.formFactor = 102;
        tablet.context = new ProtocolContext((byte) 20, (byte) 0x08, (byte) 0);
        DomainHolder.addKnownDevice(tablet);
        handler.onDeviceChanged(mobileWithBuds(0x20 | 0x04, "token"));
        handler.handler.sendEmptyMessage(1090);
        idle();
        // The first check counts one retry.
        assertEquals(1, handler.cmcRetryCount);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertEquals("given up after 10 rechecks", 0, handler.cmcRetryCount);
        assertFalse(handler.handler.hasMessages(1090));
        // The tablet is removed from the shared known devices for later tests.
        DomainHolder.removeKnownDevice(tablet);
    }

    @Test
    public void welnetixConnectRequestRepliesWithTheBudsMode() {
        start();
        // Each pair is an auto switch mode and the byte 6 the reply must carry: 1 gives 0, -1
        // gives 1, and 0 gives 2.
        int[][] modeToReply = {{1, 0}, {-1, 1}, {0, 2}};
        for (int[] pair : modeToReply) {
            SemHost.setAutoSwitchMode(BUDS, pair[0]);
            // Cleared so lastSent returns this round's reply.
            sent.clear();
            handler.onPacket(CommandFactory.createType1Packet(MOBILE, 1, 2, ByteUtils.macToBytes(BUDS)));
            Command reply = lastSent(2, 2);
            assertEquals(MOBILE, reply.address);
            assertEquals(BUDS, new AutoSwitchCommand.Reader(reply).getAddress());
            assertEquals(pair[1], reply.payload[6]);
        }
        // A second later the handler starts a connect on its own, which is polled for up to 3000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(HostSetup.waitFor(handler.connector::isInProgress, 3000));

        // Out: the request goes to the mobile, its reply reaches the action handler's listener.
        assertEquals(1, handler.checkDeviceSwitchable(DomainHolder.getMobile(MOBILE), BUDS));
        assertEquals(BUDS, ByteUtils.toColonHex(lastSent(1, 2).payload));
    }

    @Test
    public void outdoorBudsAutoConnectAndOwnBudsAdvertised() {
        start();
        // Screen state 1 together with a scanned device of type 3 and state 2 starts a connect
        // that is logged as outdoor.
        DomainHolder.getLocalDevice().screenState = 1;
        DeviceInfo scanned = new DeviceInfo();
        scanned.address = BUDS;
        scanned.deviceType = 3;
        scanned.state = 2;
        scanned.rawBytes = new byte[] {1};
        handler.onDeviceChanged(scanned);
        assertTrue(handler.connector.isInProgress());
        assertTrue(analytics().contains("220/22000 : by outdoor"));

        c.b.a.a.c0.device.DeviceConfig config = new c.b.a.a.c0.device.DeviceConfig(BUDS);
        config.setAutoSwitch(true);
        config.hfp = 2;
        config.a2dp = 0;
        config.setVolume(70);
        DomainHolder.getLocalDevice().configs.put(BUDS, config);
        // Context change 5 copies hfp and a2dp into the local advert entry and the volume into
        // btVolume.
        handler.stateListener.onContextChanged(DomainHolder.getLocalDevice(), 5);
        DeviceAdvert advert = DomainHolder.getLocalDevice().entries.get(BUDS);
        assertEquals(2, advert.getHfp());
        assertEquals(0, advert.getA2dp());
        assertEquals(70, handler.media.getBtVolume());
        DomainHolder.getLocalDevice().configs.clear();
    }
}
