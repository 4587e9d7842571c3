/*
 * Tracks the Bluetooth state of companion audio devices, meaning those for which
 * BluetoothUtil.hasDeviceTypeValue holds, as one DeviceConfig per device address, and publishes
 * each change through emit. start asks for HEADSET and A2DP profile proxies to snapshot devices
 * that are already connected, then registers handleIntent as the intent consumer. From then on,
 * intents for SPP, A2DP and HFP events, media volume, auto-switch mode and meta data update the
 * per-address configs. Changes are published through notifyDeviceChanged, which stores or drops
 * the config before emitting it. stop clears the volume, both maps and the consumer registration,
 * so start must run again to rebuild state.
 */
package app.media.monitor;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ByteUtils;
import app.broadcast.IntentUtil;
import app.log.DsLogger;
import c.b.a.a.c0.device.DeviceConfig;

import com.samsung.android.host.SemHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BiConsumer;

abstract public class CompanionDeviceObserver extends ObserverBase {

    /**
     * Holds only configs that notifyDeviceChanged last saw with a profile. getDeviceState hands
     * out fresh configs for unknown addresses, so edits to those configs persist only once
     * notifyDeviceChanged stores them.
     */
    public final HashMap<String, DeviceConfig> deviceStates   = new HashMap<>(16);
    /**
     * Caches the raw auto-switch mode per address, filled lazily by isAutoSwitchEnabled or by
     * auto-switch intents. Only the value 1 counts as enabled, and -1 is stored when an intent
     * lacks the mode extra.
     */
    public final HashMap<String, Integer>      autoSwitchModes = new HashMap<>(16);

    /**
     * Last media volume, kept within 0..150 by updateDeviceVolume and copied into each config by
     * updateDeviceFlags.
     */
    public int currentVolume;
    /**
     * Non-null exactly while handleIntent is registered, which makes register and unregister safe
     * to call twice.
     */
    public BiConsumer<Integer, Intent> intentListener;
    /**
     * Assigned only by setLastConnected on HFP or A2DP connect, and never cleared on disconnect.
     */
    public BluetoothDevice lastConnectedDevice;

    public CompanionDeviceObserver(StateSink target) {
        super(5, target);
    }

    @Override
    public void start() {
        // getProfileProxy answers later through profileListener, so this loop only re-emits
        // configs already in deviceStates; after stop the map is empty and the loop does nothing.
        initBluetoothProfiles();
        registerMetaDataListener();

        // Iterates over a copy because notifyDeviceChanged can remove entries from deviceStates,
        // and removing from the live values view mid-loop would throw
        // ConcurrentModificationException.
        final List<DeviceConfig> snapshot = new ArrayList<>(deviceStates.values());
        for (DeviceConfig state : snapshot) {
            notifyDeviceChanged(state);
        }
    }

    @Override
    public void stop() {
        currentVolume = 0;
        deviceStates.clear();
        autoSwitchModes.clear();
        // Profile proxies are not touched here: onServiceConnected already closes each one after
        // its single snapshot.
        unregisterMetaDataListener();
    }

