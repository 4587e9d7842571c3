/*
 * Drives the program's command link to a paired mobile end to end, with the test playing the
 * mobile. LinkedDevice captures every L2CAP socket the program opens. Peer holds the far end of
 * one socket and runs the handshake and encryption with the program's own AuthenticationHelper and
 * Command classes. Each test calls start first, which boots the service, waits for the server and
 * the mobile's record, registers a listener under HEADER that collects packets and results, and
 * gives the mobile an advertising name and context. The program's threads fill copy-on-write lists
 * while the test polls them; main-looper timers and alarms fire only when the test advances the
 * looper.
 */
package app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import app.bluetooth.CommandFactory;
import app.broadcast.ByteUtils;
import app.communication.DefaultCommunicationManager;
import app.communication.ScanListener;
import app.session.command.AuthProto.AuthMessage;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;
import bluetooth.connection.Connection;
import bluetooth.l2cap.CocServer;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.command.ProtocolFrame.FrameMessage;
import c.b.a.a.c0.device.DeviceInfo;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableHost;
import com.google.protobuf.ByteString;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MessagingTest.LinkedDevice.class)
public class MessagingTest {
    private static final String MOBILE = HostSetup.MOBILE_ADDRESS;
    /** The address the mobile advertises from, as discovery records it in DeviceInfo.name. */
    private static final String MOBILE_BLE = "7A:33:44:55:66:77";
    /**
     * The header the test's listener is registered under; header 100 traffic in the keep tests
     * never lands in received.
     */
    private static final int HEADER = 42;

    /** Robolectric's L2CAP sockets, kept so that the host can play the mobile at their other end. */
    @Implements(BluetoothDevice.class)
    public static class LinkedDevice extends ShadowBluetoothDevice {
        /**
         * Sockets are added on the program's connect threads while the test polls and indexes
         * them, hence a copy-on-write list. It is static, so start clears it for each test.
         */
        static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<>();

        @Implementation
        protected BluetoothSocket createInsecureL2capChannel(int psm) throws IOException {
            // Each socket is kept in creation order, so Peer.link(n) finds the n-th connect
            // attempt.
            BluetoothSocket socket = super.createInsecureL2capChannel(psm);
            sockets.add(socket);
            return socket;
        }
    }

    /** The mobile's end of one link: the program's own auth and frame classes with its keys. */
    static final class Peer {
        /**
         * Holds the mobile's side of the keys: its nonce and public key, and the session key
         * derived during the handshake.
         */
        final Connection keys = new Connection(1, null);
        final BluetoothSocket socket;
        final InputStream in;
        final OutputStream out;

        Peer(BluetoothSocket socket) {
            this.socket = socket;
            in = shadowOf(socket).getOutputStreamSink();
            out = shadowOf(socket).getInputStreamFeeder();
        }

        /** The n-th link the program opened (0 = first). */
        static Peer link(int n) {
            // Connects run on other threads, so the socket may appear up to 5 s after the send
            // that caused it.
            assertTrue(HostSetup.waitFor(() -> LinkedDevice.sockets.size() > n, 5000));
            return new Peer(LinkedDevice.sockets.get(n));
        }

        FrameMessage read() throws IOException {
            // Polls for data for up to 15 s so that parseDelimitedFrom never blocks the test
            // indefinitely; an IOException from available counts as no data yet.
            assertTrue(HostSetup.waitFor(() -> {
                try {
                    return in.available() > 0;
                } catch (IOException e) {
                    return false;
                }
            }, 15000));
            return FrameMessage.parseDelimitedFrom(in);
        }

        AuthMessage readAuth() throws IOException {
            return AuthenticationHelper.parseAuthCommand(read());
        }

        void writeAuth(AuthMessage.Builder message) throws IOException {
            AuthenticationHelper.makeAuthCommandPacket(message.build().toByteArray()).writeDelimitedTo(out);
        }

        ByteString ownKey() {
            // The nonce is generated into keys before the public key is read, and the same keys
            // later derive the shared secret in computeSharedSecret.
            AuthenticationHelper.generateLocalNonce(keys);
            return ByteString.copyFrom(AuthenticationHelper.getLocalPublicKey(keys));
        }

