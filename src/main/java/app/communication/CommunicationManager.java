/*
 * Coordinates an advertiser, a device scanner and a packet connection, and starts or stops them as
 * Bluetooth state and the set of registered listeners change. Adding the first listener runs
 * initialize: it subscribes to system events, reads Bluetooth state, creates the three behaviors
 * and starts them if Bluetooth is on. Removing the last listener runs stop, which undoes all of
 * that and clears DomainHolder's known devices. Scanner reports for device type 1 update the
 * known-device set and pass through processDevice to channel routing and every listener. Outgoing
 * commands carry a copy of the current advertising data, while incoming packets and send results
 * feed the scanner and reach the listener registered under the packet's header.
 */
package app.communication;

import android.content.Intent;
import android.util.ArraySet;
import android.util.SparseArray;

import app.broadcast.BluetoothUtil;
import app.broadcast.IntentUtil;
import app.log.DsLogger;
import app.ble.advertise.AdvertiseBehavior;
import app.ble.discovery.DiscoveryBehavior;
import app.ble.discovery.DiscoveryListener;
import app.messaging.PacketConnection;
import app.messaging.SendCallback;
import app.wear.capability.CapabilityManager;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.command.Command;
import c.b.a.a.c0.device.DeviceInfo;
import app.session.event.ProtocolContext;

import java.util.function.BiConsumer;

public abstract class CommunicationManager implements DiscoveryController, SendCallback {
    private static final String TAG = "CommunicationManager";

    public DiscoveryBehavior deviceScanner;
    public AdvertiseBehavior advertiseBehavior;

    public PacketConnection messageRouter;

    /**
     * Kept as a field so stop can unregister the same method reference that initialize registered;
     * null means no subscription is active.
     */
    public BiConsumer<Integer, Intent> btStateListener;

    /**
     * Last value passed through setBluetoothState; discovery and context calls are ignored while
     * it is false.
     */
    public boolean bluetoothOn;

    /**
     * Keys are the types passed to addCallback, and packets are looked up by packet.header, so a
     * listener receives only packets whose header equals its key.
     */
    public final SparseArray<ScanListener> callbacks = new SparseArray<>();

    public DiscoveryListener discoveryListener = new DiscoveryListener() {
        @Override
        public void onDeviceFound(DeviceInfo device, int deviceType) {
            // Events with any other deviceType are dropped without touching the known-device set
            // or any listener.
            if(deviceType == 1){
                // The log line appears only when the set actually changed, but processDevice runs
                // on every report, so listeners also see repeat sightings of a known device.
                if(DomainHolder.addKnownDevice(device)){
                    DsLogger.info(TAG, "onDeviceFound",
                            "Found " + DsLogger.maskMac(device.address) +
                                    ", type:" + device.deviceType +
                                    ", # of device " + DomainHolder.getKnownDevices().size());
                }
                CommunicationManager.this.processDevice(device);
            }
        }

        @Override
        public void onDeviceLost(DeviceInfo device, int deviceType) {
            if(deviceType == 1) {
                // The lost device still goes through processDevice, so its routing is re-evaluated
                // and listeners hear of the loss.
                if (DomainHolder.removeKnownDevice(device)){
                    DsLogger.info(TAG, "onDeviceLost",
                            "Lost " + DsLogger.maskMac(device.address) +
                                    ", type:" + device.deviceType +
                                    ", # of device " + DomainHolder.getKnownDevices().size());
                }
                CommunicationManager.this.processDevice(device);
            }
        }
    };

    public CommunicationManager(){
    }

    public final void initialize(){
        if(btStateListener == null){
            btStateListener = this::handleSystemEvent;
            IntentUtil.addConsumer(2, btStateListener);
        }
        setBluetoothState(BluetoothUtil.isBluetoothEnabled());

        // Behaviors are created even while Bluetooth is off, so a later turn-on event can start
        // them in handleSystemEvent.
        createBehaviors();

        if(bluetoothOn){
            startBehaviors();
        }else{
            DsLogger.warn(TAG, "start", "skip startBehaviors - Bluetooth is off");
        }
    }

