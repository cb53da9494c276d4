/*
 * Checks the idle screensaver using two presentations served from a temporary folder: main
 * presentation 1 and screensaver presentation 5. The player switches to the screensaver page after
 * the idle time, and a touch brings the main page back. Further touches then keep the user active
 * while the main page data is reloaded. The static helpers build a one-template presentation,
 * count the main page data requests and send a touch.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J21: after the idle seconds the screensaver presentation shows; a touch brings the pages back and reloads go on. */
@RunWith(RobolectricTestRunner.class)
public class ScreensaverTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String presentation(int id, String template) {
        // The title element's Id is the presentation id followed by 2, so presentations 1 and 5
        // give elements 12 and 52.
        return "<Presentation Id=\"" + id + "\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset>"
                + "<PageTemplate Name=\"" + template + "\"><TextBlock Id=\"" + id + "2\" Name=\"Title\" Left=\"0\" Top=\"0\" Width=\"500\" Height=\"60\" FontSize=\"30\"/>"
                + "</PageTemplate></Presentation>";
    }

    static long mainPageDataLoads() {
        // The trailing & keeps a query for presentation_id=15 or a similar id from counting as
        // presentation 1.
        return Host.server.requests().stream().filter(r -> r.path().endsWith("pagedata.aspx") && r.query().contains("presentation_id=1&")).count();
    }

    @Test
    public void showsAfterIdleSecondsAndEndsOnTouch() throws Exception {
        File content = folder.getRoot();
        String service = PresentationTest.SERVICE;
        Host.write(content, service + "presentation.ashx", presentation(1, "Main"));
        Host.write(content, service + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 60, "", "Main page") + "</messages>");
        Host.write(content, service + "presentation.ashx@presentation_id=5", presentation(5, "Saver"));
        Host.write(content, service + "pagedata.aspx@presentation_id=5", "<messages>" + PresentationTest.page(51, "Saver", 60, "", "Screensaver page") + "</messages>");
        Host.write(content, service + "get_fonts.aspx", "<fonts></fonts>");
        Host.serve(content);

        // Screensaver on, after 8 idle seconds, ended by touch, presentation 5.
        MainActivity activity = Host.launch(Host.params(28, 1, 29, 8, 30, 1, 31, 5)).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Main page") != null));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "Screensaver page") != null));
        assertNull(Host.text(root, "Main page"));

        touch(activity);
        assertTrue(Host.runUntil(5000, () -> Host.text(root, "Main page") != null));
        assertNull(Host.text(root, "Screensaver page"));

        // With the user active, the reload timers run again every 60 s.
        Host.run(3000);
        // The count taken here is the baseline, and only a reload after the touch raises it.
        long loads = mainPageDataLoads();
        // Up to 14 rounds of 5 s run for 70 s, past the 60 s RefreshEvery, and the touch in each
        // round keeps the 8 idle seconds from bringing the screensaver back.
        for (int i = 0; i < 14 && mainPageDataLoads() == loads; i++) {
            touch(activity);
            Host.run(5000);
        }
        assertTrue(mainPageDataLoads() > loads);
    }

    static void touch(MainActivity activity) {
        // Both events use the same time and point, so the activity sees one tap at 500, 500.
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 500, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 500, 500, 0));
    }
}
