package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.TimeZone;

/**
 * J32: BackgroundService shows the two meeting-end alerts and, with end behaviour 1, restarts the
 * player with the screensaver at the end. The device clock is set (time zone) so that each moment
 * comes within seconds; a changed end time reschedules the timers as during a meeting.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingEndAlertTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void stop() {
        Host.server.stop();
        TimeZone.setDefault(zone);
        NoExit.uninstall();
    }

    static boolean alertShown(String text) {
        for (Intent i; (i = shadowOf(Host.app()).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(AlertOverlayActivity.class.getName()) && text.equals(i.getStringExtra("text"))) return true;
        }
        return false;
    }

    @Test
    public void alertsBeforeTheEndAndRestartWithScreensaverAtTheEnd() throws Exception {
        File content = folder.getRoot();
        RoomContent.meetingRoom(content, "", RoomContent.appointment("Ann Lee", "10:00", "10:03", "false"));
        Host.serve(content);
        // Alerts 2 and 1 minutes before the end, end behaviour 1.
        Host.launch(Host.params(6, 1, 7, 7, 8, 42, 36, 2, 37, 1, 38, 1));
        Host.clock("10:00:30"); // the service's first look comes 10 s after it starts
        assertTrue(Host.runUntil(40000, () -> alertShown("Your meeting ends in 2 minutes")));

        Host.clock("10:04:30");
        RoomContent.meetingRoom(content, "", RoomContent.appointment("Ann Lee", "10:00", "10:06", "false"));
        assertTrue(Host.runUntil(40000, () -> alertShown("Your meeting ends in 1 minutes")));

        // The end: DoRestart sets an alarm for the launch intent, then exits (kept from ending the test JVM).
        NoExit.install();
        Host.clock("10:09:30");
        RoomContent.meetingRoom(content, "", RoomContent.appointment("Ann Lee", "10:00", "10:10", "false"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        assertTrue(Host.runUntil(40000, () -> (alarm[0] = alarms.getNextScheduledAlarm()) != null));
        Intent restart = shadowOf(alarm[0].operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("enableImmediateScreensaverStart", false));
    }
}
