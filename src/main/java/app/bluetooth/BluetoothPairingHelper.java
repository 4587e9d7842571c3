/*
 * Holds bond-state broadcast receivers per device identifier and tears them down, either when a
 * main-looper message carrying the identifier arrives or all at once. Each record pairs a consumer
 * with an intent filter. Unregistering removes the consumer from broadcast category 3 and its
 * filtered registration from category 6, cancels any pending removal message and drops the record.
 */
package app.bluetooth;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.broadcast.IntentUtil;
import app.log.DsLogger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public class BluetoothPairingHelper {
    /**
     * Any message whose obj is a String counts as a removal request for that identifier; the
     * message code is not checked.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            DsLogger.debug("BluetoothPairingHelper", "handleMessage", "MSG_BLUETOOTH_PAIRING_REMOVE");
            Object obj = message.obj;
            if (obj instanceof String) {
                BluetoothPairingHelper.this.unregisterBondReceiver((String) obj);
            }
        }
    };
    /**
     * A concurrent map lets unregisterAll walk the keys while unregisterBondReceiver removes
     * entries, without a ConcurrentModificationException.
     */
    public final ConcurrentHashMap<String, BondReceiverRecord> pairingRecords = new ConcurrentHashMap<>();

    public static BluetoothPairingHelper getInstance() {
        return PairingHelperHolder.getInstance();
    }

    public static final class PairingHelperHolder {
        public static final BluetoothPairingHelper INSTANCE = new BluetoothPairingHelper();

        public static BluetoothPairingHelper getInstance() {
            return INSTANCE;
        }
    }

    public static class BondReceiverRecord {
        public BiConsumer<Integer, Intent> receiver;
        public Predicate<Intent> filter;

        public BiConsumer<Integer, Intent> getReceiver() {
            return receiver;
        }

        public Predicate<Intent> getFilter() {
            return filter;
        }
    }

    public void unregisterBondReceiver(String identifier) {
        BondReceiverRecord record = this.pairingRecords.get(identifier);
        if (record != null) {
            BiConsumer<Integer, Intent> consumer = record.getReceiver();
            Predicate<Intent> filter = record.getFilter();
            // Removal messages are keyed by the identifier's hash code, so this cancels any queued
            // timed removal for it.
            this.handler.removeMessages(identifier.hashCode());
            IntentUtil.unregisterConsumer(3, consumer);
            IntentUtil.unregisterPredicate(6, consumer, filter);
            this.pairingRecords.remove(identifier);
            DsLogger.info("BluetoothPairingHelper", "unregisterBondBroadcastReceiver", DsLogger.maskMac(identifier));
        }
    }

    public void unregisterAll() {
        for (String identifier : this.pairingRecords.keySet()) {
            if (identifier != null) {
                unregisterBondReceiver(identifier);
            }
        }
    }
}
