/*
 * Reports Bluetooth on, Wi-Fi on, Wi-Fi connected and CMC active as one bit field, as observer
 * type 4. start reads all four and then subscribes to a Wi-Fi network callback, intent groups 2
 * and 5, and the CMC listener. Each of these flips its own flag and emits the new field only when
 * that flag changed, while start itself always emits once.
 */
package app.media.monitor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import app.broadcast.IntentUtil;
import app.broadcast.AppContext;
import app.broadcast.BluetoothUtil;
import app.log.DsLogger;
import app.continuity.state.CmcManager;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class NetworkStateObserver extends ObserverBase {
    /**
     * Delivers the network callbacks on the main looper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public ConnectivityManager connectivityManager;
    public boolean bluetoothEnabled;
    public boolean wifiEnabled;
    public boolean wifiConnected;
    public boolean cmcActive;
    public boolean registered;
    public BiConsumer<Integer, Intent> intentReceiver;
    public Consumer<Boolean> cmcListener;

    public NetworkStateObserver(StateSink callback) {
        super(4, callback);
        tag = "NetworkStateObserver";
    }

    public static boolean isBluetoothEnabled() {
        return BluetoothUtil.isBluetoothEnabled();
    }

    public static boolean isWifiEnabled() {
        WifiManager wifiManager = (WifiManager) AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Also stores the ConnectivityManager that registerObservers needs, so readStates must run
     * before registerObservers. Only the active network counts: a Wi-Fi network that is not the
     * active one reads as not connected.
     */
    public final boolean checkWifiConnected() {
        connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            DsLogger.warn(tag, "isWifiConnected", "Connection Manager is null");
            return false;
        }

        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
        if (nc != null) {
            return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } else {
            DsLogger.warn(tag, "isWifiConnected", "NetworkCapabilities is null");
        }

        return false;
    }

    public static boolean isCmcActive() {
        return CmcManager.isCmcActive();
    }

    /**
     * Only Wi-Fi networks reach this callback, because of the request built in registerObservers.
     * Repeated onAvailable or onLost calls are ignored while the flag already matches.
     */
    public final ConnectivityManager.NetworkCallback wifiCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            DsLogger.debug(tag, "mWifiCallback", "onAvailable");
            if (!wifiConnected) {
                wifiConnected = true;
                emitState(buildStateFlags());
            }
        }

        @Override
        public void onLost(Network network) {
            DsLogger.debug(tag, "mWifiCallback", "onLost");

            if (wifiConnected) {
                wifiConnected = false;
                emitState(buildStateFlags());
            }
        }
    };

    @Override
    public void stop() {
        unregisterObservers();
    }

    /**
     * Example: Bluetooth on and CMC active with Wi-Fi off emits 1 | 8 = 9.
     */
    @Override
    public void start() {
        readStates();
        registerObservers();
        emitState(buildStateFlags());
    }

    /**
     * Bits: 1 Bluetooth, 2 Wi-Fi enabled, 4 Wi-Fi connected, 8 CMC. For example, Wi-Fi enabled
     * and connected alone gives 6.
     */
    public final int buildStateFlags() {
        int flags = 0;
        if (bluetoothEnabled) flags |= 1;
        if (wifiEnabled) flags |= 2;
        if (wifiConnected) flags |= 4;
        if (cmcActive) flags |= 8;
        return flags;
    }

    /**
     * Overwrites all four flags from the live system state without emitting.
     */
    public final void readStates() {
        bluetoothEnabled = isBluetoothEnabled();
        wifiEnabled = isWifiEnabled();
        wifiConnected = checkWifiConnected();
        cmcActive = isCmcActive();
    }

    /**
     * Codes 21 and 20 set and clear bluetoothEnabled, and 51 and 50 do the same for wifiEnabled. An
     * event repeating the current value returns early, and unknown codes are ignored, so neither
     * emits.
     */
    public final void onIntentEvent(int action, Intent data) {
        switch (action) {
            case 21:
                if (bluetoothEnabled) return;
                bluetoothEnabled = true;
                break;
            case 20:
                if (!bluetoothEnabled) return;
                bluetoothEnabled = false;
                break;
            case 51:
                if (wifiEnabled) return;
                wifiEnabled = true;
                break;
            case 50:
                if (!wifiEnabled) return;
                wifiEnabled = false;
                break;
            default:
                return;
        }

        emitState(buildStateFlags());
    }

    /**
     * Listener for CMC changes; it emits only on an actual change.
     */
    public final void setCmcActive(boolean enabled) {
        if (this.cmcActive != enabled) {
            this.cmcActive = enabled;
            emitState(buildStateFlags());
        }
    }

    /**
     * registered is set only when the network callback was added, so unregisterObservers skips
     * that step when no ConnectivityManager was found. The intent consumer and the CMC listener
     * each have a null check, so a second call does not add them again.
     */
    public final void registerObservers() {
        if (connectivityManager != null) {
            NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build();
            connectivityManager.registerNetworkCallback(request, wifiCallback, handler);
            registered = true;
        }

        if (intentReceiver == null) {
            intentReceiver = this::onIntentEvent;
            IntentUtil.addConsumer(2, intentReceiver);
            IntentUtil.addConsumer(5, intentReceiver);
        }

        if (cmcListener == null) {
            cmcListener = this::setCmcActive;
            CmcManager.addStateListener(cmcListener);
        }
    }

    /**
     * Each part is undone only if it was set up, so calling stop before start, or twice, does
     * nothing.
     */
    public final void unregisterObservers() {
        if (registered) {
            if (connectivityManager != null) {
                connectivityManager.unregisterNetworkCallback(wifiCallback);
            }
            registered = false;
        }

        if (intentReceiver != null) {
            IntentUtil.unregisterConsumer(2, intentReceiver);
            IntentUtil.unregisterConsumer(5, intentReceiver);
            intentReceiver = null;
        }

        if (cmcListener != null) {
            CmcManager.removeStateListener(cmcListener);
            cmcListener = null;
        }
    }
}
