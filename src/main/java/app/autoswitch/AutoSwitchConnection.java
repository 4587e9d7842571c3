/*
 * Drives a Bluetooth audio switch to a target device. Before the switch it mutes the phone speaker
 * and media stream, then connects the A2DP and headset profiles, pairing first when the device is
 * not bonded, and restores volume once the target's A2DP output appears. openProxies binds the
 * profile proxies asynchronously into the a2dp and headset fields, which every connect and
 * priority check reads; a connect that finds its proxy missing reopens the proxies instead.
 * Broadcast events reach onBluetoothEvent, which resumes a parked pairing request and refreshes
 * the device tracker, while DeviceAddedCallback schedules the unmute. Subclasses supply the
 * speaker volume and its AVRCP mapping.
 */
package app.autoswitch;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ExecutorUtil;
import app.broadcast.IntentUtil;
import app.log.DsLogger;

import com.samsung.android.host.SemHost;

import java.util.List;
import java.util.function.BiConsumer;

public abstract class AutoSwitchConnection {
    /**
     * Set by the A2DP service listener in openProxies and nulled by closeProxies. While it is
     * null, a bonded device counts as refused for media and connectA2dp reopens the proxies
     * instead of connecting.
     */
    public BluetoothA2dp a2dp;
    public final AutoSwitchCommand commandSender;
    /**
     * True only between muteMediaStream and unMuteMediaStream, so each of them adjusts the music
     * stream at most once and repeated calls do nothing.
     */
    public boolean audioMuted = false;
    /**
     * While true, onAudioVolumeChanged stops saving levels, so the 0 written by muteSpeaker never
     * replaces lastSpeakerVolume.
     */
    public boolean speakerMuted = false;
    /**
     * Nulled by release, after which the mute, unmute and callback registration methods skip their
     * work.
     */
    public AudioManager audioManager = (AudioManager) AppContext.getContext().getSystemService("audio");
    public AudioDeviceCallback audioDeviceCallback;
    public BluetoothHeadset headset;
    /**
     * Set when a connect or pairing request is issued; it makes connectAudio refuse new requests,
     * muteSpeaker skip, and cancel keep the current mute.
     */
    public boolean inProgress;
    /**
     * Level to restore after muting. It is 0 after release and right after a restore, and
     * muteSpeaker does nothing while it is 0.
     */
    public int lastSpeakerVolume;
    public BiConsumer<Integer, Intent> intentListener;
    public final AutoSwitchDeviceManager tracker;
    public final WearableSwitchCondition wearableCondition;
    /**
     * These three fields are saved by connectAudio when pairing is needed and replayed by
     * onBondingStateChanged. connectProfile clears all three. pendingMode is passed on as the
     * volume argument.
     */
    public int pendingMode;
    public int pendingType;
    public String pendingAddress;

