/*
 * Drives a remote-control presentation. remotecontrol.aspx gives three templates, for the room, a
 * device and an actuator. Device/GetRemoteControlInfo gives the room "Room A" with device
 * Projector (id 11) and actuator Dimmer (id 21, value 40). The test moves between pages by
 * clicking labels and checks each command request the server received. It ends with a quicklaunch
 * restart in the same process, which must not duplicate the device grid.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** J41: room control templates and room info; the buttons, the source spinner and the slider send their commands. */
@RunWith(RobolectricTestRunner.class)
public class RoomControlTest {
    static final String SERVICE = "services/presentationservice/";

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String control(int id, String name, int type, int command, String text) {
        // Left is id*10 on a fixed row at Top 600. For example, control(5, "bMute", 0, 9, "Mute")
        // gives Left 50, type 0 and command 9.
        return "<RemoteControl Id=\"" + id + "\" Name=\"" + name + "\" Left=\"" + (id * 10) + "\" Top=\"600\" Width=\"200\" Height=\"80\" ZIndex=\"2\""
                + " RemoteControlType=\"" + type + "\" ButtonCommand=\"" + command + "\" Text=\"" + text + "\" FontSize=\"30\" Foreground=\"#000000\"/>";
    }

    static String label(int id, String name) {
        return "<TextBlock Id=\"" + id + "\" Name=\"" + name + "\" Left=\"10\" Top=\"10\" Width=\"600\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>";
    }

    /** Clicks the view under a label: a button's image, or a device cell of the grid. */
    static void click(String text) {
        // Waits for the label first, and fails with the label text as the message if it never
        // appears.
        assertTrue(text, Host.runUntil(10000, () -> Host.text(MainActivity.MainLayout, text) != null));
        TextView t = Host.text(MainActivity.MainLayout, text);
        ViewGroup g = (ViewGroup) t.getParent();
        (g.indexOfChild(t) > 0 ? g.getChildAt(g.indexOfChild(t) - 1) : g).performClick();
    }

    static void assertSent(String request) {
        // The path plus "?" plus the query must match exactly, so parameter order and the empty
        // commandvalue are part of the check.
        assertTrue(request, Host.runUntil(10000, () -> Host.server.requests().stream().anyMatch(r -> (r.path() + "?" + r.query()).equals(request))));
    }

    static <T extends View> T find(Class<T> type) {
        // Hidden views left from earlier pages are skipped, and the first shown match in the order
        // of Host.views is returned.
        for (View v : Host.views(MainActivity.MainLayout)) if (type.isInstance(v) && v.isShown()) return type.cast(v);
        return null;
    }

    static int top(String device) {
        // This reads the top margin of the label's parent, the grid cell, whose layout params must
        // be MarginLayoutParams.
        return ((ViewGroup.MarginLayoutParams) ((View) Host.text(MainActivity.MainLayout, device).getParent()).getLayoutParams()).topMargin;
    }

