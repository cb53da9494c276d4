/*
 * Covers reception mode. A presentation marked IsReception loads a WebView, and its URL is
 * checked. The test then calls the page's JavaScript interface directly, feeds keystrokes as a
 * keyboard-wedge scanner, broadcasts an NFC tag intent and waits for the screensaver. toast reads
 * the text of the latest Toast, and the server's recorded requests confirm the check-in calls. The
 * steps share one activity and one WebView, in the order written.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

/** J42: the reception web app, its JavaScript interface, the keyboard-wedge QR scanner and NFC check-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Null means no toast has been shown yet. Otherwise the text is read from the R.id.text
        // view inside the toast's view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /** A USB scanner typing as a keyboard: the host's part of delivering its keys. */
    static void scan(MainActivity activity, String code) {
        // Every event of one scan carries the same input device, named "scanner".
        InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("scanner");
        for (char c : (code + "\n").toCharArray()) {
            // A newline maps to ENTER and a digit to KEYCODE_0 plus its value. Any other character
            // is taken as a lowercase letter, KEYCODE_A plus its offset; for example, 'c' becomes
            // KEYCODE_A + 2. Codes must therefore hold only lowercase letters and digits, as every
            // call here does.
            int key = c == '\n' ? KeyEvent.KEYCODE_ENTER : Character.isDigit(c) ? KeyEvent.KEYCODE_0 + c - '0' : KeyEvent.KEYCODE_A + c - 'a';
            // Each character is sent as a key down followed by a key up, and the newline's ENTER
            // ends the code.
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(action, key);
                shadowOf(event).setDevice(scanner);
                activity.dispatchKeyEvent(event);
            }
        }
    }

    @Test
    public void receptionWebAppScannerAndNfc() throws Exception {
        File content = folder.getRoot();
        Host.write(content, "services/presentationservice/presentation.ashx", "<Presentation Id=\"3\" Name=\"Lobby\" Width=\"1920\" Height=\"1080\""
                + " RefreshEvery=\"60\" IsReception=\"1\"><GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset></Presentation>");
        Host.write(content, "User/Checkin@id=u77", "{\"status\":\"Checked in: Ann\"}");
        Host.write(content, "Reception/CheckinUser", "{\"status\":\"Checked out: Bob\"}");
        Host.write(content, "services/presentationservice/presentation.ashx@presentation_id=5", ScreensaverTest.presentation(5, "Saver"));
        Host.write(content, "services/presentationservice/pagedata.aspx@presentation_id=5", "<messages>" + PresentationTest.page(51, "Saver", 60, "", "Screensaver page") + "</messages>");
        Host.serve(content);
        // Screensaver presentation 5 after 45 idle seconds, ended by touch.
        MainActivity activity = Host.launch(Host.params(8, 42, 28, 1, 29, 45, 30, 1, 31, 5)).get();
        // A one-element array lets the polling lambda store the WebView it finds.
        WebView[] web = new WebView[1];
        assertTrue(Host.runUntil(20000, () -> {
            for (View v : Host.views(MainActivity.CurrentPage)) if (v instanceof WebView) web[0] = (WebView) v;
            return web[0] != null;
        }));
        // The URL carries receptionId 3 and the size 1920x1080 from the presentation, the default
        // locale and teosDeviceId 42 from the launch parameters.
        assertEquals("http://localhost/designer/reception/?receptionId=3&width=1920&height=1080&lang=" + Locale.getDefault()
                + "&teosDeviceId=42", shadowOf(web[0]).getLastLoadedUrl());

        // The page's calls: a barcode toast, then the camera, which this machine lacks.
        Reception.ReceptionJavascriptInterface page = (Reception.ReceptionJavascriptInterface) shadowOf(web[0]).getJavascriptInterface("ReceptionJavascriptInterface");
        page.BarcodeResult("B-12");
        assertEquals("B-12", toast());
        // The camera permission is granted so that InitCameraPreview gets as far as opening the
        // camera, which then fails with the toast checked next.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        page.InitCameraPreview(100, 100, 640, 480);
        assertTrue(Host.runUntil(10000, () -> "Unable to init camera".equals(toast())));
        page.ShowCameraPreview();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.CameraPreviewLayout).getVisibility());
        page.TakePicture();
        Host.run(500);
        // With no camera, no picture was taken, so accepting returns an empty string. The short
        // runs around it let the queued UI work finish.
        assertEquals("", page.AcceptPicture());
        Host.run(200);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.CameraPreviewLayout).getVisibility());

        // The keyboard-wedge scanner: a user QR code checks in through the server, any other goes to the page.
        scan(activity, "usercheckinu77");
        // The "usercheckin" prefix followed by u77 must be sent to the server, and the status text
        // from User/Checkin comes back as a toast.
        assertTrue(Host.runUntil(10000, () -> "Checked in: Ann".equals(toast())));
        assertNotNull(Host.server.await("/User/Checkin", 1));
        scan(activity, "ab12");
        // A code without that prefix is handed to the page as a barcodecheckin JavaScript call.
        assertEquals("javascript:barcodecheckin(\"ab12\")", shadowOf(web[0]).getLastLoadedUrl());

        // An NFC card.
        Host.app().sendBroadcast(new Intent("action.TAG_DISCOVERED").putExtra("UID", "04A1B2C3"));
        assertTrue(Host.runUntil(10000, () -> "Checked out: Bob".equals(toast())));
        // nfcid carries four forms of UID 04A1B2C3, joined by '|'. First come its bytes reversed
        // and then in order, lowercase and joined by '+'. Then come the forward and reversed byte
        // orders as unsigned decimals, 77705923 and 3283263748. receptionId 3 and teosDeviceId 42
        // follow.
        assertTrue(Host.server.await("/Reception/CheckinUser", 1).query()
                .startsWith("nfcid=c3+b2+a1+04|04+a1+b2+c3|" + 0x04a1b2c3L + "|" + 0xc3b2a104L + "&receptionId=3&teosDeviceId=42"));

        // A code scanned while the screensaver shows is dropped; a touch brings the web app back.
        View root = activity.findViewById(R.id.MainLayout);
        // The screensaver starts after 45 idle seconds, so the wait is up to 70 seconds.
        assertTrue(Host.runUntil(70000, () -> Host.text(root, "Screensaver page") != null));
        scan(activity, "cd34");
        ScreensaverTest.touch(activity);
        // The reception page is back once a WebView in the tree is shown again.
        assertTrue(Host.runUntil(10000, () -> Host.views(root).stream().anyMatch(v -> v instanceof WebView && v.isShown())));
    }
}
