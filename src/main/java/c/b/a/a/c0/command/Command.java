/*
 * Represents one command exchanged with a Bluetooth device and converts it to and from protocol
 * frames. Incoming frames go through parsePlain or parseEncrypted. These read the frame payload as
 * a CommandMessage, decrypting it with the session key first in the encrypted case, and copy
 * header and extra from the frame. Outgoing commands go the other way: toPacket serializes code,
 * type and payload, buildUnencrypted or buildEncrypted wraps those bytes, and buildPacket adds
 * sequence, header and extra. Every failure path logs and returns null, so callers must check the
 * result.
 */
package c.b.a.a.c0.command;

import android.os.SystemClock;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import app.broadcast.ByteUtils;
import app.broadcast.CipherUtil;
import app.log.DsLogger;

/**
 * 指令帧
 */
public class Command {

    /**
     * Incremented by markRetry; isRetryable permits another attempt only while this is below 2.
     */
    public int retryCount;
    /**
     * Elapsed-realtime milliseconds since boot, the same clock canRetryNow reads. Only the
     * no-argument constructor sets it; the other constructors leave it at 0.
     */
    public long sentAt;
    public int commandCode;
    public int type;
    public byte[] payload;
    public String address;
    /**
     * Copied from an incoming frame's header and written back into outgoing frames by buildPacket.
     */
    public int header;
    public byte[] extra;        // 附加信息

    public Command() {
        sentAt = SystemClock.elapsedRealtime();
    }

    /**
     * Code, type and payload come from the decoded message, while header and extra come from the
     * enclosing frame.
     */
    public Command(String address, int header, CommandProto.CommandMessage packet, byte[] extra) {
        this.address = address;
        this.header = header;
        this.commandCode = packet.getCode();
        this.type = packet.getType();
        this.payload = packet.getPayload().toByteArray();
        this.extra = extra;
    }

    /**
     * Keeps only code, type and payload; address, header, extra and sentAt keep their defaults.
     */
    public Command(CommandProto.CommandMessage commandPacket) {
        commandCode = commandPacket.getCode();
        type = commandPacket.getType();
        payload = commandPacket.getPayload().toByteArray();
    }

    /**
     * 创建明文指令
     * @param deviceAddress 蓝牙地址
     * @param frame 协议帧
     * @return 指令
     */
    public static Command parsePlain(String deviceAddress, ProtocolFrame.FrameMessage frame) {
        // In plain mode the frame payload is the serialized CommandMessage itself.
        final byte[] bytes = frame.getPayload().toByteArray();
        CommandProto.CommandMessage proto;
        try {
            proto = CommandProto.CommandMessage.parseFrom(bytes);
        } catch (InvalidProtocolBufferException e) {
            DsLogger.warn("Command", "decodePacket", e.getMessage());
            return null;
        }
        return new Command(deviceAddress, frame.getHeader(), proto, frame.getExtra().toByteArray());
    }


    /**
     * 创建密文指令，需要密钥对指令进行解密
     * @param deviceAddress 蓝牙地址
     * @param frame 协议帧
     * @param sessionKey 密钥
     * @return 指令
     */
    public static Command parseEncrypted(String deviceAddress, ProtocolFrame.FrameMessage frame, byte[] sessionKey) {
        // Without an address or key no Command is built; the frame itself is not null-checked.
        if (deviceAddress == null || sessionKey == null) {
            DsLogger.warn("Command", "decodePacket", "address or sessionKey is not set");
            return null;
        }
        final byte[] temp = frame.getPayload().toByteArray();
        final byte[] clear = CipherUtil.sessionKeyDecrypt(temp, sessionKey);
        // A null result from sessionKeyDecrypt is treated as a failed decryption.
        if (clear == null) {
            DsLogger.debug("Command", "decodePacket", "fail to decrypt");
            return null;
        }
        CommandProto.CommandMessage proto;
        try {
            proto = CommandProto.CommandMessage.parseFrom(clear);
        } catch (InvalidProtocolBufferException e) {
            DsLogger.warn("Command", "decodePacket", e.getMessage());
            return null;
        }
        return new Command(deviceAddress, frame.getHeader(), proto, frame.getExtra().toByteArray());
    }

    /**
     * flag becomes the frame sequence. When extra is null the frame's extra field stays at the
     * protobuf default.
     */
    public static ProtocolFrame.FrameMessage buildPacket(int flag, Command command, byte[] data) {
        ProtocolFrame.FrameMessage.Builder proto = ProtocolFrame.FrameMessage.newBuilder();
        proto.setSequence(flag);
        proto.setHeader(command.header);
        proto.setPayload(ByteString.copyFrom(data));
        if (command.extra != null) {
            proto.setExtra(ByteString.copyFrom(command.extra));
        }
        return proto.build();
    }

    public static ProtocolFrame.FrameMessage buildUnencrypted(int flag, Command payload){
        // The serialized command goes into the frame payload unchanged.
        return buildPacket(flag, payload, payload.toPacket().toByteArray());
    }

    public static ProtocolFrame.FrameMessage buildEncrypted(int flag, Command payload, byte[] sessionKey){
        byte[] bytes = payload.toPacket().toByteArray();
        // Only the inner CommandMessage bytes are encrypted; sequence, header and extra stay in
        // clear in the outer frame.
        byte[] secure = CipherUtil.sessionKeyEncrypt(bytes, sessionKey);
        if (secure == null) {
            DsLogger.debug("Command", "makeCommandPacket", "fail to encrypt");
            return null;
        }
        return buildPacket(flag, payload, secure);
    }

    /**
     * 记录重试
     */
    public void markRetry() {
        retryCount++;
    }

    public boolean canRetryNow() {
        return isRetryable(SystemClock.elapsedRealtime());
    }

    public boolean isRetryable(long now) {
        // Both limits must hold. With sentAt = 10000 and retryCount = 1, now = 15999 gives true,
        // but now = 16000 gives false. With retryCount = 2 the result is false at any time.
        return retryCount < 2 && now < (sentAt + 6000L);
    }

    public CommandProto.CommandMessage toPacket() {
        CommandProto.CommandMessage.Builder builder = CommandProto.CommandMessage.newBuilder();
        builder.setCode(commandCode);
        builder.setType(type);
        // A null payload leaves the message payload as the protobuf default.
        if (payload != null) {
            builder.setPayload(ByteString.copyFrom(payload));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        // The address is masked, and the payload is shown as its length plus a limited hex form,
        // so full bytes never reach the log.
        return "Command{" +
                "A='" + DsLogger.maskMac(address) +
                ", H=" + header +
                ", C=" + commandCode +
                ", T=" + type +
                ", P=" + (payload == null ? 0 : payload.length) + ":" + ByteUtils.bytesToHexLimited(payload, 2) +
                '}';
    }
}
