/*
 * Runs a three-message mutual authentication over a Connection's streams. Each side generates a
 * key pair whose encoded public key acts as its nonce; the peers exchange addresses and nonces,
 * derive a session key through ECDH, and prove receipt by echoing the first 6 bytes of the SHA-256
 * of the other side's nonce. The side that already knows the peer address sends type 1; the other
 * side answers with type 2, and the initiator ends with type 3. startAuthentication ties the steps
 * together: it sends type 1 when the address is set, arms a 10-second timeout on the main looper,
 * and runs a blocking read loop on an IO thread that reports 0 or -1 to the caller on the UI
 * thread.
 */
package app.messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.broadcast.ByteUtils;
import app.session.holder.DomainHolder;
import bluetooth.connection.Connection;
import app.session.command.AuthProto.AuthMessage;
import c.b.a.a.c0.command.ProtocolFrame.FrameMessage;
import c.b.a.a.c0.device.DeviceInfo;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Every protocol step is static and keeps its state on the Connection (key pair, session key,
 * address, auth state, common name). Only the timeout handler belongs to an instance, so each
 * instance times out one authentication on its own.
 */
public class AuthenticationHelper {

    private static final int MSG_AUTH_TIMEOUT = 1;
    /**
     * Built on the main looper, so handleMessage and removeMessages act on the same queue no
     * matter which thread arms or cancels the timeout.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_AUTH_TIMEOUT) {
                DsLogger.warn("AuthenticationHelper", "handleMessage", "MSG_AUTH_TIMEOUT");
                // The timeout message carries the caller's callback in msg.obj, so an expired
                // authentication reports -1 to the callback that armed it.
                notifyResult((Consumer<Integer>) msg.obj, -1);
            }
        }
    };

    /**
     * Replaces any key pair already on the connection, so the public key sent afterwards and the
     * one checked by verifyNonceHash are always the latest one.
     */
    public static boolean generateLocalNonce(Connection connection) {
        KeyPair localKeyPair = SecurityHelper.getInstance().generateKeyPair();
        if (localKeyPair == null) {
            DsLogger.error("AuthenticationHelper", "createLocalNonce", "Fail to generateKeyPair");
            return false;
        }
        connection.setLocalKeyPair(localKeyPair);
        return true;
    }

    /**
     * The peer key comes from the message's getNonce field. The method returns false when
     * either key is missing or ECDH yields nothing.
     */
    public static boolean computeSharedSecret(Connection connection, AuthMessage authMessage) {
        // The initiator reaches this from type 2 and the responder from type 1, so both sides use
        // their own private key with the peer's nonce.
        KeyPair localKeyPair = connection.getLocalKeyPair();
        byte[] rawKey = authMessage.getNonce().toByteArray();

        // The nonce bytes are the peer's encoded public key; a null parse result sends this down
        // the missing-keypair path.
        PublicKey remotePublicKey = SecurityHelper.getInstance().parsePublicKey(rawKey);

        String errorMessage = null;
        if (localKeyPair == null || rawKey == null || remotePublicKey == null) {
            errorMessage = "Missing keypair";
        } else {
            byte[] secret = SecurityHelper.ecdhSecret(localKeyPair.getPrivate(), remotePublicKey);
            if (secret != null) {
                // Stores the ECDH output as the connection's session key; the session key is not
                // replaced when this returns false.
                connection.setSessionKey(secret);
                return true;
            } else {
                errorMessage = "ecdh fail";
            }
        }

        DsLogger.error("AuthenticationHelper", "getLocalKeyPair", errorMessage);
        return false;
    }

    public static byte[] getLocalAddress() {
        byte[] address = ByteUtils.macToBytes(DomainHolder.getLocalDevice().address);
        // A result of any length other than 6 becomes null, and sendInitiate or sendInitiateReply
        // then refuses to send.
        return address.length != 6 ? null : address;
    }

    /**
     * Returns null before generateLocalNonce has run, which makes the send methods reject their
     * parameters.
     */
    public static byte[] getLocalPublicKey(Connection connection) {
        KeyPair localKeyPair = connection.getLocalKeyPair();
        return localKeyPair != null ? localKeyPair.getPublic().getEncoded() : null;
    }

