/*
 * Answers four named actions registered with ActionRegistry: listing nearby devices, listing
 * connected buds, asking a device to connect, and opening the buds settings screen. actionListener
 * maps each action name to a code and either answers at once or parks the caller in
 * pendingCallback. That single slot is shared by the list flow and the connect flow. Parked
 * requests are answered later on responseHandler's main looper, from a Bluetooth proxy callback,
 * from sendConnectResult, or by a timeout. connectedAddresses is refilled whenever the connected
 * buds are listed and feeds the connect checks, so a connect is accepted only after a list has
 * recorded exactly one known buds device.
 */
package app.welnetix.buds;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import c.b.a.a.c0.device.DeviceInfo;
import app.broadcast.BluetoothUtil;
import app.broadcast.AppContext;
import app.log.DsLogger;
import app.connect.mobile.welnetix.action.ActionRegistry;
import app.callback.RegistrationTask;
import app.callback.ResultCallback;
import app.session.holder.DomainHolder;

import com.samsung.android.host.SemHost;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.ToIntBiFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelnetixActionHandler {
    /**
     * Holds the addresses of known buds found connected by the last getConnectedBudsList call. It
     * is cleared by sendConnectResult and after an accepted connect command.
     */
    public final HashSet<String> connectedAddresses = new HashSet<>(2);
    /**
     * Set by the listeners in getBluetoothProxies and nulled by the close methods; the buds list
     * is answered synchronously only when both proxies are non-null.
     */
    public BluetoothA2dp a2dpProxy;
    public BluetoothHeadset headsetProxy;
    /**
     * Takes the target DeviceInfo and the connected buds address; only a return of 1 counts as an
     * accepted connect. It is null until setConnectChecker is called and is reset to null by
     * release, and while it is null no connect is accepted.
     */
    public ToIntBiFunction<DeviceInfo, String> connectChecker;

    /**
     * Both asynchronous flows share this slot, so a new waiting request overwrites an earlier one.
     * Every path that answers it sets it back to null; the connect success path does so only after
     * its 3000 ms delay.
     */
    public ResultCallback pendingCallback = null;

    /**
     * The first switch maps action names to codes 0 to 3, and the second switch runs the matching
     * work. Unknown names are only logged, and their callback is never called. A result string is
     * handed to resultCallback at once; only a null from the buds-list or connect step makes the
     * caller wait.
     */
    public final RegistrationTask actionListener = new RegistrationTask() {
        @Override
        public void execute(Context context, final String action, Bundle extras, ResultCallback resultCallback) {
            String jsonString;
            int actionCode;
            switch (action) {
                case "GetAvailable_Buds_Devices":
                    actionCode = 1;
                    break;
                case "Connect_MCF_Devices":
                    actionCode = 2;
                    break;
                case "Goto_Buds_AutoSwitch_Setting":
                    actionCode = 3;
                    break;
                case "GetAvailable_MCF_Devices":
                    actionCode = 0;
                    break;
                default:
                    actionCode = -1;
                    break;
            }
            switch (actionCode) {
                case 0:
                    // Nearby devices come from DomainHolder's known-device cache, so this case
                    // never waits.
                    jsonString = getNearbyDeviceJson();
                    DsLogger.info("WelnetixActionHandler", "executeAction", "ACTION_GET_AVAILABLE_DEVICES " + " " + action);
                    break;
                case 1:
                    jsonString = getConnectedBuds();
                    if (jsonString == null) {
                        // Bluetooth proxies are not ready yet; the answer is sent asynchronously
                        pendingCallback = resultCallback;
                        // Re-arming cancels any earlier list timeout. If no list arrives within
                        // 5000 ms, the caller gets success with zero devices.
                        // generateConnectedBudsList cancels this timeout when it answers.
                        responseHandler.removeMessages(MSG_GETBUDSLIST_FAIL_CALLBACK);
                        responseHandler.sendEmptyMessageDelayed(MSG_GETBUDSLIST_FAIL_CALLBACK, 5000);
                        DsLogger.info("WelnetixActionHandler", "executeAction", "ACTION_GET_AVAILABLE_BUDS (waiting get proxy) " + action + " :" + pendingCallback);
                        return;
                    }
                    break;
                case 2:
                    jsonString = connectDevice(extras);
                    // connectDevice returns null both when the command was accepted and when
                    // params lack device_id, and either way the caller waits. If sendConnectResult
                    // does not answer within 10000 ms, MSG_CONNECT_FAIL_CALLBACK answers fail with
                    // not_connected_unknown.
                    if (jsonString == null) {
                        pendingCallback = resultCallback;
                        responseHandler.removeMessages(MSG_CONNECT_FAIL_CALLBACK);
                        responseHandler.sendEmptyMessageDelayed(MSG_CONNECT_FAIL_CALLBACK, 10000);
                        DsLogger.info("WelnetixActionHandler", "executeAction", "ACTION_CONNECT_DEVICE (waiting response)" + action + " :" + pendingCallback);
                        return;
                    }
                    break;
                case 3:
                    // goToSetting never parks the caller; when device_id is missing it returns
                    // null, and that null goes straight to resultCallback.
                    jsonString = goToSetting(extras);
                    break;
                default:
                    DsLogger.warn("WelnetixActionHandler", "executeAction", "invalid action " + action);
                    return;
            }
            DsLogger.debug("WelnetixActionHandler", "executeAction (sync)", action + " " + jsonString);
            // A null callback is only logged, and the work above, such as launching settings, has
            // already happened.
            if (resultCallback == null) {
                DsLogger.error("WelnetixActionHandler", "executeAction (sync)", "ERROR , welnetixResponse callback is null");
            } else {
                resultCallback.onResult(jsonString);
            }
        }
    };
    /**
     * These are the what codes for responseHandler. Codes 2 and 3 are the timeouts armed in
     * actionListener, and code 4 carries a delayed connect success.
     */
    private static final int MSG_CONNECT_FAIL_CALLBACK = 3;
    private static final int MSG_GETBUDSLIST_FAIL_CALLBACK = 2;
    private static final int MSG_SEND_CONNECT_SUCCESS_MESSAGE = 4;
    /**
     * Bound to the main looper, so every timeout and delayed answer reaches pendingCallback on the
     * main thread, whichever thread armed it.
     */
    public final Handler responseHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GETBUDSLIST_FAIL_CALLBACK:
                    DsLogger.debug("WelnetixActionHandler", "handleMessage", "MSG_GETBUDSLIST_FAIL_CALLBACK");
                    // The list timeout answers as an empty success,
                    // {"result":"success","number_of_devices":0}, not as a failure.
                    JSONObject response = new JSONObject();
                    try {
                        response.put(WelnetixActionHandler.RSP_KEY_RESULT, "success");
                        response.put(WelnetixActionHandler.RSP_KEY_NUMBER_OF_DEVICES, 0);
                    } catch (Exception e) {
                        DsLogger.error("WelnetixActionHandler", "handleMessage", e.getMessage());
                    }
                    if (pendingCallback != null) {
                        DsLogger.warn("WelnetixActionHandler", "handleMessage", "MSG_GETBUDSLIST_FAIL_CALLBACK (ASYNC) - timeout:" + response.toString());
                        pendingCallback.onResult(response.toString());
                    }
                    pendingCallback = null;
                    return;
                case MSG_CONNECT_FAIL_CALLBACK:
                    DsLogger.debug("WelnetixActionHandler", "handleMessage", "MSG_CONNECT_FAIL_CALLBACK");
                    // Reason 11 makes sendConnectResult build the not_connected_unknown failure
                    // and answer the waiting caller at once.
                    sendConnectResult("fail", RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON);
                    return;
                case MSG_SEND_CONNECT_SUCCESS_MESSAGE:
                    if (pendingCallback != null) {
                        DsLogger.warn("WelnetixActionHandler", "handleMessage", "MSG_SEND_CONNECT_SUCCESS_MESSAGE (ASYNC) - timeout:" + msg.obj);
                        // msg.obj is the success JSON string that sendConnectResult built.
                        pendingCallback.onResult((String) msg.obj);
                    }
                    pendingCallback = null;
                    return;
                default:
                    return;
            }
        }
    };
    private static final String RSP_KEY_NUMBER_OF_DEVICES = "number_of_devices";
    private static final String RSP_KEY_RESULT = "result";
    /**
     * The result value of every failure response; the cause goes in detail_reason.
     */
    private static final String RSP_VALUE_FAIL_RESULT = "fail";
    /**
     * These are the detail_reason values. connectDevice uses not_supported_buds for code 12 and
     * my_device_setting_off for code 13, and sendConnectResult uses target_device_setting_off for
     * reason 2.
     */
    private static final String RSP_VALUE_NOT_CONNECTED_UNKNOWN_REASON = "not_connected_unknown";
    private static final String RSP_VALUE_NOT_SUPPORTED_BUDS_REASON = "not_supported_buds";
    private static final String RSP_VALUE_SUCCESS_RESULT = "success";
    private static final String RSP_VALUE_TARGET_SETTING_OFF_REASON = "target_device_setting_off";
    private static final String RSP_VALUE_MY_DEVICE_SETTING_OFF_REASON = "my_device_setting_off";

    /**
     * connectDevice treats every code of 11 or more as an immediate failure, which also covers
     * codes 12 and 13 from checkConnectableCondition.
     */
    private static final int RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON = 11;

    /**
     * Keeps only known devices whose deviceType is 1. formFactor 101, 102 and 103 map to Mobile,
     * Tablet and Watch, and any other value leaves deviceType out of that entry. A JSONException
     * ends the loop, but the entries added so far are still returned.
     */
    public static JSONArray getNearbyDeviceList() {
        Collection<DeviceInfo> discoveredDevices = DomainHolder.getKnownDevices();
        DsLogger.info("WelnetixActionHandler", "getNearbyMyDeviceList", "discoveredDevices size is " + discoveredDevices.size());
        JSONArray deviceList = new JSONArray();
        try {
            Iterator<DeviceInfo> it = discoveredDevices.iterator();
            while (it.hasNext()) {
                DeviceInfo device = it.next();
                if (device.deviceType == 1) {
                    JSONObject deviceObject = new JSONObject();
                    deviceObject.put("device_id", device.address);
                    if (device.formFactor == 101) {
                        deviceObject.put("deviceType", "Mobile");
                    } else if (device.formFactor == 102) {
                        deviceObject.put("deviceType", "Tablet");
                    } else if (device.formFactor == 103) {
                        deviceObject.put("deviceType", "Watch");
                    }
                    deviceObject.put("modelNumber", device.getDescription());
                    deviceObject.put("deviceName", device.getDisplayName());
                    deviceList.put(deviceObject);
                }
            }
        } catch (JSONException e) {
            DsLogger.warn("WelnetixActionHandler", "getNearbyMyDeviceList", "exception: " + e);
        }
        return deviceList;
    }

    /**
     * The device is placed in a Bundle under "device", and that Bundle is itself sent as the
     * "device" extra. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
     * application context rather than from an Activity. A missing settings screen is only logged.
     */
    public static void launchBudsDetailSetting(BluetoothDevice device) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("device", device);
        Intent intent = new Intent("com.samsung.settings.DEVICE_PROFILES_SETTINGS");
        intent.putExtra("device", bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            DsLogger.info("WelnetixActionHandler", "launchBudsDetailSetting", "launch settings..");
            AppContext.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DsLogger.info("WelnetixActionHandler", "launchBudsDetailSetting", "com.samsung.settings.DEVICE_PROFILES_SETTINGS not found" + e);
        }
    }

    /**
     * For two devices the result is {"result":"success","number_of_devices":2,"devices":[...]};
     * with zero devices the "devices" key is left out. Returns null if building the JSON throws.
     */
    public static String getNearbyDeviceJson() {
        JSONArray deviceArray = getNearbyDeviceList();
        String jsonString = null;
        int deviceCount = deviceArray.length();
        try {
            JSONObject responseObject = new JSONObject();
            responseObject.put(RSP_KEY_RESULT, "success");
            responseObject.put(RSP_KEY_NUMBER_OF_DEVICES, deviceCount);
            if (deviceCount != 0) {
                responseObject.put("devices", deviceArray);
            } else {
                DsLogger.info("WelnetixActionHandler", "getNearbyMyDevice : ", "deviceCount is 0");
            }
            jsonString = responseObject.toString();
        } catch (JSONException e) {
            DsLogger.error("WelnetixActionHandler", "getNearbyMyDevice : ", e.getMessage());
        }
        DsLogger.info("WelnetixActionHandler", "getNearbyMyDevice : ", jsonString);
        return jsonString;
    }

    /**
     * Reads the first entry of the "device_id" list in the "params" map. The result is success
     * only when that address resolves to a remote device whose auto switch mode is not 1, and only
     * then is the settings screen launched. Returns null without params or device_id, and an empty
     * string if the JSON cannot be built.
     */
    public final String goToSetting(Bundle bundle) {
        Map<Object, Object> params = (HashMap) bundle.getSerializable("params");
        if (params == null || !params.containsKey("device_id")) {
            return null;
        }
        String address;
        List<String> addresses = (List) params.get("device_id");
        boolean isValidTarget = false;
        if (addresses != null) {
            address = addresses.get(0);
            if (address != null) {
                DsLogger.info("WelnetixActionHandler", "goToSetting", "device id : " + DsLogger.maskMac(address));
                BluetoothDevice remoteDevice = BluetoothUtil.getRemoteDeviceByAddress(address);
                if (remoteDevice != null) {
                    if (SemHost.semGetAutoSwitchMode(remoteDevice) != 1) {
                        launchBudsDetailSetting(remoteDevice);
                        isValidTarget = true;
                    } else {
                        isValidTarget = false;
                    }
                }
            }
        }
        DsLogger.info("WelnetixActionHandler", "goToSetting", " " + isValidTarget);
        try {
            JSONObject response = new JSONObject();
            String result;
            if (isValidTarget) {
                result = "success";
            } else {
                result = "fail";
            }
            response.put(RSP_KEY_RESULT, result);
            return response.toString();
        } catch (JSONException e) {
            DsLogger.error("WelnetixActionHandler", "goToSetting : ", e.getMessage());
            return "";
        }
    }

    /**
     * Delivers the outcome of a parked connect request. result is not read; only reason shapes the
     * JSON: 0 gives success, 1 and 11 give not_connected_unknown, and 2 gives
     * target_device_setting_off. connectedAddresses is cleared, so the next connect needs a fresh
     * buds list.
     */
    public void sendConnectResult(String result, int reason) {
        // Cancelling the timeout keeps it from answering a second time.
        responseHandler.removeMessages(MSG_CONNECT_FAIL_CALLBACK);
        this.connectedAddresses.clear();
        JSONObject json = new JSONObject();
        try {
            // Codes other than 0, 1, 2 and 11 add no keys to the response.
            switch (reason) {
                case 0:
                    json.put(RSP_KEY_RESULT, "success");
                    json.put("detail_reason", "");
                    break;
                case 1:
                case RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON:
                    DsLogger.warn("WelnetixActionHandler", "receiveWelnetixCommand", "Fail:unknown");
                    json.put(RSP_KEY_RESULT, RSP_VALUE_FAIL_RESULT);
                    json.put("detail_reason", RSP_VALUE_NOT_CONNECTED_UNKNOWN_REASON);
                    break;
                case 2:
                    DsLogger.warn("WelnetixActionHandler", "receiveWelnetixCommand", "Fail:RSP_VALUE_FAIL_REASON_TARGET_SETTING_OFF");
                    json.put(RSP_KEY_RESULT, RSP_VALUE_FAIL_RESULT);
                    json.put("detail_reason", RSP_VALUE_TARGET_SETTING_OFF_REASON);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            DsLogger.error("WelnetixActionHandler", "receiveWelnetixResponse", e.getMessage());
        }
        DsLogger.debug("WelnetixActionHandler", "connectDevice (receiveWelnetixCommand - async)", json.toString());
        // With no caller waiting, the JSON is only logged and dropped.
        if (this.pendingCallback != null) {
            DsLogger.info("WelnetixActionHandler", "connectDevice (receiveWelnetixCommand - async)", "SUCCESS");
            if (reason == 0) {
                // A success is delivered later through MSG_SEND_CONNECT_SUCCESS_MESSAGE
                Message message = this.responseHandler.obtainMessage(MSG_SEND_CONNECT_SUCCESS_MESSAGE);
                message.obj = json.toString();
                // The callback stays set during these 3000 ms and is cleared when the message is
                // handled.
                this.responseHandler.sendMessageDelayed(message, 3000);
                return;
            }
            // A failure is answered at once, without the 3000 ms delay that a success gets.
            this.pendingCallback.onResult(json.toString());
            this.pendingCallback = null;
            return;
        }
        DsLogger.error("WelnetixActionHandler", "connectDevice (receiveWelnetixCommand- async)", "mConnectResponseCallback is null");
    }


    /**
     * Accepted only when connectChecker is set, the address is a known mobile in DomainHolder, and
     * exactly one buds address is recorded. The checker is then asked with that device and that
     * buds address, and only a result of 1 returns true. With zero or two recorded buds it returns
     * false without asking.
     */
    public final boolean sendConnectCommand(String address) {
        boolean result = false;
        DsLogger.info("WelnetixActionHandler", "sendConnectCommand", address);
        DeviceInfo targetDevice = DomainHolder.getMobile(address);
        if (this.connectChecker != null && targetDevice != null && this.connectedAddresses.size() == 1) {
            String budsAddress = this.connectedAddresses.iterator().next();
            if (this.connectChecker.applyAsInt(targetDevice, budsAddress) == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Writes the state as a single boolean value under mcf_activated to the agent's content
     * provider. A failed insert is only logged, so registration or release carries on.
     */
    public final void setStateToWelnetixProvider(boolean isEnabled) {
        DsLogger.debug("WelnetixActionHandler", "setStateToWelnetixProvider", "state =  " + isEnabled);
        ContentResolver resolver = AppContext.getContext().getContentResolver();
        if (resolver == null) {
            DsLogger.warn("WelnetixActionHandler", "setStateToWelnetixProvider", "null contentResolver");
            return;
        }
        try {
            resolver.insert(Uri.parse("content://com.samsung.android.welnetix.agent.device.McfStateProvider/mcf_activated"), buildStateValues("mcf_activated", isEnabled));
        } catch (Exception e) {
            DsLogger.warn("WelnetixActionHandler", "setStateToWelnetixProvider", "insert exception : " + e.getMessage());
        }
    }

    /**
     * ActionRegistry is initialised before getInstance is used. The same actionListener serves all
     * four names and tells them apart by the action string. The provider is told the feature is on
     * only after all four names are registered.
     */
    public void registerWelnetixActions() {
        ActionRegistry.init(AppContext.getContext());
        ActionRegistry registry = ActionRegistry.getInstance();
        registry.register("GetAvailable_MCF_Devices", this.actionListener);
        registry.register("GetAvailable_Buds_Devices", this.actionListener);
        registry.register("Connect_MCF_Devices", this.actionListener);
        registry.register("Goto_Buds_AutoSwitch_Setting", this.actionListener);
        setStateToWelnetixProvider(true);
    }

    /**
     * Pending timeouts and delayed success messages are removed first, so none fire afterwards.
     * Then the actions are unregistered, the checker is cleared, both proxies are closed, and the
     * provider is told the feature is off.
     */
    public void release() {
        this.responseHandler.removeCallbacksAndMessages(null);
        ActionRegistry.getInstance().unregisterAll();
        this.connectChecker = null;
        closeProxies();
        setStateToWelnetixProvider(false);
    }

    /**
     * A linear search of DomainHolder's buds that matches the address exactly and
     * case-sensitively; it returns the first match, or null if there is none.
     */
    public final DeviceInfo findMyBudsByAddress(String address) {
        Collection<DeviceInfo> allBuds = DomainHolder.getAllBuds();
        DeviceInfo myBuds = null;

        for (DeviceInfo bud : allBuds) {
            if (bud.address.equals(address)) {
                myBuds = bud;
                break;
            }
        }

        return myBuds;
    }

    // Returns -1 when the connect command was accepted, 11 on an unknown failure,
    // 12 when the buds do not support auto switch and 13 when auto switch is off.
    public final int checkConnectableCondition(String deviceId) {
        String address;
        // Only the first address from the set's iterator is checked. With no recorded buds, the
        // method logs and returns 11.
        if (this.connectedAddresses.size() == 0) {
            address = "no connected buds";
        } else {
            address = this.connectedAddresses.iterator().next();
            if (address == null) {
                address = "address is null";
            } else {
                BluetoothDevice remoteDevice = BluetoothUtil.getRemoteDeviceByAddress(address);
                if (remoteDevice == null) {
                    return RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON;
                }
                int budsAutoSwitchMode;
                // A NoSuchMethodError, thrown where the platform lacks this method, is treated as
                // mode -1, so such devices get 12.
                try {
                    budsAutoSwitchMode = SemHost.semGetAutoSwitchMode(remoteDevice);
                } catch (NoSuchMethodError e) {
                    DsLogger.warn("WelnetixActionHandler", "checkConnectableBuds", "your device is too old binary..:" + e);
                    budsAutoSwitchMode = -1;
                }
                if (budsAutoSwitchMode == -1) {
                    return 12;
                }
                // For example, mode 0 gives 13, which connectDevice turns into
                // my_device_setting_off.
                if (budsAutoSwitchMode == 0) {
                    return 13;
                }
                // deviceId is looked up among known mobiles. Only when sendConnectCommand accepts
                // its address are the recorded buds cleared and -1 returned, and -1 tells
                // connectDevice to wait for sendConnectResult.
                DeviceInfo targetDevice = DomainHolder.getMobile(deviceId);
                if (targetDevice != null && sendConnectCommand(targetDevice.address)) {
                    this.connectedAddresses.clear();
                    return -1;
                }
                return RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON;
            }
        }
        DsLogger.info("WelnetixActionHandler", "checkConnectableCondition ", address);
        return RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON;
    }

    /**
     * The field is nulled so the next buds query requests a new proxy.
     */
    public final void closeA2dpProxy() {
        if (this.a2dpProxy != null) {
            DsLogger.debug("WelnetixActionHandler", "closeA2dpProxy", "close A2DP");
            BluetoothUtil.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProxy);
            this.a2dpProxy = null;
        }
    }

    /**
     * Nulling the field works as in closeA2dpProxy.
     */
    public final void closeHeadsetProxy() {
        if (this.headsetProxy != null) {
            DsLogger.debug("WelnetixActionHandler", "closeHeadsetProxy", "close HEADSET");
            BluetoothUtil.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProxy);
            this.headsetProxy = null;
        }
    }

    /**
     * Each close step does nothing when that proxy is already null, so calling this twice is
     * harmless.
     */
    public final void closeProxies() {
        closeHeadsetProxy();
        closeA2dpProxy();
    }

    /**
     * Turns the connect check into a reply. Codes 11 and above become an immediate failure; for
     * example, 12 gives {"result":"fail","detail_reason":"not_supported_buds"}. Code -1 returns
     * null, so actionListener parks the caller. A null address list or a null first address
     * defaults to 11.
     */
    public final String connectDevice(Bundle bundle) {
        Map<Object, Object> params = (HashMap) bundle.getSerializable("params");
        if (params == null || !params.containsKey("device_id")) {
            return null;
        }

        List<String> addresses = (List) params.get("device_id");
        int resultCode = RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON;
        if (addresses != null) {
            String address = addresses.get(0);
            if (address != null) {
                resultCode = checkConnectableCondition(address);
            }
        }
        DsLogger.info("WelnetixActionHandler", "connectDevice : ", "resultCode : " + resultCode);
        JSONObject jsonObject = new JSONObject();
        if (resultCode >= RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON) {
            try {
                jsonObject.put(RSP_KEY_RESULT, RSP_VALUE_FAIL_RESULT);
                if (resultCode == RSP_VALUE_FAIL_REASON_NOT_CONNECTED_BY_UNKNOWN_REASON) {
                    jsonObject.put("detail_reason", RSP_VALUE_NOT_CONNECTED_UNKNOWN_REASON);
                } else if (resultCode == 12) {
                    jsonObject.put("detail_reason", RSP_VALUE_NOT_SUPPORTED_BUDS_REASON);
                } else if (resultCode == 13) {
                    jsonObject.put("detail_reason", RSP_VALUE_MY_DEVICE_SETTING_OFF_REASON);
                }
                return jsonObject.toString();
            } catch (JSONException e) {
                DsLogger.error("WelnetixActionHandler", "connectDevice : ", e.getMessage());
                return "";
            }
        }
        return null;
    }

    /**
     * Installs the checker that sendConnectCommand consults.
     */
    public void setConnectChecker(ToIntBiFunction<DeviceInfo, String> cb) {
        this.connectChecker = cb;
    }

    /**
     * With isSyncRequired, returns the JSON. Otherwise it answers and clears pendingCallback and
     * returns null. resultJson stays null if building throws.
     */
    public final String generateConnectedBudsList(boolean isSyncRequired) {
        String resultJson = null;
        // The list timeout is cancelled before building, so it cannot answer a second time after
        // this call.
        this.responseHandler.removeMessages(MSG_GETBUDSLIST_FAIL_CALLBACK);
        JSONObject responseObject = new JSONObject();
        // This call also refills connectedAddresses, which the connect checks read later.
        JSONArray deviceArray = getConnectedBudsList();
        int deviceCount = deviceArray.length();
        try {
            responseObject.put(RSP_KEY_RESULT, RSP_VALUE_SUCCESS_RESULT);
            responseObject.put(RSP_KEY_NUMBER_OF_DEVICES, deviceCount);
            if (deviceCount != 0) {
                responseObject.put("devices", deviceArray);
            } else {
                DsLogger.debug("WelnetixActionHandler", "generateConnectedBudsList : ", "deviceCount is 0");
            }
            resultJson = responseObject.toString();
        } catch (JSONException | NullPointerException e) {
            DsLogger.error("WelnetixActionHandler", "generateConnectedBudsList : ", e.getMessage());
        }
        if (isSyncRequired) {
            return resultJson;
        } else if (this.pendingCallback == null) {
            DsLogger.error("WelnetixActionHandler", "generateConnectedBudsList ", "mConnectResponseCallback is null :" + resultJson);
            return null;
        } else {
            DsLogger.debug("WelnetixActionHandler", "generateConnectedBudsList(Async) ", resultJson);
            this.pendingCallback.onResult(resultJson);
            this.pendingCallback = null;
            return null;
        }
    }

    /**
     * Requests each missing profile proxy, and their listeners fire later. Whichever of the two
     * connects second calls generateConnectedBudsList(false) to answer the parked list request. If
     * one never connects, the 5000 ms list timeout answers instead.
     */
    public final void getBluetoothProxies() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Context context = AppContext.getContext();
        if (this.a2dpProxy == null) {
            DsLogger.debug("WelnetixActionHandler", "getBluetoothProxyForBudsList", "getProfileProxy A2DP");
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    DsLogger.debug("WelnetixActionHandler", "onServiceDisconnected", "A2DP");
                    WelnetixActionHandler.this.closeA2dpProxy();
                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The profile is checked, so only an A2DP proxy is stored in this field.
                    if (profile == BluetoothProfile.A2DP) {
                        DsLogger.debug("WelnetixActionHandler", "onServiceConnected", "A2DP");
                        WelnetixActionHandler.this.a2dpProxy = (BluetoothA2dp) proxy;
                        if (WelnetixActionHandler.this.headsetProxy != null) {
                            generateConnectedBudsList(false);
                        }
                    }
                }
            }, BluetoothProfile.A2DP);
        }
        if (this.headsetProxy == null) {
            DsLogger.debug("WelnetixActionHandler", "getBluetoothProxyForBudsList", "getProfileProxy HEADSET");
            bluetoothAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceDisconnected(int profile) {
                    DsLogger.debug("WelnetixActionHandler", "onServiceDisconnected", "HEADSET");
                    closeHeadsetProxy();
                }

                @Override
                public void onServiceConnected(final int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        DsLogger.debug("WelnetixActionHandler", "onServiceConnected", "HEADSET");
                        WelnetixActionHandler.this.headsetProxy = (BluetoothHeadset) proxy;
                        if (WelnetixActionHandler.this.a2dpProxy != null) {
                            generateConnectedBudsList(false);
                        }
                    }
                }
            }, BluetoothProfile.HEADSET);
        }
    }

    /**
     * Answers synchronously only when both proxies are already held.
     */
    public final String getConnectedBuds() {
        if (this.a2dpProxy != null && this.headsetProxy != null) {
            DsLogger.debug("WelnetixActionHandler", "getConnectedBuds ", " work as sync");
            return generateConnectedBudsList(true);
        }
        // The list is sent asynchronously once both proxies are connected
        getBluetoothProxies();
        return null;
    }

    /**
     * Merges the devices connected over A2DP and headset into a set, so a device on both profiles
     * counts once. Devices without a buds type value are skipped. Devices missing from the known
     * buds are logged together with the names of the known buds. Each match adds an entry with its
     * address, buds type, alias and mode, and adds its address to connectedAddresses.
     */
    public final JSONArray getConnectedBudsList() {
        this.connectedAddresses.clear();
        JSONArray jsonArray = new JSONArray();
        HashSet<BluetoothDevice> connectedDevices = new HashSet<>(5);
        if (this.a2dpProxy != null) {
            connectedDevices.addAll(this.a2dpProxy.getConnectedDevices());
        }
        if (this.headsetProxy != null) {
            connectedDevices.addAll(this.headsetProxy.getConnectedDevices());
        }
        DsLogger.info("WelnetixActionHandler", "getConnectedBudsList", "size :" + connectedDevices.size());
        Iterator<BluetoothDevice> it = connectedDevices.iterator();
        while (it.hasNext()) {
            BluetoothDevice device = it.next();
            if (device == null || !BluetoothUtil.hasDeviceTypeValue(device)) {
                DsLogger.debug("WelnetixActionHandler", "getConnectedBudsList", new StringBuilder().append(device != null ? SemHost.semGetAliasName(device) : "").append("is not buds").toString());
            } else {
                JSONObject jsonObject = new JSONObject();
                DeviceInfo myBuds = findMyBudsByAddress(device.getAddress());
                if (myBuds != null) {
                    this.connectedAddresses.add(myBuds.address);
                    try {
                        jsonObject.put("device_id", myBuds.address);
                        jsonObject.put("deviceType", BluetoothUtil.getBudsDeviceType(device));
                        jsonObject.put("deviceName", SemHost.semGetAliasName(device));
                        jsonObject.put("deviceSetting", myBuds.mode);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        // A failing entry is left out of the array, but its address stays in
                        // connectedAddresses.
                        e.printStackTrace();
                    }
                } else {
                    DsLogger.info("WelnetixActionHandler", "getConnectedBudsList", SemHost.semGetAliasName(device) + " is NOT my buds");
                    for (DeviceInfo buds : DomainHolder.getAllBuds()) {
                        DsLogger.info("WelnetixActionHandler", "getConnectedBudsList", DsLogger.maskText(buds.getDisplayName()));
                    }
                }
            }
        }
        return jsonArray;
    }

    /**
     * Builds a ContentValues holding one entry that maps field to state.
     */
    public ContentValues buildStateValues(String field, boolean state) {
        ContentValues values = new ContentValues();
        values.put(field, state);
        return values;
    }
}
