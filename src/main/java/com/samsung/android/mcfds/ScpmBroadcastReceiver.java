/*
 * Keeps a static map from policy name to one listener, and on each broadcast calls the listener
 * named by the policyName extra. A second addListener for the same name replaces the first, and an
 * unknown or missing name is only logged.
 */
package com.samsung.android.mcfds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.log.DsLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tells the listener of a policy that the policy provider holds a new version of it.
 */
public class ScpmBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ScpmBroadcastReceiver";
    public static final String EXTRA_POLICY_NAME = "policyName";

    /**
     * Static, so registrations are shared by every receiver instance the system creates.
     */
    private static final Map<String, PolicyListener> listeners = new ConcurrentHashMap<>();

    public interface PolicyListener {
        void onPolicyUpdated();
    }

    public static void addListener(String policyName, PolicyListener listener) {
        listeners.put(policyName, listener);
    }

    public static void removeListener(String policyName) {
        listeners.remove(policyName);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String policyName = intent.getStringExtra(EXTRA_POLICY_NAME);
        DsLogger.info(TAG, "onReceive", "policy updated : " + policyName);
        // The null check comes first because ConcurrentHashMap.get throws on a null key.
        PolicyListener listener = policyName == null ? null : listeners.get(policyName);
        if (listener != null) {
            listener.onPolicyUpdated();
        }
    }
}
