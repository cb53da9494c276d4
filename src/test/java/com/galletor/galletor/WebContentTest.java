/*
 * Serves a web template with two browsers, a Power BI element and two tables, alternating every 3
 * s with the main page, and then inspects the web views that appear. loaded() merges everything a
 * shadow web view was given, so web() can find a view by any part of its URL or HTML. The auth
 * check calls the view's client directly, with a handler that records the credentials it receives.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import com.galletor.galletor.utilities.security.AES128;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

/** J14 web browser with HTTP auth, YouTube embed, Power BI page and a table from a datasource. */
@RunWith(RobolectricTestRunner.class)
public class WebContentTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /**
     * Left is the id times 100 and ZIndex is the id, so id 3 sits at 300 with ZIndex 3, and
     * 90-pixel boxes never overlap.
     */
    static String box(String tag, int id, String name, String attrs) {
        return "<" + tag + " Id=\"" + id + "\" Name=\"" + name + "\" Left=\"" + (id * 100) + "\" Top=\"100\" Width=\"90\" Height=\"90\" ZIndex=\"" + id + "\" " + attrs + "/>";
    }

    /** What a web view was given to show: its URL or its (decoded) HTML. */
    static String loaded(WebView w) {
        ShadowWebView s = shadowOf(w);
        // String.valueOf turns a missing URL into "null", so the text is never null and the data
        // appended after it can still be searched.
        String text = String.valueOf(s.getLastLoadedUrl());
        if (s.getLastLoadData() != null) {
            String data = s.getLastLoadData().data;
            // Base64 data is decoded so that callers can search the HTML itself.
            text += "base64".equals(s.getLastLoadData().encoding) ? new String(Base64.decode(data, Base64.DEFAULT)) : data;
        }
        if (s.getLastLoadDataWithBaseURL() != null) text += s.getLastLoadDataWithBaseURL().data;
        return text;
    }

    static WebView web(View root, String part) {
        // Returns the first matching web view, or null, which the runUntil conditions poll on.
        return (WebView) Host.views(root).stream().filter(v -> v instanceof WebView && loaded((WebView) v).contains(part)).findFirst().orElse(null);
    }

    @Test
    public void webContentIsLoaded() throws Exception {
        File content = folder.getRoot();
        // The element receives the password encrypted with AES128, and the auth answer must hand
        // back the plain "s3cret".
        String password = new AES128().encrypt("s3cret", "AES_KEY_PLACEHOLDER");
        MasterPageTest.presentation(content, "<DataSource Id=\"7\" Name=\"Rooms\" Type=\"XML\" Url=\"http://localhost/ds/rooms.xml\" RefreshEvery=\"60\"/>"
                + "<PageTemplate Name=\"Web\">" + MasterPageTest.text(2, "Title", 1, "")
                + box("WebBrowser", 3, "Site", "Source=\"http://localhost/web/index.html\" WebBrowserUsername=\"kiosk\" WebBrowserPassword=\"" + password + "\"")
                + box("WebBrowser", 4, "Tube", "Source=\"https://www.youtube.com/embed/abc123\"")
                + box("PowerBI", 5, "Report", "PbiEmbedType=\"1\" PbiElementId=\"r1\" PbiEmbedUrl=\"http://localhost/pbi/embed\"")
                + box("Table", 6, "Plan", "DataSrcId=\"7\" DataTable=\"/rooms\" DataCol=\"/room\" DataSrcColumns=\"name,floor\" DataRow=\"1\" TableRows=\"2\" TableColumns=\"2\"")
                + box("Table", 7, "List", "TableData=\"[[&quot;Gamma&quot;,&quot;3&quot;]]\" TableRows=\"2\" TableColumns=\"2\"")
                + "</PageTemplate>" + MasterPageTest.MAIN);
        Host.write(content, PresentationTest.SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Web", 3, "", "Web")
                + PresentationTest.page(2, "Main", 3, "", "Main") + "</messages>");
        Host.write(content, "ds/rooms.xml", "<rooms><room><name>Alpha</name><floor>1</floor></room><room><name>Beta</name><floor>2</floor></room></rooms>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Web") != null));

        // The web engine asks for HTTP auth: the element answers with the decrypted password.
        assertTrue(Host.runUntil(10000, () -> web(root, "http://localhost/web/index.html") != null));
        WebView site = web(root, "http://localhost/web/index.html");
        String[] answer = new String[2];
        // The request passes host "localhost" and realm "TEOS", and the handler only records what
        // proceed receives.
        shadowOf(site).getWebViewClient().onReceivedHttpAuthRequest(site, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String pass) {
                answer[0] = username;
                answer[1] = pass;
            }
        }, "localhost", "TEOS");
        assertArrayEquals(new String[] {"kiosk", "s3cret"}, answer);

        assertNotNull(web(root, "https://www.youtube.com/embed/abc123"));
        // The report view is found by its script address, and its HTML must name the report type
        // and the embed URL.
        WebView report = web(root, "http://localhost/designer/scripts/powerbi.min.js");
        assertNotNull(report);
        assertTrue(loaded(report).contains("type: \"report\"") && loaded(report).contains("embedUrl: \"http://localhost/pbi/embed\""));
        assertFalse(loaded(report).contains("#element"));

        // The table shows the datasource rows once it is loaded (the next time the page is shown).
        assertTrue(Host.runUntil(20000, () -> web(root, ">Beta</td>") != null));
        // The 20 s wait spans several 3 s page turns. For the last check, split with limit -1
        // keeps trailing empty parts, so the part count less one is the number of Gamma cells;
        // table 7 has one data row for two table rows, so the count is one.
        assertTrue(loaded(web(root, ">Beta</td>")).contains(">Alpha</td>"));
        // Two rows for one data row: the second is blank.
        assertEquals(1, loaded(web(root, ">Gamma</td>")).split(">Gamma</td>", -1).length - 1);
    }
}
