/*
 * Mutable per-address state for one Bluetooth device: HFP and A2DP status, volume, wear, SPP and
 * auto-switch settings. DeviceAdvert's config constructor reads it to build an advert. Two setters
 * take integer codes instead of booleans and map them as described on each.
 */
package c.b.a.a.c0.device;

import app.log.DsLogger;

/**
 * 蓝牙设备动静态信息配置
 */
public class DeviceConfig {

    public String address;              // MAC地址

    public int volume;                  // 音量
    public int hfp;                     // HFP 状态
    public int a2dp;                    // A2DP 状态

    /**
     * Separate from sppConnectable; no method here changes it.
     */
    public boolean sppConnected;        // 是否为SPP已连接
    public boolean wearing;             // 佩戴状态
    public boolean sppConnectable;      // 设备是否可SPP连接
    public boolean autoSwitch;          // true-自动切换耳机

    /**
     * 创建配置对象
     *
     * @param address 蓝牙地址
     */
    public DeviceConfig(String address) {
        this.address = address;
    }

    public int getVolume() {
        return volume;
    }

    public boolean isAutoSwitch() {
        return autoSwitch;
    }

    /**
     * True when either profile state is nonzero, e.g. a2dp 4 with hfp 0.
     */
    public boolean hasAnyProfile() {
        return a2dp != 0 || hfp != 0;
    }

    public boolean isSppConnectable() {
        return sppConnectable;
    }

    public boolean isWearing() {
        return wearing;
    }

    public void setAutoSwitch(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    /**
     * Codes 0 and 1 set true, 2 and above set false, and -1 leaves the value unchanged. Other
     * negatives such as -2 also set true.
     */
    public void setSppConnectable(int type) {
        if (type == -1) return;          // -1 时不更新
        sppConnectable = type < 2;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    /**
     * Code 1 sets true and codes 2 to 4 set false. Code 0 and any value outside 0..4 leave the
     * flag unchanged.
     */
    public void setWearing(int wearing) {
        switch (wearing) {
            case 0:
                break;
            case 1:
                this.wearing = true;
                break;
            case 2:
            case 3:
            case 4:
                this.wearing = false;
                break;
        }
    }

    @Override
    public String toString() {
        return "CD{" + DsLogger.maskMac(address) +
                ", a2dp=" + a2dp +
                ", hfp=" + hfp +
                ", sppConnected=" + sppConnected +
                ", volume=" + volume +
                ", wearing=" + wearing +
                ", autoSwitch=" + autoSwitch +
                ", sppConnectable=" + sppConnectable +
                '}';
    }
}
