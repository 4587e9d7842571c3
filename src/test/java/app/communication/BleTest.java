/*
 * Drives the started sync service under Robolectric to check its BLE work end to end: advertising
 * the local context, scanning for the same account's mobile, and scanning for buds. Each test
 * boots the service through start() and then plays the Bluetooth stack itself. run() advances the
 * main looper clock so posted work fires, deliver() hands hand-built ScanResults to the scans
 * whose filters match, and receive() injects a packet as if it came over a connection. packet()
 * and budsAdvert() build payloads, result() wraps them in a scan record, and resolvable() forges
 * addresses under the mobile's IRK. Assertions read shared singletons such as DomainHolder
 * directly.
 */
package app.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.ArraySet;

import app.ble.advertise.AdvertiseBehavior;
import app.ble.discovery.DiscoveryBehavior;
import app.broadcast.BluetoothUtil;
import app.session.event.Event;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;
import ble.packet.BleScanner;
import ble.packet.PacketParser;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;

import java.time.Duration;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * Custom broadcast action that makes the service rebuild and re-advertise its context;
     * advertise() and the first test send it.
     */
    private static final String UPDATE_EVENT = "com.samsung.android.mcfds.handler.TEST_UPDATE_EVENT";
    /**
     * Values compared against AdvertiseBehavior.state.
     */
    private static final int IDLE = 0;
    private static final int STARTED = 2;

    /**
     * Set by start() and used later to send broadcasts and reach system services.
     */
    private Context context;

    @Test
    public void advertisesContextAndFollowsChanges() throws Exception {
        // The service is destroyed at the end of each test, which tears down the singletons that
        // the next start() rebuilds.
        ServiceController<DeviceSyncService> controller = start();
        CommunicationManager manager = DefaultCommunicationManager.getInstance();
        AdvertiseBehavior adv = manager.advertiseBehavior;
        DiscoveryBehavior scan = manager.deviceScanner;

        byte[] air = advertise(adv);
        assertEquals(1, sets(adv));
        assertEquals(240, adv.startedInterval);
        PacketParser parser = new PacketParser();
        // Decodes the on-air bytes through the scanner's account session, so this checks that
        // advertiser and scanner agree on the encoding.
        parser.parse(scan.accountSession.encode(air));
        assertNotNull(parser.getNearby().getEvents().get(127));
        // The advert carries this device's own address code, so the parser reads it back
        // unchanged.
        assertEquals(DomainHolder.getLocalDevice().addressCode, parser.getAddressCode());
        // The own account scan filter accepts this device's advert.
        assertEquals(1, deliver(scan.accountScan, result("4A:12:34:56:78:9A", air)));

        // A context change stops the running set, then starts the new packet.
        context.sendBroadcast(new Intent(UPDATE_EVENT));
        // After 60 ms the old set has stopped, and only after another 100 ms is the new one
        // requested, so the restart is two-step.
        run(60);
        assertEquals(0, sets(adv));
        run(100);
        assertEquals(STARTED, adv.state);
        assertEquals(1, sets(adv));
        PacketParser next = new PacketParser();
        next.parse(scan.accountSession.encode(adv.getAdvDataCopy()));
        // Each context change moves the channel number forward by exactly one.
        assertEquals(parser.getChannelNumber() + 1, next.getChannelNumber());

        // The advertise account's 12-hour alarm stops the set and starts the same data again.
        byte[] started = adv.startedData;
        // The half-day ELAPSED_REALTIME_WAKEUP alarm is picked out among all scheduled alarms, and
        // its PendingIntent is fired by hand instead of waiting 12 hours.
        shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
                .filter(a -> a.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP
                        && a.getIntervalMs() == AlarmManager.INTERVAL_HALF_DAY)
                .findFirst().get().operation.send();
        run(0);
        assertEquals(0, sets(adv));
        run(100);
        assertEquals(1, sets(adv));
        // assertSame, not assertEquals: the restart reuses the very same array rather than
        // building a new advert.
        assertSame(started, adv.startedData);

        // A context without events or services advertises at the idle interval; none ends it.
        manager.updateContext(new ProtocolContext((byte) 0, (byte) 0, (byte) 0));
        run(160);
        // The idle interval (432) is larger than the interval with events (240) asserted earlier.
        assertEquals(432, adv.startedInterval);
        // A null context stops advertising altogether rather than sending an empty packet.
        manager.updateContext(null);
        run(60);
        assertEquals(IDLE, adv.state);
        assertEquals(0, sets(adv));
        controller.destroy();
        // Destroying the service releases the advertiser's account helper.
        assertNull(adv.accountHelper);
    }

    @Test
    public void oversizeAdvertIsDroppedAfterRetries() throws Exception {
        ServiceController<DeviceSyncService> controller = start();
        AdvertiseBehavior adv = DefaultCommunicationManager.getInstance().advertiseBehavior;
        // Three full events make 63 bytes, more than a legacy advert and scan response hold.
        ProtocolContext big = new ProtocolContext((byte) 0, (byte) 0, (byte) 0);
        for (byte i = 1; i <= 3; i++) {
            big.putEvent(i, new Event(i, (byte) 1, new byte[12]));
        }
        DefaultCommunicationManager.getInstance().updateContext(big);
        run(60);
        // Ten 100 ms steps, each checking that the data is still held while the advertiser keeps
        // retrying; only after the last step is it dropped.
        for (int i = 0; i < 10; i++) {
            assertNotNull(adv.advData);
            run(100);
        }
        assertNull(adv.advData);
        assertEquals(IDLE, adv.state);
        controller.destroy();
    }

    @Test
    public void discoversOwnMobileFromItsResolvableAddress() throws Exception {
        ServiceController<DeviceSyncService> controller = start();
        CommunicationManager manager = DefaultCommunicationManager.getInstance();
        DiscoveryBehavior scan = manager.deviceScanner;
        // Adverts of the same account carry the hash this device advertises.
        byte[] hash = Arrays.copyOfRange(advertise(manager.advertiseBehavior), 4, 9);
        // With prand 0x35 this address resolves under the mobile's IRK; the 0x34 address below
        // resolves too but carries a different address code.
        String rpa = resolvable(HostSetup.MOBILE_IRK, 0x35);

        // Another account's hash is filtered out; an address that does not resolve, or a packet
        // whose address code is not the mobile's, finds nothing.
        byte[] foreign = hash.clone();
        // XORs each hash byte with the session mask so the hash differs in the masked bits, and
        // the account filter must then reject it, as the count of 0 shows.
        for (int i = 0; i < 5; i++) {
            foreign[i] ^= scan.accountSession.getMask()[i];
        }
        assertEquals(0, deliver(scan.accountScan, result(rpa, scan.accountSession.encode(packet(foreign, 5, 20, 0x5566)))));
        // A random address whose hash bytes are zero does not resolve under the IRK, so no device
        // is found even though the filter matches.
        deliver(scan.accountScan, result("4A:12:34:00:00:00", scan.accountSession.encode(packet(hash, 5, 20, 0x5566))));
        deliver(scan.accountScan, result(resolvable(HostSetup.MOBILE_IRK, 0x34),
                scan.accountSession.encode(packet(hash, 5, 20, 0x1234))));
        assertTrue(DomainHolder.getKnownDevices().isEmpty());

        assertEquals(1, deliver(scan.accountScan, result(rpa, scan.accountSession.encode(packet(hash, 5, 20, 0x5566)))));
        // The device is stored under the mobile's identity address, while its name keeps the
        // resolvable address it was seen from.
        DeviceInfo mobile = DomainHolder.getKnownDevice(HostSetup.MOBILE_ADDRESS);
        assertNotNull(mobile);
        assertEquals(rpa, mobile.name);
        // The packet's channel byte becomes seq, its ds byte becomes context.ds, and 0x80 becomes
        // coc.
        assertEquals(5, mobile.seq);
        assertEquals(20, mobile.context.ds);
        assertEquals(0x80, mobile.context.coc);
        assertNotNull(mobile.context.getEvents().get(5));

        // The advert copy that comes with a packet: an older channel is ignored, a newer one
        // replaces the context.
        receive(manager, scan.accountSession.encode(packet(hash, 4, 21, 0x5566)));
        assertEquals(20, mobile.context.ds);
        receive(manager, scan.accountSession.encode(packet(hash, 6, 21, 0x5566)));
        assertEquals(21, mobile.context.ds);
        assertEquals(6, mobile.seq);

        // Not seen again: lost after the presence timeout.
        run(12640);
        assertNull(DomainHolder.getKnownDevice(HostSetup.MOBILE_ADDRESS));
        assertNull(mobile.context);
        controller.destroy();
    }

    @Test
    public void accountScanResumesAfterScreenOffAndOn() throws Exception {
        ServiceController<DeviceSyncService> controller = start();
        CommunicationManager manager = DefaultCommunicationManager.getInstance();
        DiscoveryBehavior scan = manager.deviceScanner;
        byte[] hash = Arrays.copyOfRange(advertise(manager.advertiseBehavior), 4, 9);

        // Screen off stops the account scan; screen on must start it again with working filters,
        // which the delivery below proves.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        assertFalse(scan.accountScan.isScanning());
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        run(100);
        assertEquals(1, deliver(scan.accountScan, result(resolvable(HostSetup.MOBILE_IRK, 0x35),
                scan.accountSession.encode(packet(hash, 5, 20, 0x5566)))));
        assertNotNull(DomainHolder.getKnownDevice(HostSetup.MOBILE_ADDRESS));
        controller.destroy();
    }

    @Test
    public void scansBudsStateAndLosesThem() throws Exception {
        ServiceController<DeviceSyncService> controller = start();
        CommunicationManager manager = DefaultCommunicationManager.getInstance();
        BleScanner budsScan = manager.deviceScanner.budsScan;
        String address = "AA:BB:CC:DD:EE:01";
        // The BLE address is derived from the classic address, and the device is registered in
        // DomainHolder before discovery so the buds scan can build filters for it.
        DeviceInfo buds = new DeviceInfo(address, "Buds", BluetoothUtil.toBleMacAddress(address), 3, 1, 1);
        DomainHolder.putBuds(address, buds);
        ArraySet<DeviceInfo> set = new ArraySet<>();
        set.add(buds);

        manager.startBudsDiscovery(set);
        run(100);
        assertTrue(budsScan.isScanning());
        // The state byte 0x88 is read as state 2 and 0x08 as state 0; each matching result also
        // keeps the device known.
        assertEquals(1, deliver(budsScan, result(buds.name, budsAdvert(0x88))));
        assertEquals(2, buds.state);
        assertNotNull(DomainHolder.getKnownDevice(address));
        assertEquals(1, deliver(budsScan, result(buds.name, budsAdvert(0x08))));
        assertEquals(0, buds.state);
        // An address that is not among the discovered buds matches no filter, so nothing is
        // delivered.
        assertEquals(0, deliver(budsScan, result("C0:00:00:00:00:01", budsAdvert(0x08))));

        // Lost 20 s after the last result.
        run(20000);
        assertNull(buds.rawBytes);
        assertNull(DomainHolder.getKnownDevice(address));

        // Stopping with force also cancels the pending loss; without it the loss still comes.
        deliver(budsScan, result(buds.name, budsAdvert(0x88)));
        // stopBudsDiscovery(true) cancels the loss timer started by the result just delivered, so
        // the device is still known after the full 20 s.
        manager.stopBudsDiscovery(true);
        run(20000);
        assertFalse(budsScan.isScanning());
        assertNotNull(DomainHolder.getKnownDevice(address));
        manager.startBudsDiscovery(set);
        run(100);
        deliver(budsScan, result(buds.name, budsAdvert(0x88)));
        // With false the scan stops but the pending loss still fires 20 s later.
        manager.stopBudsDiscovery(false);
        run(20000);
        assertNull(DomainHolder.getKnownDevice(address));
        controller.destroy();
    }

    private ServiceController<DeviceSyncService> start() {
        context = HostSetup.install();
        // Binding and then waiting up to 10 s for SyncControllerBase to report started; the test
        // fails here if it never does.
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        controller.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        return controller;
    }

    /**
     * Advances the main looper's clock by ms, running every task that falls due on the way; run(0)
     * runs only what is already due.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A context event makes the program advertise; returns the advert on air. */
    private byte[] advertise(AdvertiseBehavior adv) {
        context.sendBroadcast(new Intent(UPDATE_EVENT));
        run(60);
        assertEquals(STARTED, adv.state);
        // Returns a copy of the advertised bytes, so later changes to the advert do not affect the
        // caller's array.
        return adv.getAdvDataCopy();
    }

    /** Sets the stack holds. */
    private static int sets(AdvertiseBehavior adv) {
        // Reads the shadow's count of advertising set requests; stopping a set lowers it, so 0
        // means nothing is on air.
        return shadowOf(adv.bleAdvertiser.advertiser).getAdvertisingSetRequestCount();
    }

    /**
     * Feeds the encoded bytes in as a Command's extra from the mobile's address, as if they
     * arrived with a connection packet.
     */
    private static void receive(CommunicationManager manager, byte[] extra) {
        Command command = new Command();
        command.address = HostSetup.MOBILE_ADDRESS;
        command.extra = extra;
        manager.onPacketReceived(command);
    }

    /** Plays the stack: hands the result to the scan whose filters match it. */
    private static int deliver(BleScanner scanner, ScanResult result) {
        int count = 0;
        // Only active scans registered with this scanner's own callback count, so results never
        // leak into another scanner's scans.
        for (ShadowBluetoothLeScanner.ScanParams params : shadowOf(scanner.scanner).getActiveScans()) {
            if (params.scanCallback() == scanner.callback
                    && params.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                // Callback type 1 is ScanSettings.CALLBACK_TYPE_ALL_MATCHES; the return value
                // tells how many scans accepted the result.
                params.scanCallback().onScanResult(1, result);
                count++;
            }
        }
        return count;
    }

    private static ScanResult result(String address, byte[] data) {
        // Record layout: a 3-byte flags structure, then a manufacturer-specific structure with a
        // 2-byte company identifier 117 (low byte first, high byte left 0) followed by data. The 7
        // extra bytes are 3 for flags, plus the length, type and two identifier bytes.
        byte[] record = new byte[data.length + 7];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        // The length counts the type byte and two identifier bytes plus data, e.g. 21 data bytes
        // give 24.
        record[3] = (byte) (data.length + 3);
        record[4] = (byte) 0xFF;
        record[5] = 117;
        System.arraycopy(data, 0, record, 7, data.length);
        return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record), -50, 0L);
    }

    /** The other mobile's packet: nearby (PSM 0x80), event 5, sequence with channel and code. */
    private static byte[] packet(byte[] hash, int channel, int ds, int code) {
        // The hash sits at indexes 4 to 8, ds at 11, event 5 at 15, channel at 18 and the code
        // big-endian at 19 and 20, so 0x5566 becomes 0x55, 0x66.
        return new byte[] {2, 24, 0x11, (byte) 0xA1, hash[0], hash[1], hash[2], hash[3], hash[4],
                0, (byte) 0x80, (byte) ds, 0x08, 0x01, 0x22, 5, 1, 0x34, (byte) channel,
                (byte) (code >> 8), (byte) code};
    }

    private static byte[] budsAdvert(int state) {
        // The state argument goes into the last byte, index 9.
        return new byte[] {0x42, 9, (byte) 0x81, 2, 0, 0, 0, 0, 0, (byte) state};
    }

    /** A resolvable private address: prand 4A:12:xx and its hash under the IRK. */
    private static String resolvable(byte[] irk, int prand) throws Exception {
        // Reverses the IRK's byte order to build the AES key, since the address hash works on
        // most-significant-first blocks.
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[15 - i] = irk[i];
        }
        byte[] block = new byte[16];
        // The block holds the 24-bit prand in its last three bytes with zeros in front; 0x4A has
        // its top two bits set to 01, the mark of a resolvable address.
        block[13] = 0x4A;
        block[14] = 0x12;
        block[15] = (byte) prand;
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] hash = cipher.doFinal(block);
        // The address is prand followed by the low three bytes of the encrypted block, so
        // resolving it under the same IRK yields a match.
        return String.format("4A:12:%02X:%02X:%02X:%02X", prand, hash[13], hash[14], hash[15]);
    }
}
