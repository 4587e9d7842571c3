/*
 * One-shot broadcast receiver: the first broadcast it gets only logs and unregisters it from the
 * delivering context.
 */
package app.trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.connect.core.cloud.agent.TriggerLogger;

public class ApplicationTriggerReceiver extends BroadcastReceiver {
    private static final String TAG = "ApplicationTriggerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        TriggerLogger.info(TAG, "onReceived()");
        // Without a context there is nothing to unregister from, so only the log line is written.
        if (context != null) {
            context.unregisterReceiver(this);
            TriggerLogger.info(TAG, "ApplicationTriggerReceiver unRegistered");
        }
    }
}
