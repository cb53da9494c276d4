/*
 * Serves three IPTV templates from iptv.aspx: one full-screen stream, two streams side by side,
 * and a small window over a full-screen stream. It checks that the launched player first shows the
 * side-by-side template with the two launch URLs. It then checks that requests to the local
 * startiptv endpoint switch the layout and the URLs. In those requests template=3 selects the
 * third template and template=1 the first. streamViews and uri are also used by IptvChannelTest.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.stream.Collectors;

/** J40: IPTV templates from iptv.aspx with the channel URLs in their placeholders. */
@RunWith(RobolectricTestRunner.class)
public class IptvTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * The id doubles as the name suffix and the ZIndex, so element 2 is drawn above element 1. In
     * the third template this puts the small window over the full-screen stream.
     */
    static String media(int id, int left, int top, int width, int height, String source) {
        return "<MediaElement Id=\"" + id + "\" Name=\"Tv" + id + "\" Left=\"" + left + "\" Top=\"" + top + "\" Width=\"" + width
                + "\" Height=\"" + height + "\" ZIndex=\"" + id + "\" Source=\"" + source + "\"/>";
    }

    /** The shown stream views as "left,top widthxheight". */
    static List<String> streamViews(View root) {
        // Positions are cut to whole pixels. List order follows Host.views, and the list-equality
        // assertions depend on that order.
        return Host.views(root).stream().filter(v -> v instanceof SurfaceView && v.isShown())
                .map(v -> (int) v.getX() + "," + (int) v.getY() + " " + v.getWidth() + "x" + v.getHeight()).collect(Collectors.toList());
    }

    static String uri(SimpleExoPlayer player) {
        // Fails with a NullPointerException while the player has no current item. That is why the
        // test waits for ExoPlayer2's item before reading it.
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    static void startIptv(String query) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:6541/startiptv?presentationId=1&" + query).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void sideBySidePictureInPictureAndFullscreenShowTheirStreams() throws Exception {
        File content = folder.getRoot();
        Host.write(content, OrderTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Tv\" Width=\"1920\" Height=\"1080\" "
                + "RefreshEvery=\"60\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset></Presentation>");
        Host.write(content, OrderTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, OrderTest.SERVICE + "iptv.aspx", "<PageTemplates>"
                + "<PageTemplate Name=\"One\" IptvType=\"single\">" + media(1, 0, 0, 1920, 1080, "PLACEHOLDER") + "</PageTemplate>"
                + "<PageTemplate Name=\"Two\" IptvType=\"sidebyside\">" + media(1, 0, 270, 960, 540, "PLACEHOLDER1")
                + media(2, 960, 270, 960, 540, "PLACEHOLDER2") + "</PageTemplate>"
                + "<PageTemplate Name=\"Pip\" IptvType=\"pictureinpicture\">" + media(1, 0, 0, 1920, 1080, "PLACEHOLDER1")
                + media(2, 1400, 760, 480, 270, "PLACEHOLDER2") + "</PageTemplate></PageTemplates>");
        Host.serve(content);

        // With these launch parameters the player starts on the side-by-side template with ports
        // 5004 and 5006, as the checks below show.
        MainActivity activity = Host.launch(Host.params(24, 2, 25, "udp://127.0.0.1:5004", 26, "udp://127.0.0.1:5006", 27, 1)).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> streamViews(root).size() == 2));
        // Each half is 960x540 at top 270, which centres it vertically: 270 + 540 + 270 = 1080.
        assertEquals(List.of("0,270 960x540", "960,270 960x540"), streamViews(root));
        assertTrue(Host.runUntil(3000, () -> PageCreator.get().ExoPlayer2 != null && PageCreator.get().ExoPlayer2.getCurrentMediaItem() != null));
        assertEquals("udp://127.0.0.1:5004", uri(PageCreator.get().ExoPlayer));
        assertEquals("udp://127.0.0.1:5006", uri(PageCreator.get().ExoPlayer2));
        assertEquals(0f, PageCreator.get().ExoPlayer.getVolume(), 0f);

        startIptv("template=3&url1=udp://127.0.0.1:5008&url2=udp://127.0.0.1:5010");
        // Only the third template has a 480x270 view at 1400,760, so its appearance marks the
        // switch. The full list then puts the background stream first.
        assertTrue(Host.runUntil(5000, () -> streamViews(root).contains("1400,760 480x270")));
        assertEquals(List.of("0,0 1920x1080", "1400,760 480x270"), streamViews(root));
        // The second player's URL can change after the layout does, so it is polled rather than
        // read once.
        assertTrue(Host.runUntil(3000, () -> uri(PageCreator.get().ExoPlayer2).equals("udp://127.0.0.1:5010")));
        assertEquals("udp://127.0.0.1:5008", uri(PageCreator.get().ExoPlayer));

        startIptv("template=1&url1=udp://127.0.0.1:5012");
        // Back on the first template, a single full-screen view must remain and the main player
        // must move to port 5012.
        assertTrue(Host.runUntil(5000, () -> streamViews(root).equals(List.of("0,0 1920x1080"))
                && uri(PageCreator.get().ExoPlayer).equals("udp://127.0.0.1:5012")));
    }
}
