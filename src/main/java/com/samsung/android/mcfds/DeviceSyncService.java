/*
 * onCreate must finish before any bind: it stores the application context and starts the executors
 * and the logger. onBind creates one FeatureSettings on first use and returns it to every client.
 * onDestroy destroys it before shutting down the executors, and dump prints the binder's state
 * followed by the log buffer.
 */
package com.samsung.android.mcfds;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.broadcast.AppContext;
import app.broadcast.ExecutorUtil;
import app.log.DsLogger;
import app.welnetix.buds.FeatureSettings;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * The program's start: sets up the shared context, executors and log, and hands every client the
 * same FeatureSettings binder.
 */
public class DeviceSyncService extends Service {
    private static final String TAG = "DeviceSyncService";
    private FeatureSettings binder;

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.setContext(getApplicationContext());
        ExecutorUtil.init();
        DsLogger.getInstance(false);
        DsLogger.loadVersionName(this);
        DsLogger.info(TAG, "onCreate", DsLogger.versionName);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Created on the first bind; later binds reuse it.
        if (binder == null) {
            binder = new FeatureSettings();
        }
        return binder;
    }

    @Override
    public void onDestroy() {
        if (binder != null) {
            binder.destroy();
        }
        ExecutorUtil.shutdown();
        super.onDestroy();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Before any bind, only the log buffer is printed.
        if (binder != null) {
            binder.dump(fd, pw, args);
        }
        DsLogger.dumpBuffer(fd, pw, args);
    }
}
