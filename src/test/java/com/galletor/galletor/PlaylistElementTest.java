package com.galletor.galletor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J15 a playlist element region cycling the pages pagedata.aspx gives for its playlist_id. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistElementTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void theNestedPlaylistCyclesItsPages() throws Exception {
        File content = folder.getRoot();
        MasterPageTest.presentation(content, "<PageTemplate Name=\"Outer\">" + MasterPageTest.text(2, "Title", 1, "")
                + "<PlaylistElement Id=\"3\" Name=\"Region\" Left=\"480\" Top=\"270\" Width=\"480\" Height=\"270\" ZIndex=\"2\" PlaylistId=\"7\" PlaylistWidth=\"960\" PlaylistHeight=\"540\"/>"
                + "</PageTemplate>" + MasterPageTest.MAIN);
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Outer", 60, "", "Outer page") + "</messages>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx@playlist_id=7", "<messages>" + PresentationTest.page(11, "Main", 2, "", "Inner one")
                + PresentationTest.page(12, "Main", 2, "", "Inner two") + "</messages>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Outer page") != null));
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner one") != null));
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner two") != null));
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Inner one") != null));
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().endsWith("pagedata.aspx") && r.query().contains("playlist_id=7")));
        assertNotNull(Host.text(root, "Outer page"));
    }
}
