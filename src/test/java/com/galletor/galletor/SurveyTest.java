/*
 * Serves a presentation marked IsSurvey with two page templates: a question with one answer
 * element, and a response page. The test answers the question, checks the stats request, then
 * checks that the response page replaces the question and later gives way to it again. TEMPLATES
 * is shared with ScreensaverSurveyTest.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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

/** J39: a survey presentation; an answer is counted and the response page shows for 5 s. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * SurveyType marks which template starts the survey and which answers it, and the answer's
     * AnswerType 3 is the value the stats request sends.
     */
    static final String TEMPLATES = "<PageTemplates><PageTemplate Name=\"Question\" SurveyType=\"surveystart\">"
            + "<TextBlock Id=\"1\" Name=\"Q\" Left=\"100\" Top=\"100\" Width=\"800\" Height=\"80\" ZIndex=\"1\" FontSize=\"40\" Text=\"How was your visit?\"/>"
            + "<Survey Id=\"2\" Name=\"Good\" Left=\"100\" Top=\"300\" Width=\"200\" Height=\"200\" ZIndex=\"2\" AnswerType=\"3\" Opacity=\"0.5\"/>"
            + "</PageTemplate><PageTemplate Name=\"Thanks\" SurveyType=\"surveyresponse\">"
            + "<TextBlock Id=\"3\" Name=\"T\" Left=\"100\" Top=\"100\" Width=\"800\" Height=\"80\" ZIndex=\"1\" FontSize=\"40\" Text=\"Thank you!\"/>"
            + "</PageTemplate></PageTemplates>";

    @Test
    public void answerIsSentAndTheResponsePageShows() throws Exception {
        File content = folder.getRoot();
        // The presentation holds no PageTemplate, so the pages shown come from the survey.aspx
        // templates.
        Host.write(content, OrderTest.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"S\" Width=\"1920\" Height=\"1080\" "
                + "RefreshEvery=\"60\" IsSurvey=\"1\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset></Presentation>");
        Host.write(content, OrderTest.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, OrderTest.SERVICE + "survey.aspx", TEMPLATES);
        TeosServer server = Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "How was your visit?") != null));

        // View 201 is the answer element of the survey page, and clicking it gives the answer.
        activity.findViewById(201).performClick();
        TeosServer.Request sent = server.await("/designer/pages/ajax/addsurveystats.aspx", 5000);
        assertNotNull(sent);
        // presid is the presentation id 1, and value is the AnswerType 3.
        assertEquals("presid=1&value=3", sent.query());
        assertTrue(Host.runUntil(3000, () -> Host.text(root, "Thank you!") != null));
        // The question must be gone while the response page shows.
        assertNull(Host.text(root, "How was your visit?"));
        // The response page shows for 5 s, so within 8 s the question is back and the response
        // page is gone.
        assertTrue(Host.runUntil(8000, () -> Host.text(root, "How was your visit?") != null));
        assertNull(Host.text(root, "Thank you!"));
    }
}
