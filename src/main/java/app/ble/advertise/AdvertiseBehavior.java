/*
 * Drives one BLE advertisement through a small state machine (IDLE, STARTING, STARTED, STOPPING)
 * on the main looper. Callers set the wanted payload and interval with updateAdvData, which builds
 * them from a ProtocolContext and schedules a check. The handler's check stops advertising when
 * nothing is wanted, or restarts it when the payload or interval differs from what was last handed
 * to BleAdvertiser. A change is applied by stopping first and starting on a later check, once the
 * advertiser callback has returned the state to IDLE. start() must run first to create the
 * AccountHelper, and stop() tears everything down.
 */
package app.ble.advertise;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.DsLogger;
import app.communication.account.AccountHelper;
import app.session.event.ProtocolContext;
import ble.packet.BleAdvertiser;
import ble.packet.PacketMaker;
import ble.packet.PacketParser;
import bluetooth.l2cap.CocServer;

/**
 * Manages Bluetooth LE advertising lifecycle using Android's AdvertisingSet API.
 *
 * Responsibilities:
 * - Start / stop BLE advertisement
 * - Build advertisement packets from account data
 * - Reapply pending advertisement on account expiration
 */
public class AdvertiseBehavior {

    /**
     * Created by start() and cleared by stop(); its expiry callback re-runs the last
     * advertisement, and its decode turns the built bytes into the bytes actually advertised.
     */
    public AccountHelper accountHelper;

    // Advertisement data being prepared
    public byte[] advData;
    public int advInterval;

    /**
     * One of IDLE, STARTING, STARTED or STOPPING; STARTED and IDLE after a stop are set from the
     * advertiser callback, so those transitions finish asynchronously.
     */
    public int state;
    /**
     * Counts consecutive checks that found the advertiser busy; reset when a start succeeds or
     * when tryUpdate forces a stop.
     */
    public int retryCount;

    // data and interval last handed to the advertiser
    public byte[] startedData;
    public int startedInterval;

    public final Handler handler =
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // Only what == 1 is a check, and scheduleCheck is what posts it.
                    if (msg.what != 1) {
                        return;
                    }

