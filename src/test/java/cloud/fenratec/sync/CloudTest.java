/*
 * Robolectric tests of the sync controller's cloud check and the pieces it relies on. They cover
 * starting once an account and key store data exist, waiting when either is missing, retrying key
 * store failures on a growing delay, and throttling peer revision reloads. They also cover the
 * user key client's crypto and error codes and the trigger receiver. Most tests install the host
 * fakes, start the service, reach the controller through its binder, then wait on the fake main
 * looper or poll until the asynchronous state settles. Shared static state in SyncControllerBase,
 * DomainHolder, KeyStoreProvider and StatusLiveData is changed before startService wherever the
 * first check must see it.
 */
package cloud.fenratec.sync;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.connect.core.cloud.keystore.error.KeyStoreException;
import app.bluetooth.BluetoothHandler;
import app.keystore.KeyStoreContract.CipherAlgorithm;
import app.bluetooth.BluetoothHandler;
import app.keystore.KeyStoreContract.KeyChainType;
import app.keystore.KeyStoreSession;
import app.keystore.UserKeyClient;
import app.session.holder.DomainConfig;
import app.session.holder.DomainHolder;
import app.trigger.ApplicationTriggerReceiver;
import app.welnetix.buds.FeatureSettings;
import app.welnetix.buds.SyncControllerBase;
import c.b.a.a.c0.status.StatusLiveData;

