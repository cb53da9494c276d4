/*
 * Starts the alert overlay with a text extra and checks that it shows that text in a translucent
 * window, then finishes by itself no sooner than ten seconds later.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J5: alert overlay. */
@RunWith(RobolectricTestRunner.class)
public class AlertOverlayTest {

    @Test
    public void showsTheTextForTenSecondsThenCloses() {
        Instant start = Instant.now(); // real time: the overlay's own timer is not the looper's
        Intent intent = new Intent(Host.app(), AlertOverlayActivity.class).putExtra("text", "Meeting ends in 5 minutes");
        AlertOverlayActivity alert = Robolectric.buildActivity(AlertOverlayActivity.class, intent).setup().get();
        assertEquals("Meeting ends in 5 minutes", ((TextView) alert.findViewById(R.id.AlertMessageBox)).getText().toString());
        // Translucent, so the room display shows through the layout's half-transparent background.
        assertTrue(alert.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent}).getBoolean(0, false));
        // Drives the looper for up to 30 s until the activity finishes; the real time that passed
        // must then be at least 10 000 ms.
        assertTrue(Host.runUntil(30000, alert::isFinishing));
        long shown = Duration.between(start, Instant.now()).toMillis();
        assertTrue(shown + " ms", shown >= 10000);
    }
}
