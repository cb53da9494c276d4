package com.galletor.galletor;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * Content for the meeting-room tests (J24-J28): a 1920x1080 meeting-room presentation of one page
 * with the given MeetingRoom elements; room Blue (meetings datasource 10, device 5) and room Green
 * (datasource 11), seeded for the stand-in (teos.MeetingRooms) with meetings relative to now.
 */
final class MeetingRoomContent {
    private MeetingRoomContent() {}

    static {
        Host.clock("12:00:00"); // the meetings are of today: keep them clear of midnight
    }

    /** HH:mm of now (whole minute) plus the given minutes. */
    static String at(int minutesFromNow) {
        return LocalTime.now().plusMinutes(minutesFromNow).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    static String meeting(String subject, String organizer, int from, int to) {
        return meeting(subject, organizer, at(from), at(to));
    }

    static String meeting(String subject, String organizer, String from, String to) {
        return "<appointment><subject>" + subject + "</subject><organizer>" + organizer + "</organizer><organizeremail>"
                + organizer.split(" ")[0].toLowerCase() + "@example.com</organizeremail><starttime>" + from
                + "</starttime><endtime>" + to + "</endtime></appointment>";
    }

    static String element(int id, int buttonType, int left, int top, String attributes) {
        return "<MeetingRoom Id=\"" + id + "\" Name=\"E" + id + "\" ButtonType=\"" + buttonType + "\" Left=\"" + left + "\" Top=\"" + top
                + "\" Width=\"300\" Height=\"60\" ZIndex=\"" + id + "\" FontSize=\"30\" Foreground=\"#000000\" " + attributes + "/>";
    }

    /** Writes the presentation, both rooms and the given extra files (path, text, ...), and starts the stand-in. */
    static void serve(File content, String elements, String blueMeetings, String greenMeetings, String... files) throws IOException {
        String service = "services/presentationservice/";
        Host.write(content, service + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Room\" Width=\"1920\" Height=\"1080\" RefreshEvery=\"60\" RoomBookingType=\"1\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset>"
                + "<DataSource Id=\"10\" Name=\"Blue\" Type=\"Xml\" Url=\"http://localhost/element/meetings.aspx?id=10\" RefreshEvery=\"2\"/>"
                + "<DataSource Id=\"11\" Name=\"Green\" Type=\"Xml\" Url=\"http://localhost/element/meetings.aspx?id=11\" RefreshEvery=\"2\"/>"
                + "<PageTemplate Name=\"Main\">" + elements + "</PageTemplate></Presentation>");
        Host.write(content, service + "pagedata.aspx", "<messages><message page_id=\"1\" playlistpage_id=\"1\" duration=\"3\" "
                + "transition_effect_to_next=\"\"><template>Main</template></message></messages>");
        Host.write(content, service + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, "meetingrooms/10.xml", "<meetingroom name=\"Blue\" capacity=\"8\" deviceid=\"5\" temperature=\"21.5\" "
                + "humidity=\"40\" co2=\"600\">" + blueMeetings + "</meetingroom>");
        Host.write(content, "meetingrooms/11.xml", "<meetingroom name=\"Green\" capacity=\"4\" deviceid=\"6\" traveltime=\"3\">"
                + greenMeetings + "</meetingroom>");
        for (int i = 0; i + 1 < files.length; i += 2) Host.write(content, files[i], files[i + 1]);
        Host.serve(content);
    }

    /** MainActivity provisioned as the meeting-room player of room Blue (datasource 10, device 5). */
    static MainActivity launch() {
        return Host.launch(Host.params(6, 1, 7, 10, 8, 5)).get();
    }

    /** The button whose label shows the given text on the shown page, or null. */
    static ImageView button(String label) {
        ViewGroup page = PageCreator.get().CurrentShownPage;
        TextView text = Host.text(page, label);
        for (int i = 0; text != null && i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            if (v instanceof ImageView && v.isShown() && v.getLeft() == text.getLeft() && v.getTop() == text.getTop()) return (ImageView) v;
        }
        return null;
    }

    /** The shown view of this class under the main layout whose text or hint is the given one, or null. */
    static <T extends TextView> T field(View root, Class<T> type, String textOrHint) {
        for (View v : Host.views(root)) {
            if (type.isInstance(v) && v.isShown() && (textOrHint.equals(((TextView) v).getText().toString())
                    || textOrHint.equals(String.valueOf(((TextView) v).getHint())))) return type.cast(v);
        }
        return null;
    }

    /** Whether a shown view of the page has this solid colour (RGB). */
    static boolean hasColour(View root, int rgb) {
        for (View v : Host.views(root)) {
            if (v.isShown() && v.getBackground() instanceof ColorDrawable && (((ColorDrawable) v.getBackground()).getColor() & 0xFFFFFF) == rgb) return true;
        }
        return false;
    }

    static boolean toasted(String text) {
        return ShadowToast.showedCustomToast(text, R.id.text);
    }
}
