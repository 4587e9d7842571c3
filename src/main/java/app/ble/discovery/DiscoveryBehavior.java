/*
 * Runs two BLE scans, one filtered by the account hash and mask for account devices and one for a
 * set of buds, and turns their results into listener notifications. Account results are matched to
 * known devices by direct address or by identity resolution against each device's profile entries,
 * and an address cache also remembers addresses that matched nothing. Buds results are looked up
 * by address and compared by parsed state. Every accepted result re-arms a PresenceMonitor lost
 * timeout, whose expiry clears the device's data and reports it lost. Scan start and stop requests
 * pass through two queues drained on the main looper, one request per message and more than 50 ms
 * apart per queue.
 */
package app.ble.discovery;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.ArraySet;

import app.broadcast.ByteUtils;
import app.communication.account.AccountHelper;
import app.log.DsLogger;
import app.presence.PresenceMonitor;
import app.session.holder.DomainHolder;
import app.wear.capability.CapabilityManager;
import ble.packet.BleScanner;
import ble.packet.IrkUtil;
import ble.packet.PacketParser;
import ble.packet.StateParser;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.ProtocolContext;

import java.util.HashMap;
import java.util.LinkedList;

public class DiscoveryBehavior {

    /**
     * Receives onDeviceFound and onDeviceLost, always with type 1.
     */
    public final DiscoveryListener listener;
    public final BleScanner accountScan;
    public final BleScanner budsScan;
    public final PresenceMonitor presenceMonitor;

    /**
     * Shared parser: each parse overwrites its state, so a packet must be parsed right before its
     * results are read.
     */
    public final PacketParser accountParser;
    public final StateParser budsParser;
    /**
     * Sentinel stored in addressCache for addresses that matched no known device; it is never
     * notified.
     */
    public final DeviceInfo unknownDevice;
    /**
     * Candidates for matching; a matched device is moved to the front so it is tried first next
     * time.
     */
    public final LinkedList<DeviceInfo> knownDevices;
    /**
     * Maps a scanned address to its matched device or to unknownDevice; cleared whole at
     * CACHE_LIMIT and whenever the account or device list changes.
     */
    public final HashMap<String, DeviceInfo> addressCache;
    /**
     * Keyed by device name; the buds callback looks it up with the scanned address, so an entry is
     * found only when a tracked device's name equals that address.
     */
    public final HashMap<String, String> budAddresses; // address <-> name 으로 해당 device가 scanning중인지 확인하기 위해 사용

    public final LinkedList<DiscoveryRequest> accountQueue;

    public final LinkedList<DiscoveryRequest> budsQueue;

    public final CapabilityManager capabilityManager;
    /**
     * Created by start() and cleared by release(); account results are dropped while it is null.
     */
    public AccountHelper accountSession;

    public long lastScanTime; // handleAccountRequest 시 SystemClock.elapsedRealtime()
    public long lastBudsScanTime; // handleBudsRequest 시 SystemClock.elapsedRealtime()

    public DiscoveryBehavior(DiscoveryListener listener) {
        this.listener = listener;
        presenceMonitor = new PresenceMonitor(this::onDeviceTimeout);

        accountScan = new BleScanner("Account", new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Null results are dropped before any parsing.
                if (result != null) {
                    onReceiveBleScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                DsLogger.warn(TAG, "onScanFailed", "errorCode=" + errorCode);
            }
        });

