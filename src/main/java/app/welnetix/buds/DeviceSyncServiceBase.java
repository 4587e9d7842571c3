/*
 * Receives IPC messages for the device-sync service and turns each one into a numbered command.
 * Commands are ActionRequests stored by message code in a SparseArray that the constructor fills
 * once. processMessage answers code 1000 inline with a device count and hands every other non-null
 * message to CommandHandler. CommandHandler looks up the command on its own thread and runs its
 * callback with the sender's app id from arg1 and a Bundle from obj. Command results are only
 * logged, because the IPC caller already got 0 once the message was queued.
 */
package app.welnetix.buds;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import devicesync.ipc.DeviceSyncCallback;
import devicesync.ipc.McfDeviceSyncService;
import devicesync.ipc.common.SimpleCallback;

import app.log.DsLogger;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;

public abstract class DeviceSyncServiceBase extends McfDeviceSyncService.Stub {
    private static final String TAG = "McfDeviceSyncServiceImpl";
    public final CommandHandler handler;
    public ParentDeviceLoader controller;
    /**
     * Command table keyed by message code: 1, 10 and 11 here, plus whatever registerExtraCommands
     * adds. CommandHandler reads it through a weak reference to the service.
     */
    public final SparseArray<ActionRequest> commands;

    public DeviceSyncServiceBase() {
        // Created before initCommands runs, because the register methods append into it from the
        // constructor.
        this.commands = new SparseArray<>();
        DsLogger.info(TAG, "McfDeviceSyncServiceImpl", "-");
        handler = new CommandHandler(this);
        controller = new ParentDeviceLoader();

        // Runs from the base constructor, so an override of registerExtraCommands executes before
        // any subclass field initializers or constructor body.
        initCommands();
    }

    public final void initCommands() {
        registerDeviceCommands();
        registerServiceCommands();
        registerExtraCommands();
    }

    public void registerExtraCommands(){}

    public final void registerDeviceCommands() {
        // Code 1 reads the caller's DeviceSyncCallback binder from the Bundle key CALLBACK, hands
        // it to the controller and returns the controller's status.
        commands.append(1, new ActionRequest((appId, bundle) -> {
            return controller.registerDeviceSyncCallback(getCallback(bundle));
        }, "CMD_REGISTER_DEVICE_SYNC_LISTENER"));
    }
    public static DeviceSyncCallback getCallback(Bundle bundle) {
        return DeviceSyncCallback.Stub.asInterface(bundle.getBinder("CALLBACK"));
    }

    public final void registerServiceCommands() {
        commands.append(10, new ActionRequest((appId, bundle) -> controller.registerServiceStateCallback(getSimpleCallback(bundle)),
                "CMD_REGISTER_SERVICE_STATE_LISTENER"));

        // Code 11 is built as enabled, so CommandHandler runs it even when the message carries no
        // Bundle and gives it an empty one instead.
        ActionRequest.Builder builder = new ActionRequest.Builder();
        builder.setLabel("CMD_UNREGISTER_SERVICE_STATE_LISTENER");
        builder.enable();
        builder.setCallback((appId, bundle) -> controller.clearServiceCallback());
        commands.append(11, builder.build());
    }

    public static SimpleCallback getSimpleCallback(Bundle bundle) {
        // A missing CALLBACK binder yields null, which is passed on to the controller as is.
        if (bundle.getBinder("CALLBACK") == null) {
            DsLogger.warn(TAG, "getSimpleCallback", "invalid data");
            return null;
        } else {
            return SimpleCallback.Stub.asInterface(bundle.getBinder("CALLBACK"));
        }
    }

    @Override
    public int processMessage(Message msg) {
        if (msg == null) {
            DsLogger.error(TAG, "internalCommand ", "invalid argument");
            return -1;
        }

        // Only code 1000 is answered inline, and its return value goes straight back to the IPC
        // caller.
        if (isSynchronousCommand(msg)) {
            return handleSynchronousCommand(msg);
        }
        // All other codes are queued to the handler's Looper, so 0 here means the message was
        // accepted, not that the command succeeded.
        handler.sendMessage(msg);
        return 0;
    }

