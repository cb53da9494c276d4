/*
 * Serves a page whose SlideShow element gets two images, both stored under designer/upload/1. It
 * checks that the first image appears, that the second then replaces it, and that the second was
 * cached on the device.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J13 a page's SlideShow images shown one after another in the slideshow element. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void thePagesImagesFollowEachOther() throws Exception {
        File content = folder.getRoot();
        MasterPageTest.presentation(content, "<PageTemplate Name=\"Main\">" + MasterPageTest.text(2, "Title", 1, "")
                + "<SlideShow Id=\"3\" Name=\"Slides\" Left=\"500\" Top=\"100\" Width=\"300\" Height=\"200\" ZIndex=\"2\" ImageDuration=\"2\"/></PageTemplate>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 60, "", "One")
                .replace("</message>", "<SlideShow targetelement=\"Slides\"><Image Source=\"a.png\" Title=\"A\"/>\n  <Image Source=\"b.png\" Title=\"B\"/></SlideShow></message>")
                + "</messages>");
        new File(content, "designer/upload/1").mkdirs();
        Files.write(new File(content, "designer/upload/1/a.png").toPath(), PresentationTest.PNG);
        Files.write(new File(content, "designer/upload/1/b.png").toPath(), PresentationTest.PNG);
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "One") != null));
        assertTrue(Host.runUntil(10000, () -> shown(root, 2000)));
        // The second image view must be fully shown and the first removed, so the images follow
        // one another rather than stack.
        assertTrue(Host.runUntil(10000, () -> shown(root, 2001) && root.findViewById(2000) == null));
        assertTrue(new File(FileManager.getFilePath(), "files/b.png").exists());
    }

    static boolean shown(View root, int id) {
        ImageView v = root.findViewById(id);
        // A view counts as shown only when it has an image set and full opacity, so a view still
        // fading in does not pass.
        return v != null && v.getDrawable() != null && v.getAlpha() == 1f;
    }
}
