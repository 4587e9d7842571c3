/*
 * Builds the device state a DeviceSyncService run sees under Robolectric, and gives the calls that
 * drive the service. install grants the permissions, sets the vendor property and floating
 * feature, turns on the shadow Bluetooth adapter, adds an account, seeds the key store with one
 * other mobile and registers the four providers under their authorities. Launcher calls install
 * before startService, so the service is created over this state. waitFor pumps the main looper
 * between checks, and descriptor and processMessage talk to the service's binder through
 * hand-built Parcels.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SemSystemProperties;
import android.provider.Settings;


import com.samsung.android.feature.SemFloatingFeature;
import com.samsung.android.mcfds.DeviceSyncService;

import host.provider.BtSettingsProvider;
import host.provider.KeyStoreProvider;
import host.provider.McfStateProvider;
import host.provider.PolicyProvider;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of a run: what the phone, its other apps and the user's account give the
 * program before it starts.
 */
public final class HostSetup {
    public static final String DESCRIPTOR = "com.samsung.android.mcfds.lib.IMcfDeviceSyncService";
    public static final String LOCAL_ADDRESS = "00:11:22:33:44:55";
    public static final String MOBILE_ADDRESS = "22:33:44:55:66:77";
    public static final byte[] MOBILE_IRK = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Granted to the application through its shadow in install; under Robolectric a permission
     * left out of this list is reported as denied to checks the service makes.
     */
    public static final String[] PERMISSIONS = {
            "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_ADVERTISE", "android.permission.BLUETOOTH_PRIVILEGED",
            "android.permission.READ_PHONE_STATE", "android.permission.GET_ACCOUNTS",
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.MEDIA_CONTENT_CONTROL",
            "android.permission.ACCESS_NETWORK_STATE", "android.permission.ACCESS_WIFI_STATE"};

    private HostSetup() {
    }

    /** Phone with continuity and auto switch, Bluetooth on, an account and one other mobile. */
    public static Context install() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        SemSystemProperties.set("ro.build.characteristics", "phone");
        SemFloatingFeature.setInt("SEC_FLOATING_FEATURE_MCF_SUPPORT_CONTINUITY", 3);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(LOCAL_ADDRESS);
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.osp.app.signin"));

        KeyStoreProvider.reset();
        BtSettingsProvider.reset();
        PolicyProvider.reset();
        McfStateProvider.reset();
        KeyStoreProvider.setUserKey(new byte[32]);
        KeyStoreProvider.addDevice("mobile-2", "SM-S901", "Other phone", "phone", "02:33:44:55:66:77",
                MOBILE_ADDRESS, MOBILE_IRK);
        // setupContentProvider creates each provider and registers it for its authority, so
        // ContentResolver calls to that authority reach these instances.
        Robolectric.setupContentProvider(KeyStoreProvider.class, KeyStoreProvider.AUTHORITY);
        Robolectric.setupContentProvider(BtSettingsProvider.class, BtSettingsProvider.AUTHORITY);
        Robolectric.setupContentProvider(PolicyProvider.class, PolicyProvider.AUTHORITY);
        Robolectric.setupContentProvider(McfStateProvider.class, McfStateProvider.AUTHORITY);

        Settings.System.putInt(context.getContentResolver(), "mcf_continuity", 1);
        return context;
    }

    /**
     * Only onCreate runs: the service is neither started nor bound here. The caller binds by
     * calling onBind on controller.get() and ends the run with controller.destroy().
     */
    public static ServiceController<DeviceSyncService> startService() {
        return Robolectric.buildService(DeviceSyncService.class).create();
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // Example: timeoutMs 500 gives roughly 25 rounds of idle, check and a 20 ms sleep. With 0
        // or less the loop never runs, and the condition is checked once below without idling the
        // looper.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /**
     * On INTERFACE_TRANSACTION the framework's Binder writes its descriptor into the reply, so
     * data needs no interface token. Both parcels are recycled in finally, even when transact
     * throws.
     */
    public static String descriptor(IBinder binder) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
            reply.setDataPosition(0);
            return reply.readString();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /** Binder code 1: processMessage(Message). */
    public static int processMessage(IBinder binder, android.os.Message message) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            message.writeToParcel(data, 0);
            binder.transact(1, data, reply, 0);
            reply.setDataPosition(0);
            // readException throws if the service wrote an exception header; otherwise the int
            // after it is the result.
            reply.readException();
            return reply.readInt();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}
