/*
 * Serves a presentation whose text blocks hold "Welcome" and "Book now", per-language translation
 * answers for the device, and a translation map for the meeting-room solution. It then launches
 * the player and clicks the language selector. Before the click, the en_US device answer already
 * turns "Book now" into "Reserve now" while "Welcome" stays as it is. After the click, both texts
 * come from Dutch sources.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertNotNull;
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

/** J18: TEOS Manage translations and the meeting-room translation maps change the texts; the language selector switches. */
@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * Builds a translation list with one entry, which maps the default "Book now" to the given
     * text.
     */
    static String teosManage(String bookNow) {
        return "<translations><translation><defaultvalue>Book now</defaultvalue><translatedvalue>" + bookNow + "</translatedvalue></translation></translations>";
    }

    @Test
    public void languageSelectorReplaysThePageTranslated() throws Exception {
        File content = folder.getRoot();
        Host.write(content, PresentationTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"1\" Name=\"Title\" Left=\"0\" Top=\"0\" Width=\"400\" Height=\"60\" FontSize=\"30\" Text=\"Welcome\"/>"
                + "<TextBlock Id=\"2\" Name=\"Note\" Left=\"0\" Top=\"100\" Width=\"400\" Height=\"60\" FontSize=\"30\" Text=\"Book now\"/>"
                + "<LanguageSelector Id=\"3\" Name=\"Dutch\" Left=\"500\" Top=\"0\" Width=\"100\" Height=\"100\" LanguageId=\"0\"/>"
                + "</PageTemplate></Presentation>");
        // Page 1 names only its template and brings no text, so the blocks show their own Text
        // values.
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages><message page_id=\"1\" playlistpage_id=\"1\" duration=\"30\" transition_effect_to_next=\"\"><template>Main</template></message>"
                + PresentationTest.page(2, "Main", 30, "", "Second") + "</messages>");
        Host.write(content, PresentationTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, "Device/GetTranslations@lang=en_US", teosManage("Reserve now"));
        Host.write(content, "Device/GetTranslations@lang=nl_NL", teosManage("Nu boeken"));
        // Language 0 maps "Welcome" to "Welkom", and the selector below carries LanguageId 0.
        Host.write(content, "WorkplaceSolution/GetTranslations@solutionId=1", "{\"languages\":{\"0\":\"Nederlands\",\"1\":\"English\"},"
                + "\"translations\":{\"0\":{\"Welcome\":\"Welkom\"}},\"mediaReplacements\":{},\"dataSourceIdReplacements\":{}}");
        Host.serve(content);

        // A meeting-room presentation: its translation maps are loaded with the presentation.
        MainActivity activity = Host.launch(Host.params(6, 1)).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Welcome") != null && Host.text(root, "Reserve now") != null));
        // The request for the map must reach the server within 10 s.
        assertNotNull(Host.server.await("WorkplaceSolution/GetTranslations", 10000));

        ImageView selector = null;
        // Keeps the last shown, clickable image view, which is expected to be the selector; if
        // none matches, selector stays null and the click below fails.
        for (View v : Host.views(root)) {
            if (v instanceof ImageView && v.isShown() && v.hasOnClickListeners()) selector = (ImageView) v;
        }
        // The shown page is replayed, not the next page prepared behind it.
        selector.performClick();
        // Both texts must change: "Welkom" comes from the map and "Nu boeken" from the nl_NL
        // answer.
        assertTrue(Host.runUntil(15000, () -> Host.text(root, "Welkom") != null && Host.text(root, "Nu boeken") != null));
    }
}
