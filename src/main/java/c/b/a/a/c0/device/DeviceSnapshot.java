/*
 * Aggregates one device's runtime state: call mode, media state, multi-sound settings, connection
 * flags, protocol context, and per-address maps of device configs and adverts. Both constructors
 * create empty collections and empty strings so these fields start non-null. The address
 * constructor also derives addressCode through ByteUtils.macToShort, while the no-argument
 * constructor leaves address empty and addressCode 0.
 */
package c.b.a.a.c0.device;

import android.util.ArrayMap;

import app.broadcast.ByteUtils;
import app.session.event.ProtocolContext;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设备快照
 */
public class DeviceSnapshot {

    /**
     * Only bit 3 is interpreted here. For example, 0x0C makes isCmcOn true and 0x04 makes it
     * false.
     */
    public int networkState;                        // 设备标记（bit3 见 isCmcOn）
    public int level;
    public int screenState;
    public int attempts;
    public int multiSoundDeviceType;
    public int errors;
    public int mode;                                // 0 idle, 1 ringing, 2 off-hook, 3 VoIP, 4 PD call
    public int cmcCallState;
    public int mediaState = -1;                     // -1 unknown, 1 idle, 2 paused, 3 playing

    public boolean wearRequired;

    public boolean paired;
    public boolean multiSoundEnabled;
    public boolean connected;

    public String multiSoundApp;
    public String address;                          // MAC地址
    public String tag;
    public String parentDevice;
    public short addressCode;                       // 地址短码

    public ProtocolContext context;                 // 协议上下文
    public Map<String, DeviceConfig> configs;       // 蓝牙设备配置
    public Map<String, DeviceAdvert> entries;       // 蓝牙设备广播
    public Set<String> wearableConnectedDevices;
    public ArrayList<String> playingPackages;       // 历史列表

    public DeviceSnapshot(){
        // configs and entries use ArrayMap, which is not synchronized, whereas
        // wearableConnectedDevices is a concurrent set.
        configs = new ArrayMap<>();
        entries = new ArrayMap<>();
        wearableConnectedDevices = ConcurrentHashMap.newKeySet();
        multiSoundApp = "";
        // 5 is only the initial capacity; the list can grow past it.
        playingPackages = new ArrayList<>(5);
        address = "";
        tag = "";
        addressCode = 0;
    }

    public DeviceSnapshot(String address) {
        this.address = address;
        this.configs = new ArrayMap<>();
        this.entries = new ArrayMap<>();
        this.wearableConnectedDevices = ConcurrentHashMap.newKeySet();
        this.playingPackages = new ArrayList<>(5);
        this.multiSoundApp = "";
        this.tag = "";
        addressCode = ByteUtils.macToShort(address);
    }

    public ProtocolContext getContext(){
        return context;
    }

    public boolean isCmcOn() {
        // Example: networkState 0x09 & 0x08 = 0x08, so the result is true.
        return (networkState & 0x08) != 0;
    }

    public void setContext(ProtocolContext context) {
        this.context = context;
    }
}
