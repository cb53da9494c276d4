/*
 * Drives the room status LEDs on three kinds of hardware, chosen by the build brand, model or
 * manufacturer. A LED service on TCP 5000 gets a binary command, a light peer on port 8080 gets
 * token and light requests, and a serial port opens and closes around each status. Each test
 * serves a meeting room whose button uses LEDs, with an appointment.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import android_serialport_api.SerialPort;
import android_serialport_api.UartSend;
import peers.PhilipsLedService;
import teos.LoopbackPeer;

/** J34: the room status colour reaches the status LEDs; here those of a Philips room tablet (LED service on TCP 5000). */
@RunWith(RobolectricTestRunner.class)
public class StatusLedTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only the test that uses a peer sets it, hence the null checks in stop.
     */
    private PhilipsLedService leds;
    private LoopbackPeer iadea;

    @After
    public void stop() throws Exception {
        Host.server.stop();
        if (leds != null) leds.close();
        if (iadea != null) iadea.stop();
    }

    @Test
    public void occupiedRoomTurnsTheLedsRed() throws Exception {
        // Brand and model are static fields, set by reflection so the player takes the LED service
        // path.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "Philips");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "10BDL4151T");
        leds = new PhilipsLedService(5000);
        File content = folder.getRoot();
        RoomContent.meetingRoom(content, RoomContent.button(1, 4, "UseLeds=\"true\" ColorOccupied=\"#e60000\""),
                RoomContent.appointment("Ann Lee", -10, 30, "false"));
        Host.serve(content);

        Host.launch(Host.params(6, 1, 7, 7, 8, 42));
        assertTrue(Host.runUntil(30000, () -> !leds.commands().isEmpty()));
        // slot 9, chip 1, register 0, 0xf3, on, red 0xe6, green 0, blue 0, checksum
        assertArrayEquals(new byte[] {9, 1, 0, (byte) 0xf3, 1, (byte) 0xe6, 0, 0, (byte) (0xff ^ 0x04 ^ 1 ^ 0xe6)}, leds.commands().get(0));
    }

    @Test
    public void iadeaSetsFrameAndFrontLights() throws Exception {
        ShadowBuild.setManufacturer("IAdea");
        // Each colour takes a fresh token; the light answers 200 with no body.
        iadea = LoopbackPeer.start(8080).answer("/v2/oauth2/token", "{\"access_token\":\"t1\",\"expiresIn\":\"3600\"}").answer("/v2/hardware/light", "");
        File content = folder.getRoot();
        RoomContent.meetingRoom(content, RoomContent.button(1, 4, "UseLeds=\"true\""), RoomContent.appointment("Ann Lee", -10, 30, "false"));
        Host.serve(content);

        Host.launch(Host.params(6, 1, 7, 7, 8, 42));
        assertTrue(Host.runUntil(30000, () -> {
            List<String> calls = iadea.requests();
            long lights = calls.stream().filter("POST /v2/hardware/light"::equals).count();
            // Each token request is followed by two light posts, so with t tokens the lights must
            // number 2t. One token with two lights passes, while one token with one light does
            // not.
            return lights > 0 && lights == 2 * (calls.size() - lights);
        }));
    }

    @Test
    public void appcLampBarClosesItsSerialPortAfterEachStatus() throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "APPC-10SLB");
        File content = folder.getRoot();
        RoomContent.meetingRoom(content, RoomContent.button(1, 4, "UseLeds=\"true\""), RoomContent.appointment("Ann Lee", -10, 30, "false"));
        Host.serve(content);

        Host.launch(Host.params(6, 1, 7, 7, 8, 42));
        assertTrue(Host.runUntil(30000, () -> UartSend.SENT.stream().anyMatch(s -> s.contains(" rgb "))));
        // The status is shown again at each meetings reload (every 5 s); the start's all-off port too is closed.
        int opened = SerialPort.OPENED.size();
        // At least two more opens show the status was sent again, and equal open and close counts
        // show that every port opened was closed.
        assertTrue(Host.runUntil(20000, () -> SerialPort.OPENED.size() > opened + 1 && SerialPort.OPENED.size() == SerialPort.CLOSED.size()));
    }
}
