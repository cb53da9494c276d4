/*
 * Drives the instant-booking flow of a meeting-room page from start to finish. It serves room Blue
 * with one meeting two hours ahead and four elements, then waits until the free status, the "Book
 * now" button and the room name are all present. It clicks the button and checks the booking
 * request, the confirmation toast, the switch to the busy status and the removal of the button.
 * Every wait polls through Host.runUntil with a timeout in milliseconds, and the server is stopped
 * after the test.
 */
package com.galletor.galletor;

import static com.galletor.galletor.MeetingRoomContent.at;
import static com.galletor.galletor.MeetingRoomContent.button;
import static com.galletor.galletor.MeetingRoomContent.element;
import static com.galletor.galletor.MeetingRoomContent.meeting;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.galletor.galletor.models.MeetingRoomSolution;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teos.TeosServer;

/** J26: instant booking (button 21) of a free room for DefaultMeetingDuration from now. */
@RunWith(RobolectricTestRunner.class)
public class InstantBookingTest {
    /**
     * A fresh content directory for each test, so files served by one test never leak into the
     * next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void booksTheFreeRoomFromNow() throws Exception {
        MeetingRoomContent.serve(folder.getRoot(), element(1, 4, 0, 0, "StatusIsVisible=\"1\" TextAvailable=\"Free\" TextOccupied=\"Busy\"")
                + element(2, 21, 0, 400, "Text=\"Book now\" DefaultMeetingDuration=\"45\" Opacity=\"0.5\"") + element(3, 13, 0, 200, "") + element(4, 11, 400, 200, ""), meeting("Review", "Bob Jones", 120, 180), "");
        View root = MeetingRoomContent.launch().findViewById(R.id.MainLayout);

        assertTrue(Host.runUntil(40000, () -> Host.text(root, "Free") != null && button("Book now") != null
                && !MeetingRoomSolution.get().MeetingRoomName1.isEmpty()));
        // Read just before the click. The end lies 45 minutes on, matching
        // DefaultMeetingDuration="45": at 12:00 they read "12:00" and "12:45".
        String start = at(0), end = at(45);
        button("Book now").performClick();
        assertFalse(MeetingRoomContent.toasted("Booking confirmed for \"Blue\"")); // the click does not wait for the server
        // await gives the matching request or null after 1000 ms, so the assertion below fails if
        // no booking reached the server.
        TeosServer.Request booking = Host.server.await("/element/createmeeting.aspx", 1000);
        assertNotNull(booking);
        // id=10 is room Blue's meetings datasource. The query itself is the failure message, so a
        // mismatch shows what was actually sent.
        assertTrue(booking.query(), booking.query().contains("id=10") && booking.query().contains("duration=45")
                && booking.query().contains("starttime=" + start) && booking.query().contains("endtime=" + end));
        assertTrue(Host.runUntil(10000, () -> MeetingRoomContent.toasted("Booking confirmed for \"Blue\"")));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "Busy") != null));
        assertNull(Host.text(root, "Free")); // J24: the new status text replaces the old one
        // The button's removal and the solid colour 0xE60000 are polled together because both
        // follow the status refresh, not the click.
        assertTrue(Host.runUntil(20000, () -> button("Book now") == null && MeetingRoomContent.hasColour(root, 0xE60000)));
        // Booked without a badge (empty organizer), the meeting still shows its subject and start.
        assertTrue(Host.runUntil(5000, () -> Host.text(root, "Blue") != null && Host.text(root, start) != null));
    }
}
