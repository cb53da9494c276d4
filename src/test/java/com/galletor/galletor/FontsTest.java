/*
 * Checks that a font listed by get_fonts.aspx is downloaded into files/fonts under its file name.
 * A text block whose FontFamily names that font in other letter case must then use it. The served
 * font is copied from a system font file, so the test depends on that file existing on the machine
 * that runs it.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J16 a customer font from get_fonts.aspx downloaded to files/fonts and used by its FontFamily. */
@RunWith(RobolectricTestRunner.class)
public class FontsTest {
    /** A font this machine has, served under the name the content gives. */
    static final File SYSTEM_FONT = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void aTextBlockUsesTheDownloadedFont() throws Exception {
        File content = folder.getRoot();
        Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx",
                "<fonts><font name=\"Brand Sans\" url=\"http://localhost/designer/fonts/1/BrandSans.ttf\"/></fonts>");
        File served = new File(content, "designer/fonts/1/BrandSans.ttf");
        served.getParentFile().mkdirs();
        // A real TrueType file, so a Typeface can be built from the downloaded copy.
        Files.copy(SYSTEM_FONT.toPath(), served.toPath());
        MasterPageTest.presentation(content, "<PageTemplate Name=\"Main\">"
                + MasterPageTest.text(2, "Title", 1, "FontFamily=\"brand sans\"") + "</PageTemplate>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 2, "", "One")
                + PresentationTest.page(2, "Main", 2, "", "Two") + "</messages>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        File font = new File(FileManager.getFilePath(), "files/fonts/BrandSans.ttf");
        // Both the downloaded file and the second page must appear within 30 s.
        assertTrue(Host.runUntil(30000, () -> font.exists() && Host.text(root, "Two") != null));
        // The download must be byte for byte the served file.
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(font.toPath()));
        assertNotNull(FontCache.get("BrandSans.ttf", activity));
        assertTrue(Host.runUntil(10000, () -> {
            TextView t = Host.text(root, "One");
            // Compared by identity: the block must use the very Typeface the cache returns for
            // that file name.
            return t != null && t.getTypeface() == FontCache.get("BrandSans.ttf", activity);
        }));
    }
}
