/*
 * Runs the player on a main presentation with a survey screensaver served for presentation 2,
 * waits for the idle switch to the survey question, answers it, and checks the stats request, the
 * response page and the return to the question. Host.server is stopped after each test so the next
 * test starts its own.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import teos.TeosServer;

/** J39: a survey as the screensaver (signageparams [28..32]); its answer shows the response page. */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverSurveyTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void idlePlayerShowsTheSurveyScreensaver() throws Exception {
        File content = folder.getRoot();
        OrderTest.presentation(content, "<TextBlock Id=\"1\" Name=\"W\" Left=\"100\" Top=\"100\" Width=\"800\" Height=\"80\" ZIndex=\"1\" FontSize=\"40\" Text=\"Welcome\"/>");
        Host.write(content, OrderTest.SERVICE + "presentation.ashx@presentation_id=2", "<Presentation Id=\"2\" Name=\"S\" Width=\"1920\" "
                + "Height=\"1080\" RefreshEvery=\"60\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset></Presentation>");
        // The survey templates are the ones SurveyTest uses, so the question text and answer view
        // 201 match here too.
        Host.write(content, OrderTest.SERVICE + "survey.aspx@presentation_id=2", SurveyTest.TEMPLATES);
        TeosServer server = Host.serve(content);

        // Field 31 names presentation 2, the one whose files are written above, and field 29 gives
        // the idle seconds, 5 here.
        MainActivity activity = Host.launch(Host.params(28, 1, 29, 5, 30, 0, 31, 2, 32, 1, 33, 0, 34, 0)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // The main page must appear first, because the survey can only replace it once the idle
        // time has passed.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Welcome") != null));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "How was your visit?") != null));
        // The screensaver's loaders ran in parallel and registered presentation 2 once.
        assertEquals(1, com.galletor.galletor.models.Player.get().SwitchablePresentations.stream().filter(p -> p.Id == 2).count());

        activity.findViewById(201).performClick();
        assertNotNull(server.await("/designer/pages/ajax/addsurveystats.aspx", 5000));
        assertTrue(Host.runUntil(3000, () -> Host.text(root, "Thank you!") != null));
        assertTrue(Host.runUntil(8000, () -> Host.text(root, "How was your visit?") != null));
    }
}
