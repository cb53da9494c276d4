/*
 * Serves a 960x540 presentation whose one template holds a rectangle, text blocks, a clock, a day
 * label, an image and a hint whose visibility depends on the rectangle. Two pages cycle through
 * it. The test checks that placement is scaled to the window and that formatted times, opacity and
 * the downloaded image are right. It then checks that the pages rotate and that rewritten page
 * data replaces the old text. page builds one pagedata message that sets the Title element's Text,
 * and other tests also call it.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

/** J7 a presentation on screen, J8 pages cycling with their transitions and changed page data. */
@RunWith(RobolectricTestRunner.class)
public class PresentationTest {
    /**
     * Prefix under the content root where presentation service answers are written.
     */
    static final String SERVICE = "services/presentationservice/";
    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The server is static and shared, so it is stopped after every test.
     */
    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * Uses pageId for both page_id and playlistpage_id. The value targets the element named Title,
     * type 4, and sets its Text attribute.
     */
    static String page(int pageId, String template, int duration, String transition, String text) {
        return "<message page_id=\"" + pageId + "\" playlistpage_id=\"" + pageId + "\" duration=\"" + duration
                + "\" transition_effect_to_next=\"" + transition + "\"><template>" + template + "</template>"
                + "<value targetelement=\"Title\" targetelement_type=\"4\" attrname=\"Text\">" + text + "</value></message>";
    }

    @Test
    public void showsThePagesElementsAndCyclesThem() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<Rectangle Id=\"1\" Name=\"Panel\" Left=\"10\" Top=\"20\" Width=\"400\" Height=\"100\" ZIndex=\"0\" Fill=\"#FF0000\"/>"
                + "<TextBlock Id=\"2\" Name=\"Title\" Left=\"50\" Top=\"200\" Width=\"500\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>"
                + "<TextBlock Id=\"3\" Name=\"Clock\" Left=\"600\" Top=\"10\" Width=\"300\" Height=\"60\" ZIndex=\"2\" FontSize=\"30\" Foreground=\"#000000\" DataSrc=\"SystemDateTime\" FormatString=\"HH:mm\"/>"
                + "<Image Id=\"4\" Name=\"Logo\" Left=\"600\" Top=\"300\" Width=\"100\" Height=\"100\" ZIndex=\"3\" Source=\"logo.png\" Stretch=\"Fill\" Opacity=\"0.5\"/>"
                + "<TextBlock Id=\"5\" Name=\"Small\" Left=\"10\" Top=\"450\" Width=\"300\" Height=\"40\" ZIndex=\"4\" FontSize=\"4\" TextTransform=\"AutoSizeText\" Text=\"Fine print\" Opacity=\"0.5\"/>"
                + "<TextBlock Id=\"6\" Name=\"Day\" Left=\"600\" Top=\"80\" Width=\"300\" Height=\"60\" ZIndex=\"5\" FontSize=\"30\" DataSrc=\"SystemDateTime\" FormatString=\"dddd tt\"/>"
                + "<TextBlock Id=\"7\" Name=\"Hint\" Left=\"50\" Top=\"300\" Width=\"500\" Height=\"60\" ZIndex=\"6\" FontSize=\"30\" Foreground=\"#000000\" Text=\"No panel\" VisibilityDependsOnElemId=\"1\" VisibilityCondition=\"0\"/>"
                + "</PageTemplate></Presentation>");
        // Two 3-second pages, each with its own transition to the next page.
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + page(1, "Main", 3, "SlideLeft", "First page")
                + page(2, "Main", 3, "FadeOutIn", "Second page") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        // The Image names only logo.png, and the file is served from this folder.
        new File(content, "designer/upload/1").mkdirs();
        Files.write(new File(content, "designer/upload/1/logo.png").toPath(), PNG);
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Up to 30 s for loading, parsing and the first page to appear.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "First page") != null));

        // J7: scaled from 960x540 to the 1920x1080 window, clock in its format, picture downloaded.
        TextView title = Host.text(root, "First page");
        // The 1920-pixel window is twice 960, so Left 50 and Top 200 become 100 and 400.
        assertEquals(100, (int) title.getX());
        assertEquals(400, (int) title.getY());
        // "HH:mm" is the same in Java, so the clock text must match the current time.
        assertNotNull(Host.text(root, new SimpleDateFormat("HH:mm").format(new Date())));
        // The element's "dddd tt" format is expected to come out as Java's "EEEE a": the full day
        // name and the AM/PM marker.
        assertNotNull(Host.text(root, new SimpleDateFormat("EEEE a").format(new Date())));
        assertEquals(0.5f, Host.text(root, "Fine print").getAlpha(), 0.01f); // half opaque
        // View 200 is the Panel rectangle: its width of 400, doubled, gives 800.
        View panel = activity.findViewById(200);
        assertEquals(800, panel.getLayoutParams().width);
        // Condition 0: shown only while the panel has no fill.
        assertNull(Host.text(root, "No panel"));
        // View 203 is the Logo ImageView; its drawable appears only after the download.
        assertTrue(Host.runUntil(10000, () -> ((ImageView) activity.findViewById(203)).getDrawable() != null));
        // An opacity of 0.5 maps to an alpha of 128 out of 255.
        assertEquals(128, ((ImageView) activity.findViewById(203)).getDrawable().getAlpha()); // half opaque, set before the download
        assertTrue(new File(FileManager.getFilePath(), "files/logo.png").exists());
        // Waits until MainMessageLayout is no longer visible.
        assertTrue(Host.runUntil(10000, () -> activity.findViewById(R.id.MainMessageLayout).getVisibility() != View.VISIBLE));

        // J8: the next page after its duration, and changed page data in a later round.
        assertTrue(Host.runUntil(15000, () -> Host.text(root, "Second page") != null));
        // Rewrites the first page's text while the player runs. The 90-second wait below is longer
        // than the presentation's RefreshEvery of 60, so the change has time to be fetched.
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + page(1, "Main", 3, "SlideLeft", "Changed page")
                + page(2, "Main", 3, "FadeOutIn", "Second page") + "</messages>");
        assertTrue(Host.runUntil(90000, () -> Host.text(root, "Changed page") != null));
        // After the refresh, no view still shows the old text.
        assertNull(Host.text(root, "First page"));
    }
}
