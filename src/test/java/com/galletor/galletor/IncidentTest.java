/*
 * Walks through reporting an incident. The app loads the incident kinds and the translations, the
 * button opens an overlay with one tile per kind, and tapping a tile fetches its picture. A report
 * with a priority and a description is posted as JSON to IncidentList/RetrieveIncidents/5. The
 * kind is shown translated but sent under its own name, and the non-ASCII description must arrive
 * unchanged. Last, it checks that reopening the overlay is not undone by the inactivity timer of
 * the first opening.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import teos.TeosServer;

/** J37: report an incident from an IncidentReport element. */
@RunWith(RobolectricTestRunner.class)
public class IncidentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void reportsAnIncidentWithPriorityAndDescription() throws Exception {
        File content = folder.getRoot();
        OrderTest.presentation(content, "<IncidentReport Id=\"1\" Name=\"Incident\" Left=\"100\" Top=\"100\" Width=\"300\" Height=\"100\" ZIndex=\"1\" "
                + "ButtonLabel=\"Report an incident\" Background=\"#FF0000\" ThankYouText=\"Thank you for your report\" Foreground=\"#FFFFFF\" FontSize=\"20\" IncidentCloseAfterInactivitySeconds=\"3\"/>");
        // Two kinds in category 3, each naming an image that is served below under
        // upload/incident_image.
        Host.write(content, "IncidentList/GetIncidents/5", "[{\"Name\":\"Broken chair\",\"CategoryID\":3,\"Image\":\"chair.png\"},"
                + "{\"Name\":\"Light out\",\"CategoryID\":3,\"Image\":\"light.png\"}]");
        new File(content, "upload/incident_image").mkdirs();
        Files.write(new File(content, "upload/incident_image/chair.png").toPath(), PresentationTest.PNG);
        Files.write(new File(content, "upload/incident_image/light.png").toPath(), PresentationTest.PNG);
        // A meeting-room start loads the translation maps: the tile shows the kind translated.
        Host.write(content, "WorkplaceSolution/GetTranslations@solutionId=1", "{\"languages\":{\"1\":\"English\"},"
                + "\"translations\":{\"1\":{\"Light out\":\"Lamp kapot\"}},\"mediaReplacements\":{},\"dataSourceIdReplacements\":{}}");
        // Kept so the test can wait on specific requests reaching this server.
        TeosServer server = Host.serve(content);

        // Host.params replaces field 8 with 5 and field 6 with 1 in the default provisioning
        // string.
        MainActivity activity = Host.launch(Host.params(8, 5, 6, 1)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Waits until the button shows, both kinds are loaded and the translation is available, so
        // the tiles are built with translated names.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Report an incident") != null
                && com.galletor.galletor.models.Player.get().incidentArrayList.size() == 2 && Translator.tryTranslate("Light out").equals("Lamp kapot")));

        assertEquals(0xFFFF0000, ((ColorDrawable) activity.findViewById(200).getBackground()).getColor()); // its colour, no image
        // The button opens the overlay with one tile per kind, pictures fetched.
        Host.text(root, "Report an incident").performClick();
        // Gives the overlay time to be built before its texts are searched.
        Host.run(300);
        ViewGroup overlay = activity.findViewById(R.id.IncidentOverlay);
        assertNotNull(Host.text(overlay, "Broken chair"));
        ((View) Host.text(overlay, "Lamp kapot").getParent().getParent()).performClick();
        assertNotNull(server.await("/upload/incident_image/light.png", 5000));

        // Report: a priority, a description, Submit.
        Host.text(overlay, "Report").performClick();
        Host.text(overlay, "High").performClick();
        // The first EditText in the overlay is taken as the description field.
        EditText description = (EditText) Host.views(overlay).stream().filter(v -> v instanceof EditText).findFirst().get();
        // Umlauts and an en dash check that the text reaches the request body unchanged.
        description.setText("Lampe flackert \u00fcber Tisch 4 \u2013 bitte pr\u00fcfen");
        Host.text(overlay, "Submit").performClick();
        // The thank-you toast appears right after Submit, and the overlay is already gone.
        assertEquals("Thank you for your report", OrderTest.toast());
        assertEquals(View.GONE, overlay.getVisibility());

        TeosServer.Request sent = server.await("/IncidentList/RetrieveIncidents/5", 10000);
        assertNotNull(sent);
        // The request body is parsed as JSON with lower-case keys.
        JSONObject incident = new JSONObject(sent.body());
        assertEquals("Light out", incident.getString("name")); // the kind's own name
        assertEquals("High", incident.getString("priority"));
        assertEquals("Lampe flackert \u00fcber Tisch 4 \u2013 bitte pr\u00fcfen", incident.getString("reporttext"));

        // Opened again 1.5 s later: it stays open past the first overlay's 3 s inactivity time.
        Host.run(1500);
        Host.text(root, "Report an incident").performClick();
        // The check comes 1.5 + 2.5 = 4 s after the first opening, past its 3 s limit, but only
        // 2.5 s into the second opening, so the overlay must still be shown.
        Host.run(2500);
        assertTrue(PageCreator.get().IncidentOverlayIsShown);
    }
}