    public final void stop(){
        DsLogger.info(TAG, "stop", "");
        stopBehaviors();
        // Behaviors are already stopped when the state changes, so a subclass hook for false runs
        // after them; the hook fires only if the state was on.
        setBluetoothState(false);
        callbacks.clear();

        DomainHolder.clearKnownDevices();

        if(btStateListener != null){
            IntentUtil.unregisterConsumer(2, btStateListener);
            btStateListener = null;
        }
    }

    /**
     * Replaces all three references with new objects, so a restart after stop never reuses stopped
     * behaviors.
     */
    public void createBehaviors(){
        DsLogger.info(TAG, "createBehaviors", "-");

        advertiseBehavior = new AdvertiseBehavior();
        deviceScanner = new DiscoveryBehavior(discoveryListener);
        // The connection gets this object as its SendCallback, so send results come back through
        // onPacketReceived and onPacketResult.
        messageRouter = new PacketConnection(this);

        onBehaviorsCreated();
    }

    public void onBehaviorsCreated(){

    }

    /**
     * Each behavior is null-checked, so this does nothing for behaviors createBehaviors has not
     * made yet.
     */
    public final void startBehaviors(){
        if(advertiseBehavior != null) advertiseBehavior.start();
        if(deviceScanner != null) deviceScanner.start();
        if(messageRouter != null) messageRouter.startServer();
    }

    public final void stopBehaviors(){
        if(advertiseBehavior != null) advertiseBehavior.stop();
        if(deviceScanner != null) deviceScanner.release();
        if(messageRouter != null) messageRouter.stop();
    }

    public final void setBluetoothState(boolean on){
        // The hook runs before the field is updated, so inside onBluetoothStateChanged bluetoothOn
        // still holds the previous value; an unchanged state fires no hook.
        if(bluetoothOn != on){
            onBluetoothStateChanged(on);
            bluetoothOn = on;
        }
    }

    public void onBluetoothStateChanged(boolean on){

    }

    @Override
    public void removeCallback(int type){
        // stop runs only on the transition from at least one listener to none; removing an unknown
        // type leaves the size unchanged and never stops anything.
        int callbackCount = callbacks.size();
        callbacks.remove(type);
        if(callbackCount > 0 && callbacks.size() == 0) {
            stop();
        }
    }

    @Override
    public void addCallback(int type, ScanListener listener){
        // initialize runs before the put, so the map is still empty during it; a second listener
        // under an existing type replaces the first without reinitializing.
        if(callbacks.size() == 0) {
            initialize();
        }
        callbacks.put(type, listener);
    }

    @Override
    public void updateContext(ProtocolContext context){
        // A context passed while Bluetooth is off is discarded, not kept, so it must be sent again
        // once Bluetooth is back.
        if(!bluetoothOn) {
            DsLogger.warn(TAG, "updateContext", "ignore - Bluetooth is off");
            return;
        }
        onContextUpdated(context);
        if(advertiseBehavior != null){
            advertiseBehavior.updateAdvData(context);
        }
    }
    public void onContextUpdated(ProtocolContext context){

    }

    @Override
    public void sendPacket(Command command){
        if(messageRouter != null) {
            if(advertiseBehavior != null){
                // Overwrites any extra already on the command; without an advertiser the command
                // keeps its own extra, and without a connection the command is dropped.
                command.extra = advertiseBehavior.getAdvDataCopy();
            }
            messageRouter.enqueue(command);
        }
    }

    @Override
    public boolean startDiscovery(){
        if(!bluetoothOn) {
            DsLogger.warn(TAG, "startDiscovery", "ignore - Bluetooth is off");
            return false;
        }
        if(deviceScanner != null){
            deviceScanner.queueAccountStart();
            return true;
        }
        return false;
    }

