/*
 * Checks a Help element: the elements named e_Help* start hidden, and each tap on the Help element
 * toggles them. While they are shown, a tap on one removable element hides only that one, and the
 * rest close after the 2 s inactivity time. The views are looked up by ids 200, 201 and 202 for
 * elements 1, 2 and 3.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J38: a Help element shows and hides the page's e_Help* elements. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void helpButtonShowsAndHidesTheHelpElements() throws Exception {
        File content = folder.getRoot();
        OrderTest.presentation(content, "<Help Id=\"1\" Name=\"HelpButton\" Left=\"10\" Top=\"10\" Width=\"100\" Height=\"100\" ZIndex=\"1\" "
                + "Text=\"Help\" Background=\"#3366FF\" Source=\"arrow.png\" Opacity=\"0.5\" Foreground=\"#FFFFFF\" FontSize=\"20\" CloseAfterInactivitySeconds=\"2\" IsRemovableByTouch=\"true\"/>"
                + "<TextBlock Id=\"2\" Name=\"e_HelpText\" Left=\"200\" Top=\"10\" Width=\"500\" Height=\"60\" ZIndex=\"2\" FontSize=\"30\" Text=\"Tap a room to book it\"/>"
                + "<Image Id=\"3\" Name=\"e_HelpArrow\" Left=\"200\" Top=\"100\" Width=\"100\" Height=\"100\" ZIndex=\"3\" Source=\"arrow.png\" Stretch=\"Fill\"/>");
        new File(content, "designer/upload/1").mkdirs();
        // The PNG is served at the path both the Help element and the arrow image load.
        Files.write(new File(content, "designer/upload/1/arrow.png").toPath(), PresentationTest.PNG);
        Host.serve(content);

        MainActivity activity = Host.launch(Host.PARAMS).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Waiting for view 202 as well ensures the arrow view exists before the lookups below.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Help") != null && activity.findViewById(202) != null));
        View help = activity.findViewById(200), text = activity.findViewById(201), arrow = activity.findViewById(202);
        // Opacity 0.5 times 255 is 127.5, and the expected alpha is 128.
        assertEquals(128, ((ImageView) help).getImageAlpha()); // its image half opaque
        // Help elements stay hidden until the button is tapped.
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, arrow.getVisibility());

        // A tap shows them, the next tap hides them.
        help.performClick();
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        help.performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.GONE, arrow.getVisibility());

        // Shown again: a tap on one (removable by touch) hides it; the rest go after 2 s.
        help.performClick();
        // IsRemovableByTouch is true, so a tap on a shown help element hides that element alone.
        text.performClick();
        assertEquals(View.GONE, text.getVisibility());
        assertEquals(View.VISIBLE, arrow.getVisibility());
        // CloseAfterInactivitySeconds is 2; waiting up to 4 s leaves room for the 20 ms looper
        // steps.
        assertTrue(Host.runUntil(4000, () -> arrow.getVisibility() == View.GONE));
    }
}
