/*
 * Serves a meeting room with a type 7 button and tenant data naming a logo file. It checks that
 * the logo is shown in view 200, that the tenant request carries the appointment's subject and
 * organizer, and that the file is cached.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** J30: the welcome-tenant button (type 7) shows the logo that tenant/GetTenantData names. */
@RunWith(RobolectricTestRunner.class)
public class TenantLogoTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    @Test
    public void tenantLogoIsDownloadedAndShown() throws Exception {
        File content = folder.getRoot();
        RoomContent.meetingRoom(content, RoomContent.button(1, 7, ""), RoomContent.appointment("Ann Lee", -5, 30, "false"));
        // The Logo path is relative to the served folder, where the next lines place the image.
        Host.write(content, "tenant/GetTenantData", "{\"Logo\":\"upload/tenants/acme.png\"}");
        new File(content, "upload/tenants").mkdirs();
        Files.write(new File(content, "upload/tenants/acme.png").toPath(), PresentationTest.PNG);
        Host.serve(content);

        MainActivity activity = Host.launch(Host.params(6, 1, 7, 7, 8, 42)).get();
        // The view must hold a drawable rather than merely exist, which shows the download and
        // decoding finished.
        assertTrue(Host.runUntil(30000, () -> activity.findViewById(200) instanceof ImageView && ((ImageView) activity.findViewById(200)).getDrawable() != null));
        assertTrue(Host.server.requests().stream().anyMatch(r -> r.path().equals("/tenant/GetTenantData") && r.query().contains("subject=Planning&organizer=Ann")));
        // The cached path drops the upload prefix and keeps tenants/ and the file name.
        assertTrue(new File(FileManager.getFilePath(), "files/tenants/acme.png").exists());
    }
}
