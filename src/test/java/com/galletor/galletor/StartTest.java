/*
 * Launches the player with provisioning strings and checks what is stored in the default shared
 * preferences: domain, customer, presentation and device ids, manage version and startup URL. It
 * also checks that no license activity is started and that the activity keeps running.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J1: provision and start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void provisioningStringIsSavedAndStartsThePlayer() {
        // Field 3 gives the presentation id 7, and field 8 gives the device id 42.
        MainActivity activity = Host.launch(Host.params(3, 7, 8, 42)).get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("localhost", prefs.getString("TEOSDomainName", ""));
        assertEquals("1", prefs.getString("TEOSCustomerId", ""));
        assertEquals("7", prefs.getString("TEOSPresentationId", ""));
        assertEquals("42", prefs.getString("TeosDeviceId", ""));
        assertEquals(226, prefs.getInt("TeosManageVersion", 0));
        assertEquals("http://localhost/device/update", prefs.getString("prefStartupUrl", ""));
        // Drains every activity the launch started, and none may be the license screen.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            assertFalse(next.getComponent() != null && next.getComponent().getClassName().equals(InsertLicense.class.getName()));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void shorterProvisioningStringsAreSavedToo() {
        // Ending inside the videowall, the meeting-end alerts and the TDM content fields
        for (int n : new int[] {11, 36, 48}) {
            // Copying the split fields to length n drops fields n and up, so n = 11 ends the
            // string at field 10 and only n = 48 still keeps field 47. Field 3 carries n so each
            // run can be told apart.
            MainActivity activity = Host.launch(String.join(";", Arrays.copyOf(Host.params(3, n, 47, "c-31").split(";"), n))).get();
            assertEquals(String.valueOf(n), PreferenceManager.getDefaultSharedPreferences(activity).getString("TEOSPresentationId", ""));
        }
    }
}