        budsScan = new BleScanner("Buds", new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result != null) {
                    onReceiveBudsScanResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                DsLogger.warn(TAG, "onScanFailed", "errorCode=" + errorCode);
            }
        });

        capabilityManager = new CapabilityManager(this::refreshDevice);
        accountParser = new PacketParser();
        budsParser = new StateParser();
        addressCache = new HashMap<>(32);
        unknownDevice = new DeviceInfo();
        knownDevices = new LinkedList<>();
        budAddresses = new HashMap<>(5);
        accountQueue = new LinkedList<>();
        budsQueue = new LinkedList<>();
    }

    public static void updateBudsDevice(DeviceInfo target, byte[] data, StateParser parser) {
        // Stores the parser's current state, so updateState must have run on the same payload
        // first.
        target.state = parser.getState();
        target.rawBytes = data;
        DsLogger.info(TAG, "updateBudsDevice", "state:" + target.state);
    }

    public void start() {
        capabilityManager.start();

        accountSession = new AccountHelper(0);
        // Expiry restarts the scan through restartOnExpiry, which acts only while a scan is
        // running.
        accountSession.setExpiryCallback(this::restartOnExpiry);

        // initialize knownDevices
        reloadKnownDevices();
    }

    /**
     * Queues a REQ_START carrying the set. handleBudsRequest starts the buds scan for those
     * devices.
     */
    public void queueBudsStart(ArraySet<DeviceInfo> devices) {
        enqueueBudsRequest(new DiscoveryRequest(DiscoveryRequest.REQ_START, devices));
    }

    public void queueAccountStart() {
        enqueueAccountRequest(new DiscoveryRequest(DiscoveryRequest.REQ_START));
    }

    public void startWearDiscovery() {
        capabilityManager.start();
    }

    public void release() {
        // Removing all handler messages first keeps queued drains from starting scans after
        // release; start() must run again to recreate the session.
        handler.removeCallbacksAndMessages(null);
        accountQueue.clear();
        capabilityManager.stop();
        accountScan.stopScan();
        budsQueue.clear();
        budAddresses.clear();
        budsScan.stopScan();
        presenceMonitor.stop();
        if (accountSession != null) {
            accountSession.cancelExpiry();
            accountSession = null;
        }
        addressCache.clear();
        knownDevices.clear();
    }

    public void queueBudsStop(boolean force) {
        enqueueBudsRequest(new DiscoveryRequest(DiscoveryRequest.REQ_STOP, force));
    }

    public void queueAccountStop() {
        enqueueAccountRequest(new DiscoveryRequest(DiscoveryRequest.REQ_STOP));
    }

    public void stopWearDiscovery() {
        capabilityManager.stop();
    }

    public static boolean needsBudsUpdate(DeviceInfo device, StateParser parser) {
        // Missing raw bytes count as a change, so the first result after REQ_START or after a
        // timeout is always reported.
        if (device.rawBytes == null) {
            return true;
        }
        return parser.getState() != device.state;
    }

    /**
     * Compares raw payloads from index 9 to the end; e.g. two 20-byte payloads differing only at
     * index 3 count as unchanged, while any length difference counts as changed.
     */
    public static boolean hasPayloadChanged(DeviceInfo device, byte[] data) {
        if (device.rawBytes == null) {
            return true;
        }

        if (device.rawBytes.length != data.length) {
            return true;
        }

        for (int i = 9; i < data.length; i++) {
            if (device.rawBytes[i] != data[i]) {
                return true;
            }
        }

        return false;
    }

    public final void applyScanResult(
            final DeviceInfo device,
            final byte[] data, final PacketParser parser) {

        final ProtocolContext ctx = parser.getNearby();
        // Applied only when the parser yielded a context and the session still exists; otherwise
        // the device keeps its previous data.
        if (ctx != null && accountSession != null) {
            device.replaceContext(ctx);
            device.rawBytes = data;
            // The channel number becomes the sequence that onReceiveAdvPayload compares later
            // packets against.
            device.seq = parser.getChannelNumber();
            if (parser.isActive() && device.formFactor != 102) {
                device.formFactor = 102;
            }
        }
    }

    public final void resetLostTimeout(final DeviceInfo device) {
        final DeviceSnapshot local = DomainHolder.getLocalDevice();
        final long timeout;
        // 30000 when the local device has entries and is in mode 3 or has wearable connections,
        // otherwise IRK_INTERVAL.
        if (local.entries.size() > 0 &&
                (local.mode == 3 || local.wearableConnectedDevices.size() > 0)) {
            timeout = 30000L;
        } else {
            timeout = IRK_INTERVAL;
        }
        presenceMonitor.scheduleDeviceLost(device, timeout);
    }

    public final void selectMatch(final DeviceInfo device,
            final DeviceInfo.ProfileEntry match) {

        // List order is matching order, so moving the hit to the front makes findMatchingDevice
        // check it first.
        if (knownDevices.size() > 1) {
            knownDevices.remove(device);
            knownDevices.addFirst(device);
        }

        device.resetEntries(match);
    }

    public void scheduleFallback(String mac) {
        DeviceInfo device = DomainHolder.getKnownDevice(mac);
        // Only deviceType 1 gets this timeout; other types and unknown addresses are ignored.
        if (device != null && device.deviceType == 1) {
            presenceMonitor.scheduleDeviceLost(device, IRK_INTERVAL);
        }
    }

    public final void enqueueAccountRequest(DiscoveryRequest req) {
        // Each enqueue posts one message and each message handles at most one request, so requests
        // and messages stay balanced.
        accountQueue.add(req);
        handler.sendEmptyMessage(MSG_ACCOUNT_REQUEST);
    }

    public final void enqueueBudsRequest(DiscoveryRequest req) {
        budsQueue.add(req);
        handler.sendEmptyMessage(MSG_BUDS_REQUEST);
    }

    public final void cacheDevice(String address, DeviceInfo target) {
        // The whole cache is dropped rather than one entry: with 20 entries stored, the next put
        // leaves only the new one.
        if (addressCache.size() >= CACHE_LIMIT) {
            addressCache.clear();
        }
        addressCache.put(address, target);
    }

    public final void refreshDevice(final DeviceInfo target) {
        // Called by CapabilityManager; re-arms the lost timeout before notifying.
        resetLostTimeout(target);
        notifyDevice(target);
    }

    public final void handleAccountRequest(DiscoveryRequest req) {
        switch (req.getType()) {
            case DiscoveryRequest.REQ_START:
                // Returns before lastScanTime is stamped, so the next queued request isn't held
                // back.
                if (accountSession == null) {
                    DsLogger.warn(TAG, "startDiscovery", "account is not set");
                    return;
                }

                {
                    byte[] hash = accountSession.getAccountHash();
                    byte[] mask = accountSession.getMask();

                    // Without both hash and mask no scan starts, but checkTimeouts(1) still runs.
                    if (hash != null && mask != null) {
                        accountScan.startScan(hash, mask);
                    }

                    presenceMonitor.checkTimeouts(1);
                }
                break;

            case DiscoveryRequest.REQ_STOP:
                accountScan.stopScan();
                break;

        }
        // Stamped after each handled request; canProcessAccount holds the next one until more than
        // 50 ms have passed.
        lastScanTime = SystemClock.elapsedRealtime();
    }

    public final void handleBudsRequest(DiscoveryRequest req) {
        switch (req.getType()) {
            case DiscoveryRequest.REQ_START: {
                final ArraySet<DeviceInfo> buds = req.getDevices();
                if (buds != null) {
                    budsScan.startBudsScan(buds);
                    for (DeviceInfo device : buds) {
                        // Clearing raw bytes makes needsBudsUpdate true, so each bud is reported
                        // on its first result.
                        device.rawBytes = null;  // clear if exist
                        budAddresses.put(device.name, device.address);
                    }
                    presenceMonitor.checkTimeouts(3);
                }
                break;
            }
            case DiscoveryRequest.REQ_STOP:
                budAddresses.clear();
                budsScan.stopScan();
                // Only a forced stop calls stopMonitoring(3); otherwise the monitor is left as is.
                if (req.isForce()) {
                    presenceMonitor.stopMonitoring(3);
                }
                break;
        }
        lastBudsScanTime = SystemClock.elapsedRealtime();
    }

    public final DeviceInfo getCachedDevice(final String address) {
        return addressCache.get(address);
    }

    public final void notifyDevice(final DeviceInfo target) {
        listener.onDeviceFound(target, 1);
    }

    /**
     * Called by PresenceMonitor when a lost timeout expires.
     */
    public final void onDeviceTimeout(final DeviceInfo device) {
        switch (device.deviceType) {
            case 1: {
                // Cleared raw bytes make the next scan result count as changed, so a returning
                // device is reported again.
                device.replaceContext(null);
                device.rawBytes = null;
                device.seq = 0;
                break;
            }
            case 3: {
                device.state = 0;
                device.rawBytes = null;
                break;
            }
            default: {
                // Other device types are neither cleared nor reported lost.
                return;
            }
        }

        listener.onDeviceLost(device, 1);
    }

    public final DeviceInfo findMatchingDevice(String address, PacketParser parser) {
        for (DeviceInfo device : knownDevices) {
            // Devices without profile entries are skipped, even when their address matches.
            if (device.entries.isEmpty()) {
                continue;
            }

            // if address is my mac address
            if (address.equals(device.address)) {
                cacheDevice(address, device);
                DsLogger.debug(TAG, "getMatchingDevice", "found mine " + DsLogger.maskMac(device.address));
                return device;

            }

            // When flagged, the address code must equal addressCode before the costlier identity
            // resolution is tried.
            if (parser.isFlagged() && parser.getAddressCode() != device.addressCode) {
                continue;
            }

            // Tries each profile entry's bytes until one resolves the address; the hit becomes the
            // selected entry through selectMatch.
            for (DeviceInfo.ProfileEntry entry : device.entries.values()) {
                if (IrkUtil.resolveIdentity(address, entry.getBytes())) {
                    cacheDevice(address, device);
                    selectMatch(device, entry);

                    DsLogger.debug(TAG, "getMatchingDevice", "found " + DsLogger.maskMac(device.address) + " from " + DsLogger.maskMac(address));
                    return device;
                }
            }
        }

        // mark unknown device
        cacheDevice(address, unknownDevice);
        // The address was cached as unknownDevice above, so later results from it are dropped
        // until the cache is cleared.
        return null;
    }

    public final void restartOnExpiry() {
        if (accountScan.isScanning()) {
            DsLogger.info(TAG, "handleScanAccountExpiry", "restart scanner");
            // Stop and start are queued, so the handler runs them more than 50 ms apart; clearing
            // the cache between them makes every address, including unknownDevice marks, be
            // matched again.
            queueAccountStop();
            addressCache.clear();
            reloadKnownDevices();
            queueAccountStart();
        }
    }

    public void onAccountDeviceChanged() {
        DsLogger.info(TAG, "onAccountDeviceChanged", "refresh IRK, clear random address cache (size:" + addressCache.size() + ")");
        presenceMonitor.refreshDiscoveredList();
        reloadKnownDevices();
        // Every address, including ones marked unknownDevice, is matched again against the
        // reloaded devices.
        addressCache.clear();
    }

    public void onDeviceRemoved(DeviceInfo device) {
        // buds removed
        if (device.deviceType == 3) {
            // The map is keyed by name, the same key handleBudsRequest used.
            String removed = budAddresses.remove(device.name);
            if (removed != null) {
                DsLogger.info(TAG, "onDeviceRemoved", "removed from scanning BudDeviceMap " + device);
            }
        }
        presenceMonitor.onDeviceRemoved(device);
    }

    public void onReceiveAdvPayload(String address, byte[] data) {
        DeviceInfo device = DomainHolder.getKnownDevice(address);
        if (device == null || device.deviceType != 1) {
            return;
        }

        // reset timeout
        resetLostTimeout(device);

        // The timeout is re-armed before any payload check, so a known device stays present even
        // when its payload is rejected below.
        if (data == null || accountSession == null) {
            return;
        }

        // The hash check runs on the raw payload; only a match is encoded and parsed.
        if (!accountSession.matchesHash(data)) {
            return;
        }

        byte[] packet = accountSession.encode(data);
        accountParser.parse(packet);
        int ch = accountParser.getChannelNumber();

        // Channel 0 is always ignored; a channel at or below the stored sequence is ignored only
        // when less than MAX_SEQ (31) behind. With seq 10, channel 8 is ignored and 11 accepted;
        // with seq 40, channel 5 is 35 behind and accepted.
        if (ch == 0 || (ch <= device.seq && device.seq - ch < MAX_SEQ)) { // ignore outdated
            DsLogger.debug(TAG, "onReceiveAdvPayload", "Ignore out-dated has=" + device.seq + " , received=" + ch + ", " + PacketParser.toHexString(packet));
        } else {
            DsLogger.info(TAG, "onReceive", "md(c)[" + PacketParser.toHexString(packet) + "]");
            applyScanResult(device, data, accountParser);
            notifyDevice(device);
        }
    }

    public final void onReceiveBleScanResult(ScanResult result) {
        final ScanRecord record = result.getScanRecord();
        byte[] adv = null;
        if (record != null) {
            // No data for that id leaves adv null, and the result is dropped.
            adv = record.getManufacturerSpecificData(117);
        }

        if (adv == null || accountSession == null) {
            return;
        }

        final String address = result.getDevice().getAddress();
        final DeviceInfo cached = getCachedDevice(address);
        // Reference comparison with the sentinel, so cached non-matches return before any parsing.
        if (cached == unknownDevice) {
            return; // address already known not to be mine
        }

        byte[] packet = null;
        DeviceInfo device = cached;
        // Only uncached addresses are parsed here, because matching reads the parser's flag and
        // address code.
        if (device == null) {
            packet = accountSession.encode(adv);
            accountParser.parse(packet);
            // find a matching device
            device = findMatchingDevice(address, accountParser);
            if (device == null) {
                // to print out advertiser even if not my device
                if (ByteUtils.isProductDev) {
                    DsLogger.info(TAG, "onReceiveBleScanResult", "ignore not my device " + DsLogger.maskMac(address) + ", " + ByteUtils.bytesToHexLimited(adv, 9));
                }
                return;
            }
        }

        device.name = address;

        // Re-armed for every result from a matched device, even when its payload is unchanged.
        resetLostTimeout(device);

        if (!hasPayloadChanged(device, adv)) {
            return;
        }

        // A cached device skipped parsing above, so the parser must be loaded with this packet
        // before applyScanResult reads it.
        if (packet == null) {
            packet = accountSession.encode(adv);
            accountParser.parse(packet);
        }

        DsLogger.info(TAG, "onReceive", "md(b)[" + PacketParser.toHexString(packet) + "]");
        applyScanResult(device, adv, accountParser);
        notifyDevice(device);
    }

    public final void onReceiveBudsScanResult(ScanResult result) {
        String budsAddress = budAddresses.get(result.getDevice().getAddress());
        final ScanRecord record = result.getScanRecord();
        byte[] value = null;
        if (record != null) {
            value = record.getManufacturerSpecificData(117);
        }

        if (budsAddress != null && value != null) {
            // The value stored under the matching name is the address used for the DomainHolder
            // lookup.
            DeviceInfo buds = DomainHolder.getAutoSwitchBuds(budsAddress);
            if (buds == null) {
                return;
            }

            // Any matching result re-arms the 20000 timeout, even when the state is unchanged.
            presenceMonitor.scheduleDeviceLost(buds, 20000L);
            // Parse first: needsBudsUpdate and updateBudsDevice both read state from the parser.
            budsParser.updateState(value);
            if (needsBudsUpdate(buds, budsParser)) {
                updateBudsDevice(buds, value, budsParser);
                DsLogger.info(TAG, "onReceiveBudsBleScanResult", "state:" + buds.state + " (" + result.getRssi() + ")");
                notifyDevice(buds);
            }
        }
    }

    public final void reloadKnownDevices() {
        // Replaces rather than merges, so the front-moved order from selectMatch is lost.
        knownDevices.clear();
        knownDevices.addAll(DomainHolder.getMobiles());
    }

    /**
     * devices is set only by the REQ_START constructor and force only by the boolean one; other
     * requests have null devices and force false.
     */
    public static class DiscoveryRequest {

        private static final int REQ_START = 1;
        private static final int REQ_STOP = 2;
        public final int type;
        public final boolean force;
        public ArraySet<DeviceInfo> devices;

        public DiscoveryRequest(int type) {
            this.type = type;
            this.force = false;
        }

        public DiscoveryRequest(int type, ArraySet<DeviceInfo> devices) {
            this.type = type;
            this.devices = devices;
            this.force = false;
        }

        public DiscoveryRequest(int type, boolean force) {
            this.type = type;
            this.force = force;
        }

        public ArraySet<DeviceInfo> getDevices() {
            return devices;
        }

        public int getType() {
            return type;
        }

        public boolean isForce() {
            return force;
        }
    }

    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ACCOUNT_REQUEST:
                    drainAccountQueue();
                    break;

                case MSG_BUDS_REQUEST:
                    drainBudsQueue();
                    break;
            }
        }

        // Handles one request per message; when the last one was handled 50 ms ago or less, the
        // message is reposted after 50 ms and the request stays queued.
        public final void drainAccountQueue() {
            if (accountQueue.isEmpty()) {
                return;
            }

            if (canProcessAccount()) {
                handleAccountRequest(accountQueue.removeFirst());
            } else {
                handler.sendEmptyMessageDelayed(MSG_ACCOUNT_REQUEST, 50);
            }
        }

        public final void drainBudsQueue() {
            if (budsQueue.isEmpty()) {
                return;
            }

            if (canProcessBuds()) {
                handleBudsRequest(budsQueue.removeFirst());
            } else {
                handler.sendEmptyMessageDelayed(MSG_BUDS_REQUEST, 50);
            }
        }

        // Strictly greater: exactly 50 ms after the last request still waits.
        public final boolean canProcessAccount() {
            return (SystemClock.elapsedRealtime() - lastScanTime) > SCAN_RETRY_DELAY;
        }

        public final boolean canProcessBuds() {
            return (SystemClock.elapsedRealtime() - lastBudsScanTime) > SCAN_RETRY_DELAY;
        }
    };


    private static final String TAG = "DiscoveryBehavior";
    private static final int CACHE_LIMIT = 20;
    private static final int MAX_SEQ = 31;
    private static final int MSG_ACCOUNT_REQUEST = 1003;
    private static final int MSG_BUDS_REQUEST = 1004;
    private static final int SCAN_RETRY_DELAY = 50;
    private static final long IRK_INTERVAL = 12640;

}