    @Test
    public void roomDevicesAndTheirCommands() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"Room\" Width=\"1920\" Height=\"1080\" RefreshEvery=\"60\""
                + " IsRemoteControl=\"1\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset></Presentation>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.write(content, SERVICE + "remotecontrol.aspx", "<PageTemplates>"
                + "<PageTemplate Name=\"Room\" RemoteControlType=\"roomcontrol\">" + label(1, "eRoomName")
                + "<RemoteControl Id=\"2\" Name=\"Grid\" Left=\"10\" Top=\"100\" Width=\"200\" Height=\"400\" ZIndex=\"1\" RemoteControlType=\"1\"/>"
                + control(3, "bAllOff", 0, 3, "All off").replace("/>", " Opacity=\"0.5\"/>") + "</PageTemplate>"
                + "<PageTemplate Name=\"Device\" RemoteControlType=\"devicecontrol\">" + label(4, "eLabelDeviceName")
                + control(5, "bMute", 0, 9, "Mute") + control(6, "sSource", 0, 2, "") + control(7, "bBack", 2, 0, "Back") + "</PageTemplate>"
                + "<PageTemplate Name=\"Actuator\" RemoteControlType=\"actuatorcontrol\">" + label(8, "eLabelDeviceName")
                + "<RemoteControl Id=\"9\" Name=\"Slider\" Left=\"10\" Top=\"300\" Width=\"800\" Height=\"80\" ZIndex=\"2\" RemoteControlType=\"3\"/>"
                + control(10, "bUp", 0, 7, "Brighter") + "</PageTemplate></PageTemplates>");
        Host.write(content, "Device/GetRemoteControlInfo@deviceid=42", "<RemoteControlInfo><Room><Id>5</Id><Name>Room A</Name><HasLights>True</HasLights></Room>"
                + "<Devices><Device><Id>11</Id><Name>Projector</Name><Type>Display</Type></Device></Devices>"
                + "<Actuators><Actuator><Id>21</Id><Name>Dimmer</Name><Type>LightsDim</Type><ValueCurrent>40</ValueCurrent></Actuator></Actuators></RemoteControlInfo>");
        Host.serve(content);
        // Device 42 is the id under which the GetRemoteControlInfo file above is served.
        Host.launch(Host.params(8, 42));

        // The room page: its name, the device grid, a command to every device of the room.
        assertTrue(Host.runUntil(40000, () -> Host.text(MainActivity.MainLayout, "Room A") != null));
        assertNotNull(Host.text(MainActivity.MainLayout, "Dimmer"));
        // A grid one icon wide puts each device in a row of its own.
        assertTrue(top("Dimmer") > top("Projector"));
        click("All off");
        // The command goes to device 11 with commandid 14, not the element's ButtonCommand 3; the
        // request is checked exactly as the server received it.
        assertSent("/Device/ExecuteCommand?id=11&commandid=14&commandvalue=");

        // A device's page: a button, and the source spinner picked by a touch.
        click("Projector");
        // instanceof also rules out null, so this waits until the device page's label and its
        // spinner are both shown.
        assertTrue(Host.runUntil(10000, () -> Host.text(MainActivity.MainLayout, "Projector") instanceof TextView
                && find(Spinner.class) != null));
        click("Mute");
        assertSent("/Device/ExecuteCommand?id=11&commandid=23&commandvalue=");
        Spinner spinner = find(Spinner.class);
        // A touch at (5, 5) comes before the selection, so the pick counts as made by touch.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as Android: selected at layout, with its view
        spinner.setSelection(1);
        // Picking index 1 must send commandid 3 for device 11.
        assertSent("/Device/ExecuteCommand?id=11&commandid=3&commandvalue=");

        // Back to the room, then the dimmer's slider moved from 40 to 70.
        click("Back");
        click("Dimmer");
        assertTrue(Host.runUntil(10000, () -> find(SeekBar.class) != null));
        SeekBar slider = find(SeekBar.class);
        assertEquals(40, slider.getProgress());
        slider.setProgress(70);
        // setProgress alone sends nothing here. The listener's onStopTrackingTouch is called by
        // hand, as lifting a finger would, and the value then goes out as 70.0.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        assertSent("/Actuator/ExecuteCommand?actuatorid=21&commandid=33&commandvalue=70.0");
        // The "+10" button on the dimmer goes to the actuator as its value.
        click("Brighter");
        // The button's value of 10 is sent as commandvalue 10.0 with commandid 0.
        assertSent("/Actuator/ExecuteCommand?actuatorid=21&commandid=0&commandvalue=10.0");

        // Started again in the same process, as the quicklaunch after a cast does: each device shows once.
        Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()).putExtra("quicklaunch", true));
        assertTrue(Host.runUntil(40000, () -> Host.text(MainActivity.MainLayout, "Projector") != null));
        // Exactly one shown TextView reading "Projector" means the restart did not add the device
        // to the grid a second time.
        assertEquals(1, Host.views(MainActivity.MainLayout).stream().filter(v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals("Projector")).count());
    }
}
