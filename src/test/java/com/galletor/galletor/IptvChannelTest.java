/*
 * Launches MainActivity with the signage parameters plus an iptvChannel extra and writes no
 * iptv.aspx. It then checks that exactly one shown stream view covers the whole 1920x1080 area and
 * that the main player plays the given UDP address. IptvTest's helpers describe the views and read
 * the player's URI.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J40: the iptvChannel extra plays one channel from the bundled iptvPresentation.xml and iptvPageData.xml. */
@RunWith(RobolectricTestRunner.class)
public class IptvChannelTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void channelExtraShowsTheChannelFullscreen() throws Exception {
        Host.serve(folder.getRoot());
        Intent intent = new Intent(Host.app(), MainActivity.class).putExtra("signageparams", Host.PARAMS)
                .putExtra("iptvChannel", "udp://127.0.0.1:5004");
        MainActivity activity = Host.launch(intent).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Waiting for exactly one view first keeps get(0) below from failing while the layout is
        // still empty.
        assertTrue(Host.runUntil(30000, () -> IptvTest.streamViews(root).size() == 1));
        assertEquals("0,0 1920x1080", IptvTest.streamViews(root).get(0));
        assertEquals("udp://127.0.0.1:5004", IptvTest.uri(PageCreator.get().ExoPlayer));
    }
}
