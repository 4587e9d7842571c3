/*
 * Holds the advertised state of a Bluetooth device and packs it into, or unpacks it from, a flags
 * byte plus one data byte. The config constructor copies HFP, A2DP, wear, SPP and volume state and
 * then calls buildPayload to encode them. The decode constructor reverses this from received flags
 * and data bytes. The static frameCounter is shared by every instance and advances on each
 * buildPayload call, stamping a 0..7 sequence into the data byte.
 */
package c.b.a.a.c0.device;

import app.broadcast.ByteUtils;

/**
 * 设备广播字段
 */
public class DeviceAdvert {

    public byte[] data;                 //1字节附加数据，用于传输
    public byte flags;                  //8位标志（0x40:SPP可连接 0x20:佩戴状态）
    /**
     * Final and set by every constructor, derived from the address except when decoding, where the
     * received code is taken as is.
     */
    public final short addressChecksum;        //地址校验码，2字节

    public String address;
    public int hfp;                     // HFP 状态
    public int a2dp;                    // A2DP 状态
    public int volume;                  // 音量
    public boolean wearing;             // 佩戴状态
    public boolean sppConnectable;      // 是否可SPP连接
    public boolean isWatchSupported;    // true-支持Watch，false-不支持Watch

    /**
     * Static, so it is shared by all instances. buildPayload increments it before use, so the
     * first frame encoded gets 1.
     */
    public static int frameCounter;     // 0~7帧

    /**
     * 由设备配置生成广播
     *
     * @param config 设备配置
     */
    public DeviceAdvert(DeviceConfig config) {
        address = config.address;
        addressChecksum = ByteUtils.bluetoothChecksum(address);
        hfp = config.hfp;
        a2dp = config.a2dp;
        // Forces bit7 of the data byte on for adverts built locally.
        isWatchSupported = true;
        sppConnectable = config.isSppConnectable();
        wearing = config.isWearing();
        volume = config.getVolume();
        // Must run after every field above is set, because it reads them to produce flags and
        // data.
        buildPayload();
    }

    /**
     * 创建广播对象
     *
     * @param address MAC地址
     */
    public DeviceAdvert(String address) {
        // flags and data are not built here: flags stays 0 and data null until buildPayload is
        // called.
        this.address = address;
        addressChecksum = ByteUtils.bluetoothChecksum(address);
        isWatchSupported = true;
    }

    /**
     * Decodes a received advert. address stays null and only the first byte of data is read; the
     * array itself is not stored.
     */
    public DeviceAdvert(short addrCode, byte flags, byte[] data) {
        this.addressChecksum = addrCode;
        this.flags = flags;
        // Bits keep their positions. For example, flags 0x67 yields hfp 3, a2dp 4 (not 1),
        // sppConnectable true and wearing true.
        this.hfp = flags & 0x03;                     // bit0-1: HFP
        this.a2dp = flags & 0x04;                    // bit2: A2DP
        this.sppConnectable = (flags & 0x40) != 0;   // bit6: 是否可SPP连接
        this.wearing = (flags & 0x20) != 0;          // bit5: true-佩戴状态 false-未佩戴状态

        // Null or empty data leaves volume at 0 and isWatchSupported false; the frame counter bits
        // are never read.
        if (data != null && data.length > 0) {
            // For example, data[0] = 0xB7 gives volume 7*10 = 70 and isWatchSupported true.
            volume = (data[0] & 0x0F) * 10;
            isWatchSupported = (data[0] & 0x80) != 0;    // true-支持Watch, false-不支持Watch
        }

    }

    public int getA2dp() {
        return a2dp;
    }

    public byte[] getData() {
        return data;
    }

    public short getAddressChecksum() {
        return addressChecksum;
    }

    public byte getFlags() {
        return flags;
    }

    public String getAddress() {
        return address;
    }

    public int getHfp() {
        return hfp;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isSppConnectable() {
        // Reads flags rather than the field, so on a config-built advert it matches only after
        // buildPayload has run.
        return (flags & 0x40) != 0;
    }

    public boolean isWatchSupported() {
        return isWatchSupported;
    }

    public boolean isWearing() {
        return (flags & 0x20) != 0;
    }

    public void setA2dp(int a2dp) {
        this.a2dp = a2dp;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setHfp(int hfp) {
        this.hfp = hfp;
    }

    public final void buildPayload() {
        // flags（8位标志）
        flags = (byte) ((hfp | a2dp) & 0xFF);   // bit0-1:HFP bit2:A2DP
        if (wearing) {
            flags |= 0x20;                      // bit5:是否佩戴 true-佩戴
        }
        if (sppConnectable) {
            flags |= 0x40;                      // bit6:是否可SPP连接 true-SPP可连接
        }
        //附加数据
        frameCounter++;
        // The counter runs 1..7, then 0, 1, and so on, so it always fits the 3-bit field.
        if (frameCounter > 7) {
            frameCounter = 0;
        }
        byte dat = (byte) (frameCounter << 4 & 0x70);           // bit4-6: 帧序（0~7）
        // For example, counter 3, volume 55 and watch support give 0x30 | 0x05 | 0x80 = 0xB5.
        // Volume 160 gives 16 & 0x0F = 0.
        dat = (byte) (dat | (volume / 10 & 0x0F));     // bit0～bit3为音量/10，最大15
        if (isWatchSupported) {
            dat = (byte) (dat | 0x80);         // bit7: 支持Watch
        }
        // A new one-byte array is made on every call, so a previously returned data array is not
        // changed.
        data = new byte[1];
        data[0] = dat;
    }

    @Override
    public String toString() {
        return "AD{" +
                "adv=" + addressChecksum +
                "/" + ByteUtils.byteToHex(flags) +
                ", a2dp=" + a2dp +
                ", hfp=" + hfp +
                ", wearing=" + wearing +
                ", sppConnectable=" + sppConnectable +
                ", isWatchSupported=" + isWatchSupported +
                '}';
    }
}
