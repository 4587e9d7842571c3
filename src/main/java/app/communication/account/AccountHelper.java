/*
 * Derives a rotating 5-byte hash and mask from the user's account fingerprint, plus a SHA-256
 * table for XOR-encoding payloads, and checks received payloads against that hash. getAccountHash
 * calls loadAccount, which refreshes the table and the 20-of-40-bit filter when the fingerprint
 * changes and resets state when the 12-hour window moves on. getAccountHash then rebuilds the bit
 * filter from rotated copies of the account, derives mask and hash, and schedules a repeating
 * alarm whose broadcast resets state again. filterReady and rotation are the state these steps
 * share, and the ExpiryListener hears of every reset. Type 1 and other types differ in alarm kind,
 * time offset, and how many copies and random rounds go in.
 */
package app.communication.account;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.text.format.DateUtils;

import app.broadcast.AppContext;
import app.broadcast.ByteUtils;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.session.holder.DomainHolder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class AccountHelper {
    private static final String TAG = "AccountHelper";

    /**
     * Fifteen minutes.
     */
    private static final long EXPIRE_DELAY_MIN = DateUtils.MINUTE_IN_MILLIS * 15;
    /**
     * Twelve hours: the length of one rotation window and the repeat interval of the expiry alarm.
     */
    private static final long TIME_IN_HALF_DAY = AlarmManager.INTERVAL_DAY / 2;

    public final int type;
    /**
     * SHA-256 of the account, so 32 bytes; null until an account has been loaded, and until then
     * encoding returns its input unchanged.
     */
    public byte[] encodeTable;
    /**
     * 40 bits, with each added value setting 9 positions.
     */
    public final BitFilter bitFilter;
    /**
     * 40 bits fixed by the account with exactly 20 set (see updateFilter); XORed with the mask to
     * give the hash.
     */
    public final byte[] filter;
    public byte[] accountBytes;
    public byte[] mask;
    public byte[] hash;
    public final String action;
    /**
     * Index of the current 12-hour window from getCurrentTime; also the base rotation passed to
     * fillFilter.
     */
    public int rotation;
    public ExpiryListener expiryCallback;
    public PendingIntent alarmIntent;
    public final int alarmType;
    public AlarmManager alarmManager;
    public final long timeOffset;
    /**
     * False means the next getAccountHash rebuilds bitFilter, mask and hash.
     */
    public boolean filterReady;
    /**
     * hashLength is how many rotated account copies go into bitFilter; maskLength is how many
     * rounds of random bits are added to the mask.
     */
    public final int hashLength;
    public final int maskLength;

    public final BroadcastReceiver expiryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (!action.equals(intent.getAction())) {
                return;
            }

            AccountHelper.this.resetState();
        }
    };

    public AccountHelper(int accountType) {
        type = accountType;
        bitFilter = new BitFilter(5, 9);
        filter = new byte[5];
        // Type 1 uses a waking alarm, two rotated copies and one random mask round; every other
        // type uses a non-waking alarm, one copy, no random round and a clock shifted six hours.
        if(1 == type) {
            action = "com.samsung.android.mcfds.ACTION_EXPIRE_ADVERTISE_ACCOUNT";
            alarmType = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            timeOffset = 0;
            hashLength = 2;
            maskLength = 1;
        }else{ // SCAN_ACCOUNT
            action = "com.samsung.android.mcfds.ACTION_EXPIRE_SCAN_ACCOUNT";
            alarmType = AlarmManager.ELAPSED_REALTIME;
            // The shift moves window boundaries: type 1 rotates at 00:00 and 12:00 UTC, other
            // types at 06:00 and 18:00 UTC, because (t + 6h) / 12h steps when t reaches those
            // times.
            timeOffset = AlarmManager.INTERVAL_HOUR * 6;
            hashLength = 1;
            maskLength = 0;
        }
    }

    public final byte[] getMask() {
        return mask;
    }

    /**
     * Each round sets 9 bits chosen at random over the whole array; a bit may be picked twice and
     * none is cleared, so a round adds at most 9 set bits.
     */
    public static void advanceFilter(byte[] bytes, int times) {
        int bitCount = bytes.length * 8;
        for(int i=0;i<times;i++){
            for(int j=0;j<9;j++){
                ByteUtils.setBit(bytes,ByteUtils.randomInt(bitCount));
            }
        }
    }

    /**
     * The result has a's length and a is left unchanged; b must be at least as long as a.
     */
    public static byte[] xorBytes(byte[] a, byte[] b) {
        byte[] returnValue = a.clone();
        for(int i=0;i< returnValue.length;i++){
            returnValue[i] ^= b[i];
        }
        return returnValue;
    }

    /**
     * With zero rounds this returns bitFilter's own array rather than a copy, so the mask follows
     * later changes to the filter; with rounds it works on a clone.
     */
    public static byte[] generateMask(BitFilter bitFilter, int shufflingNumber) {
        byte[] bytes = bitFilter.getBytes();
        if(shufflingNumber > 0){
            bytes = bytes.clone();
            advanceFilter(bytes, shufflingNumber);
        }
        return bytes;
    }

    public boolean matchesHash(byte[] bytes){
        // A payload shorter than 9 bytes, or a hash or mask under 5 bytes, never matches.
        if(hash == null
                || mask == null
                || hash.length < 5
                || mask.length < 5
                || bytes.length < 9) return false;

        // hash bytes start at offset 4 of the payload
        for (int i=0;i<hash.length;i++){
            // Only bits set in the mask are compared: mask 0x0F, hash 0x35 and payload byte 0xA5
            // match, since both sides give 0x05.
            if((bytes[i + 4] & mask[i]) != (hash[i] & mask[i])){
                return false;
            }
        }
        return true;
    }

    /**
     * Encode and decode can share one function because XOR with the table undoes itself and bytes
     * 4 to 8, which choose the table offset, are never changed.
     */
    public byte[] encode(byte[] bytes){
        return accountEncodeDecode(bytes);
    }
    public byte[] decode(byte[] bytes){
        return accountEncodeDecode(bytes);
    }

    /**
     * Moves byte i to position (i + index) mod length: [a, b, c] with index 1 becomes [c, a, b],
     * and index 4 gives the same. An empty array gives an empty result.
     */
    public static byte[] rotateAccount(byte[] accountBytes, int index){
        int accountLength = accountBytes.length;
        byte[] rotatedAccount = new byte[accountLength];
        for(int i=0;i<accountLength;i++){
            rotatedAccount[(i+index)%accountLength] = accountBytes[i];
        }
        DsLogger.debug(TAG, "getRotatedAccount", "rotatedAccount " + ByteUtils.bytesToHexLimited(rotatedAccount, 8));
        return rotatedAccount;
    }

    public byte[] getAccountHash(){

        // Refreshes table, filter and rotation and may clear filterReady, so it must run before
        // the check below.
        byte[] account = loadAccount();
        if(account == null) {
            DsLogger.warn(TAG, "getAccountHash","account is not set");
            return null;
        }
        if(!filterReady) {
            // Rebuilds from hashLength copies rotated by rotation, rotation + 1 and so on, then
            // starts the alarm if none exists.
            fillFilter(bitFilter, account, hashLength, rotation);
            updateHashAndMask();
            filterReady = true;
            scheduleExpiry();
        }else if(maskLength > 0){
            updateHashAndMask();
        }
        return hash;
    }

    /**
     * Wall-clock time, shifted six hours for non-type-1 helpers, so window boundaries follow UTC.
     */
    public final long getCurrentTime(){
        return System.currentTimeMillis() + timeOffset;
    }

    public static void fillFilter(BitFilter bitFilter, byte[] account, int iteration, int rotation){
        // Clearing first leaves only this window's copies in the filter.
        bitFilter.clear();
        for(int i=0;i<iteration;i++){
            bitFilter.addHashes(rotateAccount(account, rotation + i));
        }
    }

    public final byte[] accountEncodeDecode(byte[] bytes){
        int tableLength = encodeTable != null ? encodeTable.length : 0;
        // Short payloads, or a missing table, come back as the same array, unencoded.
        if(bytes.length < 9 || tableLength == 0){
            DsLogger.warn(TAG, "accountEncodeDecode", "invalid payload=" + bytes.length + ", tableLen=" + tableLength);
            return bytes;
        }
        // bytes 4..8 pick the start offset in the table; bytes from 9 on are XORed
        byte preValue = 0;
        for(int i = 4; i < 9; i++){
            preValue = (byte) (preValue ^ bytes[i]);
        }
        // If bytes 4 to 8 XOR to 0xF0, the start is 240 mod 32 = 16; byte 9 then uses table entry
        // 25, and byte 20 uses (16 + 20) mod 32 = 4. Unsigned conversion keeps the start from
        // going negative.
        int index = Byte.toUnsignedInt(preValue) % tableLength;
        // Cloning leaves the caller's array untouched.
        bytes = bytes.clone();
        for(int i = 9; i < bytes.length; i++){
            int tableIndex = index + i;
            // The start is below the table length, but adding i can pass it, hence the wrap.
            if(tableLength <= tableIndex){
                tableIndex %= tableLength;
            }
            bytes[i] = (byte) (bytes[i] ^ encodeTable[tableIndex]);
        }
        return bytes;
    }

    public void cancelExpiry(){
        filterReady = false;
        // The receiver is unregistered only together with the alarm, because scheduleExpiry
        // registers it only when it creates the alarm.
        if(alarmIntent != null && alarmManager != null){
            alarmManager.cancel(alarmIntent);
            alarmIntent = null;
            AppContext.getContext().unregisterReceiver(expiryReceiver);
        }
    }

    /**
     * Clearing filterReady makes the next getAccountHash rebuild the filter.
     */
    public final void resetState(){
        filterReady = false;
        // The callback runs after the flag is cleared, so a getAccountHash call made inside it
        // builds fresh values.
        if(expiryCallback != null){
            expiryCallback.onExpired();
        }
    }

    public void setExpiryCallback(ExpiryListener callback){
        expiryCallback = callback;
    }

    public final void scheduleExpiry(){
        Context context = AppContext.getContext();
        if(alarmManager == null){
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        // Nothing is registered while an alarm already exists, so repeated calls from loadAccount
        // and getAccountHash set only one alarm.
        if(alarmIntent == null && alarmManager != null){
            IntentFilter actions = new IntentFilter(action);
            context.registerReceiver(expiryReceiver, actions);
            alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(action), 0);

            // Time to the next window boundary plus fifteen minutes: with getCurrentTime() % 12h
            // at 11h the delay is 1h 15m, after which the alarm repeats every 12 hours.
            long initialDelay = (TIME_IN_HALF_DAY) - (getCurrentTime() % (TIME_IN_HALF_DAY)) + EXPIRE_DELAY_MIN;
            // Both alarm types count elapsed realtime, so the trigger is based on
            // SystemClock.elapsedRealtime and not on wall-clock time.
            alarmManager.setInexactRepeating(alarmType, SystemClock.elapsedRealtime()+initialDelay, TIME_IN_HALF_DAY, alarmIntent);
        }
        if(alarmIntent == null) {
            // Reached only when the alarm service is unavailable; scheduling is retried every
            // fifteen minutes until an alarm exists.
            ExecutorUtil.postDelayed((this::scheduleExpiry), EXPIRE_DELAY_MIN);
        }
    }

    public final void updateFilter(byte[] accountData){
        if(accountData == null) return;
        final byte[] filter = this.filter;
        // Sets exactly 20 of the 40 bits, using account bytes in a cycle. Once the bits left equal
        // the bits still needed, prob is always below ct, so the count always completes. Example:
        // byte 42 at i = 0 gives 42 mod 40 = 2, which is below 20, so bit 0 is set and 19 remain
        // to set.
        int fb = filter.length * 8;
        int ct = fb / 2;
        Arrays.fill(filter, (byte) 0);
        for(int i=0;i<fb;i++){
            int remainBits = fb - i;
            int accountIndex = Byte.toUnsignedInt(accountData[i % accountData.length]);
            int prob = accountIndex % remainBits;
            if(prob < ct){
                ByteUtils.setBit(filter, i);
                ct--;
            }
        }
    }

    public final void updateEncodeTable(byte[] account) {
        if(account != null){
            try {
                // SHA-256 gives 32 bytes; if it is unavailable the error is logged and the
                // previous table stays.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(account);
                encodeTable = digest.digest();
            } catch (NoSuchAlgorithmException e) {
                DsLogger.error(TAG, "updateEncodeTable", e.getMessage());
            }
        }
    }

    public final byte[] loadAccount() {
        // Read on every call, so a changed fingerprint is picked up before any hash is built.
        byte[] currentAccount = DomainHolder.getUserInfo().fingerprint;
        // Arrays.equals treats two nulls as equal, so a still-missing account causes no refresh.
        if(!Arrays.equals(accountBytes, currentAccount)){
            accountBytes = currentAccount;
            updateEncodeTable(currentAccount);
            updateFilter(currentAccount);
            filterReady = false;
        }

        if(alarmIntent == null){
            scheduleExpiry();
        }

        // Counts whole 12-hour windows of the shifted clock; a change means the hash must be
        // rebuilt, which resetState arranges and announces.
        int rotationCandidate = (int)(getCurrentTime() / TIME_IN_HALF_DAY);
        if(rotation != rotationCandidate){
            rotation = rotationCandidate;
            resetState();
        }
        return currentAccount;
    }

    public final void updateHashAndMask() {
        // The mask XORed with the filter gives the 5-byte hash that matchesHash compares against.
        mask = generateMask(bitFilter, maskLength);
        hash = xorBytes(mask, filter);
        DsLogger.info(TAG, "updateHashAndMask",
                "type[" + type + "]" +
                        ", mask[" + ByteUtils.bytesToHex(mask) + "]" +
                        ", filter[" + ByteUtils.bytesToHex(filter) + "]" +
                        ", hash[" + ByteUtils.bytesToHex(hash) + "]" +
                        ", rotate[" + rotation + "]");
    }
}
