/*
 * Tracks every link to one peer node (one CoC connection, a set of TCP connections, data channels
 * and an optional wearable message channel) and moves commands over them. addConnection accepts
 * only authenticated connections, records them under connectionLock, marks the transport connected
 * and starts an IO read loop that decrypts each frame with the connection's session key and posts
 * it to the listener on the UI thread, except Keep session commands. When a loop ends, the
 * connection is closed, reported and removed. A Keep flag exchange with the peer decides whether
 * the CoC connection runs its own timeout, and a main-looper handler tears CoC down if it stays
 * connecting too long.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.ArraySet;

import app.bluetooth.CommandFactory;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.command.ProtocolFrame;
import app.wear.capability.MessageChannel;
import bluetooth.connection.Connection;
import bluetooth.connection.DataChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

/**
 * 연결된 노드와의 대화를 담당.
 */
public class ConnectionDelegate {

    /**
     * 연결 이벤트 콜백
     */
    public interface ConnectionListener {
        /**
         * Called on the UI thread with the decoded command and the transport it arrived on;
         * packets from the wearable channel report TRANSPORT_WEAR_MESSAGE.
         */
        void onPacket(Command command, int transport);
        /**
         * Receives the connection's address as nodeId and is posted after the read loop ends,
         * before the connection is dropped from this delegate.
         */
        void onConnectionClosed(String nodeId, int transport);
    }

    private static final String TAG = "ConnectionDelegate";

    /**
     * Transport codes compared with Connection.getType(); TRANSPORT_DATA only selects the
     * dataChannels map in removeConnections, and TRANSPORT_WEAR_MESSAGE is routed through
     * wearableChannel rather than a Connection.
     */
    private static final int TRANSPORT_COC = 1;
    private static final int TRANSPORT_TCP = 2;
    private static final int TRANSPORT_DATA = 3;
    private static final int TRANSPORT_WEAR_MESSAGE = 4;

    /**
     * Values held in cocState and tcpState and returned by getState.
     */
    private static final int CONNECTION_STATE_DISCONNECTED = 0;
    private static final int CONNECTION_STATE_CONNECTING = 1;
    private static final int CONNECTION_STATE_CONNECTED = 2;

    /**
     * Only connections reporting this auth state are accepted by addConnection or returned for TCP
     * by getConnection.
     */
    private static final int AUTH_OK = 3;

    // 세션 관리 명령 header / Keep 명령 코드 / 명령 타입
    private static final int CMD_MSG_SESSION_MGMT_C = 100;
    /**
     * A Keep command is header CMD_MSG_SESSION_MGMT_C plus this code; a request carries one
     * payload byte (1 means keep, anything else means release), and a response only sets
     * keepAlive.
     */
    private static final int CMD_KEEP = 3;
    private static final int CMD_TYPE_REQUEST = 1;
    private static final int CMD_TYPE_RESPONSE = 2;

    /**
     * At most one such message is pending, because setState checks hasMessages before posting it.
     */
    private static final int MSG_RESET_STATE_COC = 1000;
    private static final int RELEASE_TIMEOUT_MS = 15000; // CoC 연결 중 상태 타임아웃

    /**
     * Added to and cleared under connectionLock in this class.
     */
    public final ArraySet<Connection> tcpConnections = new ArraySet<>();
    /**
     * Only closed and cleared here, by removeConnections(TRANSPORT_DATA); entries are put in from
     * outside this class.
     */
    public final ConcurrentHashMap<String, DataChannel> dataChannels =
            new ConcurrentHashMap<>(3);
    public final String nodeId;
    public final ConnectionListener listener;
    public final BiConsumer<String, String> errorCallback;

    // 열린 COC Connection 이 계속 유지될 필요가 있는지
    public boolean keepRequested;       // 요청을 보내는지
    /**
     * keepRequested is the local wish set by setKeepConnection, and keepFromPeer mirrors the last
     * Keep request byte from the peer; if either is true, ensureOpened does not start the CoC
     * timeout.
     */
    public boolean keepFromPeer;        // 상대가 유지를 요청했는지
    /**
     * False means a Keep state was sent and no response has come back yet, so resumeKeep resends
     * it on the next ordinary CoC send.
     */
    public boolean keepAlive = true;    // Keep 응답을 받았는지

    // all connections
    public Connection cocConnection;            // open, closed 전환을 위해 들고 있어야 함
    /**
     * Changed only through setState, so the connecting timeout is armed or cleared together with
     * the state.
     */
    public int cocState;                        // 0: idle, 1: connecting, 2: connected
    /**
     * Guards cocConnection and tcpConnections; setState is called while holding it, so the lock
     * order is connectionLock, then stateLock.
     */
    public final Object connectionLock = new Object();

