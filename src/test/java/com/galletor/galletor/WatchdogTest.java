package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Process;

import com.galletor.galletor.models.GlobalVars;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;

import teos.LoopbackPeer;

/** J49: the BackgroundService watchdog brings the player back to front; a server lost too long reboots the device. */
@RunWith(RobolectricTestRunner.class)
public class WatchdogTest {
    /** A domain the resolver rejects by itself, so the server is lost and no lookup leaves the machine. */
    static final String LOST_DOMAIN = "[teos";
    LoopbackPeer reboot;

    @After
    public void stop() {
        NoExit.uninstall();
        reboot.stop();
    }

    @Test
    public void bringsThePlayerToFrontAndRebootsAfterConnectionLoss() throws Exception {
        reboot = LoopbackPeer.start(5544).answer("/reboot", "");
        GlobalVars.get().LastSuccessfulDnsCheck = new Date(System.currentTimeMillis() - 11 * 60_000);
        ActivityController<MainActivity> controller = Host.launch(Host.params(0, LOST_DOMAIN, 5, 1));
        assertTrue(Host.runUntil(10000, () -> reboot.requests().contains("GET /reboot")));

        // Another app comes to front: Android stops the activity and reports the process cached.
        controller.pause().stop();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                Host.app().getPackageName(), Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
        NoExit exits = NoExit.install();
        assertTrue(Host.runUntil(15000, () -> !exits.statuses.isEmpty()));

        assertEquals(0, (int) exits.statuses.get(0));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(MainActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
