/*
 * Launches the player three times on one content folder. First it runs online, so the page is
 * saved. Then the server is stopped and the player starts with the quicklaunch extra, which must
 * show that saved copy. Finally it runs online again and must show new server content. Last, a
 * stopapp intent must finish the activity, report exit status 0 through NoExit and leave no alarm
 * scheduled. shows looks for a text anywhere under MainLayout.
 */
package com.galletor.galletor;

import static com.galletor.galletor.PresentationTest.SERVICE;
import static com.galletor.galletor.PresentationTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J6: quicklaunch starts from the local copies without the server; stopapp closes the player. */
@RunWith(RobolectricTestRunner.class)
public class QuickLaunchTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        // Undoes the NoExit.install made near the end of the test, before the shared server is
        // stopped.
        NoExit.uninstall();
        Host.server.stop();
    }

    static boolean shows(MainActivity activity, String text) {
        return Host.text(activity.findViewById(R.id.MainLayout), text) != null;
    }

    @Test
    public void quickLaunchUsesLocalCopiesThenTheServerAndStopappCloses() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"2\" Name=\"Title\" Left=\"50\" Top=\"200\" Width=\"500\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>"
                + "</PageTemplate></Presentation>");
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + page(1, "Main", 30, "", "Saved page") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.serve(content);
        ActivityController<MainActivity> first = Host.launch(Host.PARAMS);
        // The first, online run must show the page before the server goes away, so that a local
        // copy exists.
        assertTrue(Host.runUntil(30000, () -> shows(first.get(), "Saved page")));

        // The server is gone; the player is started again as the watchdog does, with quicklaunch.
        Host.server.stop();
        // The first activity is fully torn down, so only the quicklaunch instance can produce the
        // text checked next.
        first.pause().stop().destroy();
        // This is the package's launcher intent with quicklaunch set to true, as in the comment
        // above.
        Intent quick = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()).putExtra("quicklaunch", true);
        MainActivity local = Host.launch(quick).get();
        // The server is stopped at this point, so "Saved page" can only come from the copies kept
        // by the first run.
        assertTrue(Host.runUntil(30000, () -> shows(local, "Saved page")));

        // Later loads come from the server again.
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + page(1, "Main", 30, "", "Server page") + "</messages>");
        // The new pagedata is written before serving starts again, so any fetch from now on
        // returns "Server page".
        Host.serve(content);
        MainActivity later = Host.launch(Host.PARAMS).get();
        assertTrue(Host.runUntil(30000, () -> shows(later, "Server page")));
        assertNotNull(Host.server.await("pagedata.aspx", 0));

        // TEOS Manage closes the running player for good: the process ends, and no restart is set up.
        NoExit exits = NoExit.install();
        MainActivity stop = Host.launch(new Intent(Host.app(), MainActivity.class).putExtra("stopapp", true)).get();
        assertTrue(stop.isFinishing());
        assertEquals(Integer.valueOf(0), exits.statuses.get(0));
        // Runs three seconds so that any delayed scheduling of a restart would already have
        // happened before the alarm check.
        Host.run(3000);
        // A null next alarm means nothing was scheduled on the AlarmManager.
        assertNull(shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }
}
