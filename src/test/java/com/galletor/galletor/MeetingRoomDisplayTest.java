/*
 * Checks that a meeting-room page shows its room, its running meeting, a check-in status, a sensor
 * value and a quarter-hour timeline of the day, and that tapping a free slot opens the booking
 * form. MeetingRoomContent.serve writes the elements, meetings and extra answers into a temporary
 * folder, and MeetingRoomContent.launch starts MainActivity against it. Each assertion polls the
 * view tree through Host until the expected text or colour appears.
 */
package com.galletor.galletor;

import static com.galletor.galletor.MeetingRoomContent.at;
import static com.galletor.galletor.MeetingRoomContent.element;
import static com.galletor.galletor.MeetingRoomContent.meeting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.galletor.galletor.roombookinginput.RoomBookingInput;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** J24: room name, current meeting, status in check-in, sensor value and the day's timeline; a free slot opens J27's form. */
@RunWith(RobolectricTestRunner.class)
public class MeetingRoomDisplayTest {
    /**
     * Gives each test a fresh, self-deleting directory for the served content.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        // Host.server is static and shared, so it is stopped after every test, pass or fail,
        // before the next test serves its own folder.
        Host.server.stop();
    }

    @Test
    public void showsTheRoomItsMeetingsAndItsStatus() throws Exception {
        // Times are relative to now: the running meeting began 10 minutes ago and ends in 50, and
        // the next one starts in 120. The booking limit below reads hours from the first two
        // characters of next and minutes from the fourth character on.
        String start = at(-10), end = at(50), next = at(120);
        // Element 6 carries the status texts that are asserted later; the final argument pair is
        // the answer given for DeviceGroup/GetAutoCancelTime.
        MeetingRoomContent.serve(folder.getRoot(), element(1, 8, 0, 0, "")
                        + element(2, 13, 0, 100, "") + element(3, 10, 0, 200, "") + element(4, 11, 0, 300, "") + element(5, 12, 400, 300, "")
                        + element(6, 4, 0, 400, "StatusIsVisible=\"1\" TextAvailable=\"Free\" TextOccupied=\"Busy\" TextCheckin=\"Check in\"")
                        + element(7, 17, 0, 500, "") + "<MeetingRoom Id=\"8\" Name=\"E8\" ButtonType=\"16\" Left=\"0\" Top=\"700\" Width=\"1900\" Height=\"160\" ZIndex=\"8\"/>",
                meeting("Planning", "Ann Smith", start, end) + meeting("Review", "Bob Jones", next, at(180)), "",
                "DeviceGroup/GetAutoCancelTime", "15##10");
        MainActivity activity = MeetingRoomContent.launch();
        View root = activity.findViewById(R.id.MainLayout);

        // Waits up to 40 s because these texts come from separate requests that finish at
        // different times.
        assertTrue(Host.runUntil(40000, () -> Host.text(root, "Blue") != null && Host.text(root, "Planning") != null
                && Host.text(root, "Check in") != null && Host.text(root, "21.5") != null));
        assertTrue(Host.text(root, "Ann Smith") != null && Host.text(root, start) != null && Host.text(root, end) != null);
        assertTrue(MeetingRoomContent.hasColour(root, 0xE6E600));
        // Shows that the status of the element with id 10 is polled through getstatus.aspx.
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/element/getstatus.aspx") && r.query().contains("id=10")));

        // The timeline: 96 quarter-hour slots; the running meeting's slots occupied, a free slot later on available.
        HorizontalScrollView timeline = null;
        // The loop keeps the last HorizontalScrollView found on the current page.
        for (View v : Host.views(PageCreator.get().CurrentShownPage)) if (v instanceof HorizontalScrollView) timeline = (HorizontalScrollView) v;
        List<View> slots = new ArrayList<>();
        ViewGroup line = (ViewGroup) timeline.getChildAt(0);
        // The last child and every TextView are skipped, so only slot views remain; 24 hours of 4
        // quarters give 96.
        for (int i = 0; i < line.getChildCount() - 1; i++) if (!(line.getChildAt(i) instanceof TextView)) slots.add(line.getChildAt(i));
        assertEquals(96, slots.size());
        // Thirty minutes from now lies inside the running meeting, which ends at +50, so that slot
        // must be occupied. Ninety minutes lies between that end and the next meeting at +120, so
        // that slot must be free.
        assertEquals(0xC6B694, colour(slots.get(slot(30))));
        assertEquals(0x97CA61, colour(slots.get(slot(90))));

        // A free slot opens the booking form (J27) at its start, for at most the minutes to the next meeting.
        slots.get(slot(90)).performClick();
        // Lets the click's handlers run before the form is inspected.
        Host.run(200);
        // Example: a slot starting 13:15 gives 53 * 15 = 795, and a next meeting at "14:30" gives
        // 870 − 795 = 75 minutes.
        int slotStart = slot(90) * 15, maxMinutes = Integer.parseInt(next.substring(0, 2)) * 60 + Integer.parseInt(next.substring(3)) - slotStart;
        assertTrue(RoomBookingInput.isOpen());
        assertNotNull(Host.text(root, String.format("Start time: %02d:%02d", slotStart / 60, slotStart % 60)));
        assertNotNull(Host.text(root, maxMinutes + " min"));
        // A 180-minute choice would run past the next meeting.
        assertNull(Host.text(root, "180 min"));
    }

    /**
     * Maps a time offset to its quarter-hour index within the day. For example, 13:47 gives (13 *
     * 60 + 47) / 15 = 827 / 15 = 55.
     */
    private static int slot(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        return (c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)) / 15;
    }

    private static int colour(View v) {
        // Masking drops the alpha byte, so the colour compares as 0xRRGGBB.
        return ((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF;
    }
}
