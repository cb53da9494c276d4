/*
 * Provisions the player for IPTV, then drives its command server on loopback port 6541 with raw
 * HTTP/1.0 requests. Each request is sent from a background thread while the test keeps the looper
 * running. The test checks getstatus, the startiptv channel switch with its 400 and 500 answers,
 * the state JSON and a JPEG screenshot. Finally, stopapp must finish the activity and end the
 * command thread, and the exit status 0 it asks for is caught by NoExit. Both the trap and the
 * content server are removed after each test.
 */
package com.galletor.galletor;

import static com.galletor.galletor.PresentationTest.SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** J46: HTTP commands on port 6541, here to a player provisioned for IPTV. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        NoExit.uninstall();
        Host.server.stop();
    }

    /** One request to the player's command port (status line, headers, body), sent while the looper runs. */
    static String get(String route) {
        AtomicReference<String> answer = new AtomicReference<>();
        // The socket work runs on its own thread because the player answers only while runUntil
        // below drives the looper; reading on the test thread would hold the looper still.
        new Thread(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 6541)) {
                s.getOutputStream().write(("GET /" + route + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                InputStream in = s.getInputStream();
                // HTTP/1.0 lets the server close the connection, so readAllBytes can end.
                // ISO-8859-1 maps each byte to one char, which keeps binary bodies such as the
                // JPEG comparable byte for byte.
                answer.set(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            } catch (Exception e) {
                // A failure becomes the answer text, so runUntil stops and the later assertion
                // shows the error.
                answer.set("error " + e);
            }
        }).start();
        assertTrue(Host.runUntil(20000, () -> answer.get() != null));
        return answer.get();
    }

    static boolean requested(String path) {
        return Host.server.requests().stream().anyMatch(r -> r.path().equals(path));
    }

    static JSONObject json(String answer) throws Exception {
        assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n"));
        // The body starts after the blank line that ends the headers; the +4 steps over the
        // \r\n\r\n itself.
        return new JSONObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    @Test
    public void answersItsCommands() throws Exception {
        File content = folder.getRoot();
        Host.write(content, SERVICE + "presentation.ashx", "<Presentation Id=\"1\" Name=\"P\" Width=\"960\" Height=\"540\" RefreshEvery=\"60\">"
                + "<GMTOffset>0</GMTOffset><DSTOffset>0</DSTOffset><PageTemplate Name=\"Main\"/></Presentation>");
        Host.write(content, SERVICE + "pagedata.aspx", "<messages></messages>");
        Host.write(content, SERVICE + "iptv.aspx", "<templates><PageTemplate Name=\"Tv\" IptvType=\"fullscreen\">"
                + "<MediaElement Id=\"1\" Name=\"Channel\" Left=\"0\" Top=\"0\" Width=\"960\" Height=\"540\" ZIndex=\"1\" Source=\"PLACEHOLDER\"/>"
                + "</PageTemplate></templates>");
        Host.write(content, SERVICE + "get_fonts.aspx", "<fonts></fonts>");
        Host.serve(content);
        MainActivity activity = Host.launch(Host.params(24, 1, 25, "http://localhost/live/one.m3u8", 26, "", 27, 0)).get();
        assertTrue(Host.runUntil(30000, () -> requested("/live/one.m3u8")));
        // The host's part: Android names the player's process after its application id.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(BuildConfig.APPLICATION_ID, 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        // A client that resets its connection leaves the port answering the next one.
        try (Socket reset = new Socket(InetAddress.getLoopbackAddress(), 6541)) {
            // Lingering on with a zero timeout makes close send a TCP reset instead of an orderly
            // close.
            reset.setSoLinger(true, 0);
        }
        JSONObject status = json(get("getstatus"));
        assertEquals("1", status.getString("presentationId"));
        assertEquals("5.372", status.getString("AppVersion"));

        // startiptv switches the channel: the stream now comes from the new URL, and state tells it.
        assertTrue(get("startiptv?presentationId=1&template=1&url1=" + URLEncoder.encode("http://localhost/live/two.m3u8?channel=2", "UTF-8")).endsWith("\r\n\r\nOK"));
        assertTrue(Host.runUntil(20000, () -> requested("/live/two.m3u8")));
        // channel_url_1 holds the decoded URL with its own query kept, and the second channel
        // stays empty.
        assertEquals(new JSONObject("{\"type\":\"iptv\",\"presentation_id\":\"1\",\"template\":1,\"channel_url_1\":\"http://localhost/live/two.m3u8?channel=2\","
                + "\"channel_url_2\":\"\",\"muted\":false}").toString(), json(get("state")).toString());
        // Without the template parameter, startiptv answers 400.
        assertTrue(get("startiptv?presentationId=1&url1=http://localhost/live/three.m3u8").startsWith("HTTP/1.0 400 Bad Request"));
        // Another presentation's channel is refused with a 500 alone, and nothing switches.
        assertEquals("HTTP/1.0 500 Internal Server Error" + System.lineSeparator(), get("startiptv?presentationId=8&template=1&url1=http://localhost/live/four.m3u8"));
        assertEquals("1", json(get("getstatus")).getString("presentationId"));

        String shot = get("takescreenshot");
        assertTrue(shot.startsWith("HTTP/1.0 200 OK\r\nContent-Type: image/jpeg\r\n"));
        // The body must begin with the JPEG start-of-image bytes FF D8 FF.
        assertTrue(shot.substring(shot.indexOf("\r\n\r\n") + 4).startsWith("\u00ff\u00d8\u00ff"));

        // Where the process would end, the trapped exit leaves the command thread through its
        // uncaught-exception handler, which asks for exit too: the trap stays until that thread ends.
        Thread commands = Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue())
                .anyMatch(f -> f.getClassName().equals(WebServer.class.getName()))).findFirst().get().getKey();
        NoExit exits = NoExit.install();
        get("stopapp");
        assertTrue(Host.runUntil(10000, () -> !commands.isAlive()));
        assertTrue(activity.isFinishing());
        // The first status recorded by the trap must be a normal exit, 0.
        assertEquals(0, (int) exits.statuses.get(0));
    }
}
