/*
 * Opens settings from the player with a Back key from an input device named remote. It then checks
 * the info text, the preference titles in list order, an edit of the startup URL through its
 * dialog, and the restart alarm and process exits of the Save and Exit buttons. NoExit is
 * installed only for the exit part, and the @After uninstalls it even when an earlier assertion
 * fails.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/** J3: settings, opened with Back from the player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void allowExit() {
        NoExit.uninstall();
    }

    @Test
    public void showsInfoAndPreferencesSavesRestartsAndExits() {
        MainActivity main = Host.launch(Host.PARAMS).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ((ShadowInputEvent) Shadow.extract(back)).setDevice(ShadowInputDevice.makeInputDeviceNamed("remote"));
        main.dispatchKeyEvent(back);
        // The Back key starts the settings activity, which Robolectric records as the next started
        // activity.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), next.getComponent().getClassName());
        AppSettings settings = Robolectric.buildActivity(AppSettings.class, next).setup().get();

        String info = ((TextView) settings.findViewById(R.id.AppInfo)).getText().toString();
        // The IP address varies with the host, so only the text around it is fixed.
        assertTrue(info, info.startsWith("TEOS Signage App v5.372\nIP Address: ") && info.endsWith("\nTEOS Manage Domain: localhost"));
        ListAdapter list = settings.getListView().getAdapter();
        StringBuilder titles = new StringBuilder();
        // Entries that are not preferences add nothing, so the expected string lists only
        // preference titles, each ending in a semicolon.
        for (int i = 0; i < list.getCount(); i++) titles.append(list.getItem(i) instanceof android.preference.Preference
                ? ((android.preference.Preference) list.getItem(i)).getTitle() + ";" : "");
        assertEquals("Startup URL;Screen orientation;Always in front;Restart on connection loss;Player name;Player UID;Customer ID;", titles.toString());

        // The startup URL, edited through its dialog as a user does.
        settings.getListView().performItemClick(null, 0, 0);
        EditTextPreference url = (EditTextPreference) list.getItem(0);
        assertNotNull(url.getDialog());
        url.getEditText().setText("http://localhost/device/other");
        ((android.app.AlertDialog) url.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main looper time to run the preference change before the stored value is read.
        Host.run(100);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("http://localhost/device/other", prefs.getString("prefStartupUrl", ""));

        // Save restarts the player through an alarm, then ends the process; Exit ends it at once.
        NoExit exits = NoExit.install();
        ((Button) settings.findViewById(R.id.saveSettingsButton)).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(android.content.Context.ALARM_SERVICE));
        // The scheduled alarm's pending intent must start MainActivity, which is how the player
        // comes back after the exit.
        Intent restart = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        try {
            ((Button) settings.findViewById(R.id.exitAppButton)).performClick();
        } catch (IllegalStateException exited) {
            // exitApp's System.exit(2) leaves through the onClick call.
        }
        // Save ended with status 0 and Exit with 2, in that order.
        assertEquals("[0, 2]", exits.statuses.toString());
        // Exit also stores when it ran, as a positive time.
        assertTrue(prefs.getLong("LastExitAppDate", 0) > 0);
    }
}
