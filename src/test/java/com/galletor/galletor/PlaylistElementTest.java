package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J15 a playlist element region cycling the pages pagedata.aspx gives for its playlist_id, for its page's duration. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistElementTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void theRegionPlaysItsPagesWhenItsPageIsShownThenTheRotationGoesOn() throws Exception {
        File content = folder.getRoot();
        MasterPageTest.presentation(content, "<PageTemplate Name=\"Outer\">" + MasterPageTest.text(2, "Title", 1, "")
                + "<PlaylistElement Id=\"3\" Name=\"Region\" Left=\"480\" Top=\"270\" Width=\"480\" Height=\"270\" ZIndex=\"2\" PlaylistId=\"7\" PlaylistWidth=\"960\" PlaylistHeight=\"540\" UsePlaylistDuration=\"True\"/>"
                + "</PageTemplate>" + MasterPageTest.MAIN + "<PageTemplate Name=\"Inner\">" + MasterPageTest.text(2, "Title", 1, "Text=\"Inner default\"") + "</PageTemplate>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 8, "", "First")
                + PresentationTest.page(2, "Outer", 60, "", "Outer page") + "</messages>");
        // The third inner page sets no value: the template's text shows, not the page before's.
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx@playlist_id=7", "<messages>" + PresentationTest.page(11, "Inner", 1, "", "Inner one")
                + PresentationTest.page(12, "Inner", 1, "", "Inner two")
                + "<message page_id=\"13\" playlistpage_id=\"13\" duration=\"1\" transition_effect_to_next=\"\"><template>Inner</template></message></messages>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "First") != null));
        long first = System.currentTimeMillis();
        // The first page keeps its own duration while the region's page waits behind it.
        assertTrue(Host.runUntil(15000, () -> Host.text(root, "Outer page") != null));
        assertTrue(System.currentTimeMillis() - first > 6000);
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner one") != null));
        // Sized as it is placed: half the playlist's size, like its margins.
        assertEquals(200, Host.text(root, "Inner one").getLayoutParams().width);
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner two") != null));
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner default") != null));
        // The region's playlist ends its page (UsePlaylistDuration), and the rotation goes on.
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "First") != null));
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().endsWith("pagedata.aspx") && r.query().contains("playlist_id=7")));
    }
}
