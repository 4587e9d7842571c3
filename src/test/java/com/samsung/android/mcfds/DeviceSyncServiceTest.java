/*
 * Smoke test of the service: once installed and started, its binder reports HostSetup.DESCRIPTOR,
 * the controller starts, and command 1000 sent through HostSetup.processMessage answers with a
 * count separate from DomainHolder's mobile list.
 */
package com.samsung.android.mcfds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import app.session.holder.DomainHolder;
import app.welnetix.buds.SyncControllerBase;

import host.HostSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DeviceSyncServiceTest {

    @Test
    public void startsBindsAndAnswers() throws Exception {
        HostSetup.install();
        ServiceController<DeviceSyncService> controller = HostSetup.startService();
        IBinder binder = controller.get().onBind(new Intent());

        assertEquals(HostSetup.DESCRIPTOR, HostSetup.descriptor(binder));
        assertTrue(HostSetup.waitFor(SyncControllerBase::isStarted, 10000));

        // Command 1000 carries an empty Bundle as obj.
        Message message = Message.obtain();
        message.what = 1000;
        message.obj = new Bundle();
        // Known devices are the user's mobiles found nearby: none before a scan finds one.
        assertEquals(0, HostSetup.processMessage(binder, message));
        // The account still holds its one installed mobile, so the answer 0 against a list size of
        // 1 separates nearby devices from account devices.
        assertEquals(1, DomainHolder.getMobiles().size());
        controller.destroy();
    }
}
