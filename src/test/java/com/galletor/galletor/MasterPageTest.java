/*
 * Builds a master template with a front element (ZIndex 5000) and a back element (ZIndex -1),
 * which are then found in MainActivity.MasterpageForeground and MasterpageBackground. The first
 * page lists the front element as disabled, so it is invisible there and visible again on the
 * second page. The test then rewrites the presentation with a changed back text and waits for the
 * periodic reload to place it. MediaTest reuses presentation and text.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/** J9 master page elements in front and behind the pages; a page's disabled_element hides one. */
@RunWith(RobolectricTestRunner.class)
public class MasterPageTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /** A 960x540 presentation with the given templates and data sources, and the fonts answer. */
    static void presentation(File content, String body) throws Exception {
        // Overwrites presentation.ashx on every call. The fonts file is written only when absent,
        // so a second call keeps the existing one.
        Host.write(content, PresentationTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset>" + body + "</Presentation>");
        if (!new File(content, PresentationTest.SERVICE + "get_fonts.aspx").exists()) Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
    }

    static String text(int id, String name, int z, String attrs) {
        // Top is id*60 % 480, so ids give distinct rows: id 2 gives 120, id 10 gives 600 % 480 =
        // 120, and id 11 gives 180.
        return "<TextBlock Id=\"" + id + "\" Name=\"" + name + "\" Left=\"50\" Top=\"" + (id * 60 % 480) + "\" Width=\"400\" Height=\"50\" ZIndex=\"" + z
                + "\" FontSize=\"20\" Foreground=\"#000000\" " + attrs + "/>";
    }

    static final String MAIN = "<PageTemplate Name=\"Main\">" + text(2, "Title", 1, "") + "</PageTemplate>";

    static String master(String back) {
        return "<PageTemplate Name=\"Master\" IsMasterPage=\"1\">" + text(10, "Front", 5000, "Text=\"In front\"")
                + text(11, "Back", -1, "Text=\"" + back + "\"") + "</PageTemplate>";
    }

    static TextView find(View root, String text) {
        // Returns the first view whose text matches exactly, or null.
        for (View v : Host.views(root)) if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    @Test
    public void masterElementsInFrontAndBehindAndHiddenPerPage() throws Exception {
        File content = folder.getRoot();
        presentation(content, master("Behind") + MAIN);
        // The replace inserts the disabled_element inside the first page's message, just before
        // its closing tag.
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>"
                + PresentationTest.page(1, "Main", 3, "", "First page").replace("</message>", "<disabled_element name=\"Front\"/></message>")
                + PresentationTest.page(2, "Main", 3, "", "Second page") + "</messages>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "First page") != null));
        assertNotNull(Host.text(MainActivity.MasterpageBackground, "Behind"));
        TextView front = find(MainActivity.MasterpageForeground, "In front");
        // Hidden as INVISIBLE rather than GONE, so the view keeps its place.
        assertEquals(View.INVISIBLE, front.getVisibility());
        assertTrue(Host.runUntil(10000, () -> Host.text(root, "Second page") != null));
        assertEquals(View.VISIBLE, front.getVisibility());

        // A changed background element is placed again on the next master page update (presentation
        // and master page are reloaded once a minute) and kept under the background list.
        presentation(content, master("Behind, changed") + MAIN);
        // The 90-second wait leaves room for a full reload cycle after the rewrite.
        assertTrue(Host.runUntil(90000, () -> Host.text(MainActivity.MasterpageBackground, "Behind, changed") != null));
        // The old back text must be gone, not shown beside the new one.
        assertNull(find(MainActivity.MasterpageBackground, "Behind"));
        // Every placed foreground element must be Front. An empty list passes this loop.
        for (Element e : Masterpage.currentPlacedFGMasterpageElements) assertEquals("Front", e.Name);
    }
}
