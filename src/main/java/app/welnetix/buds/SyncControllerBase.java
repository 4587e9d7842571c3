/*
 * Drives the sync lifecycle: the constructor asks the cloud delegate to refresh device and user
 * info, and onCloudSyncResult then starts sync, waits on an account listener, or retries with a
 * growing delay. start wires the settings listener and the actions, then applies the continuity,
 * auto-switch and multi-sound settings, which create or remove BluetoothHandlers held in a map
 * keyed by handler id. stopSync destroys those handlers and saves each one's sequence byte under
 * its id in the handler_sequence preferences, from which createHandler restores it. The started
 * flag is static and so shared by every instance, and service-state listeners learn of changes
 * through notifyServiceStateChanged.
 */
package app.welnetix.buds;

import android.os.Message;
import android.os.RemoteException;

import app.autoswitch.AutoSwitchHandler;
import app.autoswitch.BudsAutoSwitch;
import app.bluetooth.BluetoothHandler;
import app.broadcast.AccountUtil;
import app.broadcast.AppContext;
import app.broadcast.DebugFlags;
import app.broadcast.ExecutorUtil;
import app.broadcast.FeatureFlags;
import app.broadcast.IntentUtil;
import app.broadcast.BluetoothUtil;
import app.broadcast.SharedPrefs;
import app.communication.DefaultCommunicationManager;
import app.device.mfdata.BluetoothDeviceHelper;
import app.device.mfdata.DeviceCallback;
import app.log.DsLogger;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import bluetooth.l2cap.CocServer;
import cloud.fenratec.sync.CloudInfoDelegate;
import cloud.fenratec.sync.KeyStoreRevisionDelegate;
import context.handler.DefaultContextHandler;
import context.handler.DeviceContextHandler;
import context.handler.TestHandler;
import devicesync.ipc.DeviceSyncCallback;
import devicesync.ipc.common.SimpleCallback;

