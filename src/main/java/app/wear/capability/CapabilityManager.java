/*
 * Tracks which nearby Wear OS nodes belong to which Bluetooth devices by swapping MAC addresses
 * over the Wearable message API, and reports each connect or disconnect to the consumer given at
 * construction. start() registers message and capability listeners plus an ACL intent consumer,
 * then queries reachable nodes. updateNodes() keeps nodeMacs in step with nearby nodes and adds
 * new ones with the "empty" placeholder, and requestMissingMacs() asks each placeholder node for
 * its MAC. A reply reaching onMessage() stops that node's RetryHandler and records the real
 * address through addNode(). Compound changes to nodeMacs hold the shared lock; most work runs on
 * the IO executor and consumer callbacks on the UI thread.
 */
package app.wear.capability;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import app.bluetooth.CommandFactory;
import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.broadcast.IntentUtil;
import app.broadcast.SharedPrefs;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.command.CommandProto;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.status.StatusLiveData;

import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class CapabilityManager implements CapabilityClient.OnCapabilityChangedListener {

    private static final String TAG = "Capability";

    public final Context context = AppContext.getContext();
    public final byte[] localMacBytes = ByteUtils.macToBytes(BluetoothUtil.getBluetoothAddress());
    /**
     * Maps Wearable node id to the peer's Bluetooth MAC, or to the literal "empty" while that MAC
     * is still unknown; removeNode only sends a disconnect notification for entries holding a real
     * MAC.
     */
    public ConcurrentHashMap<String, String> nodeMacs = new ConcurrentHashMap<>(2); // (nodeId, macAddress)
    /**
     * At most one RetryHandler per node id that is waiting for a MAC reply; the entry is dropped
     * when a reply arrives or the retries run out.
     */
    public final ConcurrentHashMap<String, RetryHandler> retryHandlers = new ConcurrentHashMap<>(2);
    public final Consumer<DeviceInfo> connectionConsumer;
    /**
     * Guards read-then-write sequences on nodeMacs, which the concurrent map alone would not make
     * atomic.
     */
    public final Object lock = new Object();
    public MessageClient.OnMessageReceivedListener messageListener = this::onMessage;
    /**
     * Set by start() and cleared by stop(); updateNodes ignores capability results while it is
     * false.
     */
    public boolean started;
    /**
     * Receives the peer's keystore revision as an int-encoded payload and republishes it locally,
     * the receiving side of syncKeystoreRevision.
     */
    public final MessageClient.OnMessageReceivedListener keystoreListener = messageEvent -> {
        int revision = ByteUtils.bytesToInt(messageEvent.getData());
        StatusLiveData.publishStatus(revision);
    };
    public BiConsumer<Integer, Intent> intentReceiver;

    public CapabilityManager(Consumer<DeviceInfo> connectionConsumer) {
        this.connectionConsumer = connectionConsumer;
    }

    /**
     * Sends the locally published keystore revision to the node; it does nothing when
     * ByteUtils.isWatch() is true or when no revision has been published yet.
     */
    public static void syncKeystoreRevision(String nodeId) {
        if (ByteUtils.isWatch()) {
            return;
        }

        if (null == StatusLiveData.getInstance().getValue()) {
            return;
        }
        final int revision = StatusLiveData.getInstance().getValue();
        DsLogger.info(TAG, "syncKeyStoreRevision", "revision : " + revision);

        Wearable.getMessageClient(AppContext.getContext()).sendMessage(nodeId, "mcfds/node_keystore_revision", ByteUtils.intToBytes(revision));
    }

    public static void onRetryExhausted(CapabilityManager manager, String nodeId) {
        manager.removeRetryHandler(nodeId);
    }

    /**
     * Decodes a MAC-exchange message; malformed bytes are logged and yield null, which onMessage
     * treats as a message to ignore.
     */
    public static Command parseCommand(MessageEvent messageEvent) {
        CommandProto.CommandMessage message;
        try {
            message = CommandProto.CommandMessage.parseFrom(messageEvent.getData());
        } catch (InvalidProtocolBufferException e) {
            DsLogger.warn(TAG, "getCommand", e.getMessage());
            return null;
        }
        return new Command(message);
    }

    /**
     * Resolves the intent's Bluetooth device to a known mobile DeviceInfo by address; returns null
     * when the intent has no device or DomainHolder does not know that address.
     */
    public static DeviceInfo getDeviceFromIntent(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (null != device) {
            return DomainHolder.getMobile(device.getAddress());
        }
        return null;
    }

    /**
     * start() runs only when this is true: a watch must be known, the device must not be a tablet,
     * and the local device must have wearRequired set.
     */
    public static boolean isWearConnectionRequired() {
        if (!DomainHolder.hasWatch()) {
            return false;
        }
        if (ByteUtils.isTablet()) {
            return false;
        }

        return DomainHolder.getLocalDevice().wearRequired;
    }

    /**
     * putIfAbsent keeps an existing handler, so its retry count carries over across repeated
     * requests instead of restarting at zero; schedule() ignores the call when a retry is already
     * pending.
     */
    public final void startRetry(String nodeId) {
        // Already retry progress.
        retryHandlers.putIfAbsent(nodeId, new RetryHandler(this, nodeId));
        Optional.ofNullable(retryHandlers.get(nodeId)).ifPresent(RetryHandler::schedule);
    }

    /**
     * Undoes start(): removes the listeners and the ACL consumer, cancels pending retry timers,
     * and removes every tracked node on the IO executor, so each connected device gets a
     * disconnect notification.
     */
    public void stop() {
        if (!started) {
            DsLogger.debug(TAG, "stop", "not started");
            return;
        }

        started = false;

        DsLogger.debug(TAG, "stop", "");
        Wearable.getMessageClient(context).removeListener(messageListener);
        Wearable.getCapabilityClient(context).removeListener(this);
        Wearable.getMessageClient(context).removeListener(keystoreListener);

        unregisterIntentReceiver();

        for (RetryHandler handler : retryHandlers.values()) {
            RetryHandler.cancelRetryOf(handler);
        }

        ExecutorUtil.executeOnIO(this::removeAllNodes);
    }

    /**
     * 재시도 중단 (Stop to send Mac Address)
     *
     * @param nodeId if mac address exchange succeeded
     */
    public final void stopRetry(String nodeId) {
        RetryHandler retryHandler = retryHandlers.get(nodeId);
        if (null != retryHandler) {
            RetryHandler.cancelRetryOf(retryHandler);
            removeRetryHandler(nodeId);
        }
    }

    /**
     * Clearing the field lets a later registerIntentReceiver create a fresh receiver for consumer
     * channel 7.
     */
    public final void unregisterIntentReceiver() {
        if (null != intentReceiver) {
            IntentUtil.unregisterConsumer(7, intentReceiver);
            intentReceiver = null;
        }
    }

    /**
     * Works in two passes under the lock. The first drops each tracked node that is no longer both
     * present and nearby, and the second adds each nearby node with the "empty" placeholder, which
     * addNode never writes over a known MAC. Example: nodeMacs {A: real MAC, B: "empty"} with
     * nearby nodes {A, C} ends as {A: real MAC, C: "empty"}, and B leaves silently because its MAC
     * was never known.
     */
    public final void updateNodes(CapabilityInfo capabilityInfo) {
        if (!started) {
            return;
        }

        Set<Node> nodes = capabilityInfo.getNodes();
        synchronized (lock) {
            // removed
            for (String nodeId : nodeMacs.keySet()) {
                boolean found = false;
                for (Node node : nodes) {
                    if (node.getId().equals(nodeId) && node.isNearby()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    removeNode(nodeId);
                }
            }

            // added: only nearby nodes, the same ones the removal above keeps
            for (Node node : nodes) {
                if (node.isNearby()) {
                    addNode(node.getId(), "empty");
                }
            }
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        DsLogger.debug(TAG, "onCapabilityChanged", capabilityInfo.getNodes().toString());
        // Runs off the listener thread, updating first so that MAC requests go out only to nodes
        // that survived the update.
        ExecutorUtil.executeOnIO(() -> {
            updateNodes(capabilityInfo);
            requestMissingMacs();
        });
    }

    /**
     * Works in two modes. With "empty" it only reserves a slot for a node not seen before and
     * never replaces a known MAC. With a real address that differs from the stored one, it records
     * the address and, if DomainHolder knows that mobile, marks it connected: token set to the
     * node id, address added to wearableConnectedDevices, consumer notified on the UI thread,
     * keystore revision pushed, and on a watch the address offered as parent. A repeat of the same
     * address does nothing.
     */
    public final void addNode(String nodeId, String address) {
        synchronized (lock) {
            String mac = nodeMacs.get(nodeId);
            if (null == mac) {
                DsLogger.debug(TAG, "addNode", "nodeId : " + nodeId);
            }

            if (!address.equals("empty")) { // 주소가 정상이면(실제 상태변경 요청이라면)
                if (!address.equals(mac)) {
                    DsLogger.debug(TAG, "addNode", "connected");
                    nodeMacs.put(nodeId, address);
                    // 로컬 상태에 연결되었음을 알려준다
                    DeviceInfo device = DomainHolder.getMobile(address);
                    if (null == device) {
                        // The mapping stays even for an address DomainHolder does not know, so
                        // findNodeIdByMac and removeNode still see it; only the connection
                        // notification is skipped.
                        return;
                    }
                    device.token = nodeId;
                    DomainHolder.getLocalDevice().wearableConnectedDevices.add(address);
                    ExecutorUtil.runOnUiThread(() -> connectionConsumer.accept(device));

                    syncKeystoreRevision(nodeId);

                    if (ByteUtils.isWatch()) {
                        saveParentDevice(address);
                    }
                }
            } else {
                // 아직 등록되지 않은 노드이면 주소 대기 상태로 추가한다
                if (null == mac) {
                    nodeMacs.put(nodeId, address);
                }
            }
        }
    }

    /**
     * Blocks on Tasks.await, which may not be called on the main thread, so start() and onAclEvent
     * run it on the IO executor; a failed or interrupted query leaves nodeMacs unchanged.
     */
    public final void fetchCapability() {
        CapabilityInfo capabilityInfo;
        try {
            // Filter value 1 asks only for reachable nodes that advertise the "communication"
            // capability.
            capabilityInfo = Tasks.await(Wearable.getCapabilityClient(context).getCapability("communication", 1));
        } catch (ExecutionException | InterruptedException e) {
            DsLogger.error(TAG, "getCapability", "Exception : " + e);
            return;
        }

        DsLogger.debug(TAG, "getCapability", capabilityInfo.getNodes().toString());
        updateNodes(capabilityInfo);
        requestMissingMacs();
    }

    /**
     * Linear scan that returns the first node whose recorded MAC equals the address, or null;
     * nodes still holding the "empty" placeholder never match a real MAC.
     */
    public final String findNodeIdByMac(String address) {
        synchronized (lock) {
            for (Map.Entry<String, String> nm : nodeMacs.entrySet()) {
                if (address.equals(nm.getValue())) {
                    return nm.getKey();
                }
            }
            return null;
        }
    }

    /**
     * Handles Bluetooth ACL events from IntentUtil, dropping events for devices DomainHolder does
     * not know before any work is queued. A connect runs a fresh capability query, and a
     * disconnect removes whichever node is mapped to that MAC.
     */
    public final void onAclEvent(int what, Intent intent) {
        final DeviceInfo device = getDeviceFromIntent(intent);
        if (null == device) {
            return;
        }

        Runnable runnable;
        // 70: ACL connected, 71: ACL disconnected
        switch (what) {
            case 70:
                runnable = () -> {
                    DsLogger.debug(TAG, "ACL_CONNECTED : ", device.toString());
                    fetchCapability();
                };
                break;
            case 71:
                runnable = () -> {
                    DsLogger.debug(TAG, "ACL_DISCONNECTED : ", device.toString());
                    String nodeId = findNodeIdByMac(device.address);
                    if (null != nodeId) {
                        removeNode(nodeId);
                    }
                };
                break;
            default:
                return;
        }

        ExecutorUtil.executeOnIO(runnable);
    }

    /**
     * Every valid MAC message stops the sender's retries and records its MAC, whether it is a
     * request or a reply. A request (type 1) also gets our own MAC back as a type-2 response, so
     * one round trip gives both sides the mapping.
     */
    public void onMessage(MessageEvent messageEvent)  {
        ExecutorUtil.executeOnIO(() -> {
            String nodeId = messageEvent.getSourceNodeId();
            Command cmd = parseCommand(messageEvent);
            if (null == cmd) {
                return;
            }

            // The payload holds the sender's MAC as raw bytes, turned here into the
            // colon-separated text that nodeMacs stores and findNodeIdByMac compares.
            String address = ByteUtils.toColonHex(cmd.payload);
            DsLogger.debug(TAG, "onMessageReceived", messageEvent.toString() + ", btMac : " + DsLogger.maskMac(address));

            int type = cmd.type;
            if (type == 1) {
                sendBtMacResponse(nodeId);
            }

            stopRetry(nodeId);
            addNode(nodeId, address);
        });
    }

    /**
     * Reuses an existing receiver, so the same reference is later passed to
     * IntentUtil.unregisterConsumer.
     */
    public final void registerIntentReceiver() {
        if (null == intentReceiver) {
            intentReceiver = this::onAclEvent;
        }
        IntentUtil.addConsumer(7, intentReceiver);
    }

    /**
     * The ConcurrentHashMap key view allows removal while iterating, so each node can be removed
     * inside the loop, and connected ones get a disconnect notification.
     */
    public final void removeAllNodes() {
        synchronized (lock) {
            for (String nodeId : nodeMacs.keySet()) {
                removeNode(nodeId);
            }
        }
    }

    /**
     * Inverse of addNode: a node with a real MAC has its device token cleared, its address dropped
     * from wearableConnectedDevices and the consumer notified on the UI thread; a placeholder node
     * is removed silently, and an untracked id returns early.
     */
    public final void removeNode(String nodeId) {
        DsLogger.debug(TAG, "removeNode", "nodeId : " + nodeId);

        synchronized (lock) {
            String mac = nodeMacs.get(nodeId);
            if (null == mac) {
                return;
            }

            if (!mac.equals("empty")) {
                DsLogger.debug(TAG, "removeNode", "disconnected");
                DeviceInfo device = DomainHolder.getMobile(mac);
                if (null != device) {
                    device.token = null;
                    DomainHolder.getLocalDevice().wearableConnectedDevices.remove(mac);
                    ExecutorUtil.runOnUiThread(() -> connectionConsumer.accept(device));
                }
            }

            nodeMacs.remove(nodeId);
        }
    }

    public final void removeRetryHandler(String nodeId) {
        DsLogger.debug(TAG, "removeRetryHandler", nodeId);
        retryHandlers.remove(nodeId);
    }

    /**
     * Sends our MAC as a type-1 request and arms the retry timer; each retry calls this method
     * again, so the request is resent until a reply stops it or the retries run out.
     */
    public void sendBtMacRequest(String nodeId) {
        DsLogger.debug(TAG, "sendBtMacRequest", "nodeId : " + nodeId);
        Command command = CommandFactory.createType1Packet("empty", 100, 4, localMacBytes);
        Wearable.getMessageClient(context).sendMessage(nodeId, "mcfds/node_mac", command.toPacket().toByteArray());
        startRetry(nodeId);
    }

    // if requested with type 1
    public void sendBtMacResponse(String nodeId)  {
        DsLogger.debug(TAG, "sendBtMacResponse", "nodeId : " + nodeId);
        Command command = CommandFactory.createType2Packet("empty", 100, 4, localMacBytes);
        Wearable.getMessageClient(context).sendMessage(nodeId, "mcfds/node_mac", command.toPacket().toByteArray());
    }

    /**
     * Runs after every node update, so nodes already waiting for a reply are asked again, but
     * startRetry does not stack a second timer for them.
     */
    public final void requestMissingMacs() {
        synchronized (lock) {
            for (Map.Entry<String, String> nm : nodeMacs.entrySet()) {
                String nodeId = nm.getKey();
                if (nm.getValue().equals("empty")) {
                    sendBtMacRequest(nodeId);
                }
            }
        }
    }

    /**
     * Keeps only the first address: once parentDevice is non-empty, later connections leave both
     * the field and the "parent_device" preferences unchanged.
     */
    public final void saveParentDevice(String address) {
        final String PARENT_DEVICE = "parent_device";
        if (TextUtils.isEmpty(DomainHolder.getLocalDevice().parentDevice)) {
            DomainHolder.getLocalDevice().parentDevice = address;

            SharedPrefs prefs = new SharedPrefs(context, PARENT_DEVICE);
            prefs.putString(PARENT_DEVICE, address);
            prefs.commit();
        }
    }

    /**
     * A second call while started only logs; the first capability query goes to the IO executor
     * because fetchCapability blocks.
     */
    public void start() {
        if (!isWearConnectionRequired()) {
            DsLogger.debug(TAG, "start", "not need WearableConnection");
            return;
        }

        if (started) {
            DsLogger.debug(TAG, "start", "already started");
            return;
        }

        started = true;
        DsLogger.debug(TAG, "start", "");
        // Filter 1 is the Wearable prefix filter, and the "*" host accepts these paths from any
        // node.
        Wearable.getMessageClient(context).addListener(messageListener, Uri.parse("wear://*/mcfds/node_mac"), 1);
        Wearable.getCapabilityClient(context).addListener(this, Uri.parse("wear://*/communication"), 1);
        Wearable.getMessageClient(context).addListener(keystoreListener, Uri.parse("wear://*/mcfds/node_keystore_revision"), 1);

        registerIntentReceiver();

        ExecutorUtil.executeOnIO(this::fetchCapability);
    }

    /**
     * 원격 장치에서 Mac 주소를 수신받지 못했을 때 재시도를 진행한다
     */
    public static class RetryHandler {

        private static final int TYPE_RETRY_MAC_EXCHANGE = 1000;
        private final static int MAX_RETRY_COUNT = 5;
        private final static int RETRY_INTERVAL_MILLIS = 5_000;

        /**
         * Runs on the main looper, one message per scheduled retry. With the 5 s interval: request
         * at 0 s, then fires at 5, 10, 15, 20 and 25 s with counts 1 to 5, each resending through
         * sendBtMacRequest, which re-arms the timer; at 30 s the count reaches 6, exceeds
         * MAX_RETRY_COUNT and the handler is removed from its owner, so five resends follow the
         * first request.
         */
        public final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != TYPE_RETRY_MAC_EXCHANGE) {
                    return;
                }
                CapabilityManager owner = owner(RetryHandler.this).get();
                incrementRetryCount(RetryHandler.this);
                if (retryCount(RetryHandler.this) > MAX_RETRY_COUNT) {
                    DsLogger.warn(TAG, "handleMessage", "fail to exchange mac");
                    onRetryExhausted(owner, nodeId(RetryHandler.this));
                } else {
                    ExecutorUtil.executeOnIO(() -> owner.sendBtMacRequest(nodeId(RetryHandler.this)));
                }
            }
        };

        public final String nodeId;
        /**
         * Weak so that a pending main-looper message does not keep the manager reachable.
         */
        public final WeakReference<CapabilityManager> owner;
        public int retryCount;

        public RetryHandler(CapabilityManager owner, String nodeId) {
            DsLogger.debug(TAG, "RetryHandler", "nodeId : " + nodeId);
            this.nodeId = nodeId;
            this.owner = new WeakReference<>(owner);
        }

        public static void cancelRetryOf(RetryHandler o) {
            o.cancel();
        }

        public static WeakReference<CapabilityManager> owner(RetryHandler handler) {
            return handler.owner;
        }

        public static int retryCount(RetryHandler handler) {
            return handler.retryCount;
        }

        /**
         * Returns the value from before the increment; handleMessage ignores it and reads the new
         * count through retryCount().
         */
        public static int incrementRetryCount(RetryHandler handler) {
            return handler.retryCount++;
        }

        public static String nodeId(RetryHandler handler) {
            return handler.nodeId;
        }

        /**
         * A pending message means a retry is already armed, so extra calls from repeated requests
         * add no second timer.
         */
        public void schedule() {
            if (!handler.hasMessages(TYPE_RETRY_MAC_EXCHANGE)) {
                Message message = handler.obtainMessage(TYPE_RETRY_MAC_EXCHANGE);
                handler.sendMessageDelayed(message, RETRY_INTERVAL_MILLIS);
            }
        }

        /**
         * Removes only the pending timer; retryCount keeps its value.
         */
        public final void cancel() {
            handler.removeMessages(TYPE_RETRY_MAC_EXCHANGE);
        }
    }
}
