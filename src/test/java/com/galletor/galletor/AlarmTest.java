/*
 * Serves a normal presentation and an alarm presentation (id 5, with two pages) from a temporary
 * content folder, launches the player and checks that the alarm is loaded into the player's
 * switchable presentations before any alarm arrives. A playAlarm push over PlayerHub must then
 * replace the normal page with the alarm's first page and store the alarm id in the default shared
 * preferences. A second push for the same alarm must not add pages to it.
 */
package com.galletor.galletor;

import static com.galletor.galletor.PresentationTest.SERVICE;
import static com.galletor.galletor.PresentationTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.galletor.galletor.models.Player;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J22: alarm presentations preloaded at start; playAlarm shows the alarm's first page. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, failed ones included, so the content server started by Host.serve is
     * always stopped.
     */
    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * Minimal presentation XML with the given id and one template of the given name holding one
     * text block; page data must name the same template to use it.
     */
    static String presentation(int id, String template) {
        return "<Presentation Id=\"" + id + "\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"" + template + "\">"
                + "<TextBlock Id=\"2\" Name=\"Title\" Left=\"50\" Top=\"200\" Width=\"500\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>"
                + "</PageTemplate></Presentation>";
    }

    @Test
    public void preloadsAlarmsAndPlaysOne() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", presentation(1, "Main"));
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + page(1, "Main", 30, "", "Normal page") + "</messages>");
        Host.write(content, SERVICE + "presentation.ashx@presentation_id=5", presentation(5, "Alarm"));
        Host.write(content, SERVICE + "pagedata.aspx@presentation_id=5", "<messages>" + page(9, "Alarm", 30, "", "Evacuate")
                + page(10, "Alarm", 30, "", "Second alarm page") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        // The alarm list for id 42 names presentation 5, and the launch below passes 42 as well.
        Host.write(content, "Alarms/GetPresentations/42", "[5]");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.params(8, 42)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // The normal page must be on screen first, so that the alarm later takes the place of a
        // page that was really shown.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Normal page") != null));
        assertNotNull(Host.server.await("/Alarms/GetPresentations/42", 10000));
        // Preloading is proven by both alarm pages being held in memory before any playAlarm is
        // pushed.
        assertTrue(Host.runUntil(10000, () -> Player.get().SwitchablePresentations.stream().anyMatch(p -> p.Id == 5 && p.Pages.size() == 2)));

        // The push is sent only once the player has opened its SignalR connection.
        assertNotNull(Host.server.await("/signalr/connect", 10000));
        assertTrue(Host.server.push("PlayerHub", "playAlarm", "5") > 0);
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Evacuate") != null));
        // No view showing the normal text means the alarm replaced that page rather than lying
        // over it.
        assertNull(Host.text(root, "Normal page"));
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(activity).getString("TEOSPresentationId", ""));

        // Played again, the alarm keeps its own pages.
        assertTrue(Host.server.push("PlayerHub", "playAlarm", "5") > 0);
        // Gives the second push time to act; a duplicate load would raise the count of 2 in the
        // stored alarm and in the current presentation.
        Host.run(2000);
        assertEquals(2, Player.get().SwitchablePresentations.stream().filter(p -> p.Id == 5).findFirst().get().Pages.size());
        assertEquals(2, Presentation.get().Pages.size());
    }
}