import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.KeyStoreProvider;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * Lets assertCode take lambdas and method references that throw the checked KeyStoreException,
     * which the java.util.function types cannot.
     */
    private interface KeyStoreCall {
        Object run() throws KeyStoreException;
    }

    /**
     * Binding with an empty Intent returns the FeatureSettings binder, whose controller field is
     * the live SyncControllerBase the service runs; the cast fails if onBind returns any other
     * binder.
     */
    private static SyncControllerBase controllerOf(ServiceController<DeviceSyncService> service) {
        return ((FeatureSettings) service.get().onBind(new Intent())).controller;
    }

    /**
     * Active BLE scans recorded by Robolectric's shadow of the default adapter's scanner; an empty
     * list means no handler is scanning.
     */
    private static List<ShadowBluetoothLeScanner.ScanParams> scans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans();
    }

    /**
     * Advances the paused main looper's fake clock by ms and runs every task due within it, so
     * delayed retries and throttle windows follow this clock, not real time.
     */
    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Expected fingerprints are the SHA-256 digest of the user key bytes, compared byte by byte.
     */
    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Passes only when the call throws KeyStoreException with exactly this code; fail's
     * AssertionError is not a KeyStoreException, so a normal return escapes the catch and fails
     * the test.
     */
    private static void assertCode(long code, KeyStoreCall call) {
        try {
            call.run();
            fail("no KeyStoreException");
        } catch (KeyStoreException e) {
            assertEquals(code, e.getCode());
        }
    }

    /** The next check runs exactly delayMs after the last result. */
    private static void assertRetryAfter(SyncControllerBase controller, long delayMs) {
        // Any change of retryCount after this snapshot marks a new check, whether it increments or
        // resets.
        int count = controller.retryCount;
        // The clock stops one millisecond short of the due time; a change within the 200 ms real
        // wait would mean the retry fired early. For delayMs 3000 this idles 2999 ms, then 1 ms.
        idleFor(delayMs - 1);
        assertFalse(HostSetup.waitFor(() -> controller.retryCount != count, 200));
        // The final millisecond must fire the check; the 5000 ms real wait only gives its
        // asynchronous work time to finish.
        idleFor(1);
        assertTrue(HostSetup.waitFor(() -> controller.retryCount != count, 5000));
    }

    /**
     * Uses the state HostSetup.install leaves, with an account, a mobile at MOBILE_ADDRESS and a
     * user key, so the first check starts without a retry; assertSame shows DomainHolder holds the
     * very client the controller's key store session built.
     */
    @Test
    public void cloudCheckStartsSyncFromAccountAndKeyStore() throws Exception {
        HostSetup.install();
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        SyncControllerBase controller = controllerOf(service);

        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        assertNotNull(DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS));
        DomainConfig user = DomainHolder.getUserInfo();
        assertArrayEquals(sha256(new byte[32]), user.fingerprint);
        assertSame(controller.cloudSync.keyStore.userClient, user.userKeyClient);
        // The local revision is published for the watch.
        assertTrue(HostSetup.waitFor(() -> Integer.valueOf(KeyStoreProvider.getRevision())
                .equals(StatusLiveData.getInstance().getValue()), 2000));
        service.destroy();
    }

    @Test
    public void accountWatchStartsOnSignInAndStopsOnSignOut() {
        Context context = HostSetup.install();
        AccountManager manager = AccountManager.get(context);
        Account account = manager.getAccountsByType("com.osp.app.signin")[0];
        // The installed account is removed before the service starts, so the first check takes the
        // no-account path and registers accountListener instead of starting.
        manager.removeAccountExplicitly(account);
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        SyncControllerBase controller = controllerOf(service);

        // -1: no start, waits for the account.
        assertTrue(HostSetup.waitFor(() -> controller.accountListener != null, 5000));
        assertFalse(SyncControllerBase.isStarted());
        // Adding the account back starts sync through the listener alone, with no explicit call.
        shadowOf(manager).addAccount(account);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        // Handler 5 from the first start is kept to prove later that a restart builds a new
        // instance.
        BluetoothHandler handler = controller.handlers.get(5);
        manager.removeAccountExplicitly(account);
        // isStarted is checked at once after sign-out, while the end of scanning is only awaited,
        // since scanners stop asynchronously.
        assertFalse(SyncControllerBase.isStarted());
        assertTrue(HostSetup.waitFor(() -> scans().isEmpty(), 5000));
        // Still watched after the sign-out, and the handlers are made anew.
        shadowOf(manager).addAccount(account);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        assertNotNull(controller.handlers.get(5));
        assertNotSame(handler, controller.handlers.get(5));
        assertTrue(HostSetup.waitFor(() -> !scans().isEmpty(), 5000));
        service.destroy();
    }

    @Test
    public void noMobilesWaitsUntilKeyStoreChanges() {
        HostSetup.install();
        // Both the provider's device list and DomainHolder's cached mobiles are emptied before
        // start, so the first check sees no mobile.
        KeyStoreProvider.clearDevices();
        DomainHolder.getMobiles().clear();
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        SyncControllerBase controller = controllerOf(service);

        // -2: no start, waits.
        assertTrue(HostSetup.waitFor(() -> controller.accountListener != null, 5000));
        assertFalse(SyncControllerBase.isStarted());
        // The key store's URI is notified: the list reloads and onRefresh re-checks.
        KeyStoreProvider.addDevice("mobile-2", "SM-S901", "Other phone", "phone", "02:33:44:55:66:77",
                HostSetup.MOBILE_ADDRESS, HostSetup.MOBILE_IRK);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        assertNotNull(DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS));
        service.destroy();
    }

    @Test
    public void keyStoreErrorRetriesAfterThreeSecondsOneMinuteOneHour() {
        HostSetup.install();
        // With no user key every key store check fails; the first failure sets retryCount to 1
        // before any delay passes.
        KeyStoreProvider.setUserKey(null);
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        SyncControllerBase controller = controllerOf(service);

        // -3: retried, not started.
        assertTrue(HostSetup.waitFor(() -> controller.retryCount == 1, 5000));
        assertFalse(SyncControllerBase.isStarted());
        // Trace of the schedule: at count 1 and 2 the next try comes 3000 ms later; the loop runs
        // seven times, taking the count from 3 to 10 at 60000 ms each.
        assertRetryAfter(controller, 3000);
        assertRetryAfter(controller, 3000);
        for (int attempt = 3; attempt < 10; attempt++) {
            assertRetryAfter(controller, 60000);
        }
        // The key is restored before the hour wait, so the hourly retry succeeds; assertRetryAfter
        // still sees a change because success resets retryCount to 0.
        KeyStoreProvider.setUserKey(new byte[32]);
        assertRetryAfter(controller, 3600000);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 5000));
        assertEquals(0, controller.retryCount);
        service.destroy();
    }

    @Test
    public void peerRevisionReloadsAtMostEveryThreeSeconds() {
        HostSetup.install();
        ServiceController<DeviceSyncService> service = HostSetup.startService();
        SyncControllerBase controller = controllerOf(service);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        KeyStoreRevisionDelegate cloud = controller.cloudSync;
        // Revision loaded by the start, used as the base for each published value.
        int revision = cloud.keyStoreRevision;

        // Idling past 3000 ms first puts the start's own load outside the throttle window; the
        // provider and the published status both carry the new revision.
        idleFor(3001);
        KeyStoreProvider.setRevision(revision + 1);
        StatusLiveData.publishStatus(revision + 1);
        assertTrue(HostSetup.waitFor(() -> cloud.keyStoreRevision == revision + 1, 5000));
        // Within 3 s: dropped.
        KeyStoreProvider.setRevision(revision + 2);
        StatusLiveData.publishStatus(revision + 2);
        // Only 300 ms of real time pass and the fake clock does not move, so this publish falls
        // inside the window and the revision stays at revision + 1.
        assertFalse(HostSetup.waitFor(() -> cloud.keyStoreRevision == revision + 2, 300));
        // -1 always reloads.
        idleFor(3001);
        // The provider still holds revision + 2, so the reload forced by -1 picks up the value
        // that was dropped before.
        StatusLiveData.publishStatus(-1);
        assertTrue(HostSetup.waitFor(() -> cloud.keyStoreRevision == revision + 2, 5000));

        // The observer is back after a stop and start.
        controller.stopSync();
        SyncControllerBase.callSyncCloudInfo(controller);
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        idleFor(3001);
        KeyStoreProvider.setRevision(revision + 3);
        StatusLiveData.publishStatus(revision + 3);
        assertTrue(HostSetup.waitFor(() -> cloud.keyStoreRevision == revision + 3, 5000));
        service.destroy();
    }

    @Test
    public void userKeyCryptoAndProviderErrorCodes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A session built before install has no key store provider behind it.
        UserKeyClient client = new KeyStoreSession(context, "YOUR_APP_ID", KeyChainType.TYPE_01).userClient;
        // No key store app: no result.
        assertCode(999000100L, client::getFingerPrint);

        // After install, an AES256 round trip with a 12-byte IV returns the plain bytes, and the
        // fingerprint matches the digest of the key the provider holds.
        HostSetup.install();
        byte[] plain = "hello".getBytes();
        byte[] iv = new byte[12];
        byte[] cipher = client.encryptBytes(plain, iv, CipherAlgorithm.AES256);
        assertArrayEquals(plain, client.decryptBytes(cipher, iv, CipherAlgorithm.AES256));
        assertArrayEquals(sha256(new byte[32]), client.getFingerPrint());

        // Flipping the low bit of the first ciphertext byte must make decryption fail with
        // 999000113. A 5-byte IV gives 999000108, and fingerprinting with no key gives 999000132.
        cipher[0] ^= 1;
        assertCode(999000113L, () -> client.decryptBytes(cipher, iv, CipherAlgorithm.AES256));
        assertCode(999000108L, () -> client.encryptBytes(plain, new byte[5], CipherAlgorithm.AES256));
        KeyStoreProvider.setUserKey(null);
        assertCode(999000132L, client::getFingerPrint);
    }

    @Test
    public void triggerReceiverLogsOnceAndUnregistersItself() {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationTriggerReceiver receiver = new ApplicationTriggerReceiver();
        context.registerReceiver(receiver, new IntentFilter("test.TRIGGER"));

        // A direct onReceive with a null context logs once but leaves the receiver registered;
        // only the delivered broadcast makes it unregister itself.
        receiver.onReceive(null, new Intent("test.TRIGGER"));
        assertTrue(isRegistered(receiver));
        context.sendBroadcast(new Intent("test.TRIGGER"));
        shadowOf(getMainLooper()).idle();
        assertFalse(isRegistered(receiver));
        // This second broadcast reaches no receiver, so the log holds two entries, one from the
        // direct call and one from the first broadcast.
        context.sendBroadcast(new Intent("test.TRIGGER"));
        shadowOf(getMainLooper()).idle();
        long logged = ShadowLog.getLogsForTag("[MCF_DS]_ApplicationTriggerReceiver").stream()
                .filter(log -> log.msg.contains("onReceived()")).count();
        assertEquals(2, logged);
    }

    /**
     * Matches Robolectric's registered receiver wrappers by identity, not equals.
     */
    private static boolean isRegistered(ApplicationTriggerReceiver receiver) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == receiver);
    }
}
