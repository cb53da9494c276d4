/*
 * Serves a presentation, event-driven content and an alarm presentation for device 42, then pushes
 * SignalR hub calls. It checks that the player answers registerPlayer with a send naming 42, shows
 * the pushed playlist, and shows the alarm page while storing 9 as its presentation id. A second
 * test starts the server only after the player, to check that the player's connection attempts go
 * on until one succeeds.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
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

import teos.TeosServer;

/** J48: the server's SignalR pushes playPlaylist, playAlarm and registerPlayer reach the player. */
@RunWith(RobolectricTestRunner.class)
public class SignalRTest {
    static final String SERVICE = PresentationTest.SERVICE;
    /**
     * Both presentations share this template, so the pushed and alarm pages render into the same
     * Title element.
     */
    static final String TEMPLATE = "<PageTemplate Name=\"Main\"><TextBlock Id=\"2\" Name=\"Title\" Left=\"50\" Top=\"200\" Width=\"500\""
            + " Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/></PageTemplate>";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        // The host's part: the services end with their test, so no connection reaches the next one.
        Host.services.forEach(Service::onDestroy);
        Host.services.clear();
        Host.server.stop();
    }

    static String presentation(int id) {
        return "<Presentation Id=\"" + id + "\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\"><GMTOffset>0</GMTOffset>"
                + "<DSTOffset>0</DSTOffset>" + TEMPLATE + "</Presentation>";
    }

    @Test
    public void pushedCommandsPlayAndRegister() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", presentation(1));
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 30, "", "Signage page") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, SERVICE + "eventdrivencontent.aspx", "<actions><playlist id=\"5\" allow_interruption=\"1\">"
                + PresentationTest.page(11, "Main", 30, "", "Pushed playlist") + "</playlist></actions>");
        // The alarm list for device 42 names presentation 9, whose files follow.
        Host.write(content, "Alarms/GetPresentations/42", "[9]");
        Host.write(content, SERVICE + "presentation.ashx@presentation_id=9", presentation(9));
        Host.write(content, SERVICE + "pagedata.aspx@presentation_id=9", "<messages>" + PresentationTest.page(21, "Main", 30, "", "Alarm page") + "</messages>");
        TeosServer server = Host.serve(content);

        // Field 8 is the device id, 42, which both the alarm list path and the RegisterPlayer
        // argument use.
        MainActivity activity = Host.launch(Host.params(8, 42)).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Signage page") != null));
        assertNotNull(server.await("eventservice/signalr/start", 10000));
        // The pushes below find their content only once the event-driven playlist and presentation
        // 9 with its pages are loaded, so the test waits for both first.
        assertTrue(Host.runUntil(10000, () -> !Presentation.get().EventDrivenPlaylists.isEmpty()
                && Player.get().SwitchablePresentations.stream().anyMatch(p -> p.Id == 9 && p.Pages.size() > 0)));

        assertTrue(server.push("PlayerHub", "registerPlayer", "") > 0);
        // The body must name the RegisterPlayer method with 42 as its only argument.
        assertTrue(Host.runUntil(10000, () -> server.requests().stream().anyMatch(r -> r.path().endsWith("/signalr/send")
                && r.body().matches(".*\"M\":\"RegisterPlayer\".*\"A\":\\[42\\].*"))));

        server.push("PlayerHub", "playPlaylist", "5");
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Pushed playlist") != null));

        server.push("PlayerHub", "playAlarm", "9");
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Alarm page") != null));
        // Playing the alarm also makes 9 the stored presentation id.
        assertEquals("9", PreferenceManager.getDefaultSharedPreferences(activity).getString("TEOSPresentationId", ""));
    }

    @Test
    public void aServerThatComesUpLaterStillReachesThePlayer() throws Exception {
        // No server is up yet, so the player's first connection attempts fail; the folder stays
        // empty because only the SignalR handshake is checked.
        Host.launch(Host.params(8, 42));
        Host.run(2000);
        TeosServer server = Host.serve(folder.getRoot());
        assertNotNull(server.await("eventservice/signalr/start", 20000));
        // Lets the connection settle after the start request and before the push.
        Host.run(1000);
        assertTrue(server.push("PlayerHub", "registerPlayer", "") > 0);
        assertTrue(Host.runUntil(10000, () -> server.requests().stream().anyMatch(r -> r.path().endsWith("/signalr/send") && r.body().contains("RegisterPlayer"))));
    }
}
