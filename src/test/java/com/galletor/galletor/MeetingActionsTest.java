/*
 * Exercises the check-in, extend and stop buttons on room Blue, whose first meeting began five
 * minutes ago and ends in 40, with a second meeting two hours ahead. Each click is followed by
 * polling for its toast and the changed page. Start and stop must also appear among the recorded
 * ExecuteGroupCommand requests, with commandid 20 and 19. An extra file answers GetAutoCancelTime
 * with "15##10".
 */
package com.galletor.galletor;

import static com.galletor.galletor.MeetingRoomContent.at;
import static com.galletor.galletor.MeetingRoomContent.button;
import static com.galletor.galletor.MeetingRoomContent.element;
import static com.galletor.galletor.MeetingRoomContent.meeting;
import static com.galletor.galletor.MeetingRoomContent.toasted;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: check in (start), extend and stop the running meeting with buttons 0, 1 and 3. */
@RunWith(RobolectricTestRunner.class)
public class MeetingActionsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void startExtendAndStopTheMeeting() throws Exception {
        // Both are taken before serving, so they match the served end time. Extending moves it 15
        // minutes on: at 12:00 these read "12:40" and "12:55".
        String end = at(40), extended = at(55);
        MeetingRoomContent.serve(folder.getRoot(), element(1, 4, 0, 0, "StatusIsVisible=\"1\" TextAvailable=\"Free\" TextOccupied=\"Busy\" TextCheckin=\"Check in\"")
                        + element(2, 13, 0, 100, "") + element(3, 12, 0, 200, "")
                        + element(4, 0, 0, 400, "Text=\"Start\"") + element(5, 1, 400, 400, "Text=\"Extend\"") + element(6, 3, 800, 400, "Text=\"Stop\""),
                meeting("Planning", "Ann Smith", at(-5), end) + meeting("Review", "Bob Jones", 120, 180), "",
                "DeviceGroup/GetAutoCancelTime", "15##10");
        View root = MeetingRoomContent.launch().findViewById(R.id.MainLayout);

        // The check-in status text must be up before Start is clicked.
        assertTrue(Host.runUntil(40000, () -> Host.text(root, "Check in") != null && button("Start") != null));
        button("Start").performClick();
        assertTrue(Host.runUntil(20000, () -> toasted("Meeting successfully started") && Host.text(root, "Busy") != null && button("Extend") != null));
        // requests() holds every request recorded so far, so anyMatch finds the start command
        // among them.
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/DeviceGroup/ExecuteGroupCommand") && r.query().contains("commandid=20")));

        // The original end time shows first, so the change after Extend can be observed.
        assertTrue(Host.text(root, end) != null);
        button("Extend").performClick();
        assertTrue(Host.runUntil(20000, () -> toasted("Meeting successfully extended") && Host.text(root, extended) != null));

        button("Stop").performClick();
        // After Stop the room turns free and the later meeting "Review" is shown.
        assertTrue(Host.runUntil(20000, () -> toasted("Meeting successfully closed") && Host.text(root, "Free") != null && Host.text(root, "Review") != null));
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/DeviceGroup/ExecuteGroupCommand") && r.query().contains("commandid=19")));
    }
}
