/*
 * Serves a meeting room with a meeting organized by Bob Jones and a New booking button, then fills
 * and submits the booking form the way a user would. The request to createmeeting.aspx must carry
 * the room id, the chosen organizer's name and email, the subject, the 30 minute duration and the
 * start time read before the click. After the confirmation toast, the form must be closed, the new
 * meeting must be shown and no meeting room overlay may be flagged as shown.
 */
package com.galletor.galletor;

import static com.galletor.galletor.MeetingRoomContent.at;
import static com.galletor.galletor.MeetingRoomContent.button;
import static com.galletor.galletor.MeetingRoomContent.element;
import static com.galletor.galletor.MeetingRoomContent.field;
import static com.galletor.galletor.MeetingRoomContent.meeting;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galletor.galletor.roombookinginput.RoomBookingInput;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import teos.TeosServer;

/** J27: the booking form from "new booking" (button 2): organizer search, subject, duration, submit. */
@RunWith(RobolectricTestRunner.class)
public class BookingFormTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void booksWithAnOrganizerFoundInTheSearch() throws Exception {
        MeetingRoomContent.serve(folder.getRoot(), element(1, 13, 0, 0, "") + element(2, 2, 0, 400, "Text=\"New booking\""),
                meeting("Review", "Bob Jones", 120, 180), "");
        View root = MeetingRoomContent.launch().findViewById(R.id.MainLayout);
        // Waits for both the loaded meeting and the button before anything is clicked.
        assertTrue(Host.runUntil(40000, () -> Host.text(root, "Review") != null && button("New booking") != null));

        // The expected starttime value is taken right before the click that opens the form.
        String start = at(0);
        button("New booking").performClick();
        // A short looper run lets the form open before it is checked.
        Host.run(200);
        assertTrue(RoomBookingInput.isOpen());
        // The organizers known to the player (here from the room's meetings) are searched by name.
        field(root, EditText.class, "Organizer").setText("bob");
        assertTrue(Host.runUntil(5000, () -> Host.text(root, "Bob Jones (bob@example.com)") != null));
        Host.text(root, "Bob Jones (bob@example.com)").performClick();
        field(root, EditText.class, "Subject").setText("Design");
        field(root, TextView.class, "30 min").performClick();
        field(root, Button.class, "Book").performClick();

        TeosServer.Request booking = Host.server.await("/element/createmeeting.aspx", 10000);
        assertNotNull(booking);
        // cname is matched as Bob+Jones because the query is form-encoded, where a space becomes a
        // plus.
        assertTrue(booking.query(), booking.query().contains("id=10") && booking.query().contains("cname=Bob+Jones")
                && booking.query().contains("email=bob@example.com") && booking.query().contains("mname=Design")
                && booking.query().contains("duration=30") && booking.query().contains("starttime=" + start));
        assertTrue(Host.runUntil(10000, () -> MeetingRoomContent.toasted("Booking confirmed for \"Blue\"") && !RoomBookingInput.isOpen()));
        assertTrue(Host.runUntil(20000, () -> Host.text(root, "Design") != null));
        // Booking through the form must not leave a meeting room overlay flagged as shown.
        assertFalse(PageCreator.get().MeetingRoomOverlayIsShown);
    }
}
