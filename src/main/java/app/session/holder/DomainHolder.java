/*
 * Keeps process-wide device state in one shared instance: four concurrent maps keyed by address
 * for mobiles, buds, auto-switch buds and known devices, plus a replaceable local device snapshot
 * and user config. Every static method reaches that instance through SingletonHolder. putBuds also
 * adds mode-1 buds to the auto-switch map, and removeBuds and clearMobilesAndBuds empty it along
 * with the buds map. The dump methods turn the state into log text with addresses, texts and
 * hashes masked.
 */
package app.session.holder;

import ble.packet.IrkUtil;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.broadcast.ByteUtils;
import app.log.DsLogger;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class DomainHolder {

    /**
     * The instance is built when this nested class is first initialized, which the JVM does once,
     * so all callers share it without locking.
     */
    public static final class SingletonHolder {

        public static final DomainHolder INSTANCE = new DomainHolder();

        public static DomainHolder getInstance() {

            return INSTANCE;
        }

    }

    /**
     * Replaced wholesale by setUserInfo and setLocalDevice; both start as empty objects.
     */
    public DomainConfig userInfo;
    public DeviceSnapshot localDevice;

    /**
     * Capacity 4 is only the starting size; the maps grow as needed.
     */
    public final ConcurrentMap<String, DeviceInfo> mobileDevices ;
    public final ConcurrentMap<String, DeviceInfo> budsDevices ;
    public final ConcurrentMap<String, DeviceInfo> autoSwitchBuds ;
    public final ConcurrentMap<String, DeviceInfo> knownDevices ;


    public DomainHolder() {

        this.mobileDevices = new ConcurrentHashMap<>(4);
        this.budsDevices = new ConcurrentHashMap<>(4);
        this.autoSwitchBuds = new ConcurrentHashMap<>(4);
        this.knownDevices = new ConcurrentHashMap<>(4);

        this.userInfo = new DomainConfig();
        this.localDevice = new DeviceSnapshot();
    }


    /**
     * Empty addresses are rejected, and putIfAbsent keeps any existing entry, so true means newly
     * added and a duplicate returns false.
     */
    public static boolean addKnownDevice(DeviceInfo device) {
        if(device.address.length() != 0
                && SingletonHolder.getInstance().knownDevices.putIfAbsent(device.address, device) == null) {
            return true;
        }

        return false;
    }

    /**
     * Known devices are kept.
     */
    public static void clearMobilesAndBuds() {
        SingletonHolder.getInstance().mobileDevices.clear();
        SingletonHolder.getInstance().autoSwitchBuds.clear();
        SingletonHolder.getInstance().budsDevices.clear();
    }

    public static void clearKnownDevices() {
        SingletonHolder.getInstance().knownDevices.clear();
    }

    /**
     * Lists buds with a counter from 0. Form factors 0x12D to 0x131 get labels and all others show
     * UNKNOWN, including the 0x18F default from getDeviceSubType. Each profile entry prints its
     * first 4 bytes masked, followed by the device's mode.
     */
    public static String dumpBuds() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("--------- BUDS ---------");

        int index = 0;
        for (DeviceInfo device : SingletonHolder.getInstance().budsDevices.values()) {
            builder.append("\n - ");
            builder.append("[buds] #");
            builder.append(index);
            builder.append(" ").append( DsLogger.maskMac(device.address));
            if(device.formFactor == 0x12D) {
                builder.append(" (FRIDAY)");
            }else if(device.formFactor == 0x12E) {
                builder.append(" (PLUS)");
            }else if(device.formFactor == 0x12F) {
                builder.append(" (LIVE)");
            }else if(device.formFactor == 0x130) {
                builder.append(" (PRO)");
            }else if(device.formFactor == 0x131) {
                builder.append(" (BUDS2)");
            } else {
                builder.append(" (UNKNOWN)");
            }
            builder.append(DsLogger.maskText(device.getDescription()));
            for (DeviceInfo.ProfileEntry entry : device.entries.values()) {
                builder.append(", ").append(DsLogger.maskHash(ByteUtils.bytesToHexLimited(entry.getBytes(), 4))).append("(").append(device.mode).append(")");
            }            ++index;
        }
        return builder.toString();
    }

    /**
     * Starts with the local device and the first 4 bytes of the local IRK, then lists mobiles.
     * Form factors other than 0x65, 0x66 and 0x67 get no label, and buds are not included.
     */
    public static String dumpDevices() {
        StringBuilder builder = new StringBuilder(128);
        builder.append("[device] (this)").append(DsLogger.maskMac(getLocalDevice().address));
        builder.append(", ").append(DsLogger.maskHash(ByteUtils.bytesToHexLimited(IrkUtil.getLocalIrk(), 4)));
        builder.append("\n ");

        builder.append("--------- MOBILE ---------");
        int index = 0;
        for (DeviceInfo device : SingletonHolder.getInstance().mobileDevices.values()) {
            builder.append("\n - ");
            builder.append("[device] #");
            builder.append(index);
            builder.append(" ").append(DsLogger.maskMac(device.address));
            if(device.formFactor == 0x65) {

                builder.append(" (PHONE)");
            }else if(device.formFactor == 0x66) {

                builder.append(" (TABLET)");


            }else if(device.formFactor == 0x67) {
                builder.append(" (WATCH)");

            }
            builder.append(DsLogger.maskText(device.getDescription()));
            for (DeviceInfo.ProfileEntry entry : device.entries.values()) {
                builder.append(", ").append(DsLogger.maskHash(ByteUtils.bytesToHexLimited(entry.getBytes(), 4)));
            }
            ++index;
        }
        return builder.toString();
    }

    /**
     * Shows at most the first 8 fingerprint bytes, masked.
     */
    public static String dumpUserInfo() {
        return "[user] fp="
                + DsLogger.maskHash(ByteUtils.bytesToHexLimited(SingletonHolder.getInstance().userInfo.fingerprint, 8));
    }

    /**
     * Null when the address is absent.
     */
    public static DeviceInfo getAutoSwitchBuds(String address) {
        return SingletonHolder.getInstance().autoSwitchBuds.get(address);
    }

    /**
     * Returns the map's live values view, so later puts and removes show through it.
     */
    public static Collection<DeviceInfo> getAutoSwitchBudsList() {
        return SingletonHolder.getInstance().autoSwitchBuds.values();
    }

    public static DeviceInfo getBuds(String address) {
        return SingletonHolder.getInstance().budsDevices.get(address);
    }

    public static Collection<DeviceInfo> getAllBuds() {
        return SingletonHolder.getInstance().budsDevices.values();
    }

    public static DeviceInfo getKnownDevice(String address) {
        return SingletonHolder.getInstance().knownDevices.get(address);
    }

    public static Collection<DeviceInfo> getKnownDevices() {
        return SingletonHolder.getInstance().knownDevices.values();
    }

    public static DeviceInfo getMobile(String address) {
        return SingletonHolder.getInstance().mobileDevices.get(address);
    }

    public static Collection<DeviceInfo> getMobiles() {
        return SingletonHolder.getInstance().mobileDevices.values();
    }

    public static DeviceSnapshot getLocalDevice() {
        return SingletonHolder.getInstance().localDevice;
    }

    public static DomainConfig getUserInfo() {
        return SingletonHolder.getInstance().userInfo;
    }

    /**
     * Form factor 0x67 is the one dumpDevices labels WATCH; the ByteUtils check runs first and
     * skips the scan when it is true.
     */
    public static boolean hasWatch() {

        if (ByteUtils.isWatch()) {
            return true;
        }

        Collection<DeviceInfo> devices = getMobiles();
        for (DeviceInfo device : devices) {
            if (device.formFactor == 0x67) {
                return true;
            }
        }

        return false;
    }

    /**
     * An empty address is never looked up and counts as unknown.
     */
    public static boolean isKnown(DeviceInfo deviceInfo) {
        if(deviceInfo.address.length() != 0) {
            return SingletonHolder.getInstance().knownDevices.containsKey(deviceInfo.address);
        }
        return false;
    }

    /**
     * Only device type 3 is stored, and others are logged and dropped. The key is the address
     * argument, not deviceInfo.address. Mode 1 also puts the same object in the auto-switch map.
     */
    public static void putBuds(String address, DeviceInfo deviceInfo) {
        if(deviceInfo.deviceType == 0x3) {
            DsLogger.info("DomainHolder", "putBuds","autoSwitch : "+deviceInfo.mode);
            SingletonHolder.getInstance().budsDevices.put(address, deviceInfo);
            if (deviceInfo.mode == 0x1) {
                SingletonHolder.getInstance().autoSwitchBuds.put(address, deviceInfo);
            }
        }else {
            DsLogger.warn("DomainHolder", "putBuds","Invalid device type :"+deviceInfo.deviceType);
        }

    }

    /**
     * Accepts device type 1 only, keyed by the given address.
     */
    public static void putMobile(String address, DeviceInfo deviceInfo) {
        if(deviceInfo.deviceType == 0x1) {
            SingletonHolder.getInstance().mobileDevices.put(address, deviceInfo);
        }else {
            DsLogger.warn("DomainHolder", "putMobile","Invalid device type :"+deviceInfo.deviceType);
        }

    }

    public static DeviceInfo removeAutoSwitchBuds(String address) {
        return SingletonHolder.getInstance().autoSwitchBuds.remove(address);
    }

    /**
     * The auto-switch entry is removed only when a buds entry existed.
     */
    public static DeviceInfo removeBuds(String address) {

        DeviceInfo removed = SingletonHolder.getInstance().budsDevices.remove(address);
        if(removed != null) {
            removeAutoSwitchBuds(address);
        }

        return removed;
    }

    /**
     * True only if the address is non-empty and present before removal.
     */
    public static boolean removeKnownDevice(DeviceInfo deviceInfo) {
        if(deviceInfo.address.length() != 0
                && SingletonHolder.getInstance().knownDevices.containsKey(deviceInfo.address)) {
            SingletonHolder.getInstance().knownDevices.remove(deviceInfo.address);
            return true;
        }
        return false;
    }

    /**
     * Swaps the reference, so callers holding the earlier snapshot keep the old object.
     */
    public static void setLocalDevice(DeviceSnapshot deviceSnapshot) {
        SingletonHolder.getInstance().localDevice = deviceSnapshot;
    }

    public static void setUserInfo(DomainConfig domainConfig) {
        SingletonHolder.getInstance().userInfo = domainConfig;
    }

}
