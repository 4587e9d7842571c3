/*
 * Robolectric tests of the action handlers that the buds sync controller registers. start sets up
 * one bonded buds device with manufacturer data, an alias and auto switch on, starts and binds the
 * service, and takes the action handler from the returned binder. run sends an action through
 * ActionRegistry and collects each JSON answer in answers, and last parses the most recent one.
 * idleFor advances virtual main-looper time to test delayed answers and timeouts. The tests cover
 * action registration and the activation state, the device lists, connect outcomes by auto switch
 * mode and switch result, and opening the auto switch settings screen.
 */
package app.welnetix.buds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.autoswitch.AutoSwitchCommand;
import app.communication.DefaultCommunicationManager;
import app.connect.mobile.welnetix.action.ActionRegistry;
import app.session.event.ProtocolContext;
import app.session.holder.DomainHolder;
import c.b.a.a.c0.device.DeviceInfo;

import com.samsung.android.host.SemHost;
import com.samsung.android.mcfds.DeviceSyncService;

import host.HostSetup;
import host.provider.BtSettingsProvider;
import host.provider.McfStateProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    /**
     * The same address feeds the host stubs, the bonded list and the A2DP proxy, so every lookup
     * resolves to one device.
     */
    private static final String BUDS = "A0:B1:C2:D3:E4:F5";
    // Manufacturer data of format 1 (bytes 5-6 = 00 02), valid (75 00), device id 01 30.
    private static final byte[] BUDS_DATA = {0x42, 0x09, 0x75, 0x00, 0x01, 0x00, 0x02, 0x01, 0x30};
    /**
     * Answers are kept in arrival order. The tests compare sizes before and after advancing time
     * to tell exactly when an answer arrived.
     */
    private final List<String> answers = new ArrayList<>();
    private ServiceController<DeviceSyncService> controller;
    private WelnetixActionHandler actions;

    /** The phone with one bonded buds (auto switch on) and the service started. */
    private void start() {
        HostSetup.install();
        SemHost.setManufacturerData(BUDS, BUDS_DATA);
        SemHost.setAliasName(BUDS, "My buds");
        SemHost.setAutoSwitchMode(BUDS, 1);
        BtSettingsProvider.addBondDevice(BUDS, "Buds", BUDS_DATA, 2, 1L);
        controller = HostSetup.startService();
        // The binder is a FeatureSettings whose controller exposes actionHandler, the object whose
        // proxies the tests manipulate.
        FeatureSettings binder = (FeatureSettings) controller.get().onBind(new Intent());
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));
        actions = binder.controller.actionHandler;
    }

    @After
    public void tearDown() {
        // The guard skips destroy when the service is not running. One test destroys the service
        // itself.
        if (SyncControllerBase.isStarted()) {
            controller.destroy();
        }
    }

    /**
     * With a null deviceId the extras stay empty. Otherwise params maps "device_id" to a
     * one-element list, and run must return true.
     */
    private void run(String action, String deviceId) {
        Bundle extras = new Bundle();
        if (deviceId != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("device_id", new ArrayList<>(List.of(deviceId)));
            extras.putSerializable("params", params);
        }
        assertTrue(ActionRegistry.getInstance().run(action, extras, answers::add));
    }

    private JSONObject last() throws Exception {
        return new JSONObject(answers.get(answers.size() - 1));
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The buds list once the profile proxies connected and the buds are connected over A2DP. */
    private void connectBuds() {
        run("GetAvailable_Buds_Devices", null);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(actions.a2dpProxy).addDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BUDS),
                BluetoothProfile.STATE_CONNECTED);
        run("GetAvailable_Buds_Devices", null);
    }

    @Test
    public void actionsRegisteredAndStatePublishedUntilRelease() {
        start();
        // Exactly these four actions are registered while running. After destroy the registry is
        // empty and the activation flag reads FALSE.
        assertEquals(Set.of("GetAvailable_MCF_Devices", "GetAvailable_Buds_Devices", "Connect_MCF_Devices",
                "Goto_Buds_AutoSwitch_Setting"), ActionRegistry.getInstance().getActions());
        assertEquals(Boolean.TRUE, McfStateProvider.getMcfActivated());
        controller.destroy();
        assertEquals(Boolean.FALSE, McfStateProvider.getMcfActivated());
        assertTrue(ActionRegistry.getInstance().getActions().isEmpty());
    }

    @Test
    public void mcfDevicesListsTheUsersMobilesNearby() throws Exception {
        start();
        run("GetAvailable_MCF_Devices", null);
        // No mobile is nearby yet, so the answer has zero devices and no devices array.
        assertEquals("{\"result\":\"success\",\"number_of_devices\":0}", answers.get(0));

        DeviceInfo mobile = DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS);
        // A protocol context is given to the stored mobile and the scanner is refreshed, which
        // makes the mobile count as nearby for the next list request.
        mobile.replaceContext(new ProtocolContext((byte) 1, (byte) 0, (byte) 1));
        DefaultCommunicationManager.getInstance().deviceScanner.refreshDevice(mobile);
        run("GetAvailable_MCF_Devices", null);
        JSONObject device = last().getJSONArray("devices").getJSONObject(0);
        assertEquals(1, last().getInt("number_of_devices"));
        assertEquals(HostSetup.MOBILE_ADDRESS, device.getString("device_id"));
        assertEquals("Mobile", device.getString("deviceType"));
        assertEquals("SM-S901", device.getString("modelNumber"));
        assertEquals("Other phone", device.getString("deviceName"));
    }

    @Test
    public void budsListAnswersAfterProxiesConnectAtOnceWhenHeldOrAfterFiveSeconds() throws Exception {
        start();
        connectBuds();
        // The first answer of connectBuds has zero devices, because the buds were only attached to
        // the proxy after it.
        assertEquals("{\"result\":\"success\",\"number_of_devices\":0}", answers.get(0));
        JSONObject buds = last().getJSONArray("devices").getJSONObject(0);
        assertEquals(2, answers.size());
        assertEquals(BUDS, buds.getString("device_id"));
        // 0x130 matches the device id bytes 01 30 in BUDS_DATA, and deviceSetting 1 matches auto
        // switch mode 1.
        assertEquals(0x130, buds.getInt("deviceType"));
        assertEquals("My buds", buds.getString("deviceName"));
        assertEquals(1, buds.getInt("deviceSetting"));

        // Proxies that never connect: success with no devices after 5 s.
        actions.closeProxies();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, null);
        run("GetAvailable_Buds_Devices", null);
        idleFor(4);
        // Still no answer after 4 s. The empty success answer arrives only once the full 5 s has
        // passed.
        assertEquals(2, answers.size());
        idleFor(1);
        assertEquals("{\"result\":\"success\",\"number_of_devices\":0}", answers.get(2));
    }

    @Test
    public void connectAnswersByBudsModeThenBySwitchResultOrTimeout() throws Exception {
        start();
        connectBuds();
        // Mode -1 yields not_supported_buds and mode 0 yields my_device_setting_off. Both are
        // answered at once, before any request reaches the mobile.
        SemHost.setAutoSwitchMode(BUDS, -1);
        run("Connect_MCF_Devices", HostSetup.MOBILE_ADDRESS);
        assertEquals("not_supported_buds", last().getString("detail_reason"));
        SemHost.setAutoSwitchMode(BUDS, 0);
        run("Connect_MCF_Devices", HostSetup.MOBILE_ADDRESS);
        assertEquals("my_device_setting_off", last().getString("detail_reason"));

        // The mobile answers the switch request with 0 (switchable): success 3 s later.
        SemHost.setAutoSwitchMode(BUDS, 1);
        int count = answers.size();
        run("Connect_MCF_Devices", HostSetup.MOBILE_ADDRESS);
        // Simulates the mobile's switch response with result 0 by feeding the packet straight into
        // the communication manager.
        DefaultCommunicationManager.getInstance().onPacketReceived(AutoSwitchCommand.makeWelnetixBudsConnectResponse(
                DomainHolder.getMobile(HostSetup.MOBILE_ADDRESS), BUDS, 0));
        idleFor(2);
        // The success answer is held back: it is absent after 2 s and present after 3 s, with an
        // empty detail_reason.
        assertEquals(count, answers.size());
        idleFor(1);
        assertEquals("{\"result\":\"success\",\"detail_reason\":\"\"}", answers.get(count));

        // No answer: the 10 s timeout fails the request.
        connectBuds();
        // The count is taken after connectBuds has added its own two answers, so only the connect
        // answer is counted below.
        count = answers.size();
        run("Connect_MCF_Devices", HostSetup.MOBILE_ADDRESS);
        // With no response packet, the 10 s timeout produces exactly one fail answer with
        // not_connected_unknown.
        idleFor(10);
        assertEquals(count + 1, answers.size());
        assertEquals("fail", last().getString("result"));
        assertEquals("not_connected_unknown", last().getString("detail_reason"));
    }

    @Test
    public void gotoSettingOpensTheScreenUnlessAutoSwitchIsOn() throws Exception {
        start();
        // Auto switch mode is 1 here, so the action fails and no activity is started.
        run("Goto_Buds_AutoSwitch_Setting", BUDS);
        assertEquals("fail", last().getString("result"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        SemHost.setAutoSwitchMode(BUDS, 0);
        run("Goto_Buds_AutoSwitch_Setting", BUDS);
        assertEquals("success", last().getString("result"));
        // With mode 0 the settings screen is started. The "device" bundle carries the buds as a
        // BluetoothDevice.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.samsung.settings.DEVICE_PROFILES_SETTINGS", intent.getAction());
        BluetoothDevice device = intent.getBundleExtra("device").getParcelable("device", BluetoothDevice.class);
        assertEquals(BUDS, device.getAddress());
    }
}
