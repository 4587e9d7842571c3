/*
 * Robolectric tests of the phone side of the wearable link, plus the client API copies and parcel
 * creators used with it. startWithWatch stores a watch in the key store and starts the service.
 * sent drains a node's outbox for one path, and macMessage builds the address packet that nodes
 * exchange. The tests cover the address handshake that ties a node to the watch, command frames in
 * both directions, untying when the node leaves or Bluetooth disconnects, the retry schedule for
 * address requests, listener delivery through client instances, and decoding of parcel fields.
 */
package app.wear.capability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import app.bluetooth.CommandFactory;
import app.broadcast.ByteUtils;
import app.communication.DefaultCommunicationManager;
import app.communication.ScanListener;
import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.command.CommandProto;
import c.b.a.a.c0.command.ProtocolFrame;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.status.StatusLiveData;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.ConnectionConfiguration;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.WearableHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.KeyStoreProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wearable.AssetCreator;
import wearable.CapabilityClient;
import wearable.CapabilityInfo;
import wearable.ConnectionConfigurationCreator;
import wearable.MessageClient;
import wearable.MessageOptionsCreator;
import wearable.Node;
import wearable.PutDataRequestCreator;
import wearable.Wearable;

/**
 * Phone side of the watch link: a phone whose account holds a watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WearTest {
    /**
     * Must match the address stored by startWithWatch for the key-store watch; NODE is the node id
     * the host uses for that watch.
     */
    static final String WATCH = "66:77:88:99:AA:BB";
    static final String NODE = "watch-node";
    /**
     * Kept in a field so stop() can destroy the service even after a failed assertion. It stays
     * null in tests that never start the service, which the null check in stop() allows for.
     */
    ServiceController<DeviceSyncService> controller;

    @After
    public void stop() {
        if (null != controller) {
            controller.destroy();
        }
    }

    static ServiceController<DeviceSyncService> startWithWatch() {
        HostSetup.install();
        WearableHost.reset();
        KeyStoreProvider.addDevice("watch-1", "SM-R900", "Watch", "watch", "06:77:88:99:AA:BB", WATCH,
                new byte[16]);
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        controller.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        return controller;
    }

    /** Host side: what the program sent to the node on the path, waiting for count of them. */
    static List<MessageEvent> sent(String node, String path, int count) {
        // Matches accumulate across polls, so messages taken in different polls still add up to
        // count. Events on other paths are not kept in the returned list.
        List<MessageEvent> events = new ArrayList<>();
        HostSetup.waitFor(() -> {
            for (MessageEvent event : WearableHost.takeOutbox(node)) {
                if (path.equals(event.getPath())) {
                    events.add(event);
                }
            }
            // The result of waitFor is ignored. On timeout the list is returned short, and the
            // caller's size or get(0) check fails instead.
            return events.size() >= count;
        }, 10000);
        return events;
    }

    static byte[] macMessage(int type, String mac) {
        // Code 4 is the value the program's own request carries, as the assertions below check.
        // Type 1 is a request and type 2 a reply, and the payload is the address converted by
        // macToBytes.
        return CommandFactory.createPacket("empty", 100, 4, type, ByteUtils.macToBytes(mac)).toPacket().toByteArray();
    }

    @Test
    public void watchNodeIsTiedToTheWatchAndCarriesCommands() throws Exception {
        controller = startWithWatch();
        // The key store revision, as the cloud part publishes it.
        StatusLiveData.publishStatus(7);
        List<Command> received = new CopyOnWriteArrayList<>();
        // Registered under 60, the header used by the commands built below, so received collects
        // only what arrives for that header.
        DefaultCommunicationManager.getInstance().addCallback(60, new ScanListener() {
            @Override
            public void onPacket(Command packet) {
                received.add(packet);
            }

            @Override
            public void onPacketResult(Command packet, int result) {
            }

            @Override
            public void onDeviceChanged(DeviceInfo device) {
            }
        });

        // A nearby node with the "communication" capability should trigger an address request from
        // the program.
        WearableHost.addNode(NODE, true, "communication");
        CommandProto.CommandMessage request = CommandProto.CommandMessage.parseFrom(
                sent(NODE, "mcfds/node_mac", 1).get(0).getData());
        // The program's request is type 1, code 4, and carries the phone's own LOCAL_ADDRESS as
        // payload.
        assertEquals(1, request.getType());
        assertEquals(4, request.getCode());
        assertArrayEquals(ByteUtils.macToBytes(HostSetup.LOCAL_ADDRESS), request.getPayload().toByteArray());

        // The type 2 reply naming WATCH is what ties the node. Both the token and
        // wearableConnectedDevices must reflect it before the test continues.
        WearableHost.deliverMessage(NODE, "mcfds/node_mac", macMessage(2, WATCH));
        DeviceInfo watch = DomainHolder.getMobile(WATCH);
        assertTrue(HostSetup.waitFor(() -> NODE.equals(watch.token)
                && DomainHolder.getLocalDevice().wearableConnectedDevices.contains(WATCH), 5000));
        // Once the node is tied, the revision 7 published at the start is pushed to it as
        // intToBytes bytes.
        assertEquals(7, ByteUtils.bytesToInt(sent(NODE, "mcfds/node_keystore_revision", 1).get(0).getData()));

        // A frame from the watch's node reaches the program as the watch's command.
        Command command = CommandFactory.createType1Packet(WATCH, 60, 9, new byte[] {1, 2});
        byte[] frame = Command.buildUnencrypted(1, command).toByteArray();
        // The frame carries no sender address, so attributing it to WATCH can only come from the
        // node-to-device tie.
        WearableHost.deliverMessage(NODE, "mcfds/node_message", frame);
        assertTrue(HostSetup.waitFor(() -> received.size() == 1, 5000));
        assertEquals(WATCH, received.get(0).address);
        assertEquals(9, received.get(0).commandCode);
        // The same frame from another node is not taken as the watch's.
        WearableHost.addNode("other-node", true);
        // other-node is added without the capability and never answers an address request. The
        // return of 0 shows that nothing took the frame, which is the same result seen once every
        // listener has been removed.
        assertEquals(0, WearableHost.deliverMessage("other-node", "mcfds/node_message", frame));

        // A command for the watch goes to its node.
        DefaultCommunicationManager.getInstance().sendPacket(CommandFactory.createType1Packet(WATCH, 60, 11, new byte[] {3}));
        // The outgoing frame is parsed back with WATCH supplied as its address, because the
        // address is not read from the frame.
        ProtocolFrame.FrameMessage out = ProtocolFrame.FrameMessage.parseFrom(
                sent(NODE, "mcfds/node_message", 1).get(0).getData());
        Command outCommand = Command.parsePlain(WATCH, out);
        assertEquals(60, outCommand.header);
        assertEquals(11, outCommand.commandCode);

        WearableHost.removeNode(NODE);
        // Removing the node must both clear the token and drop WATCH from the connected list.
        assertTrue(HostSetup.waitFor(() -> null == watch.token
                && !DomainHolder.getLocalDevice().wearableConnectedDevices.contains(WATCH), 5000));
        // Runs pending main-looper work so the untie has settled before the next delivery is
        // tried.
        shadowOf(Looper.getMainLooper()).idle();
        // The node id is no longer accepted for frames once its tie is gone.
        assertEquals(0, WearableHost.deliverMessage(NODE, "mcfds/node_message", frame));

        // A node in reach but not nearby is not taken up; a nearby one is asked for its address.
        CapabilityManager manager = DefaultCommunicationManager.getInstance().deviceScanner.capabilityManager;
        // Added with nearby set to false. The program should ignore it, while the nearby near-node
        // added next is still asked for its address.
        WearableHost.addNode(NODE, false, "communication");
        WearableHost.addNode("near-node", true, "communication");
        assertEquals(1, sent("near-node", "mcfds/node_mac", 1).size());
        // A node that is not nearby never gets an entry in nodeMacs.
        assertFalse(manager.nodeMacs.containsKey(NODE));
    }

    @Test
    public void macRequestIsRetriedUntilThirtySecondsThenAnAclDisconnectUntiesTheNode() throws Exception {
        controller = startWithWatch();
        CapabilityManager manager = DefaultCommunicationManager.getInstance().deviceScanner.capabilityManager;
        WearableHost.addNode(NODE, true, "communication");
        // Resent every 5 s, six requests in all.
        for (int i = 0; i < 6; i++) {
            assertEquals(1, sent(NODE, "mcfds/node_mac", 1).size());
            assertTrue(HostSetup.waitFor(() -> null != manager.retryHandlers.get(NODE)
                    && manager.retryHandlers.get(NODE).handler.hasMessagesOrCallbacks(), 5000));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        // After the sixth request no retry handler is left, and the following 10 s produce no
        // further request.
        assertTrue(manager.retryHandlers.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(WearableHost.takeOutbox(NODE).isEmpty());

        // The watch's own request is answered and ties the node.
        WearableHost.deliverMessage(NODE, "mcfds/node_mac", macMessage(1, WATCH));
        assertEquals(2, CommandProto.CommandMessage.parseFrom(sent(NODE, "mcfds/node_mac", 1).get(0).getData()).getType());
        DeviceInfo watch = DomainHolder.getMobile(WATCH);
        assertTrue(HostSetup.waitFor(() -> NODE.equals(watch.token), 5000));

        // An ACL disconnect broadcast for the watch's Bluetooth address unties the node, just as
        // removing the node does.
        Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        acl.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(WATCH));
        RuntimeEnvironment.getApplication().sendBroadcast(acl);
        assertTrue(HostSetup.waitFor(() -> null == watch.token
                && !DomainHolder.getLocalDevice().wearableConnectedDevices.contains(WATCH), 5000));
    }

    @Test
    public void clientApiCopyHandsOnToTheDataLayer() {
        Context context = RuntimeEnvironment.getApplication();
        WearableHost.reset();
        List<wearable.MessageEvent> messages = new CopyOnWriteArrayList<>();
        MessageClient.OnMessageReceivedListener messageListener = messages::add;
        Wearable.getMessageClient(context).addListener(messageListener, Uri.parse("wear://*/mcfds/node_mac"), 1);
        List<CapabilityInfo> capabilities = new CopyOnWriteArrayList<>();
        CapabilityClient.OnCapabilityChangedListener capabilityListener = capabilities::add;
        Wearable.getCapabilityClient(context).addListener(capabilityListener, Uri.parse("wear://*/communication"), 1);

        WearableHost.addNode(NODE, false, "communication");
        WearableHost.deliverMessage(NODE, "mcfds/node_mac", new byte[] {5});
        // Listener callbacks are only checked after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("mcfds/node_mac", messages.get(0).getPath());
        assertArrayEquals(new byte[] {5}, messages.get(0).getData());
        assertEquals("communication", capabilities.get(0).getName());
        Node node = capabilities.get(0).getNodes().iterator().next();
        assertEquals(NODE, node.getId());
        // The capability listener reports the node even though it is not nearby, and isNearby
        // reflects that.
        assertFalse(node.isNearby());
        assertEquals(NODE, Wearable.getCapabilityClient(context).getCapability("communication", 1).getResult()
                .getNodes().iterator().next().getId());

        // A sent message lands in the host outbox for the node, and the call returns a positive
        // request id.
        int requestId = Wearable.getMessageClient(context).sendMessage(NODE, "mcfds/node_message", new byte[] {6}).getResult();
        MessageEvent sent = WearableHost.takeOutbox(NODE).get(0);
        assertTrue(requestId > 0);
        assertEquals("mcfds/node_message", sent.getPath());
        assertArrayEquals(new byte[] {6}, sent.getData());

        // Listeners are removed through other client instances.
        assertTrue(Wearable.getMessageClient(context).removeListener(messageListener).getResult());
        assertTrue(Wearable.getCapabilityClient(context).removeListener(capabilityListener).getResult());
        // With the message listener removed, nothing takes the delivery, so the call returns 0.
        assertEquals(0, WearableHost.deliverMessage(NODE, "mcfds/node_mac", new byte[] {5}));
        WearableHost.removeNode(NODE);
        shadowOf(Looper.getMainLooper()).idle();
        // The removal of the node produces no second capability event, because that listener is
        // gone too.
        assertEquals(1, capabilities.size());
    }

    /**
     * Wraps the caller's fields in a safe-parcel object header and then rewinds the parcel.
     * Without setDataPosition(0), createFromParcel would start reading at the end of the written
     * data.
     */
    static Parcel parcel(Consumer<Parcel> fields) {
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        fields.accept(parcel);
        // An id the creators do not know is skipped.
        SafeParcelWriter.writeInt(parcel, 40, 1);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void parcelCreatorsReadBackWhatWasWritten() {
        Uri uri = Uri.parse("wear://node/mcfds/data");
        // Asset reads data from field 2, digest from 3 and uri from 5. fd is never written, so it
        // must come back as null.
        Asset asset = (Asset) new AssetCreator().createFromParcel(parcel(p -> {
            SafeParcelWriter.writeByteArray(p, 2, new byte[] {1, 2}, false);
            SafeParcelWriter.writeString(p, 3, "digest", false);
            SafeParcelWriter.writeParcelable(p, 5, uri, 0, false);
        }));
        assertArrayEquals(new byte[] {1, 2}, asset.data);
        assertEquals("digest", asset.digest);
        assertNull(asset.fd);
        assertEquals(uri, asset.uri);

        Bundle assets = new Bundle();
        assets.putString("key", "value");
        // PutDataRequest fields: 2 uri, 4 assets bundle, 5 data, 6 syncDeadline as a long.
        PutDataRequest request = (PutDataRequest) new PutDataRequestCreator().createFromParcel(parcel(p -> {
            SafeParcelWriter.writeParcelable(p, 2, uri, 0, false);
            SafeParcelWriter.writeBundle(p, 4, assets, false);
            SafeParcelWriter.writeByteArray(p, 5, new byte[] {3}, false);
            SafeParcelWriter.writeLong(p, 6, 30000L);
        }));
        assertEquals(uri, request.uri);
        assertEquals("value", request.assets.getString("key"));
        assertArrayEquals(new byte[] {3}, request.data);
        assertEquals(30000L, request.syncDeadline);

        // ConnectionConfiguration reads fields 2 through 11 in the order of the joined string
        // below. A wrong field id shows up as one misplaced segment.
        ConnectionConfiguration config = (ConnectionConfiguration) new ConnectionConfigurationCreator().createFromParcel(parcel(p -> {
            SafeParcelWriter.writeString(p, 2, "Watch", false);
            SafeParcelWriter.writeString(p, 3, WATCH, false);
            SafeParcelWriter.writeInt(p, 4, 1);
            SafeParcelWriter.writeInt(p, 5, 2);
            SafeParcelWriter.writeBoolean(p, 6, true);
            SafeParcelWriter.writeBoolean(p, 7, false);
            SafeParcelWriter.writeString(p, 8, "peer", false);
            SafeParcelWriter.writeBoolean(p, 9, true);
            SafeParcelWriter.writeString(p, 10, NODE, false);
            SafeParcelWriter.writeString(p, 11, "pkg", false);
        }));
        // The ten fields are joined with "|" so that one assertion checks them all, with numbers
        // and booleans turned into strings.
        assertEquals("Watch|" + WATCH + "|1|2|true|false|peer|true|" + NODE + "|pkg", String.join("|", config.name,
                config.address, "" + config.type, "" + config.role, "" + config.enabled, "" + config.connected,
                config.peerNodeId, "" + config.btlePriority, config.nodeId, config.packageName));

        MessageOptions options = (MessageOptions) new MessageOptionsCreator().createFromParcel(
                parcel(p -> SafeParcelWriter.writeInt(p, 2, 1)));
        assertEquals(1, options.priority);
    }
}
