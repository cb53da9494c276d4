package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;

/** J29: a card from a reader app's broadcast or the "smartfid" USB reader unlocks the buttons and starts the due meeting. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /** The formats NfcReceiver sends for UID A1B2C3D4: reversed hex, hex, dec, reversed dec, stripped forms, last three bytes. */
    static final String CARD = "d4 c3 b2 a1|a1 b2 c3 d4|2712847316|3569595041|||12825249";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String toast() {
        return ShadowToast.getLatestToast() == null ? "" : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void knownCardUnlocksTheButtonsAndStartsTheDueMeeting() throws Exception {
        File content = folder.getRoot();
        // A meeting that began 5 minutes ago and has not been started: the room shows occupied, extend is shown.
        RoomContent.meetingRoom(content, RoomContent.button(1, 4, "StatusIsVisible=\"true\"") + RoomContent.button(2, 1, ""), RoomContent.appointment("Ann Lee", -5, 30, "false"));
        Host.write(content, "User/GetNfcUser@nfcid=" + CARD, "{\"name\":\"Ann Lee\",\"user_type\":0,\"email\":\"ann@example.com\","
                + "\"user_officeaccesstoken\":\"\",\"user_officerefreshtoken\":\"\",\"user_id\":\"5\",\"user_calendartoken\":\"\"}");
        Host.serve(content);

        MainActivity activity = Host.launch(Host.params(6, 1, 7, 7, 8, 42)).get();
        assertTrue(Host.runUntil(30000, () -> activity.findViewById(201) != null && Boolean.TRUE.equals(activity.findViewById(201).getTag(R.id.button_disabled))));

        // An unknown card: no user, the buttons stay locked and no meeting is started.
        activity.sendBroadcast(new Intent(NfcReceiver.ACTION_TAG_DISCOVERED).putExtra("UID", "01020304"));
        assertTrue(Host.runUntil(5000, () -> toast().startsWith("Could not find a user")));
        assertNotNull(Host.server.await("User/GetNfcUser", 1000));
        assertNull(Host.server.await("startmeeting.aspx", 1000));
        assertEquals(Boolean.TRUE, activity.findViewById(201).getTag(R.id.button_disabled));
        // A press while locked asks for a card and leaves the button able to take the next press.
        activity.findViewById(201).performClick();
        assertTrue(Host.runUntil(2000, () -> toast().startsWith("Please scan your RFID tag")));
        assertTrue(activity.findViewById(201).isEnabled());

        // The known card typed by the USB reader, then Enter.
        KeyEvent[] keys = new KeyEvent[9];
        String typed = "A1B2C3D4";
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new KeyEvent(KeyEvent.ACTION_DOWN, i < 8 ? KeyEvent.keyCodeFromString("KEYCODE_" + typed.charAt(i)) : KeyEvent.KEYCODE_ENTER);
            shadowOf(keys[i]).setDevice(ShadowInputDevice.makeInputDeviceNamed("smartfid"));
            activity.onKeyDown(keys[i].getKeyCode(), keys[i]);
        }
        assertTrue(Host.runUntil(5000, () -> toast().equals("Welcome, Ann Lee")));
        assertNotNull(Host.server.await("element/startmeeting.aspx", 5000));
        assertTrue(Host.runUntil(2000, () -> Boolean.FALSE.equals(activity.findViewById(201).getTag(R.id.button_disabled))));

        // The same card from a reader app's broadcast.
        Meetings.UserName = "";
        activity.sendBroadcast(new Intent(NfcReceiver.ACTION_TAG_DISCOVERED).putExtra("UID", "A1B2C3D4"));
        assertTrue(Host.runUntil(5000, () -> Meetings.UserName.equals("Ann Lee")));
        assertTrue(Host.runUntil(5000, () -> Host.server.requests().stream().filter(r -> r.path().contains("startmeeting.aspx")).count() == 2));

        // With an optional NFC URL whose server is slow to answer, the scan does not hold up the screen.
        try (ServerSocket slow = new ServerSocket(0)) {
            NFCHandler.OptionalNfcUrl = "http://localhost:" + slow.getLocalPort() + "/card/";
            long before = System.currentTimeMillis();
            activity.sendBroadcast(new Intent(NfcReceiver.ACTION_TAG_DISCOVERED).putExtra("UID", "A1B2C3D4"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(System.currentTimeMillis() - before < 2000);
        } finally {
            NFCHandler.OptionalNfcUrl = "";
        }
    }
}