    /**
     * When non-null, getTransport prefers it to CoC, and packets arriving on it come back through
     * dispatchPacket.
     */
    public MessageChannel wearableChannel;      // Wearable DataChannel
    /**
     * One counter shared by all transports and incremented before each send, so the first frame is
     * numbered 1 and numbers keep rising across CoC, TCP and wearable sends.
     */
    public final AtomicInteger sendSequence = new AtomicInteger(); // 메시지 전송 sequence number

    /**
     * Stays connected while any TCP connection remains, because removeConnection resets it only
     * when the set becomes empty.
     */
    public int tcpState;                        // 0: idle, 1: connecting, 2: connected
    public final Object stateLock = new Object();

    /**
     * errorCallback receives nodeId and a reason; the only reason sent from this class is
     * "timeout".
     */
    public ConnectionDelegate(String nodeId, ConnectionListener listener, BiConsumer<String, String> errorCallback) {
        this.nodeId = nodeId;
        this.listener = listener;
        this.errorCallback = errorCallback;
    }

    // CoC 연결 중 상태가 제한 시간을 넘기면 연결을 정리하고 알림
    public final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RESET_STATE_COC:
                    DsLogger.warn(TAG, "handleMessage", "MSG_RESET_STATE_COC");
                    removeConnections(TRANSPORT_COC);
                    errorCallback.accept(nodeId, "timeout");
            }
        }
    };

    /**
     * For CoC, entering CONNECTING posts a single reset message RELEASE_TIMEOUT_MS (15 s) later if
     * none is pending, and any other state cancels it. For example, CONNECTING at 0 s then
     * CONNECTED at 3 s removes the message, while staying CONNECTING until 15 s fires the cleanup;
     * repeated CONNECTING calls do not push the deadline back.
     */
    public void setState(int transport, int state) {
        // for CoC
        if (transport == TRANSPORT_COC) {
            synchronized (stateLock) {
                if (state == CONNECTION_STATE_CONNECTING) {
                    if (!timeoutHandler.hasMessages(MSG_RESET_STATE_COC)) {
                        DsLogger.info(TAG, "setState", "send message - " + transport);
                        timeoutHandler.sendEmptyMessageDelayed(MSG_RESET_STATE_COC, RELEASE_TIMEOUT_MS);
                    }
                } else {
                    if (timeoutHandler.hasMessages(MSG_RESET_STATE_COC)) {
                        DsLogger.info(TAG, "setState", "remove message - " + transport);
                        timeoutHandler.removeMessages(MSG_RESET_STATE_COC);
                    }
                }
                DsLogger.info(TAG, "setState", "COC state " + cocState + " to " + state);
                cocState = state;
            }
        }
        // for TCP
        if (transport == TRANSPORT_TCP) {
            DsLogger.info(TAG, "setState", "TCP state " + tcpState + " to " + state);
            // TCP has no connecting timeout and is written without stateLock.
            tcpState = state;
        }
    }

    /**
     * Posts to the UI thread and calls startTimeout on a CoC connection only when neither side
     * asked to keep it; it runs before every read and after every successful send.
     */
    public final void ensureOpened(Connection connection) {
        ExecutorUtil.runOnUiThread(() -> {
            if (!keepRequested && !keepFromPeer && connection.getType() == TRANSPORT_COC) {
                connection.startTimeout();
            }
        });
    }

    /**
     * An unauthenticated connection is only logged, neither closed nor tracked. A second CoC
     * connection is closed so the existing one stays. Marking the transport CONNECTED cancels any
     * pending CoC connecting timeout.
     */
    public void addConnection(Connection connection) {
        int transport = connection.getType();
        int authState = connection.getAuthState();
        if (connection.getAuthState() != AUTH_OK) {
            DsLogger.warn(TAG, "addConnection",
                    "transport " + transport + " has invalid authState " + authState);
            return;
        }

        synchronized (connectionLock) {
            if (transport == TRANSPORT_COC) {
                if (cocConnection != null) {
                    DsLogger.warn(TAG, "addConnection", "close duplicated CoC connection");
                    connection.close();
                    return;
                }
                cocConnection = connection;
            } else {
                tcpConnections.add(connection);
                DsLogger.debug(TAG, "addConnection", "# of TCP connection=" + tcpConnections.size());
            }

            setState(transport, CONNECTION_STATE_CONNECTED);
        }

        // Started outside connectionLock; the loop runs on an IO thread until a read, parse or
        // decrypt step fails.
        startReceiveLoop(connection);
    }

    /**
     * Replaces the channel only when there is none or its node id differs; the old one is
     * unregistered first, so at most one channel is registered, and the same id is a no-op.
     */
    public void addWearableDataChannel(String wearNodeId) {
        if (wearableChannel == null || !wearableChannel.getNodeId().equals(wearNodeId)) {
            DsLogger.debug(TAG, "addWearableDataChannel", "A=" + DsLogger.maskMac(nodeId) + " / nodeId:" + wearNodeId);
            removeWearableDataChannel();
            wearableChannel = new MessageChannel(wearNodeId, nodeId, this::dispatchPacket);
        }
    }

    public void closeAll() {
        // Clears every pending handler message first so the connecting timeout cannot fire during
        // or after teardown.
        timeoutHandler.removeCallbacksAndMessages(null);
        removeConnections(TRANSPORT_COC);
        removeConnections(TRANSPORT_TCP);
        removeConnections(TRANSPORT_DATA);

        removeWearableDataChannel();
    }

    /**
     * true cancels the CoC timeout outright; false hands over to ensureOpened, which restarts it
     * only if neither keep flag is set. Without a CoC connection nothing happens.
     */
    public final void refreshCocKeep(boolean isStart) {
        synchronized (connectionLock) {
            if (cocConnection == null) {
                return;
            }
            if (isStart) {
                cocConnection.cancelTimeout();
            } else {
                ensureOpened(cocConnection);
            }
        }
    }

    /**
     * Preference order is connected TCP, then the wearable channel, then CoC, which is returned
     * even when it is not connected.
     */
    public int getTransport() {
        // TCP 연결이 있는 경우
        if (tcpState == CONNECTION_STATE_CONNECTED) {
            return TRANSPORT_TCP;
        }
        // Wear OS Data Channel 이 있는 경우
        if (wearableChannel != null) {
            return TRANSPORT_WEAR_MESSAGE;
        }
        // 그 외의 경우
        return TRANSPORT_COC;
    }

    /**
     * For TCP, returns the first authenticated connection in the set's iteration order; any other
     * transport, or no match, yields null.
     */
    public final Connection getConnection(int transport) {
        synchronized (connectionLock) {
            if (transport == TRANSPORT_COC) {
                return cocConnection;
            } else if (transport == TRANSPORT_TCP) {
                for (Connection conn : tcpConnections) {
                    if (conn.getAuthState() == AUTH_OK) {
                        return conn;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The wearable state follows only channel presence; for TCP, an empty set reports disconnected
     * whatever tcpState holds.
     */
    public int getState(int transport) {
        if (transport == TRANSPORT_WEAR_MESSAGE) {
            if (wearableChannel == null) {
                return CONNECTION_STATE_DISCONNECTED;
            } else {
                return CONNECTION_STATE_CONNECTED;
            }
        }

        // transport == TRANSPORT_COC or TRANSPORT_TCP
        synchronized (connectionLock) {
            if (transport == TRANSPORT_COC) {
                return cocState;
            }
            // transport == TRANSPORT_TCP
            if (tcpConnections.isEmpty()) {
                return CONNECTION_STATE_DISCONNECTED;
            }
        }

        return tcpState;
    }

    /**
     * Returns true, consuming the packet, only for a Keep command received over CoC; the read loop
     * then skips the listener. A Keep command of any other type is consumed without effect.
     */
    public final boolean handleKeepCommand(Command packet, Connection connection) {
        if (connection.getType() != TRANSPORT_COC) {
            return false;
        }
        if (packet.header != CMD_MSG_SESSION_MGMT_C) {
            return false;
        }
        if (packet.commandCode != CMD_KEEP) {
            return false;
        }
        if (packet.type == CMD_TYPE_REQUEST) {
            handleKeepRequest(packet.payload);
        } else if (packet.type == CMD_TYPE_RESPONSE) {
            DsLogger.info(TAG, "handleKeepCmd", "receive Keep Response");
            keepAlive = true;
        }
        return true;
    }

    /**
     * Acts only when the peer's flag flips: receiving {1} while keepFromPeer is false sets it,
     * answers with a type-2 Keep packet and cancels the CoC timeout, and a repeated {1} does
     * nothing. An empty payload is ignored.
     */
    public final void handleKeepRequest(byte[] payload) {
        if (payload.length < 1) {
            return;
        }
        boolean isKeep = payload[0] == 1;
        // 값이 변경된 경우에 동작
        if (keepFromPeer == isKeep) {
            return;
        }
        keepFromPeer = isKeep;
        DsLogger.info(TAG, "handleKeepRequest", "keep : " + keepFromPeer);
        sendKeepRequest();
        refreshCocKeep(keepFromPeer);
    }

    /**
     * Callback given to MessageChannel; wearable packets skip Keep handling and go straight to the
     * listener on the UI thread.
     */
    public final void dispatchPacket(Command packet) {
        ExecutorUtil.runOnUiThread(() -> listener.onPacket(packet, TRANSPORT_WEAR_MESSAGE));
    }

    /**
     * One loop per connection on the IO executor. Each pass reads one length-delimited frame and
     * decrypts it with the connection's address and session key. A missing stream, null frame,
     * failed decode or IOException sets the reason, logs it and ends the loop.
     */
    public final void startReceiveLoop(Connection connection) {
        DsLogger.debug(TAG, "receive", "add listener on " + DsLogger.maskMac(connection.getAddress()) + " / transport " + connection.getType());
        ExecutorUtil.executeOnIO(() -> {
            String error = "";
            try {
                while (true) {
                    ensureOpened(connection);
                    InputStream inputStream = connection.getInputStream();
                    if (inputStream == null) {
                        error = "inputStream is not set";
                        break;
                    }
                    ProtocolFrame.FrameMessage frame =
                            ProtocolFrame.FrameMessage.parseDelimitedFrom(inputStream);
                    if (frame == null) {
                        error = "fail " + connection.toString();
                        break;
                    }

                    DsLogger.debug(TAG, "receive", "command, #:" + frame.getSequence() + ", H:" + frame.getHeader() + " / transport " + connection.getType());

                    Command packet = Command.parseEncrypted(connection.getAddress(), frame, connection.getSessionKey());
                    if (packet == null) {
                        error = "fail to decode";
                        break;
                    }
                    // Keep commands are handled here on the IO thread and never reach the
                    // listener.
                    if (handleKeepCommand(packet, connection)) {
                        continue;
                    }
                    ExecutorUtil.runOnUiThread(() -> listener.onPacket(packet, connection.getType()));
                }
            } catch (IOException e) {
                error = "IOException : " + e.getMessage();
            }

            DsLogger.warn(TAG, "receive", error);

            DsLogger.debug(TAG, "receive", "end to read " + connection.toString() + " / transport " + connection.getType());
            // Closed on the IO thread; removeConnection later closes it again on the UI thread
            // while dropping it from tracking.
            connection.close();

            ExecutorUtil.runOnUiThread(() -> {
                // The listener runs before removal, so during onConnectionClosed getConnection can
                // still return this connection.
                listener.onConnectionClosed(connection.getAddress(), connection.getType());
                removeConnection(connection);
            });
        });
    }

    /**
     * For CoC, clears the held connection and sets disconnected. For TCP, the state changes only
     * when the last connection goes; with two TCP connections, removing one leaves the state
     * CONNECTED.
     */
    public void removeConnection(Connection connection) {
        synchronized (connectionLock) {
            int transport = connection.getType();
            // case for CoC connection
            if (transport == TRANSPORT_COC) {
                DsLogger.warn(TAG, "removeConnection", "close CoC connection");
                connection.close();
                setState(transport, CONNECTION_STATE_DISCONNECTED);
                cocConnection = null;
            // case for TCP connection
            } else if (transport == TRANSPORT_TCP) {
                DsLogger.warn(TAG, "removeConnection", "close TCP connection");
                connection.close();
                tcpConnections.remove(connection);

                // 모든 TCP 연결이 끊길 경우에만 상태를 Disconnected로 변경
                if (tcpConnections.isEmpty()) {
                    setState(transport, CONNECTION_STATE_DISCONNECTED);
                }
            }
        }
    }

    /**
     * Closes every tracked connection of one transport and resets its state; CoC is set
     * disconnected even when none is held, which also cancels the connecting timeout. DATA closes
     * and clears the channels without any state change.
     */
    public void removeConnections(int transport) {
        synchronized (connectionLock) {
            if (transport == TRANSPORT_COC) {
                DsLogger.warn(TAG, "removeConnections", "close CoC connection");
                if (cocConnection != null) {
                    cocConnection.close();
                    cocConnection = null;
                }
                setState(transport, CONNECTION_STATE_DISCONNECTED);
            } else if (transport == TRANSPORT_TCP) {
                for (Connection connection : tcpConnections) {
                    DsLogger.warn(TAG, "removeConnections", "close TCP connection");
                    connection.close();
                }
                tcpConnections.clear();
                setState(transport, CONNECTION_STATE_DISCONNECTED);
            } else if (transport == TRANSPORT_DATA) {
                for (DataChannel dataChannel : dataChannels.values()) {
                    DsLogger.warn(TAG, "removeConnections", "close DataChannel");
                    dataChannel.close();
                }
                dataChannels.clear();
            }
        }
    }

    public void removeWearableDataChannel() {
        if (wearableChannel != null) {
            DsLogger.debug(TAG, "removeWearableDataChannel", "A=" + DsLogger.maskMac(nodeId));
            wearableChannel.unregister();
            wearableChannel = null;
        }
    }

    /**
     * Resends the local keep flag only when the last sendKeepState is unanswered and the send went
     * over CoC.
     */
    public final void resumeKeep(Connection connection) {
        if (keepAlive || connection.getType() != TRANSPORT_COC) {
            return;
        }
        sendKeepState(keepRequested);
    }

    /**
     * TRANSPORT_WEAR_MESSAGE without a channel falls through to sendToTransport, where
     * getConnection finds nothing and the send returns false.
     */
    public boolean sendPacket(int transport, Command command) {
        // wear 전송이고 data channel 이 있는 경우 channel 로 전송
        if (transport == TRANSPORT_WEAR_MESSAGE && wearableChannel != null) {
            return wearableChannel.sendMessage(sendSequence.incrementAndGet(), command);
        }

        // 아닌 경우는 일단 transport 를 유지
        return sendToTransport(transport, command);
    }

    /**
     * Sends a one-byte Keep payload, {1} or {0}, as a type-1 packet over CoC; skipped without a
     * CoC connection. The lock is released before sending, and sendToTransport looks the
     * connection up again.
     */
    public final void sendKeepState(boolean isKeep) {

        synchronized (connectionLock) {
            if (cocConnection == null) {
                return;
            }
        }
        byte[] keepState;
        if (isKeep) {
            keepState = new byte[] {1};
        } else {
            keepState = new byte[] {0};
        }
        Command command = CommandFactory.createType1Packet(nodeId, CMD_MSG_SESSION_MGMT_C,
                CMD_KEEP, keepState);
        // The session-management header keeps sendToTransport from calling resumeKeep, so a Keep
        // send never triggers another Keep send.
        sendPacket(TRANSPORT_COC, command);
    }

    public final void sendKeepRequest() {
        Command command = CommandFactory.createType2Packet(nodeId, CMD_MSG_SESSION_MGMT_C,
                CMD_KEEP, null);
        sendPacket(TRANSPORT_COC, command);
    }

    /**
     * The do/while(false) lets every failure break to one logging exit returning false. The
     * sequence number is consumed before encoding, so a failed encode still uses one up.
     */
    public final boolean sendToTransport(int transport, Command command) {
        OutputStream outputStream = null;
        byte[] sessionKey = null;

        Connection conn = getConnection(transport);
        if (conn != null) {
            outputStream = conn.getOutputStream();
            sessionKey = conn.getSessionKey();
        }
        String error;
        do {
            if (outputStream == null || sessionKey == null) {
                error = "OutputStream or SessionKey is not set on transport=" + transport;
                break;
            }

            ProtocolFrame.FrameMessage encoded = Command.buildEncrypted(sendSequence.incrementAndGet(), command, sessionKey);
            if (encoded == null) {
                error = "fail to encode";
                break;
            }

            DsLogger.debug(TAG, "send", "transport:" + transport
                    + ", #:" + encoded.getSequence()
                    + ", H:" + command.header
                    + ", size:" + encoded.getSerializedSize());

            try {
                encoded.writeDelimitedTo(outputStream);
            } catch (IOException e) {
                error = e.getMessage();
                break;
            }

            // After a successful write, the CoC timeout is started again unless keep is on, and
            // ordinary commands resend an unanswered Keep state.
            ensureOpened(conn);
            if (command.header != CMD_MSG_SESSION_MGMT_C) {
                resumeKeep(conn);
            }

            return true;
        } while (false);

        DsLogger.warn(TAG, "send", error);

        return false;
    }

    /**
     * Connection을 유지 상태를 설정하는 로직
     */
    public void setKeepConnection(boolean isKeep) {
        // No-op when unchanged. Otherwise keepAlive stays false until the peer responds; if no CoC
        // connection exists yet, nothing is sent, and the next ordinary CoC send resends the state
        // through resumeKeep.
        if (keepRequested == isKeep) {
            return;
        }

        keepRequested = isKeep;
        // keepAlive 초기화
        keepAlive = false;
        DsLogger.infoWithBuffer(TAG, "SetKeepConnection", "isKeep : " + keepRequested);
        sendKeepState(keepRequested);
        refreshCocKeep(keepRequested);
    }
}
