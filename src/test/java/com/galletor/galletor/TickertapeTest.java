package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.animation.ObjectAnimator;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** J11 horizontal and vertical tickertapes over the page's message and over datasource items, moving. */
@RunWith(RobolectricTestRunner.class)
public class TickertapeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String ticker(int id, String effect, String attrs) {
        return MasterPageTest.text(id, "T" + id, id, "TransitionEffect=\"" + effect + "\" DataCol=\"title\" " + attrs);
    }

    static String value(String element, String text) {
        return "<value targetelement=\"" + element + "\" targetelement_type=\"4\" attrname=\"Text\">" + text + "</value>";
    }

    /** The shown tickertape of that kind with that text (the next page, built ahead, holds copies). */
    static <T extends View> T tape(View root, Class<T> kind, String text) {
        for (View v : Host.views(root)) if (kind.isInstance(v) && Host.text(v, text) != null) return kind.cast(v);
        return null;
    }

    /** Notes the view on a vertical tickertape's top line when it is a new one. */
    static void top(VerticalTickertape v, List<TextView> seen) {
        TextView t = (TextView) v.TickertapeLayout.getChildAt(0);
        if (seen.isEmpty() || seen.get(seen.size() - 1) != t) seen.add(t);
    }

    static List<String> texts(List<TextView> views) {
        return views.stream().limit(3).map(t -> t.getText().toString()).collect(Collectors.toList());
    }

    static final String URL = "https://www.example.com/news/2026/12/17/tickertapes";

    @Test
    public void tickertapesMoveTheirItems() throws Exception {
        // Unpaused, Robolectric runs each frame as soon as it is asked for and moves the clock on,
        // so an animator ran to its end within one looper step; paused, frames follow Host.run.
        // (It also plays an INFINITE animator twice only: the checks stay within the first loops.)
        ShadowChoreographer.setPaused(true);
        File content = folder.getRoot();
        MasterPageTest.presentation(content, "<DataSource Id=\"6\" Name=\"News\" Type=\"XML\" Url=\"http://localhost/ds/news.xml\" RefreshEvery=\"2\"/>"
                + "<PageTemplate Name=\"Main\">" + MasterPageTest.text(2, "Title", 1, "")
                + ticker(3, "MoveLeftContinuous", "DataSrc=\"messages\" TransitionEffectDuration=\"10\"")
                + ticker(4, "MoveLeftContinuous", "DataSrcId=\"6\" DataPrefix=\" +++ \"")
                + ticker(5, "SlideUp", "DataSrc=\"messages\" TransitionEffectDuration=\"1\"")
                + ticker(6, "SlideUp", "DataSrcId=\"6\" TransitionEffectDuration=\"1\"")
                + ticker(7, "SlideUp", "DataSrc=\"messages\" TransitionEffectDuration=\"1\"").replace("Width=\"400\"", "Width=\"40\"")
                + ticker(8, "MoveLeftContinuous", "DataSrc=\"messages\"") + "</PageTemplate>");
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 60, "", "One")
                .replace("</message>", value("T3", "Breaking news") + value("T5", "Sports") + value("T7", "Read " + URL + " for more") + "</message>") + "</messages>");
        Host.write(content, "ds/news.xml", "<news><item><title>Alpha</title></item><item><title>Beta</title></item></news>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Breaking news") != null && Host.text(root, "Alpha +++ Beta +++ ") != null));
        Tickertape messages = tape(root, Tickertape.class, "Breaking news"), news = tape(root, Tickertape.class, "Alpha +++ Beta");
        VerticalTickertape vMessages = tape(root, VerticalTickertape.class, "Sports"), vNews = tape(root, VerticalTickertape.class, "Alpha");
        VerticalTickertape vLong = tape(root, VerticalTickertape.class, "Read ");

        // The horizontal ones scroll on at every step; the vertical ones turn to the next item each second.
        List<TextView> tops1 = new ArrayList<>(), tops2 = new ArrayList<>(), tops3 = new ArrayList<>();
        int x1 = -1, x2 = -1;
        for (int i = 0; i < 30; i++) {
            assertNotEquals(x1, x1 = messages.getScrollX());
            assertNotEquals(x2, x2 = news.getScrollX());
            top(vMessages, tops1);
            top(vNews, tops2);
            top(vLong, tops3);
            long next = SystemClock.uptimeMillis() + 100;
            Host.runUntil(10000, () -> SystemClock.uptimeMillis() >= next);
        }
        assertEquals(List.of("Sports", "Sports", "Sports"), texts(tops1));
        assertEquals(List.of("Alpha", "Beta", "Alpha"), texts(tops2));
        // A word wider than T7 (here a text measures one pixel a character) takes a row of its own;
        // T8, an empty message, shows nothing and holds nothing up.
        assertEquals(List.of("Read (1/3)", URL + "(2/3)", "for more (3/3)"), texts(tops3));

        // Changed items rebuild the tape, and its new scroll loop replaces the old one.
        ObjectAnimator first = news.animation;
        Host.write(content, "ds/news.xml", "<news><item><title>Alpha</title></item><item><title>Gamma</title></item></news>");
        assertTrue(Host.runUntil(15000, () -> Host.text(news, "Alpha +++ Gamma") != null));
        assertFalse(first.isRunning());
    }
}