        /** Answers the program's INITIATE as the mobile and waits for its REPLY. */
        void answer() throws IOException {
            // Responder side of the handshake. The program sends type 1 with its nonce. The mobile
            // answers type 2 with its address, its own key and a 6-byte hash of that nonce,
            // derives the secret from the type 1 message, then expects type 3.
            AuthMessage initiate = readAuth();
            assertEquals(1, initiate.getType());
            writeAuth(AuthMessage.newBuilder().setType(2).setAddress(mac()).setNonce(ownKey())
                    .setNonceHash(hash(initiate.getNonce())));
            assertTrue(AuthenticationHelper.computeSharedSecret(keys, initiate));
            assertEquals(3, readAuth().getType());
        }

        /** Refuses the program's INITIATE. */
        void refuse() throws IOException {
            assertEquals(1, readAuth().getType());
            // A type 2 answer carrying result -1 and no key.
            writeAuth(AuthMessage.newBuilder().setType(2).setResult(-1));
        }

        /** Authenticates to the program's server as the mobile. */
        void initiate() throws IOException {
            // Initiator side: type 1 carries the address and key, the program's type 2 supplies
            // its nonce for the secret, and type 3 returns the hash of that nonce.
            writeAuth(AuthMessage.newBuilder().setType(1).setAddress(mac()).setNonce(ownKey()));
            AuthMessage reply = readAuth();
            assertEquals(2, reply.getType());
            assertTrue(AuthenticationHelper.computeSharedSecret(keys, reply));
            writeAuth(AuthMessage.newBuilder().setType(3).setNonceHash(hash(reply.getNonce())));
        }

        void send(Command command) throws IOException {
            // Needs a session key set by answer, by initiate or by hand; a frame sealed under any
            // other key than the program's is rejected, as the stranger link shows.
            Command.buildEncrypted(1, command, keys.getSessionKey()).writeDelimitedTo(out);
        }

        Command receive() throws IOException {
            return Command.parseEncrypted(MOBILE, read(), keys.getSessionKey());
        }

        static ByteString mac() {
            return ByteString.copyFrom(ByteUtils.macToBytes(MOBILE));
        }

        static ByteString hash(ByteString nonce) {
            // Keeps the first 6 of the 32 bytes of the nonce's SHA-256 digest.
            return ByteString.copyFrom(Arrays.copyOf(SecurityHelper.sha256(nonce.toByteArray()), 6));
        }
    }

