/*
 * Serves a check-in presentation whose checkin.aspx gives a calendar URL, an NFC check URL with a
 * #CARDID# slot and four templates keyed by CheckinType. The calendar holds one class starting
 * about 35 s after launch, so the player must move from its normal page to the check-in page and,
 * after an accepted card and the start time, to the session page. A failing calendar reload must
 * keep the session page. A card with control rights opens the assistant web page at the URL given
 * in the NFC answer.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** J43: class check-in templates, the calendar choosing the page as time passes, NFC checks. */
@RunWith(RobolectricTestRunner.class)
public class ClassCheckInTest {
    static final String SERVICE = "services/presentationservice/";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * Wraps one text block, named by element, in a template of the given CheckinType.
     */
    static String template(String name, String type, String element) {
        return "<PageTemplate Name=\"" + name + "\" CheckinType=\"" + type + "\">" + text(element) + "</PageTemplate>";
    }

    static String text(String name) {
        return "<TextBlock Id=\"1\" Name=\"" + name + "\" Left=\"10\" Top=\"10\" Width=\"800\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>";
    }

    /**
     * True once some view under the main layout shows the text, waiting up to 60000 ms.
     */
    static boolean shows(String text) {
        return Host.runUntil(60000, () -> Host.text(MainActivity.MainLayout, text) != null);
    }

    @Test
    public void calendarAndCardsChooseThePage() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Room 4\" Width=\"1920\" Height=\"1080\" RefreshEvery=\"60\""
                + " IsCheckin=\"1\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">" + text("Title") + "</PageTemplate></Presentation>");
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 60, "FadeOutIn", "Campus news") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, SERVICE + "checkin.aspx", "<Checkin><CheckinUrls><Calendar>http://localhost/class/calendar.xml</Calendar>"
                + "<NfcCheck>http://localhost/class/nfc?card=#CARDID#</NfcCheck></CheckinUrls>"
                + template("In", "check-in", "eclasscourse") + template("Session", "during-session", "eclasssubject")
                + template("Yes", "check-in-yes", "eclassnfctitle1")
                + "<PageTemplate Name=\"Assistant\" CheckinType=\"assistant-check\"><WebBrowser Id=\"2\" Name=\"echeckincontrolwebpage\""
                + " Left=\"0\" Top=\"0\" Width=\"1920\" Height=\"1080\" ZIndex=\"1\" Source=\"\"/></PageTemplate></Checkin>");
        // The card read below as the hex UID 04A1B2C3 is answered under its decimal value, so the
        // player must convert the UID before it fills #CARDID#.
        Host.write(content, "class/nfc@card=" + 0x04a1b2c3L, "{\"control\":false,\"ok\":true,\"message\":\"Welcome Ann\",\"subtitle1\":\"Row 2\"}");
        // With control true and a urlcontrol, this card's answer is the one that opens the
        // assistant page.
        Host.write(content, "class/nfc@card=" + 0x05a1b2c3L, "{\"control\":true,\"urlcontrol\":\"http://localhost/class/control.html\"}");
        Host.serve(content);
        Host.launch(Host.params());
        // Check-in from a minute before the start until the start, then the session. The times count from the end of the
        // launch (slow on a loaded machine): the player asks for the calendar only once the looper runs below.
        SimpleDateFormat at = new SimpleDateFormat("yyyyMMddHHmmss");
        // Worked case: start is now + 35 000 ms and check-in begins 1 minute earlier, at now − 25
        // 000 ms. The check-in window is therefore already open when the calendar is first read,
        // and it lasts until the start.
        long start = System.currentTimeMillis() + 35000;
        Host.write(content, "class/calendar.xml", "<appointments><appointment><course>Physics 101</course><subject>Optics</subject>"
                + "<hascheckin>true</hascheckin><checkinstarttime>1</checkinstarttime><checkinendtime>0</checkinendtime>"
                + "<starttime>" + at.format(new Date(start)) + "</starttime><endtime>" + at.format(new Date(start + 3600000)) + "</endtime></appointment></appointments>");

        // The normal page comes first, then the check-in page named after the course.
        assertTrue(shows("Campus news"));
        assertTrue(shows("Physics 101"));
        // The reader's broadcast carries the UID as hex; the ok answer for this card fills the
        // check-in-yes page with its message.
        Host.app().sendBroadcast(new Intent("action.TAG_DISCOVERED").putExtra("UID", "04A1B2C3"));
        assertTrue(shows("Welcome Ann"));
        assertTrue(shows("Optics"));
        // The session page must not appear before the calendar start.
        assertTrue(System.currentTimeMillis() >= start);

        // The calendar fails on its next load (every 60 s): the session page stays, from the saved calendar.
        Host.write(content, "class/calendar.xml.status", "500");
        // Counts the calendar requests made so far, so that the wait below notices the next one,
        // which is answered with 500.
        long asked = Host.server.requests().stream().filter(r -> r.path().equals("/class/calendar.xml")).count();
        assertTrue(Host.runUntil(70000, () -> Host.server.requests().stream().filter(r -> r.path().equals("/class/calendar.xml")).count() > asked));
        // Twelve more seconds of looper time let the failed load be handled before the page is
        // checked.
        Host.run(12000);
        assertNotNull(Host.text(MainActivity.MainLayout, "Optics"));

        // A card with control rights opens the assistant page.
        Host.app().sendBroadcast(new Intent("action.TAG_DISCOVERED").putExtra("UID", "05A1B2C3"));
        // A one-element array lets the lambda hand out the WebView it finds.
        WebView[] web = new WebView[1];
        assertTrue(Host.runUntil(10000, () -> {
            for (View v : Host.views(MainActivity.MainLayout)) if (v instanceof WebView && v.isShown()) web[0] = (WebView) v;
            return web[0] != null;
        }));
        assertEquals("http://localhost/class/control.html", shadowOf(web[0]).getLastLoadedUrl());
    }
}
