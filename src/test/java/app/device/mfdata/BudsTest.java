/*
 * Exercises the program's earbud tracking under Robolectric, with devices held in static holders.
 * Bonded devices whose manufacturer data matches BUDS_DATA are expected to become buds, and also
 * auto switch buds when their auto switch mode is 1. A sync broadcast rereads the bonded list, and
 * bond and mode broadcasts update a BluetoothDeviceHelper, its callback and its listener. Other
 * tests check how BluetoothDeviceDb lists restored and backup devices, and how IntentUtil turns
 * broadcasts into numeric action ids, including pairing predicates that stop an ordered pairing
 * request. Every test calls setUp first; broadcasts are delivered by idling the main looper, and
 * work on other threads is awaited with HostSetup.waitFor.
 */
package app.device.mfdata;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.bluetooth.BluetoothPairingHelper;
import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import app.broadcast.IntentUtil;
import app.session.holder.DomainHolder;
import app.welnetix.buds.FeatureSettings;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.host.SemHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.BtSettingsProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BudsTest {
    /**
     * These are passed to BluetoothAdapter.getRemoteDevice, which accepts only upper-case
     * colon-separated MAC strings, so any new address must keep this form.
     */
    private static final String A1 = "AA:00:00:00:00:01";
    private static final String A2 = "AA:00:00:00:00:02";
    private static final String A3 = "AA:00:00:00:00:03";
    private static final String A4 = "AA:00:00:00:00:04";
    /**
     * Raw actions the tests broadcast themselves: SYNC carries no extras, MODE_CHANGED is sent
     * with an EXTRA_DEVICE, and PAIRING is sent as an ordered broadcast so that a receiver can
     * stop it.
     */
    private static final String SYNC = "com.samsung.android.intent.action.NOTIFY_SC_SYNC_BLUETOOTH";
    private static final String MODE_CHANGED = "com.samsung.bluetooth.device.action.AUTO_SWITCH_MODE_CHANGED";
    private static final String PAIRING = "android.bluetooth.device.action.PAIRING_REQUEST";
    // Format 1 manufacturer data with device id 01 30.
    private static final byte[] BUDS_DATA = {0x75, 0x00, 0x01, 0x00, 0x00, 0x00, 0x02, 0x01, 0x30};

    /**
     * Resets shared state before each test. The context is installed and handed to AppContext
     * before ExecutorUtil.init. The SemHost values and the two DomainHolder lists are cleared
     * because they are reached through static calls, so a device stored by an earlier test would
     * otherwise satisfy a later lookup.
     */
    private static Context setUp() {
        Context context = HostSetup.install();
        AppContext.setContext(context);
        ExecutorUtil.init();
        SemHost.clear();
        DomainHolder.getAllBuds().clear();
        DomainHolder.getAutoSwitchBudsList().clear();
        return context;
    }

    private static Intent intent(String action, String extra, int value) {
        return new Intent(action).putExtra(extra, value);
    }

    /**
     * Receivers that act on one device read it from EXTRA_DEVICE, so the device is built from the
     * default adapter for the given address.
     */
    private static Intent forDevice(String action, String address) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    /**
     * The state uses the platform bond constants, 12 being BOND_BONDED and 10 BOND_NONE, so
     * bond(A1, 12) announces that A1 has just bonded.
     */
    private static Intent bond(String address, int state) {
        return forDevice(BluetoothDevice.ACTION_BOND_STATE_CHANGED, address).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before
     * returning. Effects made on the main thread are then visible at once, while anything handed
     * to other threads still needs waitFor.
     */
    private static void send(Context context, Intent intent) {
        context.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /** Sends an ordered pairing request; true when a lower-priority receiver still got it. */
    private static boolean pairingReachesOthers(Context context) {
        // A one-element array, because the anonymous receiver may capture only effectively final
        // locals but must still report back.
        boolean[] reached = new boolean[1];
        BroadcastReceiver later = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                reached[0] = true;
            }
        };
        context.registerReceiver(later, new IntentFilter(PAIRING));
        // No permission is required; if an earlier receiver aborts the ordered broadcast, later
        // never runs and reached stays false.
        context.sendOrderedBroadcast(new Intent(PAIRING), null);
        shadowOf(getMainLooper()).idle();
        context.unregisterReceiver(later);
        return reached[0];
    }

    @Test
    public void budsReadAtStartAndOnSyncBroadcast() {
        Context context = setUp();
        // Only A1 carries the buds manufacturer data; A2's data does not match, so A2 is expected
        // to be left out of the buds list entirely.
        BtSettingsProvider.addBondDevice(A1, "Buds A", BUDS_DATA, 2, 1L);
        BtSettingsProvider.addBondDevice(A2, "Speaker", new byte[] {1, 2, 3}, 2, 2L);
        // Auto switch mode 1 is what also puts A1 into the auto switch list; A3 later gets 0 and
        // stays buds only.
        SemHost.setAutoSwitchMode(A1, 1);
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        // onBind returns a FeatureSettings binder whose controller field gives the test the
        // SyncControllerBase whose device helper it inspects.
        SyncControllerBase controller = ((FeatureSettings) service.get().onBind(new Intent())).controller;
        // Startup finishes off the main thread, so the test polls isStarted for up to 10 s before
        // reading any holder.
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));

        DeviceInfo buds = DomainHolder.getAutoSwitchBuds(A1);
        // formFactor is expected to be the device id 01 30 from BUDS_DATA read as one number,
        // 0x130, and mode the auto switch mode set above.
        assertEquals(0x130, buds.formFactor);
        assertEquals(1, buds.mode);
        assertNull(DomainHolder.getBuds(A2));
        assertTrue(controller.deviceHelper.hasBudsDevices());

        // The sync broadcast rereads the provider: A is gone, B (auto switch off) is buds only.
        BtSettingsProvider.removeBondDevice(A1);
        BtSettingsProvider.addBondDevice(A3, "Buds B", BUDS_DATA, 1, 3L);
        SemHost.setAutoSwitchMode(A3, 0);
        // Sent without idling; the reread runs asynchronously, so the test waits until A3 appears
        // and only then checks that A1 is gone.
        context.sendBroadcast(new Intent(SYNC));
        assertTrue(HostSetup.waitFor(() -> DomainHolder.getBuds(A3) != null, 5000));
        assertNull(DomainHolder.getBuds(A1));
        assertNull(DomainHolder.getAutoSwitchBuds(A3));
        // Expected false even though A3 is stored as buds, so stored buds alone do not make
        // hasBudsDevices true.
        assertFalse(controller.deviceHelper.hasBudsDevices());
        service.destroy();
    }

    @Test
    public void bondUnbondAndModeChangeReachCallbackAndListener() throws Exception {
        Context context = setUp();
        List<String> events = new ArrayList<>();
        // The callback and listener only append to events, so the final assertion checks both what
        // happened and in which order.
        BluetoothDeviceHelper helper = new BluetoothDeviceHelper(new DeviceCallback() {
            @Override
            public void onDeviceAdded(DeviceInfo device) {
                events.add("onDeviceAdded " + device.address);
            }

            @Override
            public void onDeviceRemoved(DeviceInfo device) {
                events.add("onDeviceRemoved " + device.address);
            }
        });
        helper.setListener(hasBuds -> events.add("hasBuds " + hasBuds));
        // Started before any broadcast, so its receivers are registered when the bond events
        // arrive.
        helper.start();
        String c = A1;
        String d = A2;
        // SemHost supplies the manufacturer data and auto switch mode for both addresses, so each
        // bond event finds them to be auto switch buds.
        for (String address : new String[] {c, d}) {
            SemHost.setManufacturerData(address, BUDS_DATA);
            SemHost.setAutoSwitchMode(address, 1);
        }
        // Only D is listed by the settings provider, which is what makes it count as restored when
        // its unbond arrives.
        BtSettingsProvider.addBondDevice(d, "Buds D", BUDS_DATA, 1, 1L);

        // Bonding C and then D adds each one, but the expected list has hasBuds true only once,
        // after the first add: the listener reports only when the answer changes.
        send(context, bond(c, 12));
        send(context, bond(d, 12));
        // D is unbonded but in auto switch and restored: kept. C is not restored: removed.
        send(context, bond(d, 10));
        // waitFor returning false means D was still stored 300 ms after its unbond.
        assertFalse(HostSetup.waitFor(() -> DomainHolder.getBuds(d) == null, 300));
        send(context, bond(c, 10));
        assertTrue(HostSetup.waitFor(() -> DomainHolder.getBuds(c) == null, 5000));
        // A resync drops D, which the provider no longer lists.
        BtSettingsProvider.removeBondDevice(d);
        context.sendBroadcast(new Intent(SYNC));
        assertTrue(HostSetup.waitFor(() -> DomainHolder.getBuds(d) == null, 5000));
        // With mode 0, the mode change adds D back as buds only, so onDeviceAdded fires again with
        // no hasBuds event.
        SemHost.setAutoSwitchMode(d, 0);
        send(context, forDevice(MODE_CHANGED, d));

        assertNotNull(DomainHolder.getBuds(d));
        assertNull(DomainHolder.getAutoSwitchBuds(d));
        assertEquals(Arrays.asList("onDeviceAdded " + c, "hasBuds true", "onDeviceAdded " + d,
                "onDeviceRemoved " + c, "onDeviceRemoved " + d, "hasBuds false", "onDeviceAdded " + d), events);
        helper.stop();
    }

    @Test
    public void settingsProviderListsRestoredAndBackupDevices() {
        Context context = setUp();
        // The fourth arguments are 1, 2, 4, 3 and the last ones 1, 3, 2, 4. Manufacturer data is
        // given as bytes for A1 and as hex strings for the others.
        BtSettingsProvider.addBondDevice(A1, "One", BUDS_DATA, 1, 1L);
        BtSettingsProvider.addBondDevice(A2, "Two", "0102", 2, 3L);
        BtSettingsProvider.addBondDevice(A4, "Four", "0304", 4, 2L);
        BtSettingsProvider.addBondDevice(A3, "Three", "0506", 3, 4L);

        List<String> restored = new ArrayList<>();
        for (BluetoothDevice device : BluetoothDeviceDb.getRestoredDevices()) {
            restored.add(device.getAddress());
        }
        // Restored lists A4 then A1 and leaves out A2 and A3. This order and the backup order
        // below both follow the last argument from high to low.
        assertEquals(Arrays.asList(A4, A1), restored);
        List<String> backup = new ArrayList<>();
        for (BluetoothDeviceDb.DeviceRecord record : BluetoothDeviceDb.retrieveBackupDevices(context)) {
            backup.add(record.getAddress() + " " + record.getName() + " " + record.getManufacturerData());
        }
        // Backup leaves out only A3, and A1's byte data comes back as the hex string
        // 750001000000020130.
        assertEquals(Arrays.asList(A2 + " Two 0102", A4 + " Four 0304",
                A1 + " One 750001000000020130"), backup);
    }

    @Test
    public void intentUtilMapsBroadcastsToActionIds() {
        Context context = setUp();
        List<String> got = new ArrayList<>();
        BiConsumer<Integer, Intent> consumer = (action, intent) -> got.add(String.valueOf(action));
        // The consumer is added to all eight filter groups, 0 to 7, so every mapped broadcast
        // below can reach it.
        for (int filter = 0; filter <= 7; filter++) {
            IntentUtil.addConsumer(filter, consumer);
        }
        IntentUtil.registerConsumerByName("test.CUSTOM", consumer);
        // The expected list shows both named registrations reporting id 1000, the
        // permission-guarded one included.
        IntentUtil.registerConsumerWithPermissionByName("test.GUARDED", consumer, "android.permission.BLUETOOTH");
        String state = "android.bluetooth.profile.extra.STATE";
        Intent[] intents = {
                new Intent(Intent.ACTION_SCREEN_OFF), new Intent(Intent.ACTION_SCREEN_ON),
                new Intent("com.samsung.keyguard.KEYGUARD_STATE_UPDATE"),
                new Intent("com.samsung.keyguard.KEYGUARD_STATE_UPDATE").putExtra("showing", true),
                intent(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, 10),
                intent(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, 12),
                intent(BluetoothAdapter.ACTION_STATE_CHANGED, BluetoothAdapter.EXTRA_STATE, 11),
                intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, 10),
                intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, 12),
                intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, 11),
                new Intent(MODE_CHANGED),
                intent("com.samsung.bluetooth.device.action.SMEP_CONNECTION_STATE_CHANGED", state, 0),
                intent("com.samsung.bluetooth.device.action.SMEP_CONNECTION_STATE_CHANGED", state, 2),
                intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED", state, 0),
                intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED", state, 2),
                intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED", state, 0),
                intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED", state, 2),
                intent("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED", state, 10),
                intent("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED", state, 12),
                new Intent("android.media.VOLUME_CHANGED_ACTION"),
                intent("android.net.wifi.WIFI_STATE_CHANGED", "wifi_state", 1),
                intent("android.net.wifi.WIFI_STATE_CHANGED", "wifi_state", 3),
                intent("android.net.wifi.WIFI_STATE_CHANGED", "wifi_state", 2),
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED), new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED),
                new Intent("test.CUSTOM"), new Intent("test.GUARDED")};
        // send idles after each intent, so got holds ids in the same order as intents.
        for (Intent intent : intents) {
            send(context, intent);
        }
        // No predicate: the pairing request goes on to later receivers.
        assertTrue(pairingReachesOthers(context));
        // The 27 intents yield 24 ids, so three of them map to no id. The ids follow send order;
        // for example, the bond state 12 intent gives 31, as the pairing test also shows. The
        // final 60 comes from the pairing request.
        assertEquals(Arrays.asList("0", "1", "10", "11", "20", "21", "30", "31", "32", "38", "39", "40", "41",
                "42", "43", "44", "45", "46", "50", "51", "70", "71", "1000", "1000", "60"), got);

        got.clear();
        for (int filter = 0; filter <= 7; filter++) {
            IntentUtil.unregisterConsumer(filter, consumer);
        }
        IntentUtil.unregisterConsumerByName("test.CUSTOM", consumer);
        IntentUtil.unregisterConsumerByName("test.GUARDED", consumer);
        for (Intent intent : intents) {
            send(context, intent);
        }
        // Removing the last consumer of every filter and name must also drop the program's system
        // receivers, so the map is empty and nothing is delivered afterwards.
        assertEquals(0, IntentUtil.receivers.size());
        assertTrue(got.isEmpty());
    }

    @Test
    public void pairingRecordsUnregisterConsumersAndPredicates() {
        Context context = setUp();
        BluetoothPairingHelper helper = BluetoothPairingHelper.getInstance();
        List<String> got = new ArrayList<>();
        for (String id : new String[] {"A", "B", "C"}) {
            // Each record is built by hand: its consumer goes under filters 3 and 6, and its
            // filter goes into the predicate list for 6, which is created on first use.
            BluetoothPairingHelper.BondReceiverRecord record = new BluetoothPairingHelper.BondReceiverRecord();
            record.receiver = (action, intent) -> got.add(id + action);
            record.filter = intent -> true;
            IntentUtil.addConsumer(3, record.receiver);
            IntentUtil.addConsumer(6, record.receiver);
            if (IntentUtil.predicates.get(6) == null) {
                IntentUtil.predicates.put(6, new ArrayList<>());
            }
            IntentUtil.predicates.get(6).add(record.filter);
            helper.pairingRecords.put(id, record);
        }
        // With predicates that all return true, the ordered pairing request stops before the probe
        // receiver, yet each record's consumer still gets id 60.
        assertFalse(pairingReachesOthers(context));
        assertEquals(Arrays.asList("A60", "B60", "C60"), got);

        // A is removed directly, and B through a handler message whose what is the id's hashCode
        // and whose obj is the id. That message is delayed 1 s and runs when the main looper
        // advances 1 s.
        helper.unregisterBondReceiver("A");
        helper.handler.sendMessageDelayed(helper.handler.obtainMessage("B".hashCode(), "B"), 1000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("C"), new ArrayList<>(helper.pairingRecords.keySet()));
        got.clear();
        // A bonded event, id 31 from filter 3, now reaches only C, so removing a record also
        // removed its consumer from filter 3.
        send(context, intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED, BluetoothDevice.EXTRA_BOND_STATE, 12));
        assertEquals(Arrays.asList("C31"), got);

        // unregisterAll clears the records, empties the predicate list for 6 and removes the
        // receivers for filters 3 and 6, so the pairing request again reaches later receivers.
        helper.unregisterAll();
        assertTrue(helper.pairingRecords.isEmpty());
        assertTrue(IntentUtil.predicates.get(6).isEmpty());
        assertNull(IntentUtil.receivers.get(3));
        assertNull(IntentUtil.receivers.get(6));
        assertTrue(pairingReachesOthers(context));
    }
}
