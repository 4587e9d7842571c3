/*
 * Coordinates automatic switching of a Bluetooth buds connection onto this device, driven by four
 * inputs: device-list callbacks from the base handler, context state events (types 2, 3 and 5),
 * broadcast intents routed to dispatchIntent, and peer packets routed to onPacket. Each input path
 * decides whether to ask the speaker connection to connect a target buds address, and answers peer
 * requests through the command responder. The started flag gates most callbacks, so nothing acts
 * between stopHandler and the next startHandler. pendingSwitch and switchReason carry a media or
 * call switch from connectBuds to the later connected intent, which sends the buds-switch command.
 * Delayed work (reset, CMC call re-check, auto-resume request) runs as messages on the main-thread
 * handler, which stopHandler clears.
 */
package app.autoswitch;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.bluetooth.BluetoothHandler;
import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.broadcast.ExecutorUtil;
import app.broadcast.IntentUtil;
import app.communication.DiscoveryController;
import app.continuity.state.ContextManager;
import app.continuity.state.StateCallback;
import app.log.DsLogger;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceAdvert;
import c.b.a.a.c0.device.DeviceConfig;
import c.b.a.a.c0.device.DeviceInfo;
import c.b.a.a.c0.device.DeviceSnapshot;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;

import com.samsung.android.host.SemHost;

import java.util.Collection;
import java.util.function.BiConsumer;

public abstract class AutoSwitchHandler extends BluetoothHandler {
    /**
     * The collaborators share wearableCondition as the single source of the target and current
     * buds; construction order in the constructor follows these dependencies.
     */
    public final AutoSwitchSpeakerConnection connector;
    public final AutoSwitchCommand responder;
    public final WearableSwitchCondition wearableCondition;
    public final AutoSwitchMedia media;
    public final CallCondition switchPolicy;
    public final AutoSwitchTips tips;
    public final ParentTrackingBudsDiscovery budsTracker;
    public final AutoSwitchWelnetix welnetix;
    /**
     * Set by connectBuds for reasons other than 3 and cleared when the target connects while a
     * connection is in progress; while set, that connected intent sends a buds-switch command with
     * switchReason.
     */
    public boolean pendingSwitch = false;
    public int switchReason;
    /**
     * Set true only at the end of startHandler and false in stopHandler; device and context
     * callbacks return early while false.
     */
    public boolean started;
    /**
     * Counts consecutive ringing observations in handleCmcCall; reset to zero whenever the
     * re-check loop ends.
     */
    public int cmcRetryCount;
    /**
     * Created once and reused so the unregister calls pass the same instance that was registered;
     * evaluating this::dispatchIntent again would give a new object that need not match.
     */
    public BiConsumer<Integer, Intent> callback;

    public abstract void onInitDone();

    public abstract void onAutoConnectTarget(DeviceInfo deviceInfo);

    public abstract void onReceiveBudsCommand(Command command);

    public void onAutoSwitchReset() {
    }

    public abstract void onConnectedStateChange(DeviceSnapshot deviceSnapshot);

    public void onBeforeConnect() {
    }

    public void onBudsSwitchStart() {
    }

    public void setSwitchListener(BiConsumer<String, Integer> listener) {
        welnetix.setWelnetixCommandReceiveCallback(listener);
    }

    public void onSwitchPair(DeviceInfo deviceInfo, DeviceInfo mobile, int reason) {
    }

    public void onBudsSwitchEnd() {
    }

    public void onConnectedNotify(String event, String deviceName, String message) {
    }

    public AutoSwitchHandler(DiscoveryController discoveryController, byte flag) {
        // The instance field initializers for handler and stateListener run right after this super
        // call, before the body below, so registerStateListener already sees a non-null listener.
        super(1, "AutoSwitchHandler", discoveryController, flag);
        // Built first because the responder, connector and call policy below all take it as a
        // dependency.
        this.wearableCondition = new WearableSwitchCondition(discoveryController);

        this.responder = new AutoSwitchCommand(this.wearableCondition, this::sendPacket);
        this.connector = new AutoSwitchSpeakerConnection(this.responder, this.wearableCondition);
        this.switchPolicy = new CallCondition(this.connector, this.wearableCondition);

        this.budsTracker = new ParentTrackingBudsDiscovery(getDiscoveryHelper());
        this.welnetix = new AutoSwitchWelnetix(this.connector, this::sendPacket);
        this.media = new AutoSwitchMedia(this.connector);

        this.tips = new AutoSwitchTips();
        // Context listeners are registered even when Bluetooth is off; their events are ignored
        // until started becomes true.
        registerStateListener();
        initialize();
    }