    private final List<Command> received = new CopyOnWriteArrayList<>();
    private final List<Integer> results = new CopyOnWriteArrayList<>();
    private ServiceController<DeviceSyncService> controller;
    private DefaultCommunicationManager manager;
    private DeviceInfo mobile;
    /**
     * Counted down in tearDown to free a connect thread held by stickConnect's interceptor.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private void start() {
        HostSetup.install();
        // Alarms the program sets are scheduled on the looper, so they fire when idleFor advances
        // its clock.
        ShadowAlarmManager.setAutoSchedule(true);
        LinkedDevice.sockets.clear();
        controller = HostSetup.startService();
        controller.get().onBind(new Intent());
        // Waits up to 10 s until the controller has started, the CoC server is listening, the
        // mobile is known and the user key exists, all of which the sends below use.
        assertTrue(HostSetup.waitFor(() -> SyncControllerBase.isStarted() && CocServer.serverSocket != null
                && DomainHolder.getMobile(MOBILE) != null && DomainHolder.getUserInfo().userKeyClient != null, 10000));
        manager = DefaultCommunicationManager.getInstance();
        manager.addCallback(HEADER, new ScanListener() {
            @Override
            public void onPacket(Command packet) {
                received.add(packet);
            }

            @Override
            public void onPacketResult(Command packet, int result) {
                results.add(result);
            }

            @Override
            public void onDeviceChanged(DeviceInfo device) {
            }
        });
        // What discovery records from the mobile's advert: its advertising address and CoC PSM.
        mobile = DomainHolder.getMobile(MOBILE);
        mobile.name = MOBILE_BLE;
        mobile.replaceContext(new ProtocolContext((short) 0x81, (byte) 0, (byte) 0, (byte) 0));
    }

    @After
    public void tearDown() {
        // Released first, so a connect still held in the GATT interceptor returns before the
        // service is destroyed; the null checks cover a test that failed inside start.
        release.countDown();
        ShadowLog.stream = null;
        if (manager != null) {
            manager.removeCallback(HEADER);
        }
        if (controller != null) {
            controller.destroy();
        }
    }

    private static void idleFor(int seconds) {
        // Advances the main looper's clock, running every delayed message and scheduled alarm that
        // falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A connect that hangs (in its GATT step) until the test ends. */
    private void stickConnect() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MOBILE_BLE);
        // Runs when GATT is connected to MOBILE_BLE and blocks that thread for up to 20 s or until
        // release; if the wait is cut short, the interrupt flag is restored.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    private boolean armed() {
        // The idle timer of the current CoC connection; false while no link exists.
        Connection link = manager.messageRouter.getDelegate(MOBILE).cocConnection;
        return link != null && link.timeoutArmed;
    }

    private Peer sendAndAnswer(byte code) throws IOException {
        // The socket count before sending is the index of the link this send will open.
        int links = LinkedDevice.sockets.size();
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, code, new byte[] {code}));
        Peer peer = Peer.link(links);
        peer.answer();
        Command command = peer.receive();
        assertEquals(HEADER, command.header);
        assertEquals(code, command.commandCode);
        // Success reports result 1, and the link then stays open with its idle timer armed.
        assertTrue(HostSetup.waitFor(() -> results.contains(1) && armed(), 5000));
        return peer;
    }

    /** The link layer tells the program's reader that the mobile's end is gone. */
    private void dropLink(Peer peer) throws IOException {
        // Closing the feeder ends the program's input stream, so its reader sees the link gone.
        // The wait makes the next send start from cocState 0 with a fresh link.
        peer.out.close();
        ConnectionDelegate delegate = manager.messageRouter.getDelegate(MOBILE);
        assertTrue(HostSetup.waitFor(() -> delegate.cocConnection == null && delegate.cocState == 0, 5000));
    }

    @Test
    public void sendsAuthenticatedCommandAndRetries() throws Exception {
        start();
        // An address the program has no record for fails at once: result 2 is present without any
        // wait.
        manager.sendPacket(CommandFactory.createType1Packet("66:55:44:33:22:11", HEADER, 1, new byte[] {1}));
        assertEquals(List.of(2), results);

        // A mobile with no context yet can't be connected to: failed once, before the next send.
        results.clear();
        ProtocolContext context = mobile.context;
        mobile.context = null;
        // The failure arrives asynchronously; the context is restored afterwards so that the next
        // send can connect.
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 6, new byte[] {6}));
        assertTrue(HostSetup.waitFor(() -> results.contains(2), 5000));
        mobile.context = context;
        Peer peer = sendAndAnswer((byte) 7);
        // results was cleared before the null-context send, so it holds that failure followed by
        // the success.
        assertEquals(List.of(2, 1), results);

        // Refused three times: two retries, then failed.
        results.clear();
        dropLink(peer);
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 8, new byte[] {8}));
        // The refusals arrive on links 1, 2 and 3, one new socket each, so counting link 0 from
        // before there are four.
        for (int n = 1; n <= 3; n++) {
            Peer.link(n).refuse();
        }
        assertTrue(HostSetup.waitFor(() -> results.contains(2), 5000));
        assertEquals(4, LinkedDevice.sockets.size());

        // No retry 6 s after the command was sent.
        results.clear();
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 9, new byte[] {9}));
        // The clock passes 6 s before the first refusal, so that refusal gets no retry and only
        // link 4 is opened.
        idleFor(6);
        Peer.link(4).refuse();
        assertTrue(HostSetup.waitFor(() -> results.contains(2), 5000));
        assertEquals(5, LinkedDevice.sockets.size());
    }

    @Test
    public void closesRefusedLinkOnce() throws Exception {
        start();
        Thread main = Looper.getMainLooper().getThread();
        List<String> closes = new CopyOnWriteArrayList<>();
        CountDownLatch readerCloses = new CountDownLatch(1);
        // Holds the reader's close() after its log line until the main thread's close() has logged
        // too or waits on the link.
        ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
            @Override
            public void println(String line) {
                if (!line.contains("close - Connection{")) {
                    return;
                }
                closes.add(line);
                // The reader thread is held for up to 5 s, 500 waits of 10 ms, until the main
                // thread has logged a close too or is blocked on a lock of the Connection class;
                // getLockName begins with the lock's class name. This widens the window in which
                // both threads could close the link.
                if (Thread.currentThread() != main) {
                    readerCloses.countDown();
                    for (int i = 0; i < 500 && closes.size() < 2 && !String.valueOf(ManagementFactory.getThreadMXBean()
                            .getThreadInfo(main.getId()).getLockName()).startsWith(Connection.class.getName()); i++) {
                        LockSupport.parkNanos(10_000_000);
                    }
                }
            }
        };
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 1, new byte[] {1}));
        Peer.link(0).refuse();
        // Waits for the reader's close, then runs the main thread's pending work; exactly one
        // close line may be logged in all.
        assertTrue(readerCloses.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closes.size());
    }

    @Test
    public void receivesOnlyFromAuthenticatedLinks() throws Exception {
        start();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MOBILE_BLE);
        // deviceConnected makes the program's server accept an incoming link from the advertising
        // address, and the mobile authenticates on it.
        Peer peer = new Peer(shadowOf(CocServer.serverSocket).deviceConnected(device));
        peer.initiate();
        // Each auth frame is sealed under a nonce of its own, so one message gives two payloads.
        byte[] reply = AuthMessage.newBuilder().setType(3).build().toByteArray();
        assertNotEquals(AuthenticationHelper.makeAuthCommandPacket(reply).getPayload(),
                AuthenticationHelper.makeAuthCommandPacket(reply).getPayload());
        // The mobile sends no address; the program fills in MOBILE from the authenticated link, as
        // asserted below.
        peer.send(CommandFactory.createType1Packet(null, HEADER, 2, new byte[] {5}));
        assertTrue(HostSetup.waitFor(() -> received.size() == 1, 5000));
        assertEquals(MOBILE, received.get(0).address);
        assertEquals(2, received.get(0).commandCode);
        assertEquals(5, received.get(0).payload[0]);

        // A second incoming link that never authenticates. The program drops its frame and
        // disconnects it, while the first link stays connected and received does not grow.
        Peer stranger = new Peer(shadowOf(CocServer.serverSocket).deviceConnected(device));
        stranger.keys.setSessionKey(new byte[32]);
        stranger.send(CommandFactory.createType1Packet(null, HEADER, 3, new byte[] {6}));
        assertTrue(HostSetup.waitFor(() -> !stranger.socket.isConnected(), 5000));
        assertTrue(peer.socket.isConnected());
        assertEquals(1, received.size());
    }

    @Test
    public void keepsLinkOnRequestElseClosesIdleOrStuck() throws Exception {
        start();
        Peer peer = sendAndAnswer((byte) 1);
        // Once the reader has taken the second of two frames, its timer start for the first is posted.
        peer.send(CommandFactory.createType2Packet(null, 100, 3, null));
        peer.send(CommandFactory.createType2Packet(null, 100, 3, null));
        InputStream taken = peer.socket.getInputStream();
        // Waits up to 5 s for the program's reader to take both frames from its input.
        for (int i = 0; i < 500 && taken.available() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, taken.available());
        // Reporting the device as connected makes the program send a type 1 keep command with
        // payload 1 and disarm the idle timer.
        manager.setDeviceConnected(mobile, true);
        Command keep = peer.receive();
        assertFalse(armed());
        assertEquals(List.of(100, 3, 1, 1), List.of(keep.header, keep.commandCode, keep.type, (int) keep.payload[0]));
        peer.send(CommandFactory.createType2Packet(null, 100, 3, null));
        // The kept link is still connected after 21 s, whereas further down the same idling closes
        // it once keeping ends.
        idleFor(21);
        assertTrue(peer.socket.isConnected());

        // Reporting it as disconnected sends the keep command again, now with payload 0.
        manager.setDeviceConnected(mobile, false);
        assertEquals(0, peer.receive().payload[0]);
        // The mobile asks to keep it; the answer is a type 2 keep command, not a packet.
        peer.send(CommandFactory.createType1Packet(null, 100, 3, new byte[] {1}));
        Command answer = peer.receive();
        assertEquals(List.of(100, 3, 2), List.of(answer.header, answer.commandCode, answer.type));
        // Disarmed once the mobile's keep request is handled, and the link survives another 21 s.
        assertTrue(HostSetup.waitFor(() -> !armed(), 5000));
        idleFor(21);
        assertTrue(peer.socket.isConnected());

        // Payload 0 withdraws the request; the program's answer is read and discarded.
        peer.send(CommandFactory.createType1Packet(null, 100, 3, new byte[] {0}));
        peer.receive();
        // Each pass fires any timer the reader (re)started before or during the last one.
        assertTrue(HostSetup.waitFor(() -> {
            idleFor(21);
            return !peer.socket.isConnected();
        }, 5000));
        // None of the header 100 traffic reached the listener registered under HEADER.
        assertTrue(received.isEmpty());
        dropLink(peer);

        // A connect stuck for 15 s is reset and its command fails.
        stickConnect();
        results.clear();
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 2, new byte[] {2}));
        ConnectionDelegate delegate = manager.messageRouter.getDelegate(MOBILE);
        assertTrue(HostSetup.waitFor(() -> delegate.cocState == 1 && LinkedDevice.sockets.size() == 2, 5000));
        // Moving the clock 15 s fires the connect timeout, which fails the command with 2 and
        // resets cocState to 0.
        idleFor(15);
        assertTrue(HostSetup.waitFor(() -> results.contains(2), 5000));
        assertEquals(0, delegate.cocState);
    }

    @Test
    public void attachesWearableChannelWithToken() throws Exception {
        // Reset before start, so nodes and outboxes from an earlier test are gone.
        WearableHost.reset();
        start();
        WearableHost.addNode("node-2", true, "communication");
        // A token naming a known node makes routeDevice attach a Wearable channel. The command
        // then goes out there as a plain frame, and no L2CAP socket is opened.
        mobile.token = "node-2";
        manager.routeDevice(mobile);
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 4, new byte[] {4}));
        assertTrue(HostSetup.waitFor(() -> results.contains(1), 5000));
        List<MessageEvent> sent = WearableHost.takeOutbox("node-2");
        assertEquals(1, sent.size());
        assertEquals(4, Command.parsePlain(MOBILE, FrameMessage.parseFrom(sent.get(0).getData())).commandCode);
        assertTrue(LinkedDevice.sockets.isEmpty());

        byte[] frame = Command.buildUnencrypted(1, CommandFactory.createType1Packet(null, HEADER, 5, null)).toByteArray();
        // deliverMessage returns 1 while the channel is attached and 0 once it is detached below;
        // incoming plain frames are given the mobile's address.
        assertEquals(1, WearableHost.deliverMessage("node-2", "mcfds/node_message", frame));
        assertTrue(HostSetup.waitFor(() -> received.size() == 1, 5000));
        assertEquals(MOBILE, received.get(0).address);

        mobile.token = null;
        // Clearing the token and routing again detaches the channel, so messages from the node are
        // no longer taken.
        manager.routeDevice(mobile);
        assertEquals(0, WearableHost.deliverMessage("node-2", "mcfds/node_message", frame));
        assertNull(manager.messageRouter.getDelegate(MOBILE).wearableChannel);
    }

    @Test
    public void stopClosesServerQueueAndLinks() throws Exception {
        start();
        Peer peer = sendAndAnswer((byte) 1);
        PacketConnection router = manager.messageRouter;
        // Any reconnect after the stop hangs in GATT, so only the socket count shows whether a
        // connect began.
        stickConnect();
        // System event 20 closes the CoC server, clears the router's connections and disconnects
        // the live link.
        manager.handleSystemEvent(20, null);
        assertNull(CocServer.serverSocket);
        assertTrue(router.connections.isEmpty());
        assertFalse(peer.socket.isConnected());
        // The command loop has ended: a command waits.
        manager.sendPacket(CommandFactory.createType1Packet(MOBILE, HEADER, 2, null));
        // No new socket appears within 500 ms, so the command stays queued.
        assertFalse(HostSetup.waitFor(() -> LinkedDevice.sockets.size() > 1, 500));

        // Bluetooth on: the server listens and a new loop connects for it.
        manager.handleSystemEvent(21, null);
        // The second socket belongs to the new connect, which hangs in GATT, so the command is
        // still queued; a further event 20 then empties the queue.
        assertNotNull(CocServer.serverSocket);
        assertTrue(HostSetup.waitFor(() -> LinkedDevice.sockets.size() == 2, 5000));
        assertEquals(1, router.queue.getCommands().size());
        manager.handleSystemEvent(20, null);
        assertTrue(router.queue.getCommands().isEmpty());
    }
}
