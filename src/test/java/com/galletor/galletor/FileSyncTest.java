/*
 * Runs a full start against the local server and checks the file sync. Files listed under
 * designer/upload/1 that are missing or changed locally are downloaded, same.txt is kept, and a
 * local file no longer listed is deleted because free space is registered as low. After a file is
 * added, a second start must fetch only that file, and its progress message must count only that
 * file's bytes. downloads() filters the server's request log to the upload paths, so the
 * assertions compare which files were requested, not how often.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.galletor.galletor.models.GlobalVars;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

/** J17: FileSync downloads the missing and changed files of the stand-in's list, once; unused files go when space is low. */
@RunWith(RobolectricTestRunner.class)
public class FileSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /** The paths asked under designer/upload/1/, in order (each download asks twice: connect, then openStream). */
    static java.util.List<String> downloads() {
        // Keeps the order and duplicates of the request log; callers turn it into a set, or take a
        // sublist from a saved size to see only later requests.
        return Host.server.requests().stream().map(r -> r.path()).filter(p -> p.startsWith("/designer/upload/1/")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void downloadsMissingAndChangedFilesOnce() throws Exception {
        File content = folder.getRoot();
        // Presentation, page data and font list are served directly so the start gets past
        // loading; the empty font list keeps font downloads out of the request log.
        Host.write(content, PresentationTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset>"
                + "<PageTemplate Name=\"Main\"><TextBlock Id=\"2\" Name=\"Title\" Left=\"0\" Top=\"0\" Width=\"500\" Height=\"60\" FontSize=\"30\"/>"
                + "</PageTemplate></Presentation>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 30, "FadeOutIn", "Shown") + "</messages>");
        Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, "designer/upload/1/new.txt", "a new file");
        Host.write(content, "designer/upload/1/changed.txt", "the server's longer version");
        Host.write(content, "designer/upload/1/same.txt", "kept");
        // A large file, so the progress message shows a total of megabyte size.
        Host.write(content, "designer/upload/1/big.bin", "x".repeat(1200000));
        File files = new File(FileManager.getFilePath(), "files");
        // Local copies written before the start: changed.txt is shorter than the server's,
        // same.txt has the server's length but other letters, and unused.txt is not on the server.
        Host.write(files, "changed.txt", "old");
        Host.write(files, "same.txt", "KEPT");
        Host.write(files, "unused.txt", "no longer listed");
        // 5 % of the disk free: files the presentation no longer uses are removed.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 5, 5);
        Host.serve(content);
        // Cleared so the log assertions see only the messages of this start.
        ShadowLog.clear();

        android.view.View root = Host.launch(Host.PARAMS).get().findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Shown") != null));
        assertTrue(GlobalVars.get().FilesLoaded);
        assertEquals("a new file", new String(Files.readAllBytes(new File(files, "new.txt").toPath())));
        assertEquals("the server's longer version", new String(Files.readAllBytes(new File(files, "changed.txt").toPath())));
        assertEquals("KEPT", new String(Files.readAllBytes(new File(files, "same.txt").toPath())));
        assertFalse(new File(files, "unused.txt").exists());
        // same.txt is not among the requested paths although its bytes differ from the server's
        // copy.
        assertEquals(java.util.Set.of("/designer/upload/1/new.txt", "/designer/upload/1/changed.txt", "/designer/upload/1/big.bin"), new java.util.HashSet<>(downloads()));
        assertTrue(ShadowLog.getLogsForTag("TEOSLOGGING").stream().anyMatch(l -> l.msg.contains("showing message box: Downloading files: 100% of 1.0 MB")));
        // The message box is hidden again once the sync has ended.
        assertEquals(android.view.View.INVISIBLE, MainActivity.MainMessageLayout.getVisibility());

        // A second start syncs again and downloads only the file added since.
        Host.write(content, "designer/upload/1/later.txt", "added later");
        // Sizes saved before the second start, so the later checks look only at requests made
        // after it.
        int asked = Host.server.requests().size(), downloaded = downloads().size();
        ShadowLog.clear();
        android.view.View second = Host.launch(Host.PARAMS).get().findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> GlobalVars.get().FilesLoaded && Host.text(second, "Shown") != null));
        // A FileSync.asmx request after the saved size shows the second start asked for the file
        // list again.
        assertTrue(Host.server.requests().subList(asked, Host.server.requests().size()).stream().anyMatch(r -> r.path().endsWith("FileSync.asmx")));
        assertEquals(java.util.Set.of("/designer/upload/1/later.txt"), new java.util.HashSet<>(downloads().subList(downloaded, downloads().size())));
        // The progress counts this sync's bytes only.
        assertTrue(ShadowLog.getLogsForTag("TEOSLOGGING").stream().anyMatch(l -> l.msg.contains("Downloading files: 100% of 0.0 MB\nlater.txt")));
    }
}