    /**
     * Produces the value the peer checks in verifyNonceHash. For example, a 32-byte SHA-256 of the
     * peer's nonce is cut to its bytes 0 to 5, and those 6 bytes go into the nonceHash field.
     */
    private static byte[] getRemoteNonceHash(AuthMessage authMessage) {
        byte[] rawKey = authMessage.getNonce().toByteArray();
        byte[] hash = SecurityHelper.sha256(rawKey);

        if (hash.length < 6) {
            DsLogger.warn("AuthenticationHelper", "getRemoteNonceHash", "invalid hash size " + hash.length);
            return null;
        }
        return Arrays.copyOfRange(hash, 0, 6);
    }

    /**
     * Initiator entry point. Auth state 1 is set only after type 1 has been written, so a failed
     * write leaves the state unchanged.
     */
    public static boolean initiate(Connection connection) {
        if (!generateLocalNonce(connection)) {
            return false;
        }

        if (!sendInitiate(connection, getLocalAddress(), getLocalPublicKey(connection))) {
            return false;
        }
        connection.setAuthState(1);
        DsLogger.info("AuthenticationHelper", "initiate", "AUTH_INITIATE has been sent. wait for AUTH_INITIATE_REPLY");
        return true;
    }

    /**
     * Header 0 is the only header that parseAuthCommand accepts, so both directions of the
     * exchange share this framing.
     */
    public static FrameMessage makeAuthCommandPacket(byte[] command) {
        byte[] encrypted = SecurityHelper.encryptWithUserKey(command);
        if (encrypted == null) {
            DsLogger.debug("AuthenticationHelper", "makeAuthCommandPacket", "fail to encrypt");
            return null;
        }
        final FrameMessage.Builder builder = FrameMessage.newBuilder();
        builder.setHeader(0);
        builder.setPayload(ByteString.copyFrom(encrypted));
        return builder.build();
    }

    /**
     * Responder side of type 1. The address check runs before key generation, so an unknown device
     * costs no key pair. The reply echoes the hash of the initiator's nonce and carries this
     * side's fresh public key.
     */
    private static boolean onReceiveAuthInitiate(Connection connection, AuthMessage authMessage) {
        if (verifyAddress(connection, authMessage) && generateLocalNonce(connection)
                && computeSharedSecret(connection, authMessage)) {
            DsLogger.info("AuthenticationHelper", "onReceiveAuthInitiate",
                    "Received AUTH_INITIATE and send AUTH_INITIATE_REPLY ");
            return sendInitiateReply(connection, getLocalAddress(), getLocalPublicKey(connection),
                    getRemoteNonceHash(authMessage));
        } else {
            DsLogger.error("AuthenticationHelper", "onReceiveAuthInitiate", "Fail to authenticate");
            return false;
        }
    }

    private static boolean onReceiveAuthInitiateReply(Connection connection, AuthMessage authMessage) {
        // Initiator side of type 2. The nonce hash proves the peer received this side's type 1,
        // and only then is the peer's nonce used for the session key.
        if (verifyAddress(connection, authMessage) && verifyNonceHash(connection, authMessage) &&
                computeSharedSecret(connection, authMessage)) {
            DsLogger.info("AuthenticationHelper", "onReceiveAuthInitiateReply",
                    "Received AUTH_INITIATE_REPLY. mark as complete and send AUTH_REPLY");
            // Marked complete before type 3 is sent, so a failed send still leaves auth state 3
            // even though the method returns false.
            connection.setAuthState(3);

            // Returns the hash of the responder's nonce so that the responder can confirm its type
            // 2 arrived.
            return sendReply(connection, getRemoteNonceHash(authMessage));
        } else {
            DsLogger.error("AuthenticationHelper", "onReceiveAuthInitiate", "Fail to authenticate");
            return false;
        }
    }

