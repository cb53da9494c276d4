/*
 * Drives the player against a local server whose files hold a presentation with a page-link text
 * block and a playlist-link text block, one linked page and two event-driven playlists, then
 * checks what a touch or a hub event puts on screen. The steps run in a fixed order: quick launch,
 * full launch, linked page, interactive playlist, hub event, and finally a restart after empty
 * answers, where the stored pages must still play. Fetches are counted through requests(), and the
 * count grows over the whole test, so the later checks compare against a count taken before the
 * step.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.galletor.galletor.models.Player;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J19: a touch shows a linked page or plays an interactive playlist; event-driven content plays on its event. */
@RunWith(RobolectricTestRunner.class)
public class TouchActionsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String page(int id, int duration, String text) {
        return PresentationTest.page(id, "Main", duration, "", text);
    }

    /**
     * Counts every recorded request whose path ends with the given suffix, from the start of the
     * server onward.
     */
    static long requests(String path) {
        return Host.server.requests().stream().filter(r -> r.path().endsWith(path)).count();
    }

    @Test
    public void touchesAndEventsPlayTheirPages() throws Exception {
        File content = folder.getRoot();
        String service = PresentationTest.SERVICE;
        // Title has no Text attribute and shows the message text, so a click on "Home page"
        // follows OnClickPageId 90; Go follows OnClickPlaylistId 7.
        Host.write(content, service + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"1\" Name=\"Title\" Left=\"0\" Top=\"0\" Width=\"400\" Height=\"60\" FontSize=\"30\" OnClickPageId=\"90\"/>"
                + "<TextBlock Id=\"2\" Name=\"Go\" Left=\"0\" Top=\"100\" Width=\"400\" Height=\"60\" FontSize=\"30\" Text=\"Go\" OnClickPlaylistId=\"7\"/>"
                + "</PageTemplate></Presentation>");
        Host.write(content, service + "pagedata.aspx", "<messages>" + page(1, 60, "Home page") + "</messages>");
        Host.write(content, service + "get_fonts.aspx", "<fonts></fonts>");
        // Every page except the home page lasts 3 s, so each detour should end within the 6 s
        // waits below.
        Host.write(content, service + "linked_pages.aspx", "<messages>" + page(90, 3, "Linked page") + "</messages>");
        Host.write(content, service + "eventdrivencontent.aspx", "<actions Modified=\"1\">"
                + "<playlist id=\"7\" allow_interruption=\"1\">" + page(71, 3, "Interactive page") + "</playlist>"
                + "<playlist id=\"8\">" + page(81, 3, "Event page") + "</playlist></actions>");
        Host.serve(content);

        // A quick launch takes the event-driven content from the local copy once; the next start fetches it.
        Host.launch(new Intent(Host.app(), MainActivity.class).putExtra("signageparams", Host.PARAMS).putExtra("quicklaunch", true));
        // The quick launch is done once the player clears its flag for reading the local copy, and
        // by then no request for event-driven content may have gone out.
        assertTrue(Host.runUntil(10000, () -> !Player.get().retrieveLocalEventDrivenContent));
        assertEquals(0, requests("eventdrivencontent.aspx"));

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Home page") != null));
        // Exactly one fetch is expected after the full launch, because the quick launch made none.
        assertEquals(1, requests("eventdrivencontent.aspx"));

        // Linked page, then back to the rotation after its 3 s.
        Host.text(root, "Home page").performClick();
        assertTrue(Host.runUntil(2000, () -> Host.text(root, "Linked page") != null));
        assertTrue(Host.runUntil(6000, () -> Host.text(root, "Home page") != null));

        // Interactive playlist 7, then the normal rotation comes back.
        Host.text(root, "Go").performClick();
        assertTrue(Host.runUntil(2000, () -> Host.text(root, "Interactive page") != null));
        // Playlist 7 allows interruption and takes over the screen, so the home page is gone while
        // it plays.
        assertNull(Host.text(root, "Home page"));
        assertTrue(Host.runUntil(6000, () -> Host.text(root, "Home page") != null));

        // The event for playlist 8 arrives over SignalR.
        assertTrue(Host.runUntil(10000, () -> Host.server.push("playerhub", "playPlaylist", "8") > 0));
        assertTrue(Host.runUntil(3000, () -> Host.text(root, "Event page") != null));
        assertTrue(Host.runUntil(6000, () -> Host.text(root, "Home page") != null));

        // Answers without pages keep the stored ones: the next start still plays them.
        Host.write(content, service + "linked_pages.aspx", "<messages></messages>");
        Host.write(content, service + "eventdrivencontent.aspx", "<actions Modified=\"2\"></actions>");
        // These are counts taken before the restart; waiting for both to grow shows that the empty
        // answers were fetched before the clicks below.
        long asked = requests("eventdrivencontent.aspx"), linked = requests("linked_pages.aspx");
        View again = Host.launch(Host.PARAMS).get().findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> requests("eventdrivencontent.aspx") > asked && requests("linked_pages.aspx") > linked && Host.text(again, "Home page") != null));
        // One more second lets the player take in those answers before the touch, so the linked
        // page must come from what was stored earlier.
        Host.run(1000);
        Host.text(again, "Home page").performClick();
        assertTrue(Host.runUntil(2000, () -> Host.text(again, "Linked page") != null));
        assertTrue(Host.runUntil(6000, () -> Host.text(again, "Home page") != null));
        // The push is retried until it returns more than zero, since the restarted player needs
        // time to join the hub.
        assertTrue(Host.runUntil(10000, () -> Host.server.push("playerhub", "playPlaylist", "8") > 0));
        assertTrue(Host.runUntil(3000, () -> Host.text(again, "Event page") != null));
    }
}
