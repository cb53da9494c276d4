package com.galletor.galletor;

import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J31: DeviceGroup/GetAutoCancelTime "N##M" sets the auto-cancel time and the check-in window the room status uses. */
@RunWith(RobolectricTestRunner.class)
public class AutoCancelTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void checkInWindowShowsTheCheckInStatus() throws Exception {
        File content = folder.getRoot();
        // A free room with a meeting in 3 minutes: only a check-in window of 5 minutes makes it "check in" (yellow).
        RoomContent.meetingRoom(content, RoomContent.button(1, 4, "StatusIsVisible=\"true\" ColorCheckin=\"#e6e600\""),
                RoomContent.appointment("Ann Lee", 3, 30, "true"));
        Host.write(content, "DeviceGroup/GetAutoCancelTime@id=42", "10##5");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.params(6, 1, 7, 7, 8, 42)).get();
        assertTrue(Host.runUntil(30000, () -> {
            View status = activity.findViewById(200);
            return status != null && status.getBackground() instanceof ColorDrawable && ((ColorDrawable) status.getBackground()).getColor() == 0xFFE6E600;
        }));
        // The meetings datasource is then asked with the auto-cancel time.
        assertTrue(Host.runUntil(10000, () -> Host.server.requests().stream().anyMatch(r -> r.path().equals("/element/meetings.aspx") && r.query().endsWith("autocancel=10"))));
    }
}
