/*
 * Round-trip tests of the BLE packet maker and parser and of the account-hash filter.
 * packetRoundTrip builds a packet from a fixed protocol context, parses it back and checks each
 * field. Because PacketMaker.sequence is static, the second packet shows the channel wrapping.
 * accountFilterMatchesAdvertsOfTheSameAccount derives a scanner and an advertiser from the same
 * fingerprint and checks that the scanner matches the advertiser's packets at the advertiser's
 * rotation and at the next one, and that its encode reverses the advertiser's decode.
 */
package ble.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.broadcast.AppContext;
import app.communication.account.AccountHelper;
import app.session.event.Event;
import app.session.event.ProtocolContext;
import app.session.holder.DomainConfig;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleCodecTest {

    @Test
    public void packetRoundTrip() {
        DomainHolder.setLocalDevice(new DeviceSnapshot("00:11:22:33:44:55"));
        // Starting at 61 makes this packet's channel 62, the last value before the wrap to 1
        // checked at the end.
        PacketMaker.sequence = 61;
        PacketParser parser = new PacketParser();
        parser.parse(PacketMaker.makePacket(context()));
        ProtocolContext parsed = parser.getNearby();

        assertEquals(0x1234, parsed.coc);
        assertEquals(20, parsed.ds);
        assertEquals(8, parsed.ns);
        assertEquals(3, parsed.flags);
        assertEquals(7, parsed.getEvents().get(5).getIndex());
        assertArrayEquals(new byte[] {9, 8}, parsed.getEvents().get(5).getData());
        // Event data is cut to 12 bytes.
        assertEquals(12, parsed.getEvents().get(127).getData().length);
        // Flags 0x64 and the single data byte written in context() come back as volume 50 and
        // watch support.
        DeviceAdvert buds = parsed.getService((short) 0x0A0B);
        assertEquals(0x64, buds.getFlags());
        assertEquals(50, buds.volume);
        assertTrue(buds.isWatchSupported);
        assertEquals(62, parser.getChannelNumber());
        assertTrue(parser.isFlagged());
        assertEquals(0x3344, parser.getAddressCode());
        // The channel wraps from 62 to 1.
        parser.parse(PacketMaker.makePacket(context()));
        assertEquals(1, parser.getChannelNumber());
    }

    @Test
    public void accountFilterMatchesAdvertsOfTheSameAccount() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        DomainHolder.setLocalDevice(new DeviceSnapshot("00:11:22:33:44:55"));
        DomainHolder.setUserInfo(new DomainConfig());
        AccountHelper scanner = new AccountHelper(0);
        AccountHelper advertiser = new AccountHelper(1);
        // No account fingerprint yet: no hash to scan or advertise with.
        assertNull(scanner.getAccountHash());

        // A fixed 32-byte fingerprint whose byte i is i*37+11 truncated to a byte. For example,
        // i=7 gives 270, which is stored as 14.
        byte[] account = new byte[32];
        for (int i = 0; i < account.length; i++) {
            account[i] = (byte) (i * 37 + 11);
        }
        DomainHolder.getUserInfo().fingerprint = account;
        // The returned hashes are ignored. These calls run before the rotation and bitFilter of
        // the two helpers are used.
        scanner.getAccountHash();
        advertiser.getAccountHash();
        ProtocolContext ctx = context();
        // The scanner's rotation is the advertiser's or the next one (6 hours later).
        for (int next = 0; next < 2; next++) {
            // Fills the scanner's filter for the advertiser's rotation plus next, then rebuilds
            // its hash and mask from that filter.
            AccountHelper.fillFilter(scanner.bitFilter, account, 1, advertiser.rotation + next);
            scanner.updateHashAndMask();
            for (int i = 0; i < 20; i++) {
                // Each of the 20 rounds takes a fresh advertiser hash as the packet address. The
                // scanner must match the decoded air bytes, and its encode must restore the
                // original packet exactly.
                ctx.mac = advertiser.getAccountHash();
                byte[] packet = PacketMaker.makePacket(ctx);
                byte[] air = advertiser.decode(packet);
                assertTrue(scanner.matchesHash(air));
                assertArrayEquals(packet, scanner.encode(air));
            }
        }
        // Cancels the pending expiry work of both helpers so it does not run after the test.
        scanner.cancelExpiry();
        advertiser.cancelExpiry();
    }

    /**
     * Builds the fixed context used by both tests. Event 127 carries 14 bytes to exercise the
     * 12-byte cut, and service 0x0A0B carries flags 0x64 and one data byte.
     */
    private static ProtocolContext context() {
        ProtocolContext ctx = new ProtocolContext((short) 0x1234, (byte) 20, (byte) 8, (byte) 3);
        ctx.mac = new byte[] {1, 2, 3, 4, 5};
        ctx.putEvent((byte) 5, new Event((byte) 5, (byte) 7, new byte[] {9, 8}));
        ctx.putEvent((byte) 127, new Event((byte) 127, (byte) 1, new byte[14]));
        DeviceAdvert buds = new DeviceAdvert((short) 0x0A0B, (byte) 0x64, null);
        buds.data = new byte[] {(byte) 0xB5};
        ctx.putService((short) 0x0A0B, buds);
        return ctx;
    }
}
