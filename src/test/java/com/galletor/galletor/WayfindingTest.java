/*
 * Launches the player with provisioning fields 8 and 23 set to 42 and 7 over an empty served
 * folder. It then checks that the current page's web view loads the wayfinding address carrying
 * those ids, a 1920x1080 size and the default locale.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

/** J44: provisioning field [23] shows the wayfinding web view instead of a presentation. */
@RunWith(RobolectricTestRunner.class)
public class WayfindingTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void wayfindingIdLoadsTheWayfindingPage() throws Exception {
        Host.serve(folder.getRoot());
        MainActivity activity = Host.launch(Host.params(8, 42, 23, 7)).get();
        WebView web = null;
        // Keeps the last web view found on the current page; if there is none, the layout dump
        // becomes the failure message.
        for (android.view.View v : Host.views(MainActivity.CurrentPage)) if (v instanceof WebView) web = (WebView) v;
        assertNotNull(Host.dump(activity.findViewById(R.id.MainLayout)), web);
        assertEquals("http://localhost/designer/wayfinding/default.aspx?wayfindingId=7&deviceId=42&width=1920&height=1080&lang="
                + Locale.getDefault(), shadowOf(web).getLastLoadedUrl());
    }
}
