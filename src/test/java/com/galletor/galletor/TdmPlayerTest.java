/*
 * Starts the player with provisioning fields 43 to 50 and checks that the page holds a WebView
 * that loaded base + /player. The content id, content type, base URL and auth code must be set as
 * cookies, and a JavaScript interface named AndroidInterface must be added.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J45: provisioning fields [47..50] show the TDM player web view at its base URL with its cookies. */
@RunWith(RobolectricTestRunner.class)
public class TdmPlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void tdmContentLoadsThePlayerWithItsCookies() throws Exception {
        Host.serve(folder.getRoot());
        String base = "http://localhost/tdm";
        Host.launch(Host.params(43, 0, 44, 0, 45, "", 46, 0, 47, "c-31", 48, "playlist", 49, base, 50, "auth-5"));
        WebView web = null;
        // If the page holds more than one WebView, the last one found is the one checked.
        for (View v : Host.views(MainActivity.CurrentPage)) if (v instanceof WebView) web = (WebView) v;
        assertNotNull(web);
        assertEquals(base + "/player", shadowOf(web).getLastLoadedUrl());
        // Fields 47, 48, 49 and 50 appear in the cookie as content id, content type, host override
        // and auth code.
        assertEquals("hostOverride=" + base + "; forcePlayContentId=c-31; forcePlayContentType=playlist; Tdm5AuthCode=auth-5",
                CookieManager.getInstance().getCookie(base + "/player"));
        assertNotNull(shadowOf(web).getJavascriptInterface("AndroidInterface"));
    }
}
