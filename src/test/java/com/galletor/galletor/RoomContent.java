/*
 * Writes the content-folder files of a meeting-room presentation. These are a presentation with
 * data source 7 read from element/meetings.aspx, one page on the Main template, an empty font list
 * and the meetings feed. The appointment helpers render one appointment, with times either offset
 * in minutes from now or given as text; button renders a MeetingRoom element. The static block
 * sets the Host clock when the class loads, so it runs before any helper here formats a time.
 */
package com.galletor.galletor;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Content-folder files of a meeting-room presentation, shared by the meeting-room tests of J29-J32. */
final class RoomContent {
    /**
     * This is the service path prefix under which the presentation files are written.
     */
    static final String SERVICE = "services/presentationservice/";

    private RoomContent() {}

    static {
        Host.clock("12:00:00"); // the meetings are of today: keep them clear of midnight
    }

    /** A meeting-room presentation (datasource 7) with the given elements and organizer-only interaction. */
    static void meetingRoom(File content, String elements, String appointment) throws Exception {
        // InteractionBy="1" is the organizer-only interaction named in the comment above. The data
        // source's Url points at the meetings file written below.
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Room\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\" InteractionBy=\"1\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset>"
                + "<DataSources><DataSource Id=\"7\" Name=\"Room 7\" Type=\"Xml\" Url=\"http://localhost/element/meetings.aspx?id=7\" RefreshEvery=\"5\"/></DataSources>"
                + "<PageTemplate Name=\"Main\">" + elements + "</PageTemplate></Presentation>");
        // There is one page, page 1, lasting 5 seconds on the Main template, so the presentation
        // shows nothing but the room elements.
        Host.write(content, SERVICE + "pagedata.aspx", "<messages><message page_id=\"1\" playlistpage_id=\"1\" duration=\"5\" transition_effect_to_next=\"FadeOutIn\">"
                + "<template>Main</template></message></messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, "element/meetings.aspx", "<meetings>" + appointment + "</meetings>");
    }

    static String appointment(String organizer, int startMinutes, int endMinutes, String roomAvailable) {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        // Only HH:mm is kept, so the date is dropped. With the clock at 12:00, the offsets 60 and
        // 90 give "13:00" and "13:30"; offsets beyond about 720 minutes would wrap past midnight.
        return appointment(organizer, hm.format(new Date(now + startMinutes * 60000L)), hm.format(new Date(now + endMinutes * 60000L)), roomAvailable);
    }

    static String appointment(String organizer, String start, String end, String roomAvailable) {
        // roomAvailable becomes the status element. Subject, organizer email and started=false are
        // the same for every appointment.
        return "<appointment><subject>Planning</subject><organizer>" + organizer + "</organizer><organizeremail>ann@example.com</organizeremail>"
                + "<starttime>" + start + "</starttime><endtime>" + end + "</endtime><started>false</started><status>" + roomAvailable + "</status></appointment>";
    }

    static String button(int id, int type, String extra) {
        // Left is id*120, so buttons with different ids sit side by side; id 1 gives Left 120 and
        // ZIndex 1. extra is inserted as raw attributes, and an empty string leaves only a space
        // before "/>".
        return "<MeetingRoom Id=\"" + id + "\" Name=\"B" + id + "\" Left=\"" + (id * 120) + "\" Top=\"300\" Width=\"100\" Height=\"60\" ZIndex=\"" + id
                + "\" ButtonType=\"" + type + "\" Text=\"Button " + type + "\" " + extra + "/>";
    }
}