    public final void initialize() {
        // With Bluetooth off only consumer 2 is registered, presumably leaving a path for the
        // start action (21) to arrive later; onInitDone runs in both branches.
        if (BluetoothUtil.isBluetoothEnabled()) {
            startHandler();
        } else {
            registerIntentListeners(false);
        }
        onInitDone();
    }

    public final void startHandler() {
        DsLogger.debug(this.tag, "start", "start AutoSwitchHandler");
        registerIntentListeners(true);
        this.budsTracker.refreshConnectedBuds();
        this.connector.activate();
        // Replays current state for every known device of type 1 so a target can be chosen without
        // waiting for a change event; started is still false during these calls.
        for (DeviceInfo deviceInfo : DomainHolder.getKnownDevices()) {
            if (deviceInfo.deviceType == 1) {
                handleContextChange(deviceInfo);
            }
        }
        syncAutoSwitchPreference();
        this.started = true;
    }

    public final void stopHandler() {
        DsLogger.debug(this.tag, "stop", "stop AutoSwitchHandler");
        // A null token removes every pending message, so a queued reset, CMC re-check or
        // auto-resume request is dropped before onAutoSwitchReset runs directly.
        this.handler.removeCallbacksAndMessages(null);
        onAutoSwitchReset();
        this.connector.deactivate();
        this.budsTracker.reset();
        // Passing false removes only the two receivers registered by action name; the numbered
        // consumers and the callback stay registered, so intents through them still reach
        // dispatchIntent.
        unregisterReceivers(false);
        this.wearableCondition.reset();
        this.switchPolicy.setSwitchableWithoutWearing(false);
        this.started = false;
    }

    @Override
    public void onDeviceChanged(DeviceInfo deviceInfo) {
        if (!this.started) {
            DsLogger.debug(this.tag, "onContextChange", "AutoSwitchHandler is not started");
        } else {
            // Type 1 devices go through the full context path, type 3 devices through the scan
            // path, and any other type is ignored.
            int deviceType = deviceInfo.deviceType;
            if (deviceType == 1) {
                handleContextChange(deviceInfo);
                return;
            }
            if (deviceType != 3) {
                return;
            }
            onDeviceUpdated(deviceInfo);
        }
    }