    /**
     * Bluetooth Service Listener
     */
    public final BluetoothProfile.ServiceListener profileListener
            = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Each connected companion headset gets hfp 2 when its audio link is up and 1
            // otherwise, the same values the AUDIO_ACTIVE and AUDIO_IDLE events set.
            if (profile == BluetoothProfile.HEADSET) {
                final BluetoothHeadset hfp = (BluetoothHeadset) proxy;
                final List<BluetoothDevice> devices = hfp.getConnectedDevices();

                for (BluetoothDevice device : devices) {
                    if (BluetoothUtil.hasDeviceTypeValue(device)) {
                        if(hfp.isAudioConnected(device)) {
                            DsLogger.debug("CompanionDeviceObserver", "onServiceConnected", device.getName() + " : HFP ACTIVE");
                            setHfpState(device, 2);
                        } else {
                            DsLogger.debug("CompanionDeviceObserver", "onServiceConnected", device.getName() + " : HFP CONNECTED");
                            setHfpState(device, 1);
                        }
                    }
                }
            } else if (profile == BluetoothProfile.A2DP) {
                // Connected A2DP companions get a2dp 4, the value handleBluetoothEvent writes on
                // A2DP_CONNECTED.
                final BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                final List<BluetoothDevice> devices = a2dp.getConnectedDevices();

                for (BluetoothDevice device : devices) {
                    if (BluetoothUtil.hasDeviceTypeValue(device)) {
                        DsLogger.debug("CompanionDeviceObserver", "onServiceConnected", device.getName() + " : A2DP CONNECTED");
                        setA2dpConnected(device);
                    }
                }
            }
            // The proxy is used for this one snapshot only; every later change arrives as an
            // intent through handleIntent.
            BluetoothUtil.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            DsLogger.debug("CompanionDeviceObserver", "onServiceDisconnected", "profile = " + profile);
        }

        // Unlike handleBluetoothEvent, these helpers notify even when the value is already set,
        // and they leave lastConnectedDevice alone.
        public final void setA2dpConnected(final BluetoothDevice device) {
            final DeviceConfig config = getDeviceState(device.getAddress());
            config.a2dp = 4;
            refreshDevice(device, config);
        }

        public final void setHfpState(BluetoothDevice device, int state) {
            final DeviceConfig config = getDeviceState(device.getAddress());
            config.hfp = state;
            refreshDevice(device, config);
        }

        public final void refreshDevice(final BluetoothDevice device, DeviceConfig config) {
            updateDeviceFlags(device, config);
            notifyDeviceChanged(config);
        }
    };

    public final void initBluetoothProfiles() {
        // getDefaultAdapter returns null on hardware without Bluetooth; the proxies are then
        // skipped, but the volume is still read.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.getProfileProxy(AppContext.getContext(), profileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(AppContext.getContext(), profileListener, BluetoothProfile.A2DP);
        }
        currentVolume = getCurrentMediaVolume();
        DsLogger.info("CompanionDeviceObserver", "InitCompanionDevice","getCurrentMediaVolume:" +currentVolume);
    }

    abstract public int getCurrentMediaVolume();

    public final DeviceConfig getDeviceState(String address) {
        final DeviceConfig state = deviceStates.get(address);
        // A miss returns a new config that is not put into the map, so repeated misses for the
        // same address give separate objects.
        return (state != null) ? state : new DeviceConfig(address);
    }

    // Handles SPP, A2DP and HFP events (38..45) of a companion device
    public final void handleBluetoothEvent(int msgId, BluetoothDevice device) {
        final DeviceConfig config = getDeviceState(device.getAddress());
        boolean changed = false;

        // For SPP_CONNECTED, wearing and spp-connectable are sampled before and after the refresh,
        // and only a change in either one notifies. For example, wearing going from false to true
        // notifies, while an identical refresh stays silent.
        switch (msgId) {
            case 39:
                DsLogger.debug("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : SPP_CONNECTED");
                config.sppConnected = true;

                boolean wearing = config.isWearing();
                boolean sppConnectable = config.isSppConnectable();

                updateDeviceFlags(device, config);

                if (wearing != config.isWearing() ||
                        sppConnectable != config.isSppConnectable()) {
                    DsLogger.info("CompanionDeviceObserver", "handleBluetoothDeviceChanged", "Updated wearing:" +
                            config.isWearing() + ", spp-connectable:" + config.isSppConnectable());
                    changed = true;
                }

                break;

            case 38:
                DsLogger.debug("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : SPP_DISCONNECTED");
                // changed stays false, so nothing is emitted. The cleared flag makes the next
                // updateDeviceFlags ask BluetoothUtil for the SPP state again.
                config.sppConnected = false;
                break;

            case 43:
                DsLogger.info("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : HFP_CONNECTED");
                // Repeated connect events are ignored: a second HFP_CONNECTED while hfp is 1 does
                // nothing. HFP_CONNECTED while hfp is 2 drops it back to 1 and notifies.
                if (config.hfp != 1) {
                    config.hfp = 1;
                    updateDeviceFlags(device, config);
                    setLastConnected(device, true);
                    changed = true;
                }
                break;

            case 42:
                DsLogger.info("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : HFP_DISCONNECTED");
                // Disconnects skip the flag refresh but still notify. If no profile remains,
                // notifyDeviceChanged drops the address from deviceStates.
                if (config.hfp != 0) {
                    config.hfp = 0;
                    setLastConnected(device, false);
                    changed = true;
                }
                break;

            case 41:
                DsLogger.info("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : A2DP_CONNECTED");
                // Same guard as for HFP: only a real change to a2dp refreshes flags, records the
                // last connected device and notifies.
                if (config.a2dp != 4) {
                    config.a2dp = 4;

                    updateDeviceFlags(device, config);
                    setLastConnected(device, true);
                    changed = true;
                }
                break;

            case 40:
                DsLogger.info("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : A2DP_DISCONNECTED");
                if (config.a2dp != 0) {
                    config.a2dp = 0;
                    setLastConnected(device, false);
                    changed = true;
                }
                break;

            // Audio idle/active only move hfp between 1 and 2. They do not refresh flags or
            // touch lastConnectedDevice.
            case 44:
                DsLogger.debug("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : HEADSET.AUDIO_IDLE (CONNECTED)");
                if( config.hfp != 1 ) {
                    config.hfp = 1;
                    changed = true;
                }
                break;

            case 45:
                DsLogger.debug("CompanionDeviceObserver", "handleBluetoothDeviceChanged", DsLogger.maskText(device.getName()) + " : HEADSET.AUDIO_ACTIVE");
                if( config.hfp != 2 ) {
                    config.hfp = 2;
                    changed = true;
                }
                break;
            default:
                break;
        }

        if (changed) {
            notifyDeviceChanged(config);
        }
    }

    public final void handleIntent(int msgId, Intent intent) {
        // Event ids 38 to 45 inclusive are Bluetooth events for one device. Intents without a
        // device, or with a device that is not a companion type, are dropped here, so
        // handleBluetoothEvent never sees a null device.
        if (msgId >= 38 &&
                msgId < 46) {

            final BluetoothDevice device =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            if ((device != null) && BluetoothUtil.hasDeviceTypeValue(device)) {
                handleBluetoothEvent(msgId, device);
            }
        } else if (msgId == 46) {
            // Id 46 re-reads the media volume, and updateDeviceVolume decides whether anything
            // changed.
            updateDeviceVolume(getCurrentMediaVolume());

        } else if (msgId == 32) {
            // Id 32 may carry no device, which handleAutoSwitchMode ignores. A missing mode extra
            // gives -1, which is treated as disabled.
            handleAutoSwitchMode(
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE),
                    intent.getIntExtra("com.samsung.bluetooth.device.extra.AUTO_SWITCH_MODE", -1)
            );
        } else if (msgId == 1000) {
            // Id 1000 delivers the intents registered by action name, and only the meta-data
            // action is handled.
            String action = intent.getAction();
            if ("com.samsung.bluetooth.device.action.META_DATA_CHANGED".equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if ((device != null) && BluetoothUtil.hasDeviceTypeValue(device)) {
                    final byte[] data = intent.getByteArrayExtra("com.samsung.bluetooth.device.extra.META_DATA");
                    DsLogger.debug("CompanionDeviceObserver", "handleIntent", "SEM_ACTION_META_DATA_CHANGED : " + ByteUtils.bytesToHex(data));
                    handleMetaData(device, data);
                }
            }
        }
    }

    public final void updateDeviceFlags(BluetoothDevice device, DeviceConfig config) {
        if(!config.sppConnected) {
            // SPP state not known yet: query it directly
            config.sppConnected = BluetoothUtil.isSppConnected(device);
            DsLogger.debug("CompanionDeviceObserver", "setExtraState", DsLogger.maskText(device.getName()) + ", spp connected:" + config.sppConnected);
        }

        //Get current status(wearing, spp-connectable) from bluetooth side
        if (config.sppConnected) {
            // Wearing and spp-connectable are read from the device only while SPP is connected;
            // otherwise the config keeps its earlier values.
            config.setWearing(BluetoothUtil.getWearingState(device));
            config.setSppConnectable(BluetoothUtil.getNumOfSpp(device));
        }

        // Auto-switch and volume are refreshed on every call, whatever the SPP state.
        config.setAutoSwitch(isAutoSwitchEnabled(device));
        config.setVolume(currentVolume);
    }

    public final boolean isAutoSwitchEnabled(BluetoothDevice device) {
        // A cached 0 returns false without a host query. The first call for an address queries the
        // host and caches whatever mode comes back, until an auto-switch intent overwrites it.
        final Integer autoSwitch = autoSwitchModes.get(device.getAddress());
        if(null != autoSwitch) {
            return (autoSwitch == 1);
        }
        // not cached yet: read the mode from the device
        int autoSwitchMode = SemHost.semGetAutoSwitchMode(device);
        autoSwitchModes.put(device.getAddress(), autoSwitchMode);
        return (autoSwitchMode == 1);
    }

    public final void registerMetaDataListener() {
        if (intentListener == null) {
            intentListener = this::handleIntent;

            // Consumers 4 and 3 plus the named meta-data action all route into handleIntent;
            // unregisterMetaDataListener must remove the same three.
            IntentUtil.addConsumer(4, intentListener);
            IntentUtil.addConsumer(3, intentListener);
            IntentUtil.registerConsumerByName("com.samsung.bluetooth.device.action.META_DATA_CHANGED", intentListener);
        }
    }

    public final void unregisterMetaDataListener() {
        if (intentListener != null) {
            IntentUtil.unregisterConsumer(4, intentListener);
            IntentUtil.unregisterConsumer(3, intentListener);
            IntentUtil.unregisterConsumerByName("com.samsung.bluetooth.device.action.META_DATA_CHANGED", intentListener);

            intentListener = null;
        }
    }

    public final void handleAutoSwitchMode(BluetoothDevice device, int mode) {
        if (device != null) {
            final String address = device.getAddress();
            // The cache is updated first, so later updateDeviceFlags calls report the same mode.
            autoSwitchModes.put(address, mode);

            DeviceConfig state = getDeviceState(address);
            state.setAutoSwitch(mode == 1);
            // Notifies even when the mode did not change. For a device with no profile,
            // notifyDeviceChanged stores nothing but still emits.
            notifyDeviceChanged(state);
        }
    }

    public final void handleMetaData(BluetoothDevice device, byte[] data) {
        // Only wearing and spp-connectable are taken from the meta data; sppConnected and the
        // profile states are left alone.
        DeviceConfig state = getDeviceState(device.getAddress());

        // Get current status(wearing, spp-connectable) from the meta data
        boolean changed = false;

        // Check wearing status
        boolean wearing = state.isWearing();
        state.setWearing(BluetoothUtil.getWearingStateFromMetaData(data));
        if (wearing != state.isWearing()) {
            changed = true;
        }

        // Check spp-connectable status
        boolean sppConnectable = state.isSppConnectable();
        state.setSppConnectable(BluetoothUtil.getNumOfSppFromMetaData(data));
        if (sppConnectable != state.isSppConnectable()) {
            changed = true;
        }

        if (changed) {
            notifyDeviceChanged(state);
        }
    }

    public final void notifyDeviceChanged(final DeviceConfig config) {
        DsLogger.info("CompanionDeviceObserver", "updateDeviceState", config.toString());

        // Emit runs in both branches, so listeners also receive the final config of a device that
        // has just lost every profile.
        if(config.hasAnyProfile()) {
            deviceStates.put(config.address, config);
        } else {
            deviceStates.remove(config.address);
        }
        emit(config);
    }

    public final void updateDeviceVolume(int volume) {
        // With currentVolume 30, a new volume of 30 or -1 returns early. A volume of 200 passes
        // this check and is clamped to 150 below, so if currentVolume is already 150, every device
        // is still re-notified.
        if (volume == currentVolume
                || volume < 0 ) {
            return;
        }

        if (volume > 150) {
            volume = 150;
        }

        DsLogger.info("CompanionDeviceObserver", "updateDeviceVolume", currentVolume + " to " + volume);
        currentVolume = volume;

        // update all devices with new volume level
        final List<DeviceConfig> snapshot = new ArrayList<>(deviceStates.values());
        for (DeviceConfig state : snapshot) {
            state.setVolume(volume);
            notifyDeviceChanged(state);
        }
    }

    public final void setLastConnected(BluetoothDevice device, boolean connected) {
        // A disconnect leaves lastConnectedDevice pointing at the device that just disconnected.
        if( connected ) {
            lastConnectedDevice = device;
        }
    }
}
