/*
 * Describes a phone, tablet, watch or earbuds device in a session: address, short address code,
 * type, form factor, token, protocol context and a map of profile entries. Each constructor starts
 * the map with one entry through resetEntries. getDisplayName and getDescription scan those
 * entries for the first non-empty secondary or primary name. equals and hashCode use only the
 * address, so instances with the same address count as one device in hash collections.
 * replaceContext keeps the old context in prevContext.
 */
package c.b.a.a.c0.device;

import app.broadcast.ByteUtils;
import app.log.DsLogger;
import app.session.event.ProtocolContext;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 蓝牙设备(配件/手表/手机/平板) 动态信息
 */
public class DeviceInfo {
    /**
     * Printed after '#' in the phone/tablet/watch form of toString.
     */
    public int seq;                 // 序列号
    public long timestamp;          // 时间戳
    public byte[] rawBytes;         // 设备元数据

    public short addressCode;       // 地址短码
    /**
     * Only the local-session constructor computes this; the other constructors leave it 0.
     */
    public short addressChecksum;          // 地址校验码

    public int deviceType = 1;      // 1:手机/平板/手表, 3:耳机
    public int formFactor = 101;    // 0x65手机, 0x66平板, 0x67手表
    public String address;          // 蓝牙地址(完整)
    public String token;            // 会话令牌
    public String name;             // 名称
    public String model;            // 设备描述

    public int state = 2;           // 状态
    public int mode = -1;           // 模式
    public ProtocolContext context;            // 协议上下文
    public ProtocolContext prevContext;        // 上一次协议上下文

    /**
     * Keyed by each entry's UTF-8 text, so entries with equal text replace one another. A
     * name-only entry has the key "".
     */
    public final ConcurrentHashMap<String, ProfileEntry> entries = new ConcurrentHashMap<>(8);

    public DeviceInfo() {
        // Non-null so that equals and hashCode work on a default instance.
        address = "";
        addressCode = 0;
    }

    /**
     * 本地会话设备信息
     */
    public DeviceInfo(String address, String entryName, String name, int type, int formFactor, int mode) {
        // entryName fills both names of one entry that has no bytes.
        this.address = address;
        this.name = name;
        this.addressChecksum = ByteUtils.bluetoothChecksum(address);
        this.addressCode = ByteUtils.macToShort(address);
        this.deviceType = type;
        this.formFactor = formFactor;
        this.mode = mode;
        resetEntries(new ProfileEntry(entryName));
    }

    /**
     * 创建远端连接设备信息
     */
    public DeviceInfo(String address, String primary, String secondary, String model, int formFactor, byte[] bytes) {
        // deviceType is always 1. The name field stays null.
        // bytes must not be null, because the UTF-8 String constructor throws on null.
        this.address = address;
        this.addressCode = ByteUtils.macToShort(address);
        this.model = model;
        this.deviceType = 1;
        this.formFactor = formFactor;
        resetEntries(new ProfileEntry(bytes, primary, secondary));
    }

    public void addEntry(ProfileEntry entry) {
        // put replaces any existing entry whose text is equal.
        entries.put(entry.getText(), entry);
    }

    public int getContextType(){
        if (context == null) return 0;
        // context.ds values 20, 21 and 22 map to 1, 2 and 3; any other value, or no context, gives
        // 0.
        return switch (context.ds) {
            case 20 -> 1;
            case 21 -> 2;
            case 22 -> 3;
            default -> 0;
        };
    }

    public String getDisplayName(){
        // 返回第一个非空的entry字段
        for (ProfileEntry entry : entries.values()) {
            String charSequence = entry.getSecondary();
            if (!charSequence.isEmpty()) {
                return charSequence;
            }
        }
        return "";
    }

    public String getDescription(){
        for (ProfileEntry entry : entries.values()) {
            String name = entry.getPrimary();
            if (!name.isEmpty()) {
                return name;
            }
        }
        return "";
    }

    public boolean isWearing(){
        if (context == null) return false;
        // Wearing is derived from the current context's services, not from a stored flag.
        return context.hasServices();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DeviceInfo)) return false;
        // Requires this instance's address to be non-null.
        return address.equals(((DeviceInfo) obj).address);
    }

    public void resetEntries(ProfileEntry entry) {
        // Clearing first leaves exactly one entry.
        entries.clear();
        addEntry(entry);
    }

    public boolean hasToken() {
        return token != null;
    }

    public void replaceContext(ProtocolContext context) {
        // The old context moves to prevContext even when it is null.
        this.prevContext = this.context;
        this.context = context;
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        // deviceType values other than 1 and 3 produce an empty string, and an unrecognized
        // formFactor appends no type prefix.
        switch (deviceType){
            case 1:{
                switch (formFactor){
                    case 0x65:
                        sb.append("PHONE{");
                        break;
                    case 0x66:
                        sb.append("TABLET{");
                        break;
                    case 0x67:
                        sb.append("WATCH{");
                        break;
                }
                sb.append(DsLogger.maskMac(address));
                if (context != null) {
                    sb.append(", ").append(context.toString());
                } else {
                    sb.append(", Ctx={lost}");
                }
                sb.append(", #").append(seq);
                sb.append(", ").append(DsLogger.maskMac(name));
                sb.append(", ").append(DsLogger.maskText(getDescription()));
                sb.append(", ").append(DsLogger.maskText(getDisplayName()));
                sb.append(", ").append(timestamp);
                sb.append("}");
                break;
            }

            case 3:{
                sb.append("BUDS{");
                sb.append(DsLogger.maskMac(address));
                // For earbuds, "Ctx={lost}" depends on rawBytes, not on context.
                if (rawBytes == null) {
                    sb.append(", Ctx={lost}");
                }
                sb.append(", state:").append(state);
                sb.append(", ");
                sb.append(DsLogger.maskText(getDescription()));
                sb.append(", ");
                sb.append(DsLogger.maskMac(name));
                sb.append("}");
                break;
            }
            default:
                break;
        }
        return sb.toString();
    }

    public static class ProfileEntry {

        /**
         * Shared by every name-only entry; decoding it gives empty text.
         */
        public static final byte[] EMPTY_BYTES = new byte[0];

        public final byte[] bytes;
        public final String primary;   // 主名称
        public final String secondary; // 副名称
        public final String text;      // bytes 的 UTF-8 文本

        /**
         * primary and secondary are both set to name, so a single call serves both lookups.
         */
        public ProfileEntry(String name) {
            bytes = EMPTY_BYTES;
            text = new String(bytes, StandardCharsets.UTF_8);
            primary = name;
            secondary = name;
        }

        public ProfileEntry(byte[] bytes, String primary, String secondary) {
            this.bytes = bytes;
            text = new String(bytes, StandardCharsets.UTF_8);
            this.primary = primary;
            this.secondary = secondary;
        }

        public String getSecondary() {
            // Returns "" for null, so callers can call isEmpty directly.
            return secondary != null ? secondary : "";
        }

        public byte[] getBytes(){
            return bytes;
        }

        public String getText() {
            return text;
        }

        public String getPrimary() {
            return primary != null ? primary : "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ProfileEntry)) return false;
            // Compares text only, matching the key the owning map uses.
            return text.equals(((ProfileEntry) o).text);
        }

        @Override
        public int hashCode() {
            return text.hashCode();
        }
    }

}
