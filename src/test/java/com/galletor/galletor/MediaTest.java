package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer2.Player;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * J12 a video element's downloaded file handed to ExoPlayer, and stream sources in the IPTV view.
 * Robolectric has no video decoder: the player is built, the source prepared and its duration read.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String media(String template, String source) {
        return "<PageTemplate Name=\"" + template + "\">" + MasterPageTest.text(2, "Title", 1, "")
                + "<MediaElement Id=\"3\" Name=\"Video\" Left=\"100\" Top=\"100\" Width=\"320\" Height=\"180\" ZIndex=\"2\" Source=\"" + source + "\"/></PageTemplate>";
    }

    @Test
    public void videoFileAndStreamsGoToExoPlayer() throws Exception {
        File content = folder.getRoot();
        MasterPageTest.presentation(content, media("File", "clip.mp4") + media("Hls", "http://localhost/live/stream.m3u8")
                + media("Rtmp", "rtmp://localhost/live/stream"));
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "File", 8, "", "File")
                + PresentationTest.page(2, "Hls", 4, "", "Hls") + PresentationTest.page(3, "Rtmp", 4, "", "Rtmp") + "</messages>");
        Host.write(content, "live/stream.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nsegment.ts\n");
        File clip = new File(content, "designer/upload/1/clip.mp4");
        clip.getParentFile().mkdirs();
        try (InputStream in = MediaTest.class.getResourceAsStream("/media/clip.mp4")) {
            Files.copy(in, clip.toPath());
        }
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "File") != null));
        assertTrue(new File(FileManager.getFilePath(), "files/clip.mp4").exists());
        // The player reads the file: a 3 s clip.
        assertTrue(Host.runUntil(10000, () -> PageCreator.get().ExoPlayer != null && PageCreator.get().ExoPlayer.getDuration() > 0));
        assertEquals(3000, PageCreator.get().ExoPlayer.getDuration(), 100);
        assertTrue(Host.views(root).stream().anyMatch(v -> v instanceof SurfaceView));

        // HLS through the IPTV view: the player asks the server for the playlist.
        assertTrue(Host.runUntil(15000, () -> Host.text(root, "Hls") != null));
        assertNotNull(Host.server.await("/live/stream.m3u8", 10000));

        // RTMP through the stand-in factory: the player reports the error, the pages go on.
        assertTrue(Host.runUntil(15000, () -> Host.text(root, "Rtmp") != null));
        assertTrue(Host.runUntil(10000, () -> PageCreator.get().ExoPlayer.getPlayerError() != null));
        assertTrue(PageCreator.get().ExoPlayer.getPlayerError().getSourceException().getMessage().contains("RTMP"));
        assertEquals(Player.STATE_IDLE, PageCreator.get().ExoPlayer.getPlaybackState());
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "File") != null));
    }
}