    public static boolean isSynchronousCommand(Message msg) {
        // The half-open range [1000, 1001) contains exactly code 1000.
        return msg.what >= 1000 && msg.what < 1001;
    }

    public static int handleSynchronousCommand(Message msg) {
        if (1000 == msg.what) {
            if (!(msg.obj instanceof Bundle)) {
                return -1;
            }
            // The Bundle's input int (0 if absent) becomes the feature argument, which
            // countDevices only logs. The result is the number of known devices whose deviceType
            // is 1.
            int type = ((Bundle) msg.obj).getInt("input", 0);
            return SyncControllerBase.countDevices(type);
        } else {
            DsLogger.warn(TAG, "handleSynchronousCommand", "invalid command - " + msg.what);
            return -1;
        }
    }

    @Override
    public int processMessageWithData(Message msg, Bundle data) {
        // Data-carrying messages are not supported and are always refused with -1.
        return -1;
    }

    public void destroy() {
        this.controller.destroy();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        controller.dump(fd, pw, args);
    }

    public static class CommandHandler extends Handler
    {
        /**
         * Weak, so a queued message does not keep the service object alive. Once the service is
         * collected, lookups yield null and the command fails with -1.
         */
        public final WeakReference<DeviceSyncServiceBase> serviceRef;

        public CommandHandler(DeviceSyncServiceBase service) {
            // The implicit Handler() super call binds to the Looper of the thread that constructs
            // the service, so that thread must have one.
            this.serviceRef = new WeakReference<>(service);
        }

        public static int executeCommand(ActionRequest command, Message msg)
        {
            String error;
            if (command == null) {
                error = "command is not set";
            } else {
                // A message without obj is rejected unless the command is enabled. Enabled
                // commands get a fresh empty Bundle, so their callback never sees null.
                if (msg.obj == null) {
                    if (!command.isEnabled()) {
                        error = "Bundle is empty " + command.getLabel();
                        DsLogger.warn(TAG, "executeServiceCommand", error);
                        return -1;
                    }

                    msg.obj = new Bundle();
                }
                // The Bundle callback takes priority, and the Message callback only runs when no
                // Bundle callback is set.
                if (command.getCallback() != null) {
                    return command.getCallback().onRequest(msg.arg1, (Bundle) msg.obj);
                }

                if (command.getMessageCallback() != null) {
                    return command.getMessageCallback().handle(msg);
                }
                error = "Executor is not set";
            }

            DsLogger.warn(TAG, "executeServiceCommand", error);

            return -1;
        }

        public final void runCommand(Message msg) {
            ActionRequest command = null;
            String prefix;
            int code;
            DeviceSyncServiceBase service = serviceRef.get();
            if (service != null) {
                command = service.commands.get(msg.what);
            }

            code = executeCommand(command, msg);
            if (command != null) {
                prefix = command.getLabel();
            } else {
                prefix = "NOT FOUND";
            }

            // Nonzero results are logged as warnings and zero only at debug level; nothing is
            // reported back to the sender.
            if (code != 0) {
                DsLogger.warn(TAG, "runCommand", prefix + ", appId=" + msg.arg1 + ", ret=" + code);
                return;
            }
            DsLogger.debug(TAG, "runCommand", prefix + ", appId=" + msg.arg1 + ", ret=" + code);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null obj is let through for executeCommand to handle. Any non-Bundle obj is
            // dropped here, so the Bundle cast there cannot fail.
            if (msg.obj != null && !(msg.obj instanceof Bundle)) {
                DsLogger.warn(TAG, "handleMessage", "McfDeviceSync only support bundle obj. ");
                return;
            }
            runCommand(msg);
        }
    }

}