                    // A null payload or a zero interval means no advertising is wanted, e.g. after
                    // intervalFor got a null context.
                    if (advData == null || advInterval == 0) {
                        tryStop();
                    } else if (hasUpdatedAdvData(startedData, advData, startedInterval, advInterval)) {
                        tryUpdate();
                    }
                }

                // Arguments arrive as (startedData, advData, startedInterval, advInterval). Bytes
                // 0 to 8 and the last two bytes are ignored, so a 20-byte payload is compared only
                // at indices 9 through 17; a differing length or no started payload counts as
                // changed.
                public final boolean hasUpdatedAdvData(byte[] startedData,
                        byte[] data, int interval, int advInterval) {
                    if (startedData == null || startedData.length != data.length) {
                        return true;
                    }

                    for (int i = 9; i < data.length - 2; i++) {
                        if (startedData[i] != data[i]) {
                            return true;
                        }
                    }

                    if (interval != advInterval) {
                        DsLogger.debug(TAG, "hasUpdatedAdvData", "same payload, but different interval");
                        return true;
                    } else {
                        DsLogger.debug(TAG, "hasUpdatedAdvData", "no - same payload and same interval");
                        return false;
                    }
                }
            };

    public final AdvertisingSetCallback advCallback =
            new AdvertisingSetCallback() {

                @Override
                public void onAdvertisingSetStarted(
                        AdvertisingSet advertiseSet, int txPower, int status) {

                    DsLogger.info(TAG, "onAdvertisingSetStarted", "status=" + status);

                    // Only a success status moves to STARTED and clears the retry count.
                    if (status == AdvertisingSetCallback.ADVERTISE_SUCCESS) {
                        setState(STARTED);
                        retryCount = 0;
                    }
                }

                @Override
                public void onAdvertisingSetStopped(AdvertisingSet advertiseSet) {
                    DsLogger.info(TAG, "onAdvertisingSetStopped", "");
                    // Returning to IDLE lets the next check start the pending payload.
                    setState(IDLE);
                }
            };

    public final BleAdvertiser bleAdvertiser = new BleAdvertiser();

    // -----------------------------------------------------------------------
    // Advertising interval selection
    // -----------------------------------------------------------------------

    public static int intervalFor(ProtocolContext ctx) {

        // A zero interval makes the next check stop advertising rather than start it.
        if (ctx == null) {
            return 0;
        }

        // Empty state -> slow advertising
        if (!ctx.hasEvents() && !ctx.hasServices()) {
            // A context with neither events nor services gets 432; one with either gets 240.
            return 432;
        }

        // Active state -> fast advertising
        return 240;
    }

    /**
     * Provides the decoded advertisement payload.
     */
    public byte[] getAdvDataCopy() {
        if (advData != null) {
            // Callers get the decoded bytes as advertised, not the built form held in advData.
            return accountHelper.decode(advData);
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // Account expiration handling
    // -----------------------------------------------------------------------

    public final void restartOnExpiry() {
        // Re-runs the last started data so it is decoded again after expiry. stopAdvertising
        // clears startedData, so the later check always sees a change and restarts once IDLE. If
        // nothing was started, this does nothing.
        if (startedData != null && startedInterval != 0) {
            DsLogger.info(TAG, "handleAdvertiseAccountExpiry", "restart advertiser");
            advData = startedData;
            advInterval = startedInterval;
            tryStop();
            scheduleCheck(100);
        }
    }

    public final byte[] buildAdvData(ProtocolContext ctx) {
        if (ctx == null || accountHelper == null) {
            return null;
        }

        // Writes the account hash and L2CAP PSM into the caller's context before building, so the
        // context is changed as a side effect.
        ctx.mac = accountHelper.getAccountHash();
        ctx.coc = (short)CocServer.getPsm();

        // Build advertisement packet using provided context
        return PacketMaker.makePacket(ctx);
    }

    public final void scheduleCheck(long delay) {
        // Removing first coalesces repeated requests into one pending check, and the latest delay
        // wins: scheduleCheck(50) then scheduleCheck(100) leaves one check 100 ms later.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, delay);
    }

    public void start() {
        // Must run before updates. With no accountHelper, buildAdvData returns null and the next
        // check stops advertising.
        accountHelper = new AccountHelper(1);
        accountHelper.setExpiryCallback(this::restartOnExpiry);
    }

    public final boolean startAdvertiser(byte[] advData, int interval) {

        // Nothing starts and false is returned; tryUpdate then counts a retry.
        if (advData == null || interval == 0 || accountHelper == null) {
            return false;
        }

        StringBuilder logBuffer = new StringBuilder("md(a)[" + PacketParser.toHexString(advData) + "]");

        // The raw bytes stay in startedData for later comparison. Only the decoded bytes go to the
        // helper.
        byte[] decoded = accountHelper.decode(advData);

        if (bleAdvertiser.start(decoded, interval, advCallback, logBuffer)) {
            this.startedData = advData;
            this.startedInterval = interval;
            // Stays STARTING until onAdvertisingSetStarted reports success.
            setState(STARTING);
            return true;
        }

        return false;
    }

    public void stop() {

        // Dropping the pending check first keeps it from restarting advertising after teardown.
        handler.removeMessages(1);

        // In IDLE nothing is running, so the platform stop call is skipped.
        if (state != IDLE) {
            bleAdvertiser.stop();
        }

        setState(IDLE);
        advData = null;
        advInterval = 0;
        startedData = null;
        startedInterval = 0;
        retryCount = 0;

        // Dropping the helper means start() must run again before any advertisement can be built.
        if (accountHelper != null) {
            accountHelper.cancelExpiry();
            accountHelper = null;
        }
    }

    public final void stopAdvertising() {
        bleAdvertiser.stop();
        // STOPPING lasts until onAdvertisingSetStopped sets IDLE.
        setState(STOPPING);
        startedData = null;
        startedInterval = 0;
    }

    public final void tryStop() {
        switch (state) {
            // A start still in flight can't be stopped yet, so the check is retried in 100 ms.
            case STARTING -> {
                DsLogger.warn(TAG, "tryStop", "waiting for started to stop");
                scheduleCheck(100);
            }
            case STARTED -> stopAdvertising();
            // IDLE and STOPPING need nothing, since advertising is already stopped or stopping.
            default -> { }
        }
    }

    public final void setState(int state) {
        this.state = state;
    }

    public void updateAdvData(ProtocolContext ctx) {
        advData = buildAdvData(ctx);
        advInterval = intervalFor(ctx);
        scheduleCheck(50);
    }

    public final void tryUpdate() {

        boolean reschedule;

        // IDLE starts the wanted payload; STARTED stops first and re-checks so the restart happens
        // from IDLE; STARTING and STOPPING wait for the callback.
        switch (state) {
            case IDLE:
                reschedule = !startAdvertiser(advData, advInterval);
                if (reschedule) {
                    DsLogger.warn(TAG, "tryUpdate", "fail startAdvertiser. schedule again");
                }
                break;

            case STARTED:
                stopAdvertising();
                reschedule = false;
                scheduleCheck(100);
                break;

            case STARTING:
            case STOPPING:
                DsLogger.info(TAG, "tryUpdate", "waiting for next state (current:" + state + ")");
                reschedule = true;
                break;

            default:
                reschedule = false;
        }

        if (reschedule) {
            retryCount++;
            // With MAX_RETRY 10, the eleventh busy check forces a stop, sets IDLE without waiting
            // for the callback and drops the wanted payload, so the check posted below only
            // reaches tryStop, which does nothing in IDLE.
            if (retryCount > MAX_RETRY) {
                DsLogger.warn(TAG, "tryUpdate", "max retry reached. stop by force ");
                retryCount = 0;
                stopAdvertising();
                setState(IDLE);
                advData = null;
                advInterval = 0;
            }
            scheduleCheck(100);
        }
    }

    private static final String TAG = "AdvertiseBehavior";

    private static final int IDLE = 0;
    private static final int STARTING = 1;
    private static final int STARTED = 2;
    private static final int STOPPING = 3;

    private static final int MAX_RETRY = 10;

}