    /**
     * Watches newly added audio outputs. When the wearable target's A2DP output appears, it
     * restores speaker and media volume after 300 ms.
     */
    class DeviceAddedCallback extends AudioDeviceCallback {
        DeviceAddedCallback() {
        }

        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (addedDevices == null) {
                DsLogger.warn("AutoSwitchConnection", "onAudioDevicesAdded", "no audio device");
                return;
            }
            int i = 0;
            int count = addedDevices.length;
            while (i < count) {
                // Type 8 is a Bluetooth A2DP output
                if (addedDevices[i].getType() == 8) {
                    DsLogger.info("AutoSwitchConnection", "onAudioDevicesAdded", DsLogger.maskMac(addedDevices[i].getAddress()) + " is Added");
                    if (addedDevices[i].getAddress().equals(AutoSwitchConnection.this.wearableCondition.getTargetAddress())) {
                        // Returns after the first match, so several matching entries in one
                        // callback still schedule only one unmute.
                        AutoSwitchConnection.this.scheduleUnMuteAll(300);
                        return;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Maps the level given to the connect methods to the value that setVolume sends as the initial
     * AVRCP absolute volume.
     */
    public abstract int getAvrcpVolume(int level);

    /**
     * Read by the constructor and by onAudioVolumeChanged to track the user's level; muteSpeaker
     * mutes by passing 0 to setSpeakerVolume, and unMuteSpeaker restores through it.
     */
    public abstract int getSpeakerVolume();

    public abstract void setSpeakerVolume(int level);

    /**
     * Registers for broadcasts and audio device changes before capturing the current speaker level
     * as the restore value. getSpeakerVolume runs here, before any subclass constructor body, so
     * its implementation must not rely on subclass fields.
     */
    public AutoSwitchConnection(AutoSwitchCommand commandSender, WearableSwitchCondition wearableCondition) {
        this.commandSender = commandSender;
        this.wearableCondition = wearableCondition;
        this.tracker = new AutoSwitchDeviceManager();
        registerIntentListener();
        registerAudioDeviceCallback();
        this.lastSpeakerVolume = getSpeakerVolume();
        DsLogger.info("AutoSwitchConnection", "AutoSwitchConnection", "LastSpeakerVolume:" + this.lastSpeakerVolume);
    }

    /**
     * Hook run right after openProxies has requested the proxies; the proxies may not be bound
     * yet.
     */
    public void onProxyOpened(Context context) {
    }

    /**
     * Hook run after closeProxies has released both proxies and cleared their fields.
     */
    public void onProxiesClosed() {
    }

    /**
     * The tracker is started here and filled by refreshConnections once each proxy binds through
     * its listener.
     */
    public void activate() {
        openProxies();
        this.tracker.start();
    }

    /**
     * Unlike release, this keeps the broadcast listener and audio callback registered, so activate
     * can run again later.
     */
    public void deactivate() {
        closeProxies();
        this.tracker.reset();
    }

    /**
     * Unregisters the audio callback before audioManager is nulled. Swapping these steps would
     * leave the callback registered, because unregisterAudioDeviceCallback skips when the manager
     * is null.
     */
    public void release() {
        closeProxies();
        unregisterIntentListener();
        unregisterAudioDeviceCallback();
        this.tracker.clearAutoSwitchModes();
        this.audioManager = null;
        this.lastSpeakerVolume = 0;
    }

    /**
     * Returns null, not an empty list, when the proxy is unbound; refreshConnections passes that
     * null on to the tracker.
     */
    public final List<BluetoothDevice> getConnectedA2dpDevices() {
        if (this.a2dp != null) {
            return this.a2dp.getConnectedDevices();
        }
        DsLogger.warn("AutoSwitchConnection", "getConnectedA2dpDevices", "mA2dp is null");
        return null;
    }

    public final List<BluetoothDevice> getConnectedHfpDevices() {
        if (this.headset != null) {
            return this.headset.getConnectedDevices();
        }
        DsLogger.warn("AutoSwitchConnection", "getConnectedHfpDevices", "mHeadset is null");
        return null;
    }

    /**
     * Reuses the existing callback object. Passing a null handler makes the callbacks run on the
     * main looper.
     */
    public final void registerAudioDeviceCallback() {
        if (this.audioManager == null) {
            DsLogger.warn("AutoSwitchConnection", "registerAudioDeviceCallback", "audio manager is null");
            return;
        }
        if (this.audioDeviceCallback == null) {
            this.audioDeviceCallback = new DeviceAddedCallback();
        }
        this.audioManager.registerAudioDeviceCallback(this.audioDeviceCallback, null);
    }

    public final void unregisterAudioDeviceCallback() {
        if (!(this.audioManager == null || this.audioDeviceCallback == null)) {
            this.audioManager.unregisterAudioDeviceCallback(this.audioDeviceCallback);
            this.audioDeviceCallback = null;
        }
    }

    /**
     * The null check makes sure the consumer is added only once for sources 4 and 3, and
     * onBluetoothEvent receives events from both.
     */
    public final void registerIntentListener() {
        if (this.intentListener == null) {
            this.intentListener = this::onBluetoothEvent;
            IntentUtil.addConsumer(4, this.intentListener);
            IntentUtil.addConsumer(3, this.intentListener);
        }
    }

    public final void unregisterIntentListener() {
        if (this.intentListener != null) {
            IntentUtil.unregisterConsumer(4, this.intentListener);
            IntentUtil.unregisterConsumer(3, this.intentListener);
            this.intentListener = null;
        }
    }

    /**
     * Reseeds the tracker from both proxies' connected lists. It runs whenever a proxy binds and
     * after every bonding event.
     */
    public final void refreshConnections() {
        this.tracker.initDevices(getConnectedA2dpDevices(), getConnectedHfpDevices());
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    public void setInProgress(boolean isInProgress) {
        this.inProgress = isInProgress;
    }

    /**
     * Acts only while a request is in progress and the event's device matches pendingAddress; when
     * pendingAddress is null, events are ignored. State 31 replays the parked request. Any other
     * state, such as 30 from onBluetoothEvent, counts as failure: it restores the speaker and
     * clears inProgress. Example: connectAudio(addr, 8, 1) on an unbonded device, followed by
     * event 31 for addr, calls connectProfile(device, 8, 1).
     */
    public final void onBondingStateChanged(int state, Intent intent) {
        if (isInProgress()) {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (this.pendingAddress != null && device != null && this.pendingAddress.equals(device.getAddress())) {
                if (state == 31) {
                    connectProfile(device, this.pendingMode, this.pendingType);
                    return;
                }
                DsLogger.warn("AutoSwitchConnection", "bondingStateChanged", "Bonding failed");
                unMuteSpeaker();
                setInProgress(false);
            }
        }
    }

    /**
     * Keeps lastSpeakerVolume following the user's level, except while muted. If muteSpeaker's 0
     * were saved here, the later restore would leave the speaker silent.
     */
    public final void onAudioVolumeChanged() {
        int current = getSpeakerVolume();
        if (!this.speakerMuted && current != this.lastSpeakerVolume) {
            DsLogger.info("AutoSwitchConnection", "audioVolumeChanged", "Save LastSpeakerVolume " + this.lastSpeakerVolume + " to " + current);
            this.lastSpeakerVolume = current;
        }
    }

    /**
     * Events 30 and 31 refresh the tracker whether or not a pairing was pending. Event 46 updates
     * the saved speaker level. All other events are ignored.
     */
    public final void onBluetoothEvent(int event, Intent intent) {
        switch (event) {
            case 30:
            case 31:
                onBondingStateChanged(event, intent);
                refreshConnections();
                return;
            case 46:
                onAudioVolumeChanged();
                return;
            default:
                return;
        }
    }

    /**
     * The vendor call's failures are logged and swallowed, so the connect goes on without the
     * initial volume.
     */
    public void setVolume(BluetoothDevice device, int volume) {
        // The caller's level goes through the subclass mapping before it is sent with the current
        // A2DP proxy.
        int mapVolume = getAvrcpVolume(volume);
        DsLogger.info("AutoSwitchConnection", "setVolume", "volume : " + mapVolume);
        try {
            // Platform-specific API
            SemHost.semSetInitialAvrcpAbsoluteVolume(this.a2dp, device, mapVolume);
        } catch (RuntimeException e) {
            DsLogger.warn("AutoSwitchConnection", "setVolume", "RuntimeException : " + e.getMessage());
        } catch (Exception e) {
            DsLogger.warn("AutoSwitchConnection", "setVolume", "Exception : " + e.getMessage());
        }
    }

    /**
     * Writes the saved level back and then zeroes it; the value stays 0 until a volume event saves
     * the restored level. Example: saved 7 and muted at 0, this call sets the speaker to 7 and
     * leaves lastSpeakerVolume at 0, so an immediate muteSpeaker would do nothing.
     */
    public void unMuteSpeaker() {
        DsLogger.info("AutoSwitchConnection", "unMuteSpeaker", "speaker muted : " + this.speakerMuted);
        if (this.speakerMuted) {
            setSpeakerVolume(this.lastSpeakerVolume);
            this.lastSpeakerVolume = 0;
            this.speakerMuted = false;
        }
    }

    /**
     * Applies ADJUST_UNMUTE to STREAM_MUSIC with no flags. This undoes muteMediaStream's
     * ADJUST_MUTE without changing the stream's level.
     */
    public void unMuteMediaStream() {
        DsLogger.info("AutoSwitchConnection", "unMuteMediaStream", "muted : " + this.audioMuted);
        if (this.audioManager != null && this.audioMuted) {
            this.audioManager.adjustStreamVolume(3, 100, 0);
            this.audioMuted = false;
        }
    }

    /**
     * Unmutes the speaker and then the media stream on the executor after delay ms. Neither step
     * checks inProgress, unlike cancel.
     */
    public void scheduleUnMuteAll(long delay) {
        DsLogger.info("AutoSwitchConnection", "unMuteAll", "after " + delay + "ms");
        ExecutorUtil.postDelayed(() -> {
            unMuteSpeaker();
            unMuteMediaStream();
        }, delay);
    }

    /**
     * Undoes the preparation for a switch that will not happen. A running connect keeps its mute.
     */
    public void cancel() {
        // While a connect or pairing runs, volume is left for scheduleUnMuteAll or the
        // bonding-failure path to restore.
        if (isInProgress()) {
            return;
        }
        unMuteMediaStream();
        unMuteSpeaker();
    }

    /**
     * Unbonded devices always pass. A bonded device passes only when the A2DP proxy is bound and
     * its priority is exactly 100, so a priority of -1 is refused here even though connectA2dp
     * accepts it.
     */
    public boolean isAudioConnectionAllowed(BluetoothDevice bluetoothDevice) {
        boolean isAllowed = true;
        if (BluetoothUtil.isDeviceBonded(bluetoothDevice.getAddress())) {
            if (this.a2dp == null || SemHost.semGetPriority(this.a2dp, bluetoothDevice) != 100) {
                isAllowed = false;
            }
        }
        DsLogger.info("AutoSwitchConnection", "isAudioConnectionAllowed", " " + isAllowed);
        return isAllowed;
    }

    /**
     * Same rule as isAudioConnectionAllowed, checked against the headset proxy.
     */
    public final boolean isHeadsetConnectionAllowed(BluetoothDevice bluetoothDevice) {
        boolean isAllowed = true;
        if (BluetoothUtil.isDeviceBonded(bluetoothDevice.getAddress())) {
            if (this.headset == null || SemHost.semGetPriority(this.headset, bluetoothDevice) != 100) {
                isAllowed = false;
            }
        }
        DsLogger.info("AutoSwitchConnection", "isHeadsetConnectionAllowed", " " + isAllowed);
        return isAllowed;
    }

    /**
     * With no proxy it only requests the proxies and returns, so this call connects nothing.
     * Otherwise a positive volume is sent before connecting, while 0 or less skips that step. A
     * priority of 100 or -1 lets the connect go ahead; any other value is only logged.
     */
    public final void connectA2dp(BluetoothDevice bluetoothDevice, int volume) {
        if (this.a2dp == null) {
            DsLogger.warn("AutoSwitchConnection", "connectAudio", "profile is not opened");
            openProxies();
            return;
        }
        if (volume > 0) {
            setVolume(bluetoothDevice, volume);
        }
        int policy = SemHost.semGetPriority(this.a2dp, bluetoothDevice);
        if (policy == 100 || policy == -1) {
            DsLogger.info("AutoSwitchConnection", "connectAudio", "connect a2dp");
            SemHost.semConnect(this.a2dp, bluetoothDevice);
            return;
        }
        DsLogger.info("AutoSwitchConnection", "connectAudio", "policy(" + policy + ") is not allowed");
    }

    /**
     * Same proxy and priority rules as connectA2dp, without the volume step.
     */
    public final void connectHeadset(BluetoothDevice bluetoothDevice) {
        if (this.headset == null) {
            DsLogger.warn("AutoSwitchConnection", "connectHeadset", "profile is not opened");
            openProxies();
            return;
        }
        int policy = SemHost.semGetPriority(this.headset, bluetoothDevice);
        if (policy == 100 || policy == -1) {
            DsLogger.info("AutoSwitchConnection", "connectHeadset", "connect hfp");
            SemHost.semConnect(this.headset, bluetoothDevice);
            return;
        }
        DsLogger.info("AutoSwitchConnection", "connectHeadset", "policy(" + policy + ") is not allowed");
    }

    /**
     * Connects both profiles, A2DP first. It skips the allowed checks, the ready event and
     * disconnectRemote that connectProfile uses.
     */
    public final boolean connectProfileByWelnetix(BluetoothDevice bluetoothDevice, int volume) {
        if (bluetoothDevice == null) {
            DsLogger.error("AutoSwitchConnection", "connectProfileByWelnetix", "bluetoothDevice is null (by welnetix)");
            return false;
        }
        DsLogger.info("AutoSwitchConnection", "connectProfileByWelnetix", "######2 REQUEST TO CONNECT by Welnetix");
        connectA2dp(bluetoothDevice, volume);
        connectHeadset(bluetoothDevice);
        setInProgress(true);
        return true;
    }

    /**
     * Like connectProfileByWelnetix, but calls disconnectRemote first. It has no allowed check and
     * sends no ready event.
     */
    public final boolean connectProfileNoReason(BluetoothDevice bluetoothDevice, int volume) {
        if (bluetoothDevice == null) {
            DsLogger.error("AutoSwitchConnection", "connectProfile", "bluetoothDevice is null (no reason)");
            return false;
        }
        DsLogger.info("AutoSwitchConnection", "connectProfile", "######2 REQUEST TO CONNECT NO REASON");
        disconnectRemote(bluetoothDevice);
        connectA2dp(bluetoothDevice, volume);
        connectHeadset(bluetoothDevice);
        setInProgress(true);
        return true;
    }

    /**
     * Type 1 applies the media rule and connects A2DP before the headset; type 2 applies the
     * headset rule and reverses that order. Both send the ready event and call disconnectRemote
     * first. Any other type, or a refused device, requests nothing and returns false. The pending
     * fields are cleared on every path with a device, so a replay from onBondingStateChanged
     * happens only once.
     */
    public final boolean connectProfile(BluetoothDevice bluetoothDevice, int volume, int type) {
        boolean requested = false;
        if (bluetoothDevice == null) {
            DsLogger.error("AutoSwitchConnection", "connectProfile", "bluetoothDevice is null");
            return false;
        }
        if (type == 1 && isAudioConnectionAllowed(bluetoothDevice)) {
            DsLogger.info("AutoSwitchConnection", "connectProfile", "######2 REQUEST TO CONNECT BY MEDIA");
            this.commandSender.sendReadyEvent();
            disconnectRemote(bluetoothDevice);
            connectA2dp(bluetoothDevice, volume);
            connectHeadset(bluetoothDevice);
            setInProgress(true);
            requested = true;
        } else if (type == 2 && isHeadsetConnectionAllowed(bluetoothDevice)) {
            DsLogger.info("AutoSwitchConnection", "connectProfile", "######2 REQUEST TO CONNECT BY CALL");
            this.commandSender.sendReadyEvent();
            disconnectRemote(bluetoothDevice);
            connectHeadset(bluetoothDevice);
            connectA2dp(bluetoothDevice, volume);
            setInProgress(true);
            requested = true;
        }
        if (!requested) {
            DsLogger.info("AutoSwitchConnection", "connectProfile", "No connection requested");
        }
        this.pendingAddress = null;
        this.pendingType = 0;
        this.pendingMode = 0;
        return requested;
    }

    /**
     * Does nothing when Bluetooth is off or there is no adapter. Each missing proxy is requested
     * separately. Each listener stores its proxy only when the profile id matches (1 for headset,
     * 2 for A2DP) and then refreshes the tracker.
     */
    public void openProxies() {
        Context context = AppContext.getContext();
        if (BluetoothUtil.isBluetoothEnabled()) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                if (this.headset == null) {
                    DsLogger.debug("AutoSwitchConnection", "openProxy", "getProfileProxy HEADSET");
                    adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == 1) {
                                DsLogger.debug("AutoSwitchConnection", "onServiceConnected", "HEADSET");
                                AutoSwitchConnection.this.headset = (BluetoothHeadset) proxy;
                                AutoSwitchConnection.this.refreshConnections();
                            }
                        }

                        // Only logs; the field keeps the old proxy until closeProxies runs.
                        public void onServiceDisconnected(int profile) {
                            DsLogger.debug("AutoSwitchConnection", "onServiceDisconnected", "HEADSET");
                        }
                    }, 1);
                }
                if (this.a2dp == null) {
                    DsLogger.debug("AutoSwitchConnection", "openProxy", "getProfileProxy A2DP");
                    adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                        public void onServiceConnected(int profile, BluetoothProfile proxy) {
                            if (profile == 2) {
                                DsLogger.debug("AutoSwitchConnection", "onServiceConnected", "A2DP");
                                AutoSwitchConnection.this.a2dp = (BluetoothA2dp) proxy;
                                AutoSwitchConnection.this.refreshConnections();
                            }
                        }

                        public void onServiceDisconnected(int profile) {
                            DsLogger.debug("AutoSwitchConnection", "onServiceDisconnected", "A2DP");
                        }
                    }, 2);
                }
                onProxyOpened(context);
            }
        }
    }

    /**
     * The fields are nulled after closing, so openProxies requests fresh proxies and the connect
     * methods treat the profiles as unbound.
     */
    public void closeProxies() {
        if (this.headset != null) {
            DsLogger.debug("AutoSwitchConnection", "closeProxy", "close HEADSET");
            BluetoothUtil.closeProfileProxy(1, this.headset);
            this.headset = null;
        }
        if (this.a2dp != null) {
            DsLogger.debug("AutoSwitchConnection", "closeProxy", "close A2DP");
            BluetoothUtil.closeProfileProxy(2, this.a2dp);
            this.a2dp = null;
        }
        onProxiesClosed();
    }

    /**
     * True when the tracker counts any A2DP device; the count is logged only when it is nonzero.
     */
    public boolean hasOtherA2dpConnection() {
        int num = this.tracker.getA2dpDeviceCount();
        if (num > 0) {
            DsLogger.info("AutoSwitchConnection", "hasOtherA2dpConnection", "num : " + num);
        }
        return num > 0;
    }

    /**
     * Same as hasOtherA2dpConnection, using the tracker's headset count.
     */
    public boolean hasOtherHfpConnection() {
        int num = this.tracker.getHfpDeviceCount();
        if (num > 0) {
            DsLogger.info("AutoSwitchConnection", "hasOtherHfpConnection", "num : " + num);
        }
        return num > 0;
    }

    /**
     * Mutes the music stream once. It skips muting only when the address resolves to a bonded
     * device whose A2DP priority is refused; an unresolved address still mutes. Unlike
     * muteSpeaker, it ignores inProgress.
     */
    public void muteMediaStream(String pendingForceMediaAddress) {
        DsLogger.info("AutoSwitchConnection", "muteMediaStream", "muted : " + this.audioMuted);
        if (this.audioManager != null && !this.audioMuted) {
            BluetoothDevice newConnectedDevice = BluetoothUtil.getRemoteDeviceByAddress(pendingForceMediaAddress);
            if (newConnectedDevice == null || isAudioConnectionAllowed(newConnectedDevice)) {
                this.audioManager.adjustStreamVolume(3, -100, 0);
                this.audioMuted = true;
                return;
            }
            DsLogger.warn("AutoSwitchConnection", "muteMediaStream", "no need to mute media stream");
        }
    }

    /**
     * Skips while a connection is running, when the speaker is already muted, or when the saved
     * level is 0 and there is nothing to restore. Otherwise it writes 0 and marks the speaker
     * muted, using the same device rule as muteMediaStream. Example: with a saved level of 7, the
     * speaker goes to 0 and speakerMuted becomes true; unMuteSpeaker later writes 7 back.
     */
    public void muteSpeaker(String pendingForceSpeakerAddress) {
        StringBuilder message;
        if (isInProgress()) {
            message = new StringBuilder().append("in progress");
        } else {
            DsLogger.info("AutoSwitchConnection", "muteSpeaker", "speaker muted : " + this.speakerMuted + "(" + this.lastSpeakerVolume + ")");
            if (!this.speakerMuted) {
                if (this.lastSpeakerVolume > 0) {
                    BluetoothDevice newConnectedDevice = BluetoothUtil.getRemoteDeviceByAddress(pendingForceSpeakerAddress);
                    if (newConnectedDevice == null || isAudioConnectionAllowed(newConnectedDevice)) {
                        setSpeakerVolume(0);
                        this.speakerMuted = true;
                        return;
                    }
                    message = new StringBuilder().append("no need to mute speaker");
                } else {
                    return;
                }
            } else {
                return;
            }
        }
        DsLogger.warn("AutoSwitchConnection", "muteSpeaker", message.toString());
    }

    /**
     * Returns false when Bluetooth is off, the address does not resolve, or a request is already
     * running; mode is passed on as the volume. Types 3 and 4 skip the bonding check. Other types
     * go to connectProfile when the device is bonded. If not, bonding starts, the request is
     * parked in the pending fields, and true is returned before any profile connects.
     */
    public boolean connectAudio(String address, int mode, int type) {
        if (!BluetoothUtil.isBluetoothEnabled()) {
            return false;
        }
        BluetoothDevice device = BluetoothUtil.getRemoteDeviceByAddress(address);
        if (device == null) {
            DsLogger.warn("AutoSwitchConnection", "connectAudio", "BluetoothDevice is null");
            return false;
        } else if (isInProgress()) {
            DsLogger.info("AutoSwitchConnection", "connect", "connection is in progress");
            return false;
        } else if (type == 3) {
            return connectProfileNoReason(device, mode);
        } else {
            if (type == 4) {
                return connectProfileByWelnetix(device, mode);
            }
            if (BluetoothUtil.isDeviceBonded(address)) {
                return connectProfile(device, mode, type);
            }
            // Not bonded yet: start pairing and finish the connection once bonding completes
            DsLogger.info("AutoSwitchConnection", "connect", "######2 REQUEST PAIRING");
            SemHost.semCreateBond(device, (byte) 1);
            // Marked in progress before bonding completes, so a second connectAudio is refused and
            // onBondingStateChanged accepts the result.
            setInProgress(true);
            this.pendingAddress = address;
            this.pendingMode = mode;
            this.pendingType = type;
            return true;
        }
    }

    /**
     * Static and independent of the proxies. Only a bonded, resolvable device without an SPP link
     * gets a connect attempt, and any exception is logged.
     */
    public static void connectSpp(String address) {
        if (!BluetoothUtil.isDeviceBonded(address)) {
            DsLogger.debug("AutoSwitchConnection", "ConnectSpp", "can't connect SPP : " + DsLogger.maskMac(address));
            return;
        }
        BluetoothDevice device = BluetoothUtil.getRemoteDeviceByAddress(address);
        if (device != null && !BluetoothUtil.isSppConnected(device)) {
            DsLogger.debug("AutoSwitchConnection", "ConnectSpp", "connect SPP : " + DsLogger.maskMac(address));
            try {
                SemHost.semConnectSmep(device);
            } catch (Exception e) {
                DsLogger.warn("AutoSwitchConnection", "ConnectSpp", "Exception : " + e.getMessage());
            }
        }
    }

    /**
     * Failures are only logged, and the caller goes on to connect.
     */
    public static void disconnectRemote(BluetoothDevice bluetoothDevice) {
        // Writes a fixed metadata payload to the device through the platform call. connectProfile
        // and connectProfileNoReason call this just before connecting.
        DsLogger.info("AutoSwitchConnection", "disconnectRemote", "");
        try {
            SemHost.semSetMetadata(bluetoothDevice, new byte[]{(byte) 2, (byte) -63, (byte) 1, (byte) 0});
        } catch (RuntimeException e) {
            DsLogger.warn("AutoSwitchConnection", "disconnectRemote", "RuntimeException : " + e.getMessage());
        } catch (Exception e) {
            DsLogger.warn("AutoSwitchConnection", "disconnectRemote", "Exception : " + e.getMessage());
        }
    }
}