    /**
     * Responder side of type 3. No address or key work remains here, because both were done when
     * type 1 arrived.
     */
    private static boolean onReceiveAuthReply(Connection connection, AuthMessage authMessage) {
        boolean nonceHash = verifyNonceHash(connection, authMessage);
        if (!nonceHash) {
            DsLogger.warn("AuthenticationHelper", "onReceiveAuthReply", "Fail to authenticate");
            return false;
        }
        DsLogger.info("AuthenticationHelper", "onReceiveAuthReply", "Received AUTH_REPLY. mark as complete");
        connection.setAuthState(3);
        return true;
    }

    // returns 0 when complete, 1 to keep reading, -1 on failure
    private static int onReceiveCommandPacket(Connection connection, FrameMessage frame) {
        // A frame that cannot be decrypted or parsed fails without sending a failure message,
        // since the peer's message type is unknown.
        AuthMessage authMessage = parseAuthCommand(frame);
        if (authMessage == null) {
            return -1;
        }
        // A peer that failed sends result -1, so this side stops without answering and the loop
        // closes the connection.
        if (authMessage.getResult() == -1) {
            DsLogger.warn("AuthenticationHelper", "onReceiveCommandPacket", "Result fail from " + connection.toString());
            return -1;
        }
        int res = 0;

        switch (authMessage.getType()) {
            case 1:
                // receive AUTH_INITIATE and send AUTH_INITIATE_REPLY
                if (authMessage.getNameCount() > 0) {
                    connection.setCommonName(authMessage.getName(0));
                }
                // Type 1 returns 1 rather than 0 because the responder must keep reading until
                // type 3 arrives.
                res = onReceiveAuthInitiate(connection, authMessage) ? 1 : -1;
                break;
            case 2:
                // receive AUTH_INITIATE_REPLY and send AUTH_REPLY
                res = onReceiveAuthInitiateReply(connection, authMessage) ? 0 : -1;
                break;
            case 3:
                // receive AUTH_REPLY
                res = onReceiveAuthReply(connection, authMessage) ? 0 : -1;
                break;
            default:
                res = -1;
                DsLogger.warn("AuthenticationHelper", "onReceiveCommandPacket", "Unknown command " + authMessage.getType());
                break;
        }

        // The failure message echoes the received type with result -1, which the peer's own result
        // check turns into -1.
        if (res == -1) {
            sendFailure(connection, authMessage.getType());
        }

        return res;
    }

    public static AuthMessage parseAuthCommand(FrameMessage command) {
        // Rejects any header other than 0 before decrypting, so frames with another header never
        // reach the user-key decryption.
        if (command.getHeader() != 0) {
            DsLogger.warn("AuthenticationHelper", "parseAuthCommand", "Invalid Auth Handler ID " +
                    command.getHeader());
            return null;
        }
        byte[] plain = SecurityHelper.decryptWithUserKey(command.getPayload().toByteArray());

        if (plain == null) {
            DsLogger.warn("AuthenticationHelper", "parseAuthCommand", "userKeyDecrypt fail");
            return null;
        }
        AuthMessage parseCommand = null;
        try {
            // A protobuf parse error is logged and becomes null, and the caller turns null into
            // -1.
            parseCommand = AuthMessage.parseFrom(plain);
        } catch (InvalidProtocolBufferException exception) {
            DsLogger.error("AuthenticationHelper", "parseAuthCommand", exception.getMessage());
            parseCommand = null;
        }
        return parseCommand;
    }

    /**
     * The callback's result controls the loop: 0 ends reading, 1 reads the next frame, and any
     * other value closes the connection. A missing stream, a null frame (end of stream) or an
     * IOException ends reading without calling the callback, so only the timeout reports such
     * cases.
     */
    public static void receiveAuthCommand(Connection connection, Function<FrameMessage, Integer> function) {
        // Runs on an IO thread because parseDelimitedFrom blocks until a whole length-prefixed
        // frame or end of stream arrives.
        ExecutorUtil.executeOnIO(() -> {
            try {
                while (true) {
                    // The stream is fetched again on each pass, so a stream cleared while reading
                    // makes the next pass stop.
                    InputStream inputStream = connection.getInputStream();
                    String msg = null;
                    if (inputStream == null) {
                        msg = "inputStream is not set";
                    } else {
                        FrameMessage command = FrameMessage.parseDelimitedFrom(inputStream);

                        if (command != null) {
                            int result = function.apply(command);

                            if (result == 0) {
                                DsLogger.debug("AuthenticationHelper", "receiveAuthCommand", "complete");
                                return;
                            } else if (result != 1) {
                                DsLogger.warn("AuthenticationHelper", "receiveAuthCommand", "error occurred, close connection");
                                connection.close();
                                return;
                            }

                            DsLogger.debug("AuthenticationHelper", "receiveAuthCommand", "continue to read");
                            continue;
                        } else {
                            msg = "parseDelimitedFrom fail";
                        }
                    }
                    DsLogger.warn("AuthenticationHelper", "receiveAuthCommand", msg);
                    return;
                }
            } catch (IOException e) {
                DsLogger.warn("AuthenticationHelper", "receiveAuthCommand", "read IOException : " + e.getMessage());
            }
        });
    }

