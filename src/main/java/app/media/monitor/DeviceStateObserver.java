/*
 * Reports the screen as one of three states, as observer type 1, built from the interactive and
 * keyguard flags. start reads both flags. After that, screen and lock events from intent groups 0
 * and 1 update them, and updateState emits only when the combined state changes.
 */
package app.media.monitor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import app.broadcast.IntentUtil;
import app.broadcast.AppContext;

import java.util.function.BiConsumer;

public class DeviceStateObserver extends ObserverBase {
    public int lastState;
    public boolean locked;
    public boolean interactive;

    public DeviceStateObserver(StateSink stateSink) {
        super(1, stateSink);
        this.tag = "DeviceStateObserver";
    }

    /**
     * lastState is kept here; start sets it again.
     */
    @Override
    public void stop() {
        unregisterReceiver();
    }

    public static boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) AppContext.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) AppContext.getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    @Override
    public void start() {
        // lastState is set to 0 before the first update, so starting with the screen off emits
        // nothing, while starting with the screen on and locked emits 2.
        locked = isKeyguardLocked();
        interactive = isScreenOn();
        lastState = 0;
        registerReceiver();
        updateState();
    }

    public final void updateState() {
        int newState = computeState();
        if (newState == lastState) return;

        lastState = newState;
        emitState(lastState);
    }

    // 0: screen off, 1: screen on and unlocked, 2: screen on and locked
    public int computeState() {
        if (!interactive) {
            return 0;
        }

        if (locked) {
            return 2;
        }

        return 1;
    }

    /**
     * Codes 0 and 1 clear and set interactive, and 10 and 11 clear and set locked. Any other code
     * returns before the state is recomputed.
     */
    public final void onDeviceEvent(int action, Intent intent) {
        switch (action) {
            case 0:
                interactive = false;
                break;
            case 1:
                interactive = true;
                break;
            case 10:
                locked = false;
                break;
            case 11:
                locked = true;
                break;
            default:
                return;
        }

        updateState();

    }

    public BiConsumer<Integer, Intent> receiver;
    /**
     * Both groups share one consumer, and the null check prevents adding it twice.
     */
    public final void registerReceiver() {
        if (receiver == null) {
            receiver = this::onDeviceEvent;
            IntentUtil.addConsumer(0, receiver);
            IntentUtil.addConsumer(1, receiver);
        }
    }

    public final void unregisterReceiver() {
        if (receiver != null) {
            IntentUtil.unregisterConsumer(0, receiver);
            IntentUtil.unregisterConsumer(1, receiver);
            receiver = null;
        }
    }
}