    @Override
    public boolean stopDiscovery(){
        if(!bluetoothOn) {
            DsLogger.warn(TAG, "stopDiscovery", "ignore - Bluetooth is off");
            return false;
        }
        if(deviceScanner != null){
            deviceScanner.queueAccountStop();
            return true;
        }
        return false;
    }

    @Override
    public void setDeviceConnected(DeviceInfo device, boolean connected){
        if(messageRouter != null){
            messageRouter.setKeep(device, connected);
        }
    }

    @Override
    public void startBudsDiscovery(ArraySet<DeviceInfo> devices){
        if(!bluetoothOn) {
            DsLogger.warn(TAG, "stopDiscovery", "ignore - Bluetooth is off");
            return;
        }
        if(deviceScanner != null){
            deviceScanner.queueBudsStart(devices);
        }
    }

    @Override
    public void stopBudsDiscovery(boolean force){
        if(!bluetoothOn) {
            DsLogger.warn(TAG, "stopBudsDiscovery", "ignore - Bluetooth is off");
            return;
        }
        if(deviceScanner != null){
            deviceScanner.queueBudsStop(force);
        }
    }

    public void onDeviceUpdated(DeviceInfo device){

    }

    public void updateDiscovery(){
        // Does nothing while Bluetooth is off or before the scanner exists; otherwise wear
        // discovery follows the capability check on each call.
        if(!bluetoothOn) return;

        if(deviceScanner == null) return;
        if(CapabilityManager.isWearConnectionRequired()){
            deviceScanner.startWearDiscovery();
        }else{
            deviceScanner.stopWearDiscovery();
        }
    }

    /**
     * Order is subclass hook, then channel routing, then every listener in the SparseArray's
     * ascending key order.
     */
    public final void processDevice(DeviceInfo device){
        onDeviceUpdated(device);
        routeDevice(device);
        for(int i=0;i<callbacks.size();i++){
            callbacks.valueAt(i).onDeviceChanged(device);
        }
    }

    /**
     * Behaviors are started or stopped before the state is recorded, so onBluetoothStateChanged
     * runs with them already in the new state; other event types return without touching state.
     */
    public final void handleSystemEvent(int type, Intent intent) {
        boolean enableState;
        switch(type){
            case 20: // Bluetooth turned off
                stopBehaviors();
                enableState = false;
                break;
            case 21: // Bluetooth turned on
                startBehaviors();
                enableState = true;
                break;
            default:
                return;
        }
        setBluetoothState(enableState);
    }

    public void onPacketPrepared(Command packet){

    }

    @Override
    public void onPacketReceived(Command packet) {
        // The subclass hook runs first, then the scanner gets the sender's address and extra, then
        // the listener for the packet's header.
        onPacketPrepared(packet);
        if(deviceScanner != null){
            deviceScanner.onReceiveAdvPayload(packet.address, packet.extra);
        }
        ScanListener listener = callbacks.get(packet.header);
        if(listener != null){
            listener.onPacket(packet);
        }
    }

    @Override
    public void onPacketResult(Command packet, int result) {
        // After the hook and the header's listener, the scanner schedules a fallback for the
        // packet's address whatever the result value.
        onPacketFinished(packet, result);
        ScanListener listener = callbacks.get(packet.header);
        if(listener != null){
            listener.onPacketResult(packet, result);
        }
        if(deviceScanner != null){
            deviceScanner.scheduleFallback(packet.address);
        }
    }

    public void onPacketFinished(Command packet, int result) {

    }

    public final void routeDevice(DeviceInfo device){
        if(messageRouter != null){
            // A device with a token (wearable node id) gets its message channel; otherwise any
            // channel it had is removed.
            if(device.token != null) {
                messageRouter.addDevice(device);
            }else{
                messageRouter.removeDevice(device);
            }
        }
    }

    public void onResume(){
        if(deviceScanner != null){
            deviceScanner.onAccountDeviceChanged();
        }
    }

    public void notifyDeviceRemoved(DeviceInfo device) {
        if(deviceScanner != null){
            deviceScanner.onDeviceRemoved(device);
        }
    }
}
