/*
 * Launches a meeting-room presentation whose only button has type 23 and clicks it through the
 * view with id 200. That must open a CustomWebview on the Reservation URL. Calling the client's
 * request interception must then set a reservationAuth cookie. Its AES128 plaintext is the device
 * id and a current timestamp joined by '#'. Finally the page's ReturnToMeetingroom call must bring
 * the meeting-room page back.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;

import com.galletor.galletor.utilities.security.AES128;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Map;

/** J35: the reservation button (23) opens the Reservation web app; each request sets the AES128 reservationAuth cookie; ReturnToMeetingroom goes back. */
@RunWith(RobolectricTestRunner.class)
public class ReservationTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static CustomWebview webView(View root) {
        // Returns the first CustomWebview in the order of Host.views, or null while none exists
        // yet.
        for (View v : Host.views(root)) if (v instanceof CustomWebview) return (CustomWebview) v;
        return null;
    }

    /** A request of the page, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // Only the URL changes between calls. Every request is a main-frame GET with no redirect,
        // no gesture and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void reservationButtonOpensTheWebAppWithItsCookie() throws Exception {
        File content = folder.getRoot();
        // Button id 1 of type 23 with no extra attributes, and a meeting that starts in 60 minutes
        // and ends in 90 minutes with status "true".
        RoomContent.meetingRoom(content, RoomContent.button(1, 23, ""), RoomContent.appointment("Ann Lee", 60, 90, "true"));
        Host.serve(content);
        MainActivity activity = Host.launch(Host.params(6, 1, 7, 7, 8, 42)).get();
        View root = activity.findViewById(R.id.MainLayout);
        // Waits until view 200 exists and is shown; it is the view clicked next.
        assertTrue(Host.runUntil(30000, () -> activity.findViewById(200) != null && activity.findViewById(200).isShown()));

        activity.findViewById(200).performClick();
        assertTrue(Host.runUntil(5000, () -> webView(root) != null));
        CustomWebview web = webView(root);
        // deviceId 42 comes from the launch parameters, and frommeetingroom=1 marks that the page
        // was opened from the room.
        assertEquals("http://localhost/Reservation?deviceId=42&lang=en_US&frommeetingroom=1", shadowOf(web).getLastLoadedUrl());

        // The client's interception is called directly, as the WebView would for a subresource;
        // the cookie is read right after.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("http://localhost/Reservation/app.js"));
        String cookie = CookieManager.getInstance().getCookie("http://localhost/Reservation");
        assertTrue(cookie, cookie.startsWith("reservationAuth="));
        // The decrypted text is split on '#'; part 0 is the device id and part 1 an ISO offset
        // date-time.
        String[] plain = new AES128().decrypt(cookie.substring("reservationAuth=".length()), "RESERVATION_KEY_PLACEHOLDER").split("#");
        assertEquals("42", plain[0]);
        // The timestamp must lie within 60 seconds of now, in either direction, because of abs.
        assertTrue(Duration.between(OffsetDateTime.parse(plain[1]), OffsetDateTime.now()).abs().getSeconds() < 60);

        // The page's "back" button: the meeting-room page returns.
        ((JSInterface) shadowOf(web).getJavascriptInterface("AndroidInterface")).ReturnToMeetingroom();
        // Waits up to 15 seconds for view 200 to be shown again after the call.
        assertTrue(Host.runUntil(15000, () -> activity.findViewById(200) != null && activity.findViewById(200).isShown()));
    }
}
