/*
 * Caches the continuity, auto-switch and multi-sound settings and reports each change to one
 * listener by id: 1 continuity, 2 auto-switch, 3 multi-sound state, 4 device type, 5 app.
 * initialize reads the starting values, then registers observers. The content observer maps a
 * changed URI to its refresh method and runs it on the UI thread. Each refresh reads the setting
 * again and notifies only if the cached value changed. Auto-switch depends on Bluetooth and paired
 * buds, and is queried again on broadcast 21 and on buds changes. release drops the listener and
 * unregisters everything.
 */
package app.welnetix.buds;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ExecutorUtil;
import app.broadcast.FeatureFlags;
import app.broadcast.IntentUtil;
import app.device.mfdata.BluetoothDeviceHelper;
import app.log.DsLogger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.function.BiConsumer;

/**
 * Tracks the continuity, auto-switch and multi-sound settings and notifies a listener on change.
 */
public class SettingsHelper {
    /**
     * The continuity, device type and app keys are read from Settings.System, the multi-sound
     * state from Settings.Global.
     */
    private static final String SETTING_CONTINUITY_PATH = "mcf_continuity";
    private static final String SETTING_MULTISOUND_STATE_PATH = "multisound_state";
    private static final String SETTING_MULTISOUND_DEVICE_TYPE_PATH = "multisound_devicetype";
    private static final String SETTING_MULTISOUND_APP_PATH = "multisound_app";
    public final BluetoothDeviceHelper deviceHelper;
    public SettingsListener listener;
    /**
     * -1 means not read yet, which also matches getSettingInt's default, so
     * getMultiSoundDeviceType reads it lazily.
     */
    public int multiSoundDeviceType = -1;
    /**
     * Empty means not read yet or not set; getMultiSoundApp reads it again while empty.
     */
    public String multiSoundApp = "";

    /**
     * registered guards registerObservers; observing tells whether the content observer is
     * attached to at least one URI.
     */
    public boolean registered;
    public boolean observing;
    public boolean continuityEnabled;
    public boolean autoSwitchEnabled;
    public boolean multiSoundEnabled;
    /**
     * True until Bluetooth is first seen on; while true, broadcastListener may be registered with
     * IntentUtil under 2.
     */
    public boolean listenerPending = true;

    /**
     * The URI fields are declared after this one, but onChange only runs after construction, so
     * they are already set by then.
     */
    public final ContentObserver settingsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Runnable r;
            if (uri == null) {
                return;
            }
            if (continuityUri.equals(uri)) {
                r = SettingsHelper.this::refreshContinuity;
            } else if (multiSoundStateUri.equals(uri)) {
                r = SettingsHelper.this::refreshMultiSound;
            } else if (multiSoundDeviceTypeUri.equals(uri)) {
                r = SettingsHelper.this::refreshMultiSoundDeviceType;
            } else if (multiSoundAppUri.equals(uri)) {
                r = SettingsHelper.this::refreshMultiSoundApp;
            } else {
                return;
            }

