package com.galletor.galletor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;

import teos.LoopbackPeer;
import teos.SonyBravia;

/**
 * J50 on a Bravia: a Mirroring element shows TEOS Connect's connectivity data, and the end of a
 * TEOS Connect cast brings the stopped player back with a quick launch; after a session held
 * during an HDMI signal, the signal's end brings TEOS Connect forward.
 */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    static final String SERVICE = PresentationTest.SERVICE;

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    LoopbackPeer teosConnect;

    @After
    public void stop() {
        Host.server.stop();
        teosConnect.stop();
    }

    @Test
    public void showsConnectivityDataAndReturnsAfterACast() throws Exception {
        ShadowBuild.setModel("BRAVIA 4K VH2");
        teosConnect = LoopbackPeer.start(9020).answer("/getstate", "receiving_cast")
                .answer("/get_connectivity_data", "on,Guest network,Share to Room 7,Code 4711");
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\">"
                + "<TextBlock Id=\"2\" Name=\"Title\" Left=\"50\" Top=\"100\" Width=\"500\" Height=\"60\" ZIndex=\"1\" FontSize=\"30\" Foreground=\"#000000\"/>"
                + "<Mirroring Id=\"3\" Name=\"Cast\" Left=\"50\" Top=\"300\" Width=\"500\" Height=\"60\" ZIndex=\"2\" FontSize=\"30\" Foreground=\"#000000\" MirroringType=\"0\"/>"
                + "<Mirroring Id=\"4\" Name=\"Code\" Left=\"50\" Top=\"400\" Width=\"500\" Height=\"60\" ZIndex=\"3\" FontSize=\"30\" Foreground=\"#000000\" MirroringType=\"3\" ButtonType=\"8\" Text=\"No password\"/>"
                + "</PageTemplate></Presentation>");
        Host.write(content, SERVICE + "pagedata.aspx", "<messages>" + PresentationTest.page(1, "Main", 3, "", "First page")
                + PresentationTest.page(2, "Main", 3, "", "Second page") + "</messages>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.serve(content);

        ActivityController<MainActivity> controller = Host.launch(Host.PARAMS);
        View root = controller.get().findViewById(R.id.MainLayout);
        // The data is fetched while the element is placed, so a later page shows it.
        assertTrue(Host.runUntil(30000, () -> Host.text(root, "Share to Room 7") != null));
        // Four parts: type 3 has no part to show and keeps its own text.
        assertTrue(Host.text(root, "No password") != null);

        // TEOS Connect is casting and in front; when the cast ends the player comes back.
        assertTrue(Host.runUntil(5000, () -> teosConnect.requests().contains("GET /getstate")));
        controller.pause().stop();
        teosConnect.answer("/getstate", "other");
        assertTrue(Host.runUntil(5000, () -> {
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            return next != null && next.getBooleanExtra("quicklaunch", false)
                    && next.getComponent().getClassName().equals(MainActivity.class.getName());
        }));

        // A TEOS Connect session during an HDMI signal: when the signal goes, TEOS Connect comes forward.
        Host.run(2000);
        SonyBravia display = SonyBravia.display().input("extInput:hdmi?port=2", true);
        assertTrue(Host.runUntil(30000, () -> display.playing().equals("extInput:hdmi?port=2")));
        teosConnect.answer("/getstate", "receiving_cast");
        Host.run(3000);
        teosConnect.answer("/getstate", "other");
        Host.run(3000);
        display.input("extInput:hdmi?port=2", false);
        assertTrue(Host.runUntil(5000, () -> {
            Intent next = shadowOf(Host.app()).getNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals("com.galletor.webviewtest.MainActivity");
        }));
    }
}
