package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J23, the layout part: the second screen of a 2x1 videowall shows the right half of the wall's
 * presentation. The sync messages go to a multicast group; no packet may leave here, so every
 * multicast join and send is refused for the length of the test, recorded, and answered with the
 * SocketException a device without a route to the group gets (the code catches IOException there;
 * anything uncaught would restart the player).
 */
@RunWith(RobolectricTestRunner.class)
public class VideowallTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    static final List<String> refusedMulticast = new CopyOnWriteArrayList<>();
    static NoExit exits;

    @Before
    @SuppressWarnings("removal")
    public void refuseMulticast() {
        System.setSecurityManager(exits = new NoExit() {
            @Override public void checkMulticast(InetAddress group) {
                refusedMulticast.add(group.getHostAddress());
                VideowallTest.<RuntimeException>raise(new SocketException("Network is unreachable"));
            }
        });
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> void raise(Throwable t) throws T {
        throw (T) t;
    }

    @After
    @SuppressWarnings("removal")
    public void stop() {
        Host.server.stop();
        System.setSecurityManager(null);
    }

    @Test
    public void secondScreenShowsTheRightHalf() throws Exception {
        File content = folder.getRoot();
        Host.write(content, PresentationTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"3840\" Height=\"1080\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"1\" Name=\"Title\" Left=\"2000\" Top=\"100\" Width=\"500\" Height=\"60\" FontSize=\"30\"/>"
                + "<MediaElement Id=\"3\" Name=\"Video\" Left=\"2000\" Top=\"300\" Width=\"320\" Height=\"180\" ZIndex=\"2\" Source=\"clip.mp4\"/></PageTemplate></Presentation>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 30, "", "Right half") + "</messages>");
        Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        File clip = new File(content, "designer/upload/1/clip.mp4");
        clip.getParentFile().mkdirs();
        try (InputStream in = VideowallTest.class.getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        Host.serve(content);

        // Videowall 1: 3840x1080, this screen at column 1, row 0, master of 2 screens, cut per display, no rotation or bezels.
        MainActivity activity = Host.launch(Host.params(8, 42, 10, 1, 11, 3840, 12, 1080, 13, 1, 14, 0, 15, true, 16, 2, 17, true,
                18, 0, 19, 0, 20, 0, 21, 0, 22, 0)).get();
        View layout = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(layout, "Right half") != null));

        assertEquals(3840, layout.getLayoutParams().width);
        assertEquals(1080, layout.getLayoutParams().height);
        assertEquals(-1920f, layout.getTranslationX(), 0.01);
        assertEquals(0f, layout.getTranslationY(), 0.01);
        assertEquals(1f, layout.getScaleX(), 0.001);
        assertEquals(0f, layout.getRotation(), 0.001);
        // Left 2000 on the wall is 80 px from this screen's left edge.
        TextView title = Host.text(layout, "Right half");
        int[] at = new int[2];
        title.getLocationInWindow(at);
        assertEquals(80, at[0]);
        assertTrue(refusedMulticast.contains("224.0.0.3"));
        // Cut content plays its video in a TextureView, which moves with the wall's transform.
        assertTrue(Host.views(layout).stream().anyMatch(v -> v instanceof TextureView));

        // The master sends the video's position every 5 s; it reads the player on the main thread
        // (ExoPlayer refuses any other), so the send is tried and nothing restarts the player.
        int sends = refusedMulticast.size();
        Host.run(6000);
        assertTrue(refusedMulticast.size() > sends);
        assertTrue(exits.statuses.isEmpty());
    }
}
