/*
 * Routes Android system broadcasts to in-process callbacks, keyed by small integer filter ids: 0
 * to 7 are fixed broadcast groups and ids from 1000 up stand for arbitrary action strings.
 * addConsumer and its by-name variants register one BroadcastReceiver per filter id on first use
 * and append the callback to that id's list. Each receiver turns an incoming Intent into a numeric
 * action id and calls dispatch, which fans it out to every callback for that filter. Removing the
 * last callback for an id unregisters its receiver. All state sits in four static maps with no
 * locking, and unregisterAll clears every one of them.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.ArrayMap;
import android.util.SparseArray;

import app.log.DsLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class IntentUtil {

    /**
     * Callback lists per filter id; an empty list can stay here after its last callback is
     * removed, while its receiver is already gone.
     */
    public static final SparseArray<CopyOnWriteArrayList<BiConsumer<Integer, Intent>>> consumers = new SparseArray<>();

    /**
     * Holds only receivers the context accepted. An entry here is what makes registerReceiver
     * return early.
     */
    public static final SparseArray<BroadcastReceiver> receivers = new SparseArray<>();

    /**
     * Abort predicates per filter id, read only by checkAbortBroadcast, which the pairing-request
     * receiver calls before dispatching.
     */
    public static final SparseArray<ArrayList<Predicate<Intent>>> predicates = new SparseArray<>();

    /**
     * Maps each custom action string to the id handed out by getOrCreateId; createIntentFilter,
     * findNameById and describeState scan it in reverse to turn an id back into its action.
     */
    public static final ArrayMap<String, Integer> actionIds = new ArrayMap<>();

    /**
     * A first call with a new action allocates its id and registers the receiver; later calls with
     * the same action reuse that id and only add the callback.
     */
    public static void registerConsumerByName(String action, BiConsumer<Integer, Intent> biConsumer) {
        addConsumer(getOrCreateId(action), biConsumer);
    }

    /**
     * Same as registerConsumerByName, but the permission is passed to registerReceiver for the
     * receiver's first registration only; if a receiver for this action already exists, the
     * permission is ignored.
     */
    public static void registerConsumerWithPermissionByName(String action, BiConsumer<Integer, Intent> biConsumer, String permission) {
        addConsumerWithPermission(getOrCreateId(action), biConsumer, permission);
    }

    /**
     * An action never registered resolves to 1000, so this call acts on whatever consumer list id
     * 1000 holds rather than doing nothing.
     */
    public static void unregisterConsumerByName(String action, BiConsumer<Integer, Intent> biConsumer) {
        unregisterConsumer(getIdOrDefault(action), biConsumer);
    }

    /**
     * Idempotent per filter id: a second call, even with a different permission, returns here
     * without touching the existing registration.
     */
    public static void registerReceiver(int filterId, String permission) {
        if (receivers.get(filterId) != null) {
            return;
        }
        BroadcastReceiver createReceiver = createReceiver(filterId);
        IntentFilter createIntentFilter = createIntentFilter(filterId);
        // Both are null for ids 8 to 999 and for negative ids; a custom id whose action has left
        // actionIds gets a receiver but a null filter.
        if (createReceiver == null || createIntentFilter == null) {
            DsLogger.error("IntentUtil", "register", "BroadcastReceiver or IntentFilter is not set on " + describeState(filterId));
            return;
        }
        try {
            // With no permission any sender may deliver; otherwise the platform only delivers
            // broadcasts from senders holding that permission, and the null scheduler runs
            // onReceive on the main thread.
            if (permission == null) {
                DsLogger.info("IntentUtil", "register", describeState(filterId));
                AppContext.getContext().registerReceiver(createReceiver, createIntentFilter);
            } else {
                DsLogger.info("IntentUtil", "register", describeState(filterId) + " + " + permission);
                AppContext.getContext().registerReceiver(createReceiver, createIntentFilter, permission, null);
            }
            // Recorded only after the context accepted the receiver, so a failed attempt leaves no
            // entry and the next addConsumer call for this id tries again.
            receivers.put(filterId, createReceiver);
        } catch (IllegalArgumentException e) {
            DsLogger.error("IntentUtil", "register", "exception " + e.getMessage());
        }
    }

    /**
     * Does nothing for an id with no accepted receiver, so calling it twice is harmless.
     */
    public static void unregisterReceiver(int filterId) {
        BroadcastReceiver broadcastReceiver = receivers.get(filterId);
        if (broadcastReceiver == null) {
            return;
        }
        try {
            DsLogger.info("IntentUtil", "unRegister", describeState(filterId));
            AppContext.getContext().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            DsLogger.error("IntentUtil", "unRegister", "exception " + e.getMessage());
        }
        // Removed even when the context threw, so the map never keeps a receiver the context
        // rejected on unregistering.
        receivers.remove(filterId);
    }

    /**
     * Removing a callback that is not in the list leaves it unchanged, but if the list is already
     * empty the receiver is still unregistered.
     */
    public static void unregisterConsumer(int filterId, BiConsumer<Integer, Intent> biConsumer) {
        CopyOnWriteArrayList<BiConsumer<Integer, Intent>> copyOnWriteArrayList = consumers.get(filterId);
        if (copyOnWriteArrayList != null) {
            copyOnWriteArrayList.remove(biConsumer);
            // The list object itself stays in consumers; the next addConsumer reuses it and
            // registers a fresh receiver, because receivers no longer has an entry.
            if (copyOnWriteArrayList.isEmpty()) {
                unregisterReceiver(filterId);
            }
        }
    }

    /**
     * filterId selects the consumer list; actionId is passed to each consumer. With no list the
     * broadcast is dropped without logging.
     */
    public static void emitToConsumer(int filterId, int actionId, Intent intent) {
        CopyOnWriteArrayList<BiConsumer<Integer, Intent>> copyOnWriteArrayList = consumers.get(filterId);
        if (copyOnWriteArrayList == null) {
            return;
        }
        DsLogger.info("IntentUtil", "emitToConsumer", "(" + describeState(filterId) + ") " + getActionIdName(actionId) + ", consumer size=" + copyOnWriteArrayList.size());
        // The iterator walks a snapshot, so a callback that adds or removes callbacks during this
        // loop does not change who receives this intent.
        for (BiConsumer<Integer, Intent> biConsumer : copyOnWriteArrayList) {
            if (biConsumer != null) {
                biConsumer.accept(actionId, intent);
            }
        }
    }

    /**
     * Single entry point that every receiver created in this class calls.
     */
    public static void dispatch(int filterId, int actionId, Intent intent) {
        emitToConsumer(filterId, actionId, intent);
    }

    /**
     * Each id from 0 to 7 gets its own receiver factory, ids of 1000 and up share
     * createCustomReceiver, and ids 8 to 999 or negative ids get null.
     */
    public static BroadcastReceiver createReceiver(int filterId) {
        if (filterId != 0) {
            if (filterId != 1) {
                if (filterId != 2) {
                    if (filterId != 3) {
                        if (filterId != 4) {
                            if (filterId != 5) {
                                if (filterId != 6) {
                                    if (filterId != 7) {
                                        // The id is captured by the custom receiver, so it
                                        // dispatches under the same id it was registered with.
                                        if (filterId >= 1000) {
                                            return createCustomReceiver(filterId);
                                        }
                                        return null;
                                    }
                                    return createAclReceiver();
                                }
                                return createPairingRequestReceiver();
                            }
                            return createWifiReceiver();
                        }
                        return createBluetoothAudioReceiver();
                    }
                    return createBluetoothBondReceiver();
                }
                return createBluetoothAdapterReceiver();
            }
            return createKeyguardReceiver();
        }
        return createScreenReceiver();
    }

    /**
     * The filter actions must match the cases each receiver checks in onReceive; an action added
     * here without a matching branch there is received and then silently dropped.
     */
    public static IntentFilter createIntentFilter(int filterId) {
        IntentFilter intentFilter = new IntentFilter();
        switch (filterId) {
            case 0:
                intentFilter.addAction("android.intent.action.SCREEN_ON");
                intentFilter.addAction("android.intent.action.SCREEN_OFF");
                return intentFilter;
            case 1:
                intentFilter.addAction("com.samsung.keyguard.KEYGUARD_STATE_UPDATE");
                return intentFilter;
            case 2:
                intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                return intentFilter;
            case 3:
                intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                intentFilter.addAction("com.samsung.bluetooth.device.action.AUTO_SWITCH_MODE_CHANGED");
                intentFilter.addAction("com.samsung.bluetooth.device.action.SMEP_CONNECTION_STATE_CHANGED");
                return intentFilter;
            case 4:
                intentFilter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
                intentFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                intentFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                intentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
                return intentFilter;
            case 5:
                intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
                return intentFilter;
            case 6:
                intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
                // The high priority puts this receiver ahead of most others for this ordered
                // broadcast, which gives abortBroadcast in the pairing receiver something to stop.
                intentFilter.setPriority(999);
                return intentFilter;
            case 7:
                intentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                intentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                return intentFilter;
            default:
                // Custom ids map back to the action name they were registered with
                for (Map.Entry<String, Integer> entry : actionIds.entrySet())
                    if (filterId == entry.getValue()) {
                        intentFilter.addAction(entry.getKey());
                        return intentFilter;
                    }
                // A custom id no longer present in actionIds yields null, which registerReceiver
                // logs as an error.
                return null;
        }
    }

    /**
     * Maps SCREEN_OFF to 0 and SCREEN_ON to 1; any other action returns without dispatching.
     */
    public static BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                String action = intent.getAction();
                if ("android.intent.action.SCREEN_OFF".equals(action)) {
                    actionId = 0;
                } else if ("android.intent.action.SCREEN_ON".equals(action))
                    actionId = 1;
                else
                    return;
                IntentUtil.dispatch(0, actionId, intent);
            }
        };
    }

    public static BroadcastReceiver createKeyguardReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Starts at 10 (keyguard off) and switches to 11 only when the "showing" extra is
                // true, so a missing extra counts as off.
                int actionId = 10;
                if ("com.samsung.keyguard.KEYGUARD_STATE_UPDATE".equals(intent.getAction())) {
                    if (intent.getBooleanExtra("showing", false))
                        actionId = 11;
                    IntentUtil.dispatch(1, actionId, intent);
                }
            }
        };
    }

    public static BroadcastReceiver createBluetoothAdapterReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(intent.getAction())) {
                    // A missing extra defaults to 10 and is treated as off, giving action id 20;
                    // the transitional states, neither 10 nor 12, are dropped.
                    int intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 10);
                    if (intExtra == 12)
                        actionId = 21;
                    else if (intExtra == 10)
                        actionId = 20;
                    else
                        return;
                    IntentUtil.dispatch(2, actionId, intent);
                }
            }
        };
    }

    public static BroadcastReceiver createBluetoothBondReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                String action = intent.getAction();
                if ("android.bluetooth.device.action.BOND_STATE_CHANGED".equals(action)) {
                    // The MIN_VALUE default matches no case, so an intent without the bond extra
                    // is dropped; 12 gives 31 (bonded), 10 gives 30 (bond none), and the bonding
                    // state in between is dropped.
                    int intExtra = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                    if (intExtra == 12)
                        actionId = 31;
                    else if (intExtra == 10)
                        actionId = 30;
                    else
                        return;
                } else if ("com.samsung.bluetooth.device.action.AUTO_SWITCH_MODE_CHANGED".equals(action)) {
                    actionId = 32;
                } else {
                    if (!"com.samsung.bluetooth.device.action.SMEP_CONNECTION_STATE_CHANGED".equals(action))
                        return;
                    // Here a missing extra defaults to 0 and so reports 38 (disconnected); 2 gives
                    // 39 (connected) and connecting or disconnecting states are dropped.
                    int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    if (intExtra == 0)
                        actionId = 38;
                    else if (intExtra == 2)
                        actionId = 39;
                    else
                        return;
                }
                IntentUtil.dispatch(3, actionId, intent);
            }
        };
    }

    public static BroadcastReceiver createBluetoothAudioReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                String action = intent.getAction();
                if ("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(action)) {
                    // Audio state uses 10 and 12, unlike the 0 and 2 of the connection branches
                    // below, so the default 0 matches nothing and an intent without the extra is
                    // dropped.
                    int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    if (intExtra == 10)
                        actionId = 44;
                    else if (intExtra == 12)
                        actionId = 45;
                    else
                        return;
                } else if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    // In both connection branches a missing extra defaults to 0 and is reported as
                    // disconnected (40 or 42).
                    int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    if (intExtra == 0)
                        actionId = 40;
                    else if (intExtra == 2)
                        actionId = 41;
                    else
                        return;
                } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                    int intExtra = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                    if (intExtra == 0)
                        actionId = 42;
                    else if (intExtra == 2)
                        actionId = 43;
                    else
                        return;
                } else {
                    if (!"android.media.VOLUME_CHANGED_ACTION".equals(action))
                        return;
                    actionId = 46;
                }
                IntentUtil.dispatch(4, actionId, intent);
            }
        };
    }

    public static BroadcastReceiver createWifiReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                if ("android.net.wifi.WIFI_STATE_CHANGED".equals(intent.getAction())) {
                    // The default 4 matches neither case, so a missing extra is dropped; 3 gives
                    // 51 (Wi-Fi on), 1 gives 50 (off), and the enabling and disabling states are
                    // dropped.
                    int intExtra = intent.getIntExtra("wifi_state", 4);
                    if (intExtra == 3)
                        actionId = 51;
                    else if (intExtra == 1)
                        actionId = 50;
                    else
                        return;
                    IntentUtil.dispatch(5, actionId, intent);
                }
            }
        };
    }

    public static BroadcastReceiver createAclReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int actionId;
                String action = intent.getAction();
                if ("android.bluetooth.device.action.ACL_CONNECTED".equals(action)) {
                    actionId = 70;
                } else if ("android.bluetooth.device.action.ACL_DISCONNECTED".equals(action)) {
                    actionId = 71;
                } else {
                    return;
                }
                IntentUtil.dispatch(7, actionId, intent);
            }
        };
    }

    public static BroadcastReceiver createPairingRequestReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Runs before the action check, so predicates may abort any broadcast this
                // receiver gets; dispatch still follows, because aborting only stops receivers of
                // lower priority.
                if (IntentUtil.checkAbortBroadcast(6, intent)) {
                    DsLogger.debug("IntentUtil", "onReceive", IntentUtil.getStateName(6) + " : abortBroadcast");
                    this.abortBroadcast();
                }
                // Every pairing request goes out as action id 60, with no extra inspected.
                if ("android.bluetooth.device.action.PAIRING_REQUEST".equals(intent.getAction())) {
                    IntentUtil.dispatch(6, 60, intent);
                }
            }
        };
    }

    /**
     * The action is not checked, because the filter for a custom id holds only the one action
     * string mapped to it; every intent goes out as action id 1000.
     */
    public static BroadcastReceiver createCustomReceiver(final int filterId) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                IntentUtil.dispatch(filterId, 1000, intent);
            }
        };
    }

    // Custom action ids are handed out starting at 1000
    public static int getOrCreateId(String action) {
        Integer num = actionIds.get(action);
        if (num == null) {
            // Ids follow insertion count: the first new action gets 1000 and the second 1001;
            // since entries are only cleared all at once, ids never collide, and after
            // unregisterAll numbering starts again at 1000.
            int size = 1000 + actionIds.size();
            actionIds.put(action, size);
            return size;
        }
        return num;
    }

    /**
     * Unlike getOrCreateId, this never adds an entry; an unknown action returns 1000, which is
     * also the id of the first action ever registered.
     */
    public static int getIdOrDefault(String action) {
        Integer num = actionIds.get(action);
        if (num == null) {
            return 1000;
        }
        return num;
    }

    /**
     * Linear scan of actionIds that returns the empty string for an unknown id, so describeState
     * shows an empty name for a custom id whose action is gone.
     */
    public static String findNameById(int id) {
        for (Map.Entry<String, Integer> entry : actionIds.entrySet()) {
            if (entry.getValue() == id) {
                return entry.getKey();
            }
        }
        return "";
    }

    /**
     * Gives fixed names for 0 to 7, the action string for ids of 1000 and up, and "NOT_SET" for
     * everything else; used only for log text and never for routing.
     */
    public static String describeState(int filterId) {
        if (filterId != 0) {
            if (filterId != 1) {
                if (filterId != 2) {
                    if (filterId != 3) {
                        if (filterId != 4) {
                            if (filterId != 5) {
                                if (filterId != 6) {
                                    return filterId != 7 ? filterId >= 1000 ? findNameById(filterId) : "NOT_SET" : "ACL_CONNECTION_STATE";
                                }
                                return "BLUETOOTH_PAIRING_REQUEST";
                            }
                            return "WIFI_STATE";
                        }
                        return "BLUETOOTH_AUDIO_STATE";
                    }
                    return "BLUETOOTH_DEVICE_STATE";
                }
                return "BLUETOOTH_STATE";
            }
            return "KEYGUARD_STATE";
        }
        return "SCREEN_STATE";
    }

    /**
     * Built-in action ids have the filter id in their tens digit: 38 / 10 = 3 is the bond filter
     * and 71 / 10 = 7 is the ACL filter, while 1000 marks any custom action; unknown values log as
     * "NOT_SET".
     */
    public static String getActionIdName(int actionId) {
        if (actionId != 0) {
            if (actionId != 1) {
                switch (actionId) {
                    case 10:
                        return "ACTION_ID_KEY_GUARD_OFF";
                    case 11:
                        return "ACTION_ID_KEY_GUARD_ON";
                    case 20:
                        return "ACTION_ID_BLUETOOTH_OFF";
                    case 21:
                        return "ACTION_ID_BLUETOOTH_ON";
                    case 50:
                        return "ACTION_ID_WIFI_OFF";
                    case 51:
                        return "ACTION_ID_WIFI_ON";
                    case 60:
                        return "ACTION_ID_BLUETOOTH_PAIRING_REQUEST";
                    case 70:
                        return "ACTION_ID_ACL_CONNECTED";
                    case 71:
                        return "ACTION_ID_ACL_DISCONNECTED";
                    case 1000:
                        return "ACTION_ID_CUSTOM";
                    default:
                        switch (actionId) {
                            case 30:
                                return "ACTION_ID_BLUETOOTH_DEVICE_BOND_NONE";
                            case 31:
                                return "ACTION_ID_BLUETOOTH_DEVICE_BONDED";
                            case 32:
                                return "ACTION_ID_BLUETOOTH_AUTO_SWITCH_MODE_CHANGED";
                            default:
                                switch (actionId) {
                                    case 38:
                                        return "ACTION_ID_BLUETOOTH_DEVICE_SPP_DISCONNECTED";
                                    case 39:
                                        return "ACTION_ID_BLUETOOTH_DEVICE_SPP_CONNECTED";
                                    case 40:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_DISCONNECTED";
                                    case 41:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_CONNECTED";
                                    case 42:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_HEADSET_DISCONNECTED";
                                    case 43:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_HEADSET_CONNECTED";
                                    case 44:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_HEADSET_IDLE";
                                    case 45:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_HEADSET_ACTIVE";
                                    case 46:
                                        return "ACTION_ID_BLUETOOTH_AUDIO_VOLUME_CHANGED";
                                    default:
                                        return "NOT_SET";
                                }
                        }
                }
            }
            return "ACTION_ID_SCREEN_ON";
        }
        return "ACTION_ID_SCREEN_OFF";
    }

    /**
     * The receiver is registered before the callback is stored; if registration fails, the
     * callback is still stored but receives nothing until a later addConsumer call for this id
     * succeeds.
     */
    public static void addConsumer(int filterId, BiConsumer<Integer, Intent> biConsumer) {
        registerReceiver(filterId, null);
        CopyOnWriteArrayList<BiConsumer<Integer, Intent>> copyOnWriteArrayList = consumers.get(filterId);
        if (copyOnWriteArrayList == null) {
            copyOnWriteArrayList = new CopyOnWriteArrayList<>();
            consumers.put(filterId, copyOnWriteArrayList);
        }
        // Duplicates are found with equals, so adding the same callback instance twice keeps one
        // entry and it receives each intent once.
        if (copyOnWriteArrayList.contains(biConsumer)) {
            return;
        }
        copyOnWriteArrayList.add(biConsumer);
    }

    /**
     * Differs from addConsumer only in passing the permission on to registerReceiver.
     */
    public static void addConsumerWithPermission(int filterId, BiConsumer<Integer, Intent> biConsumer, String permission) {
        registerReceiver(filterId, permission);
        CopyOnWriteArrayList<BiConsumer<Integer, Intent>> copyOnWriteArrayList = consumers.get(filterId);
        if (copyOnWriteArrayList == null) {
            copyOnWriteArrayList = new CopyOnWriteArrayList<>();
            consumers.put(filterId, copyOnWriteArrayList);
        }
        if (copyOnWriteArrayList.contains(biConsumer)) {
            return;
        }
        copyOnWriteArrayList.add(biConsumer);
    }

    /**
     * Unregisters the receivers first, then drops every map, so ids, callbacks and predicates all
     * start empty again.
     */
    public static void unregisterAll() {
        DsLogger.info("IntentUtil", "unregisterAll", "");
        // Only ids that have a consumer list are visited; a receiver without one would be dropped
        // from the map by receivers.clear below without being unregistered from the context.
        for (int i = 0; i < consumers.size(); i++) {
            unregisterReceiver(consumers.keyAt(i));
        }
        predicates.clear();
        consumers.clear();
        receivers.clear();
        actionIds.clear();
    }

    /**
     * A null predicate skips the predicate step, but the callback is still removed, which may
     * unregister the receiver.
     */
    public static void unregisterPredicate(int filterId, BiConsumer<Integer, Intent> biConsumer, Predicate<Intent> statePredicate) {
        if (statePredicate != null) {
            ArrayList<Predicate<Intent>> predicateArrayList = predicates.get(filterId);
            if (predicateArrayList != null) {
                predicateArrayList.remove(statePredicate);
                DsLogger.debug("IntentUtil", "unRegisterReceiver", describeState(filterId) + ", predicateArrayList size=" + predicateArrayList.size());
            }
        }
        unregisterConsumer(filterId, biConsumer);
    }

    /**
     * Alias for describeState, used by the pairing receiver's debug log.
     */
    public static String getStateName(int filterId) {
        return describeState(filterId);
    }

    // True when any registered predicate for this filter asks to abort the broadcast
    public static boolean checkAbortBroadcast(int filterId, Intent intent) {
        ArrayList<Predicate<Intent>> predicateArrayList = predicates.get(filterId);
        if (predicateArrayList == null) {
            return false;
        }
        DsLogger.info("IntentUtil", "checkAbortBroadcast", "filter = " + describeState(filterId) + ", predicateArrayList size=" + predicateArrayList.size());
        // Null entries are skipped, and the first predicate returning true ends the scan, so later
        // predicates are not run for this intent.
        for (Iterator<Predicate<Intent>> it = predicateArrayList.iterator(); it.hasNext(); ) {
            Predicate<Intent> statePredicate = it.next();
            if (statePredicate != null && statePredicate.test(intent)) {
                return true;
            }
        }
        return false;
    }
}