            // Refreshes always run on the UI thread, whichever thread delivers the change.
            ExecutorUtil.runOnUiThread(r);
        }
    };

    public final Uri continuityUri = Settings.System.getUriFor(SETTING_CONTINUITY_PATH);
    public final Uri multiSoundStateUri = Settings.Global.getUriFor(SETTING_MULTISOUND_STATE_PATH);
    public final Uri multiSoundDeviceTypeUri = Settings.System.getUriFor(SETTING_MULTISOUND_DEVICE_TYPE_PATH);
    public final Uri multiSoundAppUri = Settings.System.getUriFor(SETTING_MULTISOUND_APP_PATH);
    /**
     * Kept as one instance so addConsumer and unregisterConsumer receive the same object.
     */
    public final BiConsumer<Integer, Intent> broadcastListener = this::onBroadcast;

    public SettingsHelper(BluetoothDeviceHelper deviceHelper) {
        this.deviceHelper = deviceHelper;
    }

    /**
     * True if any of flags 4, 8 or 1 is set.
     */
    public static boolean isContinuitySupported() {
        return FeatureFlags.hasContinuityFlag(4)
                || FeatureFlags.hasContinuityFlag(8)
                || FeatureFlags.hasContinuityFlag(1)
                ;
    }

    /**
     * A missing key reads as 0; only an exact 1 counts as true, so a stored 2 gives false.
     */
    public static boolean getSettingBoolean(Context context, String key) {
        return Settings.System.getInt(context.getContentResolver(), key, 0) == 1;
    }

    /**
     * Returns -1 when the key is missing.
     */
    public static int getSettingInt(Context context, String key) {
        return Settings.System.getInt(context.getContentResolver(), key, -1);
    }

    /**
     * Returns null when the key is missing.
     */
    public static String getSettingString(Context context, String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }

    public static boolean getGlobalSettingBoolean(Context context, String key) {
        return Settings.Global.getInt(context.getContentResolver(), key, 0) == 1;
    }

    /**
     * Notifies with id 2 only when the queried value differs from the cache.
     */
    public void refreshAutoSwitch() {
        boolean hasBuds = queryAutoSwitch();
        if (autoSwitchEnabled != hasBuds) {
            DsLogger.infoWithBuffer("SettingsHelper", "changedBudsAutoSwitching", String.valueOf(hasBuds));
            autoSwitchEnabled = hasBuds;
            notifyListener(2);
        }
    }

    public void refreshContinuity() {
        boolean enabled = getSettingBoolean(AppContext.getContext(), SETTING_CONTINUITY_PATH);
        if (continuityEnabled != enabled) {
            DsLogger.infoWithBuffer("SettingsHelper", "changedContinuity", String.valueOf(enabled));
            continuityEnabled = enabled;
            notifyListener(1);
        }
    }

    public void refreshMultiSound() {
        boolean enabled = getGlobalSettingBoolean(AppContext.getContext(), SETTING_MULTISOUND_STATE_PATH);
        if (multiSoundEnabled != enabled) {
            DsLogger.infoWithBuffer("SettingsHelper", "changedMultiSound", String.valueOf(enabled));
            multiSoundEnabled = enabled;
            notifyListener(3);
        }
    }

    /**
     * Null becomes "" so the equality check and the empty cache line up, e.g. a removed setting
     * after "x" notifies once with "".
     */
    public void refreshMultiSoundApp() {
        String value = getSettingString(AppContext.getContext(), SETTING_MULTISOUND_APP_PATH);
        final String finalValue = value != null ? value : "";
        if (!finalValue.equals(multiSoundApp)) {
            multiSoundApp = finalValue;
            DsLogger.info("SettingsHelper", "changedMultiSoundApp", finalValue);
            notifyListener(5);
        }
    }

    /**
     * A removed setting reads as -1 again, which counts as a change and notifies with id 4.
     */
    public void refreshMultiSoundDeviceType() {
        int value = getSettingInt(AppContext.getContext(), SETTING_MULTISOUND_DEVICE_TYPE_PATH);
        if (multiSoundDeviceType != value) {
            multiSoundDeviceType = value;
            DsLogger.info("SettingsHelper", "changedMultiSoundDeviceType", String.valueOf(value));
            notifyListener(4);
        }
    }

    /**
     * Type and app are printed only while multi-sound is enabled.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("Setting - continuity=" + continuityEnabled);
        writer.println("Setting - autoswitch=" + autoSwitchEnabled);
        writer.println("Setting - multisound=" + multiSoundEnabled + (multiSoundEnabled ? " (type=" + multiSoundDeviceType + "/app=" + multiSoundApp + ")" : ""));
    }

    /**
     * An empty result can trigger a notification with id 5 from inside this getter.
     */
    public String getMultiSoundApp() {
        if (multiSoundApp.isEmpty()) {
            refreshMultiSoundApp();
        }

        return multiSoundApp;
    }

    public int getMultiSoundDeviceType() {
        if (multiSoundDeviceType == -1) {
            refreshMultiSoundDeviceType();
        }

        return multiSoundDeviceType;
    }

    /**
     * The hasBuds flag is not used; any change just runs a fresh auto-switch query.
     */
    public final void onHasBudsChanged(boolean hasBuds) {
        refreshAutoSwitch();
    }

    /**
     * Only broadcast 21 is acted on; other ids are ignored.
     */
    public final void onBroadcast(int id, Intent intent) {
        switch (id) {
            case 21:
                refreshAutoSwitch();
                break;
        }
    }

    /**
     * Sets the starting values without notifying. Continuity needs a support flag and auto-switch
     * needs flag 2. The multi-sound type and app are read only when multi-sound is on; otherwise
     * they stay at -1 and "" for the lazy getters, and a null app keeps its previous value.
     */
    public void initialize(SettingsHelper.SettingsListener l) {
        Context context = AppContext.getContext();

        listener = l;
        continuityEnabled = isContinuitySupported()
                && getSettingBoolean(context, SETTING_CONTINUITY_PATH);
        autoSwitchEnabled = FeatureFlags.hasContinuityFlag(2)
                && queryAutoSwitch();
        multiSoundEnabled = getGlobalSettingBoolean(context, SETTING_MULTISOUND_STATE_PATH);
        if (multiSoundEnabled) {
            multiSoundDeviceType = getSettingInt(context, SETTING_MULTISOUND_DEVICE_TYPE_PATH);
            String val = getSettingString(context, SETTING_MULTISOUND_APP_PATH);
            multiSoundApp = val != null ? val : multiSoundApp;
        }

        DsLogger.infoWithBuffer("SettingsHelper", "initialize", "feature=" + FeatureFlags.getContinuitySupport() +
                ", continuity=" + continuityEnabled +
                ", autoswitch=" + autoSwitchEnabled +
                ", multisound=" + multiSoundEnabled + (multiSoundEnabled ? " (type=" + multiSoundDeviceType + "/app=" + multiSoundApp + ")" : ""));

        registerObservers(context);
    }

    /**
     * Returns false while Bluetooth is off without touching the pending consumer; otherwise the
     * result is whether any buds device exists.
     */
    public final boolean queryAutoSwitch() {
        boolean btEnabled = BluetoothUtil.isBluetoothEnabled();
        if (!btEnabled) {
            return false;
        }

        // Bluetooth is on, so the pending state-change consumer is no longer needed
        if (listenerPending) {
            listenerPending = false;
            IntentUtil.unregisterConsumer(2, broadcastListener);
        }

        return deviceHelper.hasBudsDevices();
    }

    /**
     * Ids 4 and 5 are not handled here; they, like any other id, log a warning and return false.
     */
    public boolean isEnabled(int settingId) {
        switch (settingId) {
            case 3:
                return multiSoundEnabled;
            case 2:
                return autoSwitchEnabled;
            case 1:
                return continuityEnabled;
            default:
                DsLogger.warn("SettingsHelper", "isEnabled", "invalid id "+settingId);
                return false;
        }
    }

    /**
     * Reads the field once, so a release clearing it between the check and the call cannot cause a
     * null call.
     */
    public final void notifyListener(int settingId) {
        SettingsListener l = listener;
        if (l != null) {
            l.onSettingChanged(settingId, this);
        }
    }

    /**
     * Registration happens once until unregisterObservers clears registered. The multi-sound
     * observers and the buds listener are installed only under feature flag 2, the same flag that
     * gates auto-switch. A single unregisterContentObserver call later removes the observer from
     * every URI.
     */
    public final void registerObservers(Context context) {
        // With no support, nothing is registered and registered stays false, so a later call tries
        // again.
        if (FeatureFlags.getContinuitySupport() <= 0) {
            DsLogger.errorWithBuffer("SettingsHelper", "registerSettingsObserver", "Not supported");
            return;
        }

        if (registered) {
            return;
        }


        if (isContinuitySupported()) {
            context.getContentResolver().registerContentObserver(continuityUri, false, settingsObserver);
            this.observing = true;
        }

        // The consumer is added only while listenerPending is true; once Bluetooth has been seen
        // on, broadcast 21 no longer reaches this helper.
        if (FeatureFlags.hasContinuityFlag(2)) {
            if (listenerPending) {
                IntentUtil.addConsumer(2, broadcastListener);
            }
            context.getContentResolver().registerContentObserver(multiSoundStateUri, false, settingsObserver);
            context.getContentResolver().registerContentObserver(multiSoundDeviceTypeUri, false, settingsObserver);
            context.getContentResolver().registerContentObserver(multiSoundAppUri, false, settingsObserver);
            deviceHelper.setListener(this::onHasBudsChanged);
            this.observing = true;
        }

        this.registered = true;
    }

    /**
     * The listener is cleared first, so no refresh that runs during unregistering reaches it.
     */
    public void release() {
        listener = null;
        unregisterObservers(AppContext.getContext());
    }

    /**
     * registered is reset even when it was already false. Under flag 2 the consumer is
     * unregistered even if queryAutoSwitch already removed it.
     */
    public final void unregisterObservers(Context context) {
        if (registered) {
            if (observing) {
                context.getContentResolver().unregisterContentObserver(settingsObserver);
                observing = false;
            }

            if (FeatureFlags.hasContinuityFlag(2)) {
                IntentUtil.unregisterConsumer(2, broadcastListener);
                deviceHelper.setListener(null);
            }
        }

        registered = false;
    }

    public interface SettingsListener {
        void onSettingChanged(int settingId, SettingsHelper helper);
    }
}
