/*
 * Delivers outgoing Commands to remote devices through per-address ConnectionDelegates and reports
 * each outcome to a SendCallback. enqueue fills a shared CommandQueue, and a single IO-thread loop
 * wakes on each add or signal and runs dispatchCommand for every queued command. dispatchCommand
 * sends, waits, or starts a CoC client connect. Connections from that connect or from the CoC
 * server both reach connectionCallback, which authenticates them with AuthenticationHelper and, on
 * success, attaches them to a delegate and signals the queue so waiting commands run again.
 * Subclasses hook in through onAuthenticated, onDeviceConnected and onStop.
 */
package app.messaging;

import android.os.SystemClock;

import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import bluetooth.connection.Connection;
import bluetooth.connection.ConnectionCallback;
import bluetooth.l2cap.CocClient;
import bluetooth.l2cap.CocServer;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.mcfds.SamsungAnalyticsLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class MessagingBehavior {

    // Outcomes that onPacketResult reports: 1 the command went out, 2 it did not.
    protected static final int RESULT_SENT = 1;
    protected static final int ERROR_UNEXPECTED = 2;
    protected static final String TAG = "MessagingBehavior";

    /**
     * Return codes of dispatchCommand: the loop removes NOTHING (reported failed) and SEND_SUCCESS
     * (reported sent), and leaves WAIT queued.
     */
    protected static final int COMMAND_NOTHING = 0;
    protected static final int COMMAND_WAIT = 1;
    protected static final int COMMAND_SEND_SUCCESS = 2;
    protected final CommandQueue queue = new CommandQueue();
    /**
     * Keyed by device address and filled lazily by getDelegate, so every address has at most one
     * delegate until stop clears the map.
     */
    protected final ConcurrentHashMap<String, ConnectionDelegate> connections =
            new ConcurrentHashMap<>(8);
    /**
     * Used only to let onDisconnected wait up to 100 ms, with ensureConnected notifying it early.
     */
    private final Object lock = new Object();
    private final SendCallback callback;
    // Each command loop runs while this still holds the token it was started with.
    private volatile Object loopToken;
    final ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void onConnected(Connection connection) {
            DsLogger.debug(TAG, "onConnectionCreate", "startAuthentication " + connection.toString());
            AuthenticationHelper authHelper = new AuthenticationHelper();
            // Each connection gets its own helper, so one connection's timeout cancel never
            // touches another's.
            authHelper.startAuthentication(connection, authResult -> {
                String address = connection.getAddress();
                // A responder that never received a valid type 1 has no address, so it cannot be
                // tied to a delegate and is closed.
                if (address == null) {
                    DsLogger.debug(TAG, "onConnectionCreate", "address is not set. close this connection");
                    connection.close();
                    return;
                }
                DsLogger.info(TAG, "onConnectionCreate", "authResult:" + authResult + ", " + connection);

                // Named connections that succeed go to the onAuthenticated hook and are not added
                // to a delegate here.
                if (connection.getCommonName() != null && authResult == 0) {
                    connection.setType(3);
                    onAuthenticated(connection, authResult, address);
                } else {
                    checkAuthResult(connection, authResult, address);
                }
            });
        }

        // -1 closes the connection, resets transport 1 to state 0 so a later dispatch can connect
        // again, then retries or fails queued commands for the address. 0 attaches the connection
        // and wakes the loop. Any other value is ignored.
        private void checkAuthResult(Connection connection, Integer authResult, String address) {
            if (authResult == -1) {
                connection.close();
                markFailed(address);
                removeExpired(address, "auth fail");
            } else  if (authResult == 0) {
                ConnectionDelegate delegate = getDelegate(address);
                delegate.addConnection(connection);
                queue.signal();
            }
        }

        @Override
        public void onDisconnected(Connection connection) {
            String address = connection.getAddress();
            if (address == null) {
                DsLogger.warn(TAG, "onConnectionFailed", "address is not set");
                return;
            } else {
                DsLogger.warn(TAG, "onConnectionFailed", connection.toString());
            }

            ConnectionDelegate delegate = getDelegate(address);
            // The wait applies only to type 1 connections, and only when transport 1 is not in
            // state 1.
            if (connection.getType() == 1) {
                // give a pending connect attempt a moment before dropping the connection
                if (delegate.getState(1) != 1) {
                    synchronized (lock) {
                        try {
                            lock.wait(100);
                        } catch (InterruptedException interruptedException) {
                        }
                    }
                }
            }

            // After removal, queued commands for an unnamed peer are retried or failed. For a
            // named peer, the common name is passed to onDeviceConnected.
            delegate.removeConnection(connection);
            String commonName = connection.getCommonName();
            if (commonName == null) {
                removeExpired(address, "timeout");
            } else {
                onDeviceConnected(connection.getCommonName());
            }
        }

        private void markFailed(String address) {
            getDelegate(address).setState(1, 0);
        }
    };
    /**
     * Received packets are delivered through callback.onPacketReceived.
     */
    private final ConnectionDelegate.ConnectionListener connectionListener = new ConnectionDelegate.ConnectionListener() {
        @Override
        public void onPacket(Command packet, int type) {
            DsLogger.info(TAG, "onReceive", "transport=" + type + ", " + packet.toString());
            emitReceived(packet);
        }

        @Override
        public void onConnectionClosed(String address, int connectionType) {
            DsLogger.info(TAG, "onDisconnected", "transport=" + connectionType + ", address=" + DsLogger.maskMac(address));
        }
    };

    /**
     * The loop starts here, before any server is open, so commands queued early are handled as
     * soon as the queue is signaled.
     */
    protected MessagingBehavior(SendCallback callback) {
        this.callback = callback;
        startCommandLoop();
    }

    protected static void logEvent(String status) {
        SamsungAnalyticsLogger.logEvent("100", "10000", status);
    }

    protected void onStop() {
    }


    /**
     * Returns true only when a connect was started. It then marks transport 1 as connecting and
     * wakes a disconnect that is waiting on the lock. A false result is failed by the loop.
     */
    protected boolean ensureConnected(Command command, ConnectionDelegate connectionDelegate) {
        // A true result means a connect was requested, not finished; the result arrives later
        // through connectionCallback.
        boolean connected = connectCoc(command.address);
        if (connected) {
            connectionDelegate.setState(1, 1);
            synchronized (lock) {
                lock.notify();
            }
        }
        return connected;
    }

    /**
     * A device missing from DomainHolder or one with no ProtocolContext cannot be connected, and
     * dispatchCommand then fails the command.
     */
    private boolean connectCoc(String address) {
        DeviceInfo mobileDevice = DomainHolder.getMobile(address);
        String msg = null;
        if (mobileDevice == null) {
            msg = "null device";
        } else {
            ProtocolContext curContext = mobileDevice.context;
            if (curContext != null) {
                CocClient.connect(mobileDevice, curContext.coc, address, connectionCallback);
                return true;
            } else {
                msg = "null curContext";
            }
        }

        DsLogger.warn(TAG, "connectCoc", msg);
        return false;
    }

    private void emitReceived(Command packet) {
        callback.onPacketReceived(packet);
    }

    private void emitSendFailed(Command packet) {
        // The payload is cleared before the report, so receivers of a failure never get the data
        // back.
        packet.payload = null;
        DsLogger.warn(TAG, "emitSendFailed", packet.toString());
        callback.onPacketResult(packet, ERROR_UNEXPECTED);
    }

    protected ConnectionDelegate getDelegate(String address) {
        // removeExpired is passed as the delegate's expiry hook, so delegates can retry or fail
        // commands for their own address.
        return connections.computeIfAbsent(address, key ->
                new ConnectionDelegate(address, connectionListener, this::removeExpired));
    }

    protected void onAuthenticated(Connection connection, Integer authResult, String address) {
    }

    protected void onDeviceConnected(String address) {
    }

    public void addDevice(DeviceInfo deviceInfo) {
        getDelegate(deviceInfo.address).addWearableDataChannel(deviceInfo.token);
    }

    public void removeDevice(DeviceInfo deviceInfo) {
        getDelegate(deviceInfo.address).removeWearableDataChannel();
    }

    /**
     * Handles one address only. Retryable entries are marked and the loop is woken once at the
     * end; the others are failed, removed and logged with msg. Removing while iterating is allowed
     * because the list iterator works on a snapshot.
     */
    private void removeExpired(String address, String msg) {
        long now = SystemClock.elapsedRealtime();
        boolean needSignal = false;
        for (Command entry : queue.getCommands()) {
            if (address.equals(entry.address)) {

                if (entry.isRetryable(now)) {
                    needSignal = true;
                    entry.markRetry();
                } else {
                    emitSendFailed(entry);
                    queue.remove(entry);
                    logEvent(msg);
                }
            }
        }

        if (needSignal) {
            queue.signal();
        }
    }

    private int dispatchCommand(Command command) {
        ConnectionDelegate connectionDelegate = getDelegate(command.address);
        int transport = connectionDelegate.getTransport();

        // State 2 sends at once, state 1 waits for a pending connect, and any other state starts a
        // connect.
        final int state = connectionDelegate.getState(transport);
        switch (state) {
            case 2:
                DsLogger.info(TAG, "sendCommand", "transport=" + transport + ", " + command.toString());

                // A failed send drops that transport's connections. The command is then retried
                // only when it allows an immediate retry, and otherwise it is failed by the loop.
                if (!connectionDelegate.sendPacket(transport, command)) {
                    connectionDelegate.removeConnections(transport);

                    if (command.canRetryNow()) {
                        command.markRetry();
                        queue.signal();
                        return COMMAND_WAIT;
                    }
                    return COMMAND_NOTHING;
                }
                return COMMAND_SEND_SUCCESS;
            case 1:
                DsLogger.info(TAG, "sendCommand", "already connecting to server");
                return COMMAND_WAIT;
            default:
                return ensureConnected(command, connectionDelegate) ? COMMAND_WAIT : COMMAND_NOTHING;
        }
    }

    public void enqueue(Command input) {
        // Commands for unknown devices are failed at once and never queued.
        if (DomainHolder.getMobile(input.address) == null) {
            emitSendFailed(input);
        } else {
            queue.add(input);
        }
    }

    public void setKeep(DeviceInfo deviceInfo, boolean keepConnected) {
        getDelegate(deviceInfo.address).setKeepConnection(keepConnected);
    }

    public void startServer() {
        CocServer.open(connectionCallback);
        // loopToken is null only after stop, so a restart after stop gets a new loop while
        // repeated calls without stop reuse the running one.
        if (loopToken == null) {
            startCommandLoop();
        }
    }

    /**
     * Each wake-up makes one pass over every queued command. WAIT commands stay until the next add
     * or signal. An interrupt or stop() ends the loop for good.
     */
    private void startCommandLoop() {
        // A fresh token per loop ends an older loop as soon as a newer one replaces loopToken or
        // stop clears it.
        final Object token = new Object();
        loopToken = token;
        ExecutorUtil.executeOnIO(() -> {
            while (token == loopToken) {
                try {
                    queue.await();
                } catch (InterruptedException e) {
                    DsLogger.warn(TAG, "startCommandExecutor", e.getMessage());
                    break;
                }
                final CopyOnWriteArrayList<Command> commands = queue.getCommands();
                // Iterates a snapshot, so commands added during the pass wait for the next
                // wake-up, and removing here does not disturb the pass.
                for (Command packet : commands) {
                    int retValue = dispatchCommand(packet);
                    if (retValue == COMMAND_SEND_SUCCESS) {
                        commands.remove(packet);
                        callback.onPacketResult(packet, RESULT_SENT);
                    } else if (retValue == COMMAND_NOTHING) {
                        commands.remove(packet);
                        emitSendFailed(packet);
                    }
                }
            }
        });
    }

    /**
     * The server closes first so no new connections arrive while the queue and delegates are torn
     * down. The loop ends; startServer starts a new one.
     */
    public void stop() {
        CocServer.close();
        onStop();
        loopToken = null;
        // Cleared commands get no onPacketResult. The signal wakes the loop so it sees the null
        // token and exits.
        queue.clear();
        queue.signal();
        for (ConnectionDelegate delegate : connections.values()) {
            delegate.closeAll();
        }
        connections.clear();
    }

}