    /**
     * Encrypts and frames the payload, then writes it length-prefixed so the peer's
     * parseDelimitedFrom can split frames. A missing output stream or a failed encryption returns
     * false without writing.
     */
    private static boolean sendBytes(Connection connection, byte[] payload) {
        OutputStream os = connection.getOutputStream();

        if (os != null) {
            FrameMessage frame = makeAuthCommandPacket(payload);
            if (frame != null) {
                try {
                    DsLogger.debug("AuthenticationHelper", "send", "size=" + frame.getSerializedSize());
                    frame.writeDelimitedTo(os);
                    return true;
                } catch (IOException exception) {
                    DsLogger.warn("AuthenticationHelper", "send", exception.getMessage());
                    return false;
                }
            } else {
                DsLogger.warn("AuthenticationHelper", "send", "fail to make Auth command packet");
                return false;
            }
        }
        return false;
    }

    /**
     * Best effort: the result of sendBytes is ignored, and the local failure is reported to the
     * caller either way.
     */
    public static void sendFailure(Connection connection, int type) {
        DsLogger.info("AuthenticationHelper", "sendFailure", "command " + type);
        AuthMessage.Builder b = AuthMessage.newBuilder();
        b.setResult(-1);
        b.setType(type);

        sendBytes(connection, b.build().toByteArray());
    }

    /**
     * Sends type 1. The common name is added only when one is set, and the responder stores it
     * from the first name entry.
     */
    private static boolean sendInitiate(Connection connection, byte[] address, byte[] publicKey) {
        if (address == null || publicKey == null) {
            DsLogger.warn("AuthenticationHelper", "sendInitiate", "Invalid param");
            return false;
        }
        DsLogger.info("AuthenticationHelper", "sendInitiate",
                DsLogger.maskMac(connection.getAddress()) + ", address_len=" + address.length + ", nonce_len=" + publicKey.length);
        AuthMessage.Builder b = AuthMessage.newBuilder();
        b.setType(1);
        b.setAddress(ByteString.copyFrom(address));
        b.setNonce(ByteString.copyFrom(publicKey));
        if (connection.getCommonName() != null) {
            b.addName(connection.getCommonName());
        }
        return sendBytes(connection, b.build().toByteArray());
    }

    /**
     * The hash is over the initiator's nonce, and localNonce is this side's public key, which the
     * initiator uses for ECDH.
     */
    private static boolean sendInitiateReply(Connection connection, byte[] address, byte[] localNonce, byte[] remoteNonceHash) {
        if (address == null || localNonce == null || remoteNonceHash == null) {
            DsLogger.warn("AuthenticationHelper", "sendInitiateReply", "Invalid param");
            return false;
        }
        DsLogger.info("AuthenticationHelper", "sendInitiateReply",
                DsLogger.maskMac(connection.getAddress()) + ", address_len=" + address.length + ", nonce_len=" + localNonce.length + ", hash_len=" + remoteNonceHash.length);
        AuthMessage.Builder b = AuthMessage.newBuilder();
        b.setType(2);
        b.setResult(0);
        b.setAddress(ByteString.copyFrom(address));
        b.setNonce(ByteString.copyFrom(localNonce));
        b.setNonceHash(ByteString.copyFrom(remoteNonceHash));

        return sendBytes(connection, b.build().toByteArray());
    }

