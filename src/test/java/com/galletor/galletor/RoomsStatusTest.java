package com.galletor.galletor;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

/** J33: RoomsStatus lists the rooms of DeviceGroup/GetMeetingRoomMeetings as a list and a grid, coloured free, soon and occupied. */
@RunWith(RobolectricTestRunner.class)
public class RoomsStatusTest {
    static final int FREE = 0xFF97CA60, SOON = 0xFFFFCA45, OCCUPIED = 0xFFA0A0A0;

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String room(String name, int startMinutes, int endMinutes, String extra) {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        return "<room><name>" + name + "</name><capacity>8</capacity><subject1>Review</subject1><organizer1>Ann Lee</organizer1><start1>"
                + hm.format(new Date(now + startMinutes * 60000L)) + "</start1><end1>" + hm.format(new Date(now + endMinutes * 60000L)) + "</end1>" + extra + "</room>";
    }

    /** The colour behind each shown text naming the room: the nearest view with a plain, not transparent colour (one per list row, one per grid cell). */
    static List<Integer> colours(View root, String room) {
        List<Integer> colours = new ArrayList<>();
        for (View v : Host.views(root)) {
            if (!(v instanceof TextView) || !v.isShown() || !((TextView) v).getText().toString().equals(room)) continue;
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.getBackground() instanceof ColorDrawable && ((ColorDrawable) p.getBackground()).getColor() != Color.TRANSPARENT) {
                    colours.add(((ColorDrawable) p.getBackground()).getColor());
                    break;
                }
            }
        }
        return colours;
    }

    @Test
    public void roomsAreListedAndColouredInListAndGrid() throws Exception {
        File content = folder.getRoot();
        Host.write(content, RoomContent.SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Rooms\" Width=\"1920\" Height=\"1080\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<RoomsStatus Id=\"1\" Name=\"List\" Left=\"0\" Top=\"0\" Width=\"1080\" Height=\"585\" ZIndex=\"1\" ListType=\"0\"/>"
                + "<RoomsStatus Id=\"2\" Name=\"Grid\" Left=\"0\" Top=\"590\" Width=\"1440\" Height=\"480\" ZIndex=\"2\" ListType=\"1\"/>"
                + "</PageTemplate></Presentation>");
        Host.write(content, RoomContent.SERVICE + "pagedata.aspx", "<messages><message page_id=\"1\" playlistpage_id=\"1\" duration=\"5\" transition_effect_to_next=\"FadeOutIn\">"
                + "<template>Main</template></message></messages>");
        Host.write(content, RoomContent.SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        // Free until a meeting in 2 hours; a meeting in 3 minutes (orange: in the list within 5 minutes, in the grid
        // within the room's check-in window); a meeting under way.
        Host.write(content, "DeviceGroup/GetMeetingRoomMeetings@id=12", "<rooms>" + room("Amber", 120, 150, "") + room("Birch", 3, 30,
                "<allowedCheckinTime>5</allowedCheckinTime><autoCancelTime>10</autoCancelTime>") + room("Cedar", -10, 20, "") + "</rooms>");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.params(39, 12, 40, 5)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // List then grid; the first round may be built while the rooms are still loading.
        boolean ok = Host.runUntil(40000, () -> colours(root, "Amber").equals(List.of(FREE, FREE))
                && colours(root, "Birch").equals(List.of(SOON, SOON)) && colours(root, "Cedar").equals(List.of(OCCUPIED, OCCUPIED)));
        assertTrue(colours(root, "Amber") + " " + colours(root, "Birch") + " " + colours(root, "Cedar"), ok);
    }
}