import com.samsung.android.mcfds.SamsungAnalyticsLogger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public abstract class SyncControllerBase implements DeviceCallback {

    private static final String TAG = "McfSyncMainController";
    public final KeyStoreRevisionDelegate cloudSync;
    /**
     * Active handlers by id. Ids 1 and 5 are built here, 2 to 4 and other ids by createSubHandler,
     * and 127 is the debug TestHandler. Id 5 is needed by both the continuity and auto-switch
     * settings.
     */
    public final HashMap<Integer, BluetoothHandler> handlers;
    public final SettingsHelper.SettingsListener settingListener;
    public final SettingsHelper settings;
    public final WelnetixActionHandler actionHandler;
    public final BluetoothDeviceHelper deviceHelper;
    public CloudInfoDelegate.Listener accountListener;
    /**
     * Static, so one started state is shared by all controllers in the process. start and stopSync
     * are its only writers.
     */
    public static boolean started;
    /**
     * Counts consecutive failed cloud syncs; any result of 1, -1 or -2 resets it to 0.
     */
    public int retryCount;
    public SimpleCallback serviceCallback;
    public SyncControllerBase() {
        this.cloudSync = new KeyStoreRevisionDelegate();
        this.handlers = new HashMap<Integer, BluetoothHandler>(10);
        this.retryCount = 0;
        // Routes a changed setting id to its handler: 1 continuity, 2 auto switch, 3 multi-sound
        // on/off, 4 multi-sound device type, 5 multi-sound app. Other ids are ignored.
        this.settingListener = (id, values) -> {
            switch (id) {
                case 1:
                    this.onChangeSettingContinuity(values.isEnabled(id));
                    break;
                case 2:
                    this.onChangeSettingAutoSwitch(values.isEnabled(id));
                    break;
                case 3:
                    this.onChangeSettingMultiSound(values);
                    break;
                case 4:
                    updateMultiSoundDevice(values);
                    break;
                case 5:
                    updateMultiSoundApp(values);
                    break;
                default:
                    break;
            } 
        };
        this.actionHandler = new WelnetixActionHandler();
        // Created before settings because SettingsHelper is constructed from it.
        this.deviceHelper = new BluetoothDeviceHelper(this);
        this.settings = new SettingsHelper(this.deviceHelper);
        // Called from the base constructor, so the cloud request is issued before any subclass
        // constructor body runs.
        syncCloudInfo();
    }

    public static void saveSettingState(boolean enabled, String key) {
        // The same key names both the SharedPrefs store and the boolean entry inside it.
        SharedPrefs prefs = new SharedPrefs(AppContext.getContext(), key);
        prefs.putBoolean(key, enabled);
        prefs.commit();
    }

    public static boolean isStarted() {
        return started;
    }

    public static void callSyncCloudInfo(SyncControllerBase controller) {
        controller.syncCloudInfo();
    }

    public static void callStopSync(SyncControllerBase controller) {
        controller.stopSync();
    }

    /**
     * Maps an attempt number to a wait: attempts 1 and 2 give 3 s, 3 to 9 give 60 s, and 10 and
     * above give 1 h. For example, after the third failure retryCount is 2, so attempt 3 waits
     * 60000 ms.
     */
    public static long retryDelay(int attempt) {
        if (attempt < 3) {
            return 3000L;
        } else {
            return attempt < 10 ? 60000L : 3600000L;
        }
    }

    public static void logDeviceList() {
        DsLogger.debug(TAG, "", "============== My Device List ==============");
        DsLogger.info(TAG, "", DomainHolder.dumpUserInfo());
        DsLogger.info(TAG, "", DomainHolder.dumpDevices());
        DsLogger.info(TAG, "", DomainHolder.dumpBuds());
    }

    public static int countDevices(int feature) {
        int count = 0;
        // The feature argument only goes into the log; every call counts the known devices with
        // deviceType 1.
        Iterator<DeviceInfo> iterator = DomainHolder.getKnownDevices().iterator();

        while (iterator.hasNext()) {
            if (iterator.next().deviceType == 1) {
                ++count;
            }
        }
        DsLogger.info(TAG, "getDeviceListCount", "feature:" + feature + ", count:" + count);
        return count;
    }

    public static void registerLocalDevice() {
        String address = BluetoothUtil.getBluetoothAddress();
        // Without a Bluetooth address, no local device snapshot is created or stored.
        if (address == null) {
            return;
        }
        DeviceSnapshot local = new DeviceSnapshot(address);
        // The wearable data layer is always present here; isWearConnectionRequired checks the rest.
        local.wearRequired = true;
        DomainHolder.setLocalDevice(local);
    }

    public static void updateMultiSoundApp(SettingsHelper settings) {
        String app = settings.getMultiSoundApp();
        // Only a changed value is stored and logged. A null app from settings would throw here,
        // because equals is called on it.
        if (!app.equals(DomainHolder.getLocalDevice().multiSoundApp)) {
            DomainHolder.getLocalDevice().multiSoundApp = app;
            DsLogger.info(TAG, "updateMultiSoundApp", "App :" + DsLogger.maskPackage(app));
        }
    }

    public static void updateMultiSoundDevice(SettingsHelper settings) {
        int deviceType = settings.getMultiSoundDeviceType();
        if (DomainHolder.getLocalDevice().multiSoundDeviceType != deviceType) {
            DomainHolder.getLocalDevice().multiSoundDeviceType = deviceType;
            DsLogger.info(TAG, "updateMultiSoundDevice", "DeviceType :" + deviceType);
        }
    }

    public int registerDeviceSyncCallback(DeviceSyncCallback callback) {
        // Id 5 exists while continuity or auto switch is on; otherwise registration fails with -1.
        DeviceContextHandler handler = (DefaultContextHandler) this.handlers.get(5);
        if (handler != null) {
            DsLogger.info(TAG, "registerDeviceSyncCallback", "set listener");
            return handler.registerSyncCallback(callback);
        }
        DsLogger.info(TAG, "registerDeviceSyncCallback", "fail set listener");
        return -1;
    }

    public int registerServiceStateCallback(SimpleCallback callback) {
        if (callback == null) {
            DsLogger.warn(TAG, "registerServiceStateCallback", "invalid param");
            return -1;
        }
        this.serviceCallback = callback;
        // The first state notification goes through ExecutorUtil.postDelayed with zero delay
        // rather than being sent inline.
        ExecutorUtil.postDelayed(this::notifyServiceStateChanged, 0L);
        return 0;
    }

    public abstract void onSyncStarted();

    public final void start() {
        // started is set before any setup, so a second call returns at once.
        if (isStarted()) {
            return;
        }
        started = true;
        DsLogger.info(TAG, "start", "--");
        this.settings.initialize(this.settingListener);
        this.actionHandler.registerWelnetixActions();
        // Continuity and auto switch both register handler 5. registerHandler skips an id that is
        // already present, so the second call keeps the first instance.
        this.onChangeSettingContinuity(this.settings.isEnabled(1));
        this.onChangeSettingAutoSwitch(this.settings.isEnabled(2));
        this.onChangeSettingMultiSound(this.settings);
        ExecutorUtil.runOnUiThread(this::notifyServiceStateChanged);
        // Subclass hook, run last, once the handlers for the current settings exist.
        this.onSyncStarted();
    }

    public final void stopSync() {
        // The account listener and cloud delegate are released even when sync never started, so a
        // controller stopped before its first successful sync stops waiting on the cloud.
        this.unregisterAccountListener();
        this.cloudSync.detach();
        if (!isStarted()) {
            return;
        }
        this.actionHandler.release();
        this.settings.release();
        SharedPrefs prefs = new SharedPrefs(AppContext.getContext(), "handler_sequence");
        // Each handler is destroyed, removed through the iterator so iteration stays valid, and
        // has its sequence byte saved under its id for createHandler to resume from on the next
        // start. A single commit writes them all.
        Iterator<BluetoothHandler> iterator = this.handlers.values().iterator();
        while (iterator.hasNext()) {
            BluetoothHandler handler = iterator.next();
            handler.destroy();
            iterator.remove();
            prefs.putByte(handler.getHandlerId(), handler.getSequence());
        }
        prefs.commit();
        this.deviceHelper.stop();
        IntentUtil.unregisterAll();
        DomainHolder.clearMobilesAndBuds();
        started = false;
        // Runs after started is cleared, so listeners receive arg1 = 2.
        notifyServiceStateChanged();
    }

    public final void syncCloudInfo() {
        DsLogger.info(TAG, "syncCloudInfo", "checking...");
        this.cloudSync.updateDeviceAndUserInfo(this::onCloudSyncResult);
    }

    public final void unregisterAccountListener() {
        // cloudSync.disconnect is called only if a listener was installed. Clearing the field lets
        // registerAccountListener install a new one.
        if (this.accountListener != null) {
            this.cloudSync.disconnect();
            this.accountListener = null;
        }
    }

    public int clearServiceCallback() {
        this.serviceCallback = null;
        return 0;
    }

    @Override
    public void onDeviceAdded(DeviceInfo deviceInfo) {
        Iterator<BluetoothHandler> it = this.handlers.values().iterator();
        while (it.hasNext()) {
            it.next().onDeviceConnected(deviceInfo);
        }
    }

    @Override
    public void onDeviceRemoved(DeviceInfo deviceInfo) {
        Iterator<BluetoothHandler> it = this.handlers.values().iterator();
        while (it.hasNext()) {
            it.next().onDeviceDisconnected(deviceInfo);
        }
        DefaultCommunicationManager.getInstance().notifyDeviceRemoved(deviceInfo);
    }

    public final void registerHandler(int id, DefaultCommunicationManager defaultCommunicationManager, SharedPrefs sharedPrefs)
    {
        BluetoothHandler handler;
        // A duplicate id is a no-op. A null from createHandler leaves the map unchanged and skips
        // onHandlerRegistered.
        if (this.handlers.get(id) == null) {
            handler = this.createHandler(id, defaultCommunicationManager, sharedPrefs);
            if (handler != null) {
                this.handlers.put(id, handler);
                this.onHandlerRegistered(id);
            }
        }
    }

    public BluetoothHandler createHandler(int id, DefaultCommunicationManager dm, SharedPrefs sp) {
        switch (id) {
            case 1:
                // Each handler resumes from the sequence byte last saved for its id in the
                // handler_sequence preferences.
                return new BudsAutoSwitch(dm, sp.getByte(id));
            case 5:
                return new DefaultContextHandler(dm, sp.getByte(id));
            default:
                // Ids other than 1 and 5 go to the subclass; a null result is tolerated by
                // registerHandler.
                return this.createSubHandler(id, dm, sp.getByte(id));
        }
    }

    public abstract BluetoothHandler createSubHandler(int id, DefaultCommunicationManager dm, byte sequence);

    public void destroy() {
        DsLogger.debug(TAG, "destroy", "");
        this.stopSync();
    }

    public final void removeHandler(int id) {
        BluetoothHandler handler;
        // Missing ids are ignored, and the handler is destroyed before it leaves the map. Unlike
        // stopSync, no sequence byte is saved here.
        if ((handler = this.handlers.get(id)) != null) {
            handler.destroy();
            this.handlers.remove(id);
        }
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println(DomainHolder.dumpUserInfo());
        pw.println("total mobile device count: " + DomainHolder.getMobiles().size());
        pw.println(DomainHolder.dumpDevices());
        pw.println("total buds device count: " + DomainHolder.getAllBuds().size());
        pw.println(DomainHolder.dumpBuds());
        pw.println("nearby account device count: " + DomainHolder.getKnownDevices().size());
        pw.println("companion device count: " + DomainHolder.getLocalDevice().configs.size());
        pw.println("CoC PSM: " + CocServer.getPsm());
        this.settings.dump(fd, pw, args);
        pw.println("feature: " + FeatureFlags.getContinuitySupport());
        this.dumpDetails(pw);
    }

    public abstract void dumpDetails(PrintWriter pw);

    public void onCloudSyncResult(int result) {
        DsLogger.info(TAG, "handleCloudSyncResult", "result:" + result + ", isStarted:" + isStarted() + ", retry:" + this.retryCount);
        switch (result) {
            // -1 and -2 do not retry; sync waits for the account listener to report an account or
            // device change.
            case -2:
            case -1:
                this.retryCount = 0;
                registerAccountListener();
                break;
            // Success starts sync only once. A later success while started only resets the retry
            // count.
            case 1:
                this.retryCount = 0;
                if (!isStarted()) {
                    // The local device is registered and device tracking started before start,
                    // because start's setting handlers write fields of DomainHolder's local
                    // device.
                    registerLocalDevice();
                    this.deviceHelper.start();
                    logDeviceList();
                    registerAccountListener();
                    start();
                    break;
                }
                break;
            default:
                // Any other result schedules another syncCloudInfo after retryDelay(retryCount +
                // 1) and then counts the failure.
                ExecutorUtil.postDelayed(this::syncCloudInfo, retryDelay(this.retryCount + 1));
                this.retryCount++;
                break;
        }
    }

    public final void notifyServiceStateChanged()
    {
        // With no listener registered, state changes are not reported.
        if (this.serviceCallback == null) {
            return;
        }
        try {
            Message msg = Message.obtain();
            msg.what = 10000;
            // Code 10000 carries the state in arg1: 1 for started, 2 for stopped.
            msg.arg1 = isStarted() ? 1 : 2;
            this.serviceCallback.onResult(msg);
        } catch (RemoteException re) {
            DsLogger.error(TAG, "notifyServiceStateChanged", re.getMessage());
            // A failed remote call drops the listener, so a dead client is not called again until
            // it registers anew.
            this.serviceCallback = null;
        }
    }

    public final void onChangeSettingAutoSwitch(boolean isEnabled)
    {
        DsLogger.info(TAG, "onChangeSettingAutoSwitch", "AutoSwitch & Context [" + isEnabled + "]");
        // The auto-switch state is mirrored into the local device's connected field.
        DomainHolder.getLocalDevice().connected = isEnabled;
        DefaultCommunicationManager defaultCm;
        SharedPrefs sharedPrefs;
        Iterator<BluetoothHandler> it;
        if (isEnabled) {
            defaultCm = DefaultCommunicationManager.getInstance();
            sharedPrefs = new SharedPrefs(AppContext.getContext(), "handler_sequence");
            // Handler 5 is registered before handler 1, and both read their sequence bytes from
            // one preferences object.
            this.registerHandler(5, defaultCm, sharedPrefs);
            this.registerHandler(1, defaultCm, sharedPrefs);
            BudsAutoSwitch bas = (BudsAutoSwitch)this.handlers.get(1);
            if (bas != null) {
                // Links both directions: actionHandler asks the auto-switch handler whether a
                // device may be switched, and the handler reports connect results back through
                // actionHandler.
                this.actionHandler.setConnectChecker(bas::checkDeviceSwitchable);
                bas.setSwitchListener(this.actionHandler::sendConnectResult);
            }
            it = this.handlers.values().iterator();
            while (it.hasNext()) {
                it.next().onModeChanged(2);
            }
        } else {
            // On disable, mode 2 is announced while handler 1 still exists, so it sees the change
            // before it is destroyed.
            it = this.handlers.values().iterator();
            while (it.hasNext()) {
                it.next().onModeChanged(2);
            }
            // The switch listener is cleared while handler 1 is still registered.
            this.actionHandler.setConnectChecker(null);
            AutoSwitchHandler switchHandler = (BudsAutoSwitch)this.handlers.get(1);
            if (switchHandler != null) {
                switchHandler.setSwitchListener(null);
            }
            this.removeHandler(1);
            // Handler 5 stays while continuity (setting 1) still needs it.
            if (!this.settings.isEnabled(1)) {
                this.removeHandler(5);
            }
        }
        DefaultCommunicationManager.getInstance().updateDiscovery();
        SyncControllerBase.saveSettingState(isEnabled, "autoswitch_state");
    }

    public final void onChangeSettingContinuity(boolean isEnabled)
    {
        DsLogger.info(TAG, "onChangeSettingContinuity", "Handoff & CopyPaste & KeyBoard & Context [" + isEnabled + "]");
        SharedPrefs sharedPrefs;
        DefaultCommunicationManager defaultCm;
        if (isEnabled) {
            defaultCm = DefaultCommunicationManager.getInstance();
            sharedPrefs = new SharedPrefs(AppContext.getContext(), "handler_sequence");
            this.registerHandler(5, defaultCm, sharedPrefs);
            this.registerHandler(3, defaultCm, sharedPrefs);
            this.registerHandler(2, defaultCm, sharedPrefs);
            this.registerHandler(4, defaultCm, sharedPrefs);
            // The debug TestHandler is put into the map directly, bypassing createHandler and
            // onHandlerRegistered.
            if (DebugFlags.testHandlerEnabled && this.handlers.get(127) == null) {
                this.handlers.put(127, new TestHandler(defaultCm, sharedPrefs.getByte(127)));
            }
        } else {
            this.removeHandler(3);
            this.removeHandler(2);
            this.removeHandler(4);
            if (DebugFlags.testHandlerEnabled) {
                this.removeHandler(127);
            }
            // Handler 5 stays while auto switch (setting 2) still needs it.
            if (!this.settings.isEnabled(2)) {
                this.removeHandler(5);
            }
        }
        DomainHolder.getLocalDevice().paired = isEnabled;
        // Mode 1 is announced after handlers were added or removed, so on disable the removed
        // handlers never receive it, unlike in the auto-switch path.
        Iterator<BluetoothHandler> iterator = this.handlers.values().iterator();
        while (iterator.hasNext()) {
            BluetoothHandler handler = iterator.next();
            handler.onModeChanged(1);
        }
        DefaultCommunicationManager.getInstance().updateDiscovery();
        SamsungAnalyticsLogger.logStatus("s1010", isEnabled ? 1 : 0);
    }

    public final void onChangeSettingMultiSound(SettingsHelper settingsHelper)
    {
        // Only fields of the local device change here. No handler is added or removed; the
        // handlers are only told about mode 3.
        boolean isEnabled = settingsHelper.isEnabled(3);
        DsLogger.info(TAG, "onChangeSettingMultiSound", "multi sound [" + isEnabled + "]");
        DomainHolder.getLocalDevice().multiSoundEnabled = isEnabled;
        if (isEnabled) {
            // Device type and app are refreshed only when the feature is on, so turning it off
            // leaves the last values in place.
            SyncControllerBase.updateMultiSoundDevice(settingsHelper);
            SyncControllerBase.updateMultiSoundApp(settingsHelper);
        }
        for (BluetoothHandler bh : this.handlers.values()) {
            bh.onModeChanged(3);
        }
        SyncControllerBase.saveSettingState(isEnabled, "multi_sound_state");
    }

    public abstract void onHandlerRegistered(int id);

    public final void registerAccountListener()
    {
        CloudInfoDelegate.Listener listener;
        // At most one listener is installed at a time. stopSync clears it through
        // unregisterAccountListener, which allows a new registration.
        if (this.accountListener == null) {
            listener = this.accountListener = new CloudInfoDelegate.Listener()
            {
                @Override
                public void onRefresh()
                {
                    DsLogger.info(TAG, "onAccountDeviceChanged", "DEVICE CHANGED (isStarted:" + isStarted() + ")");
                    // While started, a device change only resumes communication. Before start, it
                    // retries the cloud sync, which may lead to start.
                    if (isStarted()) {
                        DefaultCommunicationManager.getInstance().onResume();
                    } else {
                        callSyncCloudInfo(SyncControllerBase.this);
                    }
                    // Discovery is refreshed on any device change while a watch is known, whether
                    // or not sync has started.
                    if (DomainHolder.hasWatch()) {
                        DefaultCommunicationManager.getInstance().updateDiscovery();
                    }
                }

                @Override
                public void onInvalidate()
                {
                    // An added account triggers a sync only if sync has not started. A removed
                    // account stops sync.
                    if (AccountUtil.hasAccount()) {
                         DsLogger.info(TAG, "onAccountAddedOrRemoved", "ACCOUNT ADDED (isStarted:" + isStarted() + ")");
                        if (!isStarted()) {
                            callSyncCloudInfo(SyncControllerBase.this);
                        }
                    } else {
                        DsLogger.info(TAG, "onAccountAddedOrRemoved", "ACCOUNT REMOVED: stop");
                        callStopSync(SyncControllerBase.this);
                        // stopSync dropped the account watch; watch again for the next sign-in.
                        registerAccountListener();
                    }
                }
            };
            this.cloudSync.setListener(listener);
        }
    }
}
