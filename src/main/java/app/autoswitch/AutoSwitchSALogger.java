/*
 * Reports auto-switch analytics events and gates the user-cancel and user-reconnect events behind
 * two pending flags. scheduleCancelTimeout(true) or scheduleReconnectTimeout(true) sets a flag and
 * queues a delayed main-looper message that clears it again. sendUserCancel or sendUserReconnect
 * logs its event only while its flag is set, then clears the flag and the queued message, so each
 * armed window reports at most one event. The flags and handler are static and shared by every
 * caller.
 */
package app.autoswitch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.log.DsLogger;

import com.samsung.android.mcfds.SamsungAnalyticsLogger;

public class AutoSwitchSALogger {
    /**
     * Set by scheduleCancelTimeout(true); while it is true, sendUserCancel logs one event.
     */
    public static boolean cancelPending;
    public static final Handler handler;
    public static boolean reconnectPending;

    static {
        // Clears the pending flags once their 3-minute window has passed
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                int what = message.what;
                if (what == 1070) {
                    DsLogger.info("AutoSwitchSALogger", "handleMessage", "MSG_STOP_SA_LOGGING_USER_CANCEL");
                    cancelPending = false;
                } else if (what == 1060) {
                    DsLogger.info("AutoSwitchSALogger", "handleMessage", "MSG_STOP_SA_LOGGING_USER_RECONNECT");
                    reconnectPending = false;
                }
            }
        };
    }

    public static void sendSa2010Event(int value) {
        SamsungAnalyticsLogger.logStatus("s2010", value);
    }

    public static void sendOutdoorEvent() {
        SamsungAnalyticsLogger.logEvent("220", "22000", "by outdoor");
    }

    /**
     * Trigger 1 logs the media detail and 2 the call detail; any other value returns without
     * logging. The 210 variant below uses the same mapping under a different event id.
     */
    public static void sendMediaOrCallEvent220(int trigger) {
        String detail;
        if (trigger == 1) {
            detail = "by media";
        } else if (trigger != 2) {
            return;
        } else {
            detail = "by call";
        }
        SamsungAnalyticsLogger.logEvent("220", "22000", detail);
    }

    public static void sendMediaOrCallEvent210(int trigger) {
        String detail;
        if (trigger == 2) {
            detail = "by call";
        } else if (trigger != 1) {
            return;
        } else {
            detail = "by media";
        }
        SamsungAnalyticsLogger.logEvent("210", "21000", detail);
    }

    public static void sendSa2011Event(int value) {
        SamsungAnalyticsLogger.logStatus("s2011", value);
    }

    public static void sendUserCancel() {
        if (cancelPending) {
            DsLogger.info("AutoSwitchSALogger", "sendAutoSwitchUserCancel", "User canceled auto-switch");
            SamsungAnalyticsLogger.logEvent("220", "22001");
            // Passing false clears the flag and drops the queued timeout, so a second cancel in
            // the same window is not logged.
            scheduleCancelTimeout(false);
        }
    }

    public static void sendUserReconnect() {
        if (reconnectPending) {
            DsLogger.info("AutoSwitchSALogger", "sendAutoSwitchUserReconnect", "User reconnected buds after auto-switch");
            SamsungAnalyticsLogger.logEvent("210", "21001");
            scheduleReconnectTimeout(false);
        }
    }

    public static void scheduleCancelTimeout(boolean pending) {
        cancelPending = pending;
        // Removing the earlier message first restarts the delay, so an older timeout cannot clear
        // a freshly set flag; with pending false this only cancels.
        handler.removeMessages(1070);
        if (pending) {
            handler.sendEmptyMessageDelayed(1070, 180000);
        }
    }

    public static void scheduleReconnectTimeout(boolean pending) {
        reconnectPending = pending;
        handler.removeMessages(1060);
        if (pending) {
            handler.sendEmptyMessageDelayed(1060, 180000);
        }
    }
}