    /**
     * Type 3 carries no address or nonce, only the hash of the responder's nonce.
     */
    private static boolean sendReply(Connection connection, byte[] remoteNonceHash) {
        if (remoteNonceHash == null) {
            DsLogger.warn("AuthenticationHelper", "sendInitiateReply", "Invalid hash");
            return false;
        }
        DsLogger.info("AuthenticationHelper", "sendReply", DsLogger.maskMac(connection.getAddress()) + ", hash_len=" + remoteNonceHash.length);

        AuthMessage.Builder b = AuthMessage.newBuilder();
        b.setType(3);
        b.setResult(0);
        b.setNonceHash(ByteString.copyFrom(remoteNonceHash));

        return sendBytes(connection, b.build().toByteArray());
    }

    /**
     * Converts the raw address bytes to colon-separated hex and accepts only a device known to
     * DomainHolder. Storing the address here is how a responder connection, which starts with no
     * address, learns its peer.
     */
    public static boolean verifyAddress(Connection connection, AuthMessage authMessage) {
        String address = ByteUtils.toColonHex(authMessage.getAddress().toByteArray());
        DeviceInfo mobile = DomainHolder.getMobile(address);
        if (mobile == null) {
            DsLogger.warn("AuthenticationHelper", "verifyAddress", "Unknown device " + DsLogger.maskMac(address));
            return false;
        }
        connection.setAddress(address);
        return true;
    }

    private static boolean verifyNonceHash(Connection connection, AuthMessage authMessage) {
        KeyPair localKeyPair = connection.getLocalKeyPair();
        if (localKeyPair == null) {
            DsLogger.error("AuthenticationHelper", "verifyNonceHash", "Missing local nonce (keyPair)");
            return false;
        }
        // Hashes this side's current public key, so a key regenerated after sending would not
        // match the echoed hash.
        byte[] nonce = localKeyPair.getPublic().getEncoded();
        byte[] hash = SecurityHelper.sha256(nonce);
        if (hash.length < 6) {
            DsLogger.warn("AuthenticationHelper", "verifyNonceHash", "invalid hash size " + hash.length);
            return false;
        }
        // The echoed hash must be exactly these 6 bytes; a shorter or longer field fails the
        // comparison.
        if (!Arrays.equals(Arrays.copyOfRange(hash, 0, 6), authMessage.getNonceHash().toByteArray())) {
            DsLogger.error("AuthenticationHelper", "verifyNonceHash", "nonce hash mismatch");
            return false;
        }
        return true;
    }

    /**
     * Cancels any pending timeout before it posts the result, so a success or failure reported in
     * time is not followed by a timeout -1 from this handler.
     */
    private void notifyResult(Consumer<Integer> onAuthResult, int result) {
        timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        ExecutorUtil.runOnUiThread(() -> onAuthResult.accept(result));
    }

    /**
     * A connection that has an address starts as initiator; one without an address only listens
     * for type 1. Initiation failure reports -1 right away and arms neither the timeout nor the
     * reader.
     */
    public void startAuthentication(Connection connection, Consumer<Integer> onAuthResult) {
        if (connection.getAddress() != null) {
            if (!initiate(connection)) {
                DsLogger.warn("AuthenticationHelper", "startAuthentication", "initiation fail");
                notifyResult(onAuthResult, -1);
                return;
            }
        } else {
            DsLogger.info("AuthenticationHelper", "startAuthentication", "wait for AUTH_INITIATE ");
        }

        // set timeout message
        timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        // Clears any earlier timeout from this instance before it arms a new one for 10000 ms, so
        // one instance has only one pending timeout.
        Message msg = timeoutHandler.obtainMessage(MSG_AUTH_TIMEOUT);
        msg.obj = onAuthResult;
        timeoutHandler.sendMessageDelayed(msg, 10000);

        // Result 1 reports nothing and keeps reading; 0 and -1 end the exchange through
        // notifyResult.
        receiveAuthCommand(connection, frame -> {
            int result = onReceiveCommandPacket(connection, frame);
            if (result == 0) {
                notifyResult(onAuthResult, 0);
            } else if (result == -1) {
                notifyResult(onAuthResult, -1);
            }
            return result;
        });
    }
}