    @Override
    public void onDeviceConnected(DeviceInfo deviceInfo) {
        if (!this.started) {
            return;
        }
        this.budsTracker.onDeviceConnected(deviceInfo);
        // When a type 3 device connects, each worn type 1 device is re-evaluated; the work is
        // posted with zero delay, so it runs after this callback returns instead of inline.
        if (deviceInfo.deviceType == 3) {
            for (DeviceInfo knownDevice : DomainHolder.getKnownDevices()) {
                if (knownDevice.deviceType == 1 && knownDevice.isWearing()) {
                    ExecutorUtil.postDelayed(() -> {
                        handleContextChange(knownDevice);
                    }, 0L);
                }
            }
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceInfo deviceInfo) {
        if (!this.started) {
            return;
        }
        this.budsTracker.onDeviceDisconnected(deviceInfo);
    }

    @Override
    public void onModeChanged(int mode) {
    }

    public final void dispatchIntent(int action, Intent intent) {
        // Action 20 stops and action 21 restarts the handler; any code not listed here is dropped
        // silently.
        switch (action) {
            case 20:
                AutoSwitchSALogger.sendUserCancel();
                stopHandler();
                return;
            case 21:
                startHandler();
                return;
            case 31:
            case 32:
                checkTips(action, intent);
                return;
            case 40:
            case 41:
            case 42:
            case 43:
            case 45:
                onConnectionStateChanged(action, intent);
                return;
            case 1000:
                handleCustomIntent(intent);
                return;
            default:
                return;
        }
    }

    public void onContextStateChanged(DeviceSnapshot deviceSnapshot, int eventType) {
        if (!this.started) {
            return;
        }
        // These event types match the three IDs registered in registerStateListener.
        if (eventType == 2) {
            onConnectedStateChange(deviceSnapshot);
        } else if (eventType == 3) {
            onMediaStateChange(deviceSnapshot);
        } else if (eventType == 5) {
            onUpdateThisDeviceState(deviceSnapshot);
        }
    }

    /**
     * Tips are considered only for devices whose auto-switch mode is 1. For action 32 the buds
     * must also be tracked as connected. The tips intent is sent only when tips reports it
     * for this address.
     */
    public final void checkTips(int action, Intent intent) {
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Devices without the device-type value, or intents missing the device extra, are skipped
        // with an ignore log.
        if (bluetoothDevice != null && BluetoothUtil.hasDeviceTypeValue(bluetoothDevice)) {
            int autoSwitchMode = SemHost.semGetAutoSwitchMode(bluetoothDevice);
            if (autoSwitchMode != 1) {
                DsLogger.info(this.tag, "checkTips", "auto switch mode : disabled");
                return;
            }
            String address = bluetoothDevice.getAddress();
            DsLogger.info(this.tag, "checkTips", DsLogger.maskMac(address) + " - a.s : " + autoSwitchMode);
            if (action == 32 && !this.budsTracker.isConnectedAddress(address)) {
                DsLogger.info(this.tag, "checkTips", "not bonded");
                return;
            }
            if (this.tips.consumeFirstBuds(address)) {
                AutoSwitchUtils.sendTipsIntent(AppContext.getContext());
                return;
            }
            return;
        }
        DsLogger.info(this.tag, "checkTips", "ignore");
    }

    public final void onConnectionStateChanged(int action, Intent intent) {
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Only intents whose device carries the device-type value are handled; for those, the
        // in-progress flag is cleared at the end regardless of action, including action 45 that
        // matches neither branch.
        if (bluetoothDevice == null || !BluetoothUtil.hasDeviceTypeValue(bluetoothDevice)) {
            DsLogger.info(this.tag, "connectionStateChanged", "ignore");
        } else {
            String address = bluetoothDevice.getAddress();
            // The connected branch: for the target address with a connection in progress, a
            // pending switch is reported once via sendBudsSwitch, then the clear and cancel
            // timeouts are scheduled; media resume runs for any address.
            if (action == 41 || action == 43) {
                DsLogger.info(this.tag, "connectionStateChanged", "######3 " + DsLogger.maskText(bluetoothDevice.getName()) + " : CONNECTED");
                if (this.wearableCondition.isTargetAddress(address)) {
                    if (this.connector.isInProgress()) {
                        if (this.pendingSwitch) {
                            this.responder.sendBudsSwitch(this.switchReason);
                            if (this.tips.consumeFirstAutoSwitch()) {
                                DsLogger.info(this.tag, "connectionStateChanged", "the first auto-switch");
                                AutoSwitchUtils.sendTipsIntent(AppContext.getContext());
                            }
                            this.pendingSwitch = false;
                        }
                        onConnectedNotify("Connected", SemHost.semGetAliasName(bluetoothDevice), "Connected");
                        this.wearableCondition.scheduleClear(true);
                        AutoSwitchSALogger.scheduleCancelTimeout(true);
                    }
                    AutoSwitchSALogger.sendUserReconnect();
                }
                this.media.tryResume();
                this.media.resetMediaStates();
            } else if (action == 40 || action == 42) {
                // On the disconnect actions, a queued auto-resume request is cancelled and a reset
                // is posted with no delay, so onAutoSwitchReset runs after this method returns.
                this.handler.removeMessages(1080);
                if (DomainHolder.getLocalDevice().mode != 0) {
                    this.wearableCondition.resetAutoResumeDevice();
                }
                scheduleReset(0L);
                if (this.wearableCondition.isTargetAddress(address)) {
                    AutoSwitchSALogger.sendUserCancel();
                }
            }
            this.connector.setInProgress(false);
        }
    }

    public final void onUpdateThisDeviceState(DeviceSnapshot deviceSnapshot) {
        this.budsTracker.onThisDeviceChange(deviceSnapshot);
        // The advertised entries are rebuilt from scratch each time, so a config that is no longer
        // auto-switch drops out of the advertisement.
        deviceSnapshot.entries.clear();

        // Stays 0 when no config is auto-switch; otherwise it is the volume of the last
        // auto-switch config visited, so with several such configs the map's iteration order
        // decides the result.
        int volume = 0;
        for (DeviceConfig deviceConfig : deviceSnapshot.configs.values()) {
            if (deviceConfig.isAutoSwitch()) {
                DsLogger.info(this.tag, "onUpdateThisDeviceCompanionDeviceState", "auto-switchable : " + DsLogger.maskMac(deviceConfig.address));
                deviceSnapshot.entries.put(deviceConfig.address, new DeviceAdvert(deviceConfig));
                volume = deviceConfig.getVolume();
            }
        }

        advertiseDevice(deviceSnapshot);
        this.media.setBtVolume(volume);
    }

    public final void onMediaStateChange(DeviceSnapshot deviceSnapshot) {
        int mediaState = deviceSnapshot.mediaState;
        // States 1 and 2 are only recorded, state 3 may also trigger a media switch (reason 1),
        // and any other value returns without being recorded; for example mediaState 0 changes
        // nothing.
        if (mediaState != 1 && mediaState != 2) {
            if (mediaState != 3) {
                return;
            }
            // Media starting to play cancels a queued auto-resume request before a switch is
            // considered.
            this.handler.removeMessages(1080);
            if (this.budsTracker.isSwitchableNow() && this.wearableCondition.getTargetAddress() != null) {
                this.connector.muteMediaStream(this.wearableCondition.getTargetAddress());
                trySwitchingBuds(this.wearableCondition.getTargetVolume(), 1);
            }
            this.media.setPlayingPackages(deviceSnapshot.playingPackages);
        }
        this.media.setMediaState(mediaState);
    }

    public final void handleContextChange(DeviceInfo deviceInfo) {
        // A device without a protocol context triggers an auto-connect attempt first, but
        // processing continues below.
        if (deviceInfo.context == null) {
            tryBudsAutoConnect();
        }
        this.budsTracker.onBudsStateChanged(deviceInfo);
        // If the changed device is the current one and a target exists but its context lacks the
        // target type's service, the target is scheduled for clearing and the call-state update
        // and onAutoConnectTarget are skipped.
        if (deviceInfo.address.equals(this.wearableCondition.getCurrentAddress())
                && this.wearableCondition.getTarget() != null) {
            ProtocolContext protocolContext = deviceInfo.context;
            if (protocolContext == null
                    || protocolContext.getService(this.wearableCondition.getTargetType()) == null) {
                this.wearableCondition.scheduleClear(false);
                return;
            }
        }

        this.wearableCondition.updateCallState(deviceInfo, deviceInfo.getContextType());
        onAutoConnectTarget(deviceInfo);
    }

    public final void onDeviceUpdated(DeviceInfo deviceInfo) {
        // Missing raw bytes clear the stored scan device; with bytes present, only state 2 is
        // stored and acted on, and other states leave the previous scan device in place.
        if (deviceInfo.rawBytes == null) {
            this.wearableCondition.setScanDevice(null);
        } else {
            if (deviceInfo.state != 2) {
                return;
            }
            this.wearableCondition.setScanDevice(deviceInfo);
            tryBudsAutoConnect();
        }
    }

    public final void tryBudsAutoConnect() {
        if (!this.wearableCondition.isBudsConnectionRequired()) {
            return;
        }
        DeviceInfo deviceInfo = this.wearableCondition.getScanDevice();
        // Each condition must pass: a stored scan device, no other call per the policy, and the
        // tracker reporting the address as auto-connectable.
        if (deviceInfo == null
                || this.switchPolicy.hasOtherCall()
                || !this.budsTracker.isAutoConnectable(deviceInfo.address)) {
            return;
        }
        DsLogger.info(this.tag, "tryBudsAutoConnect", "AutoConnect - found disconnected buds");
        // Auto-connect uses volume 0 and reason 3, so even on success connectBuds' pending-switch
        // bookkeeping does not apply.
        if (this.connector.connectAudio(deviceInfo.address, 0, 3)) {
            AutoSwitchSALogger.sendOutdoorEvent();
        }
    }

    public final void handleCustomIntent(Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        int actionIndex = -1;
        // Switching on hashCode is only a fast pre-filter; the equals checks below keep a
        // colliding string from matching, leaving actionIndex at -1.
        switch(action.hashCode()) {
            case -549244379:
            if (action.equals("android.media.AUDIO_BECOMING_NOISY")) {
                actionIndex = 0;
                break;
            }
            break;
            case 1802187240:
            if (action.equals("com.samsung.mcfds.autoswitch.extra_call")) {
                actionIndex = 1;
                break;
            }
            break;
        }
        if (actionIndex == 0) {
            this.media.setMediaStateAtNoisy(DomainHolder.getLocalDevice().mediaState);
        } else if (actionIndex == 1) {
            String callSender = intent.getStringExtra("sender");
            DsLogger.info(this.tag, "handleCustomIntent", "AutoSwitch for extra call[" + callSender + "]");
            // Only this sender triggers a switch; the extra-call flag is set only for the duration
            // of the trySwitchingBuds call so isSwitchable can see it, then cleared.
            if (callSender != null && callSender.equals("com.google.android.apps.tachyon")) {
                this.switchPolicy.setDuoExtraCall(true);
                trySwitchingBuds(0, 2);
                this.switchPolicy.setDuoExtraCall(false);
            }
        }
    }

    public void trySwitchingBuds(int volume, int reason) {
        String address = this.wearableCondition.getTargetAddress();
        // A missing target or a policy refusal cancels the connector instead of leaving a switch
        // half-started.
        if (address != null && this.switchPolicy.isSwitchable(reason)) {
            if (reason == 2) {
                // For a CMC primary device the call switch is deferred: any queued re-check is
                // replaced by one message 1090 after 3000 ms, which runs handleCmcCall instead of
                // connecting now.
                if (this.switchPolicy.isCmcPrimaryDevice()) {
                    DsLogger.info(this.tag, "trySwitchingBuds", "Check cmc condition after 2 seconds(CMC)");
                    this.handler.removeMessages(1090);
                    this.handler.sendEmptyMessageDelayed(1090, 3000);
                    return;
                }
                DsLogger.info(this.tag, "trySwitchingBuds", "connectBuds by call");
            } else if (reason == 1) {
                DsLogger.info(this.tag, "trySwitchingBuds", "connectBuds by media");
            } else {
                DsLogger.info(this.tag, "trySwitchingBuds", "(INVALID) reason : " + reason);
                return;
            }
            if (!connectBuds(address, volume, reason)) {
                this.connector.cancel();
                return;
            }
            return;
        }
        this.connector.cancel();
    }

    public boolean connectBuds(String address, int volume, int reason) {
        // Reports success without a new request while a connection is in progress, so
        // trySwitchingBuds does not cancel the running attempt.
        if (this.connector.isInProgress()) {
            DsLogger.info(this.tag, "connectBuds", "connection is already in progress");
            return true;
        }
        onBeforeConnect();
        if (this.connector.connectAudio(address, volume, reason)) {
            // Reason 3 (auto-connect or auto-resume) never sets pendingSwitch, so its connected
            // intent sends no buds-switch command.
            if (reason != 3) {
                this.switchReason = reason;
                this.pendingSwitch = true;
                AutoSwitchSALogger.sendMediaOrCallEvent220(reason);
            }
            return true;
        }
        return false;
    }

    public final void scheduleReset(long delay) {
        // Calls are not coalesced; each posts its own message 1010, and each later runs
        // onAutoSwitchReset.
        this.handler.sendEmptyMessageDelayed(1010, delay);
    }

    public void handleCmcCall() {
        if (this.wearableCondition.getCurrentDevice() != null && this.wearableCondition.getCurrentDevice().context != null) {
            int callState = AutoSwitchCmcHelper.getCmcDeviceCallState();
            DsLogger.warn(this.tag, "handleAutoSwitchCmcCall", "deviceState of MyDevice : " + callState);
            // While ringing (20) the check repeats every 2000 ms; the count goes 1, 2, through 10
            // with a re-post each time, and on the 11th ringing result it falls through to reset
            // the count without connecting.
            if (callState == 20) {
                DsLogger.info(this.tag, "handleAutoSwitchCmcCall", "SD is RINGING. Check again..(" + this.cmcRetryCount + ")");
                int retryCount = this.cmcRetryCount + 1;
                this.cmcRetryCount = retryCount;
                if (retryCount <= 10) {
                    this.handler.sendEmptyMessageDelayed(1090, 2000L);
                    return;
                }
            } else if (callState != 21 && callState != 22) {
                if (this.switchPolicy.isSwitchable(2) && this.wearableCondition.getTargetAddress() != null) {
                    DsLogger.info(this.tag, "handleAutoSwitchCmcCall", "connect buds by call");
                    connectBuds(this.wearableCondition.getTargetAddress(), this.wearableCondition.getTargetVolume(), 2);
                }
            } else {
                DsLogger.info(this.tag, "handleAutoSwitchCmcCall", "SD is OFF-HOOK");
            }
        }
        this.cmcRetryCount = 0;
    }

    @Override
    public void onPacket(Command command) {
        // Codes 1, 3, 4 and 10 are handled here, code 2 by the Welnetix helper, and code 5 by the
        // subclass; unknown codes are only logged.
        switch (command.commandCode) {
            case 1:
                receiveBudsSwitchCommand(command);
                break;
            case 2:
                this.welnetix.receiveWelnetixConnectCommand(command);
                break;
            case 3:
                receiveAutoResumeCommand(command);
                break;
            case 4:
                receiveCmcConnectCommand(command);
                break;
            case 5:
                onReceiveBudsCommand(command);
                break;
            case 10:
                receiveReadyCommand();
                break;
            case 11:
                DsLogger.info(this.tag, "onReceiveCommand", "AUTO_SWITCH_COMMAND_STUB");
                break;
            default:
                DsLogger.info(this.tag, "onReceiveCommand", "unknown command :" + command.commandCode);
                break;
        }
    }

    public int checkDeviceSwitchable(DeviceInfo deviceInfo, String request) {
        return this.welnetix.sendWelnetixConnectionRequest(deviceInfo, request);
    }

    public final void receiveCmcConnectCommand(Command command) {
        // Only requests are answered; a response packet with this code is dropped.
        if (!new AutoSwitchCommand.Reader(command).isRequest()) {
            return;
        }
        boolean accepted = false;
        String address = this.wearableCondition.getTargetAddress();
        // Accepted only with a known target, when hasDeviceWithAddress reports false for it, and
        // when the target flag is clear; the response is sent either way, carrying the result.
        if (address != null
                && !AutoSwitchUtils.hasDeviceWithAddress(address)
                && !this.wearableCondition.isTargetFlagSet()) {
            accepted = true;
            onBeforeConnect();
            // Calls connectAudio directly with reason 2, bypassing connectBuds, so no in-progress
            // check is made and pendingSwitch is not set.
            this.connector.connectAudio(address, this.media.getBtVolume(), 2);
        }
        DsLogger.info(this.tag, "receiveCmcConnectCommand", "send ok response");
        this.responder.sendCmcConnectResponse(command, accepted);
    }

    public final void receiveAutoResumeCommand(Command command) {
        AutoSwitchCommand.Reader reader = new AutoSwitchCommand.Reader(command);
        if (!reader.isRequest()) {
            return;
        }
        boolean accepted = false;
        String address = reader.getAddress();
        // The buds address comes from the request payload, not from the current target; a null
        // address is answered with accepted false.
        if (address != null && !AutoSwitchUtils.hasDeviceWithAddress(address)) {
            accepted = true;
            onBeforeConnect();
            this.connector.connectAudio(address, this.media.getBtVolume(), 3);
            // If media was playing (state 3) before switching, resume is marked pending; the
            // connected branch of onConnectionStateChanged later calls tryResume.
            if (this.media.getMediaStateBeforeSwitching(address) == 3) {
                this.media.setResumePending(true);
                this.media.resetMediaStates();
            }
        }
        DsLogger.info(this.tag, "receiveAutoResumeCommand", "send ok response");
        this.responder.sendAutoResumeResponse(command, accepted);
    }

    public final void receiveReadyCommand() {
        DsLogger.info(this.tag, "receiveReadyCommand", " " + DomainHolder.getLocalDevice().mediaState);
        this.media.setMediaStateAtReady(DomainHolder.getLocalDevice().mediaState);
    }

    public void receiveBudsSwitchCommand(Command command) {
        AutoSwitchCommand.Reader reader = new AutoSwitchCommand.Reader(command);
        if (reader.isRequest()) {
            // The request names the buds by a short advertising ID; with no match no response is
            // sent at all.
            DeviceInfo deviceInfo = AutoSwitchUtils.getDeviceByAdvId(reader.getPayloadShort());
            if (deviceInfo == null) {
                DsLogger.warn(this.tag, "receiveBudsSwitchCommand", "No matching buds from " + DsLogger.maskMac(command.address) + ", advId = " + ((int) reader.getPayloadShort()));
                return;
            }
            // Lets the policy switch even when the buds are not worn, since the peer asked for it;
            // stopHandler turns this back off.
            this.switchPolicy.setSwitchableWithoutWearing(true);
            this.wearableCondition.onTargetAddress(deviceInfo.address);
            onBudsSwitchStart();
            int reason = reader.getReason();
            DsLogger.info(this.tag, "receiveBudsSwitchCommand", "BUDS_SWITCH REQUEST from " + DsLogger.maskMac(command.address) + ", Buds " + DsLogger.maskMac(deviceInfo.address) + ", advId = " + ((int) reader.getPayloadShort()) + ", reason : " + reason);
            DeviceInfo mobile = DomainHolder.getMobile(command.address);
            if (mobile != null) {
                // A target set by other means is kept; the command only fills in a target when
                // none exists.
                if (this.wearableCondition.getTarget() == null) {
                    this.wearableCondition.setTargetByAutoSwitchCommand(mobile, deviceInfo.address, reason);
                }
                onSwitchPair(deviceInfo, mobile, reason);
            }
            // For a call switch (reason 2) the local speaker path for those buds is muted.
            if (reason == 2) {
                this.connector.muteSpeaker(deviceInfo.address);
            }
            AutoSwitchSALogger.sendMediaOrCallEvent210(reason);
            AutoSwitchSALogger.scheduleReconnectTimeout(true);

            DsLogger.info(this.tag, "receiveBudsSwitchCommand", "send ok response");
            // Every matched request is answered with acceptance true, regardless of the steps
            // above.
            this.responder.sendBudsSwitchResponse(command, deviceInfo.address, true);
            onBudsSwitchEnd();
            return;
        }
        DsLogger.info(this.tag, "receiveBudsSwitchCommand", "BUDS_SWITCH RESPONSE");
    }

    @Override
    public void onPacketResult(Command command, int status) {
        // Only a sent packet with code 1 and type 1 that completes with status 1 leads to
        // re-advertising the local device and sending a stub event to the same peer.
        if (command.commandCode == 1 && command.type == 1) {
            DsLogger.info(this.tag, "onSendCommand", "status:" + status);
            if (status == 1) {
                advertiseDevice(DomainHolder.getLocalDevice());
                this.responder.sendStubEvent(command.address);
            }
        }
    }

    public final void registerStateListener() {
        ContextManager.getInstance().registerListener(2, this.stateListener);
        ContextManager.getInstance().registerListener(3, this.stateListener);
        ContextManager.getInstance().registerListener(5, this.stateListener);
    }

    public final void unregisterStateListener() {
        ContextManager.getInstance().unregisterListener(2, this.stateListener);
        ContextManager.getInstance().unregisterListener(3, this.stateListener);
        ContextManager.getInstance().unregisterListener(5, this.stateListener);
    }

    public final void registerIntentListeners(boolean registerAll) {
        // Registering twice reuses the existing callback; only unregisterReceivers(true) clears
        // it.
        if (this.callback == null) {
            this.callback = this::dispatchIntent;
        }
        IntentUtil.addConsumer(2, this.callback);
        if (registerAll) {
            IntentUtil.registerConsumerByName("android.media.AUDIO_BECOMING_NOISY", this.callback);
            // This receiver is registered with a permission requirement on the sender, unlike the
            // noisy-audio one.
            IntentUtil.registerConsumerWithPermissionByName("com.samsung.mcfds.autoswitch.extra_call", this.callback, "com.samsung.android.mcfds.permission.AUTOSWITCH_EXTRA_CALL");
            IntentUtil.addConsumer(4, this.callback);
            IntentUtil.addConsumer(3, this.callback);
        }
    }

    public final void unregisterReceivers(boolean unregisterAll) {
        if (this.callback != null) {
            IntentUtil.unregisterConsumerByName("android.media.AUDIO_BECOMING_NOISY", this.callback);
            IntentUtil.unregisterConsumerByName("com.samsung.mcfds.autoswitch.extra_call", this.callback);
            // Only a full unregister removes the numbered consumers and drops the callback, so the
            // next registerIntentListeners creates a new one.
            if (unregisterAll) {
                IntentUtil.unregisterConsumer(2, this.callback);
                IntentUtil.unregisterConsumer(4, this.callback);
                IntentUtil.unregisterConsumer(3, this.callback);
                this.callback = null;
            }
        }
    }

    public final void syncAutoSwitchPreference() {
        // Without a local context the sync is skipped entirely.
        if (DomainHolder.getLocalDevice().getContext() == null) {
            DsLogger.warn(this.tag, "syncUpAutoSwitchPreference", "context is null");
            return;
        }
        Collection<DeviceInfo> myDevices = DomainHolder.getAutoSwitchBudsList();
        DsLogger.info(this.tag, "syncUpAutoSwitchPreference", "# of MyDevices : " + myDevices.size());
        for (DeviceInfo deviceInfo : myDevices) {
            // At most one tips intent is sent per sync; the loop stops at the first connected
            // auto-switch buds for which consumeFirstBuds returns true.
            if (this.budsTracker.isConnectedAddress(deviceInfo.address) && this.tips.consumeFirstBuds(deviceInfo.address)) {
                AutoSwitchUtils.sendTipsIntent(AppContext.getContext());
                return;
            }
        }
    }

    @Override
    public void destroy() {
        // Context listeners are removed first so no event arrives mid-teardown; stopHandler leaves
        // the numbered intent consumers in place, so the full unregister after it is still needed.
        unregisterStateListener();
        stopHandler();
        unregisterReceivers(true);
        this.connector.release();
        this.switchPolicy.reset();
        super.destroy();
    }

    // Runs delayed auto-switch work (reset, auto-resume request, CMC call re-check) on the main thread.
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Message codes other than these three are ignored.
            int what = message.what;
            if (what == 1010) {
                DsLogger.info(AutoSwitchHandler.this.tag, "handleMessage", "MSG_UPDATE_DB_FALSE");
                AutoSwitchHandler.this.onAutoSwitchReset();
            } else if (what == 1090) {
                DsLogger.info(AutoSwitchHandler.this.tag, "handleMessage", "MSG_AUTO_SWITCH_CMC_CALL");
                AutoSwitchHandler.this.handleCmcCall();
            } else if (what == 1080) {
                DsLogger.info(AutoSwitchHandler.this.tag, "handleMessage", "MSG_SEND_AUTO_RESUME_REQUEST");
                // The auto-resume request is sent with switching allowed without wearing; a
                // disconnect or media playback cancels this message before it runs.
                AutoSwitchHandler.this.switchPolicy.setSwitchableWithoutWearing(true);
                AutoSwitchHandler.this.responder.sendAutoResume();
            }
        }
    };

    /**
     * A method reference held in a field so register and unregister pass the same instance.
     */
    public final StateCallback stateListener = this::onContextStateChanged;
}
