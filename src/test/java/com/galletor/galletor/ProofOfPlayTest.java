/*
 * Checks that the player logs each page it shows to proofofplay.xml and posts the log once it
 * passes 100 entries. The served content turns proof-of-play logging on and gives two pages of
 * 0.01 seconds each, so entries pile up fast. The test then polls the log file in the app's files
 * folder and the requests the server received. entries and read make those polls cheap and never
 * throw.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import teos.TeosServer;

/** J20: each shown page is logged to proofofplay.xml; past 100 entries the log is posted and starts again. */
@RunWith(RobolectricTestRunner.class)
public class ProofOfPlayTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        // Host.server is a shared static, so each test stops it before the next one serves its own
        // folder.
        Host.server.stop();
    }

    @Test
    public void logsShownPagesAndPostsPast100() throws Exception {
        File content = folder.getRoot();
        // ShouldLogProofOfPlay true is what turns the logging on. The single Main template with
        // one text block is enough for pages to be shown.
        Host.write(content, PresentationTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><ShouldLogProofOfPlay>true</ShouldLogProofOfPlay><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"2\" Name=\"Title\" Left=\"0\" Top=\"0\" Width=\"500\" Height=\"60\" FontSize=\"30\"/></PageTemplate></Presentation>");
        // Short pages, so that 101 are shown in a few seconds.
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(11, "Main", 0, "", "A").replace("duration=\"0\"", "duration=\"0.01\"")
                + PresentationTest.page(12, "Main", 0, "", "B").replace("duration=\"0\"", "duration=\"0.01\"") + "</messages>");
        Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        // All three service files must be written before serving starts, because the player asks
        // for them as soon as it launches.
        Host.serve(content);

        Host.launch(Host.params(8, 42));
        File log = new File(Host.app().getFilesDir(), "proofofplay.xml");
        // Page 12 is the second page, so seeing it in the log means at least one full round has
        // been shown.
        assertTrue(Host.runUntil(30000, () -> log.exists() && read(log).contains("page_id=\"12\"")));
        // The header must carry player_uid 42, the same 42 passed to Host.params above.
        assertTrue(read(log).startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<proofofplay_log>\n<player_uid>42</player_uid>\n<entries>\n<entry log_date=\""));
        assertTrue(read(log).contains("page_id=\"11\" playlistpage_id=\"11\" presentation_id=\"1\" duration=\"0.0\"/>"));

        assertTrue(Host.runUntil(60000, () -> Host.server.requests().stream().anyMatch(r -> r.path().endsWith("/services/proofofplay/ProofOfPlay.ashx"))));
        TeosServer.Request post = Host.server.await("ProofOfPlay.ashx", 0);
        assertEquals("POST", post.method());
        // Entry 101 is the one that passes the 100 limit, and it is still included in the posted
        // body.
        assertEquals(101, entries(post.body()));
        assertTrue(post.body().endsWith("</entries>\n</proofofplay_log>\n"));
        // The next entry starts a new log.
        assertTrue(Host.runUntil(10000, () -> entries(read(log)) < 50 && read(log).startsWith("<?xml")));
    }

    static int entries(String log) {
        // The limit -1 keeps empty trailing pieces, so the piece count minus one is the number of
        // "<entry " marks. For example, "<entry a/><entry b/>" splits into "", "a/>" and "b/>",
        // giving 2; an empty string gives 0.
        return log.split("<entry ", -1).length - 1;
    }

    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            // A file that is missing or unreadable reads as "", so the polling conditions simply
            // stay false instead of failing the test.
            return "";
        }
    }
}
