/*
 * Drives the find-other-room flow against meeting-room content served by MeetingRoomContent. A
 * button element opens a list of other rooms, including Maple (id 33), which is served only as a
 * meetingroom file and not as one of the presentation's datasources. The test checks that the list
 * shows availability and that availability is requested with id=11. It then books Maple through
 * the form and checks the createmeeting query and the confirmation toast.
 */
package com.galletor.galletor;

import static com.galletor.galletor.MeetingRoomContent.at;
import static com.galletor.galletor.MeetingRoomContent.button;
import static com.galletor.galletor.MeetingRoomContent.element;
import static com.galletor.galletor.MeetingRoomContent.field;
import static com.galletor.galletor.MeetingRoomContent.meeting;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galletor.galletor.roombookinginput.RoomBookingInput;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teos.TeosServer;

/** J28: find another room (button 5): the other rooms with their availability, and Book opens the form for one. */
@RunWith(RobolectricTestRunner.class)
public class FindOtherRoomTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void listsTheOtherRoomsAndBooksOne() throws Exception {
        // free and end are the times the booking query must carry as starttime and endtime; the
        // Sync meeting served below ends at free.
        String free = at(20), end = at(35);
        MeetingRoomContent.serve(folder.getRoot(), element(1, 5, 0, 400, "Text=\"Other rooms\" OverlayBgColor=\"\""),
                meeting("Review", "Bob Jones", 120, 180), meeting("Sync", "Cara Lee", at(-30), free),
                // a room that is not one of the presentation's datasources
                "meetingrooms/33.xml", "<meetingroom name=\"Maple\" capacity=\"6\">" + meeting("Sync", "Cara Lee", at(-30), free) + "</meetingroom>");
        // The wait allows 40 s because the room content and the button element must both be loaded
        // first.
        View root = MeetingRoomContent.launch().findViewById(R.id.MainLayout);
        assertTrue(Host.runUntil(40000, () -> button("Other rooms") != null));

        // The click opens the other-rooms list; the wait below ends once any Book button is shown.
        button("Other rooms").performClick();
        assertTrue(Host.runUntil(10000, () -> field(root, Button.class, "Book") != null));
        assertTrue(Host.text(root, "Green") != null && Host.text(root, free) != null && Host.text(root, "3 min.") != null);
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/element/availability.aspx") && r.query().contains("id=11")));

        // A room's name and its Book button share a parent row, so the search is narrowed to
        // Maple's row.
        View maple = (View) Host.text(root, "Maple").getParent();
        assertTrue(Host.runUntil(10000, () -> field(maple, Button.class, "Book") != null));
        field(maple, Button.class, "Book").performClick();
        // Lets the main looper handle the click before the form is checked.
        Host.run(200);
        assertTrue(RoomBookingInput.isOpen() && Host.text(root, "Start time: " + free) != null);
        field(root, EditText.class, "Organizer").setText("Dan");
        field(root, Button.class, "Book").performClick();
        TeosServer.Request booking = Host.server.await("/element/createmeeting.aspx", 10000);
        assertNotNull(booking);
        // The assertion message is the whole query, so a failure shows which part is missing.
        assertTrue(booking.query(), booking.query().contains("id=33") && booking.query().contains("cname=Dan")
                && booking.query().contains("starttime=" + free) && booking.query().contains("endtime=" + end));
        assertTrue(Host.runUntil(10000, () -> MeetingRoomContent.toasted("Booking confirmed for \"Maple\"")));
    }
}
