package com.galletor.galletor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.Display;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;

import java.util.List;

import teos.SonyBravia;
import teos.TeosServer;

/**
 * J51 on a Bravia meeting display: a signal on HDMI 2 is switched to with setPlayContent after the
 * inputs and the playing content are read over JSON-RPC; provisioned again as a signage display, a
 * signal appearing on HDMI 3 is switched to as well. J49's power-state report runs in the same Bravia
 * poll: the display going off posts SetPowerStateForDevice.
 */
@RunWith(RobolectricTestRunner.class)
public class SonyBraviaTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static boolean requested(TeosServer server, String path, String query) {
        return server.requests().stream().anyMatch(r -> r.path().equals(path) && String.valueOf(r.query()).equals(query));
    }

    @Test
    public void switchesToTheActiveHdmiInputAndReportsThePowerState() throws Exception {
        ShadowBuild.setModel("BRAVIA 4K VH2");
        SonyBravia display = SonyBravia.display().input("extInput:hdmi?port=1", false).input("extInput:hdmi?port=2", true);
        TeosServer server = Host.serve(folder.getRoot());
        // Meeting-end alerts 15 and 5 minutes before the end make this a meeting display.
        Host.launch(Host.params(8, 42, 36, 15, 37, 5));

        assertTrue(Host.runUntil(10000, () -> requested(server, "/Device/SetPowerStateForDevice", "deviceId=42&powerState=1")));
        assertTrue(Host.runUntil(30000, () -> display.playing().equals("extInput:hdmi?port=2")));
        assertTrue(display.calls().contains("avContent getCurrentExternalInputsStatus []"));
        assertTrue(display.calls().contains("avContent getPlayingContentInfo []"));
        assertTrue(display.calls().contains("avContent setPlayContent [{\"uri\": \"extInput:hdmi?port=2\"}]"));
        assertNotNull(server.await("/Device/ExecuteCommand", 5000));
        assertTrue(requested(server, "/Device/ExecuteCommand", "id=42&commandid=20"));

        // Provisioned again as a signage display (no meeting-end alerts) while its service runs: the
        // signal moves from HDMI 2 to HDMI 3, and the player switches to HDMI 3.
        ShadowBuild.setModel("BRAVIA 4K UR3");
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(Host.app(), BackgroundService.class);
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(service));
        Host.launch(Host.params(8, 42));
        display.input("extInput:hdmi?port=2", false).input("extInput:hdmi?port=3", true);
        assertTrue(Host.runUntil(30000, () -> display.playing().equals("extInput:hdmi?port=3")));

        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        assertTrue(Host.runUntil(10000, () -> requested(server, "/Device/SetPowerStateForDevice", "deviceId=42&powerState=0")));
    }
}
