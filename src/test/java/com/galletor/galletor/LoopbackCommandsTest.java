/*
 * Talks to the service's line protocol on loopback port 9015 as an outside client would: one
 * connection per command, one ASCII line sent and at most one line read back. It waits until
 * "ping" answers "pong", then checks the base URL answer. Both session commands must answer
 * nothing yet make the player call the server, and the stop call must carry the device id given at
 * launch.
 */
package com.galletor.galletor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import teos.TeosServer;

/** J47: TEOS Manage's commands to BackgroundService on 127.0.0.1:9015, one line per connection. */
@RunWith(RobolectricTestRunner.class)
public class LoopbackCommandsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        Host.server.stop();
    }

    /** Sends one line and returns the answer line (null when the service answers nothing). */
    static String send(String line) throws Exception {
        // A new socket for each command, closed by try-with-resources once the answer is read.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), 9015)) {
            s.getOutputStream().write((line + "\n").getBytes(StandardCharsets.US_ASCII));
            // readLine returns null when the service closes the connection without writing a line,
            // which is how the session commands yield null.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    @Test
    public void answersPingAndBaseUrlAndCallsTheServerForSessions() throws Exception {
        Host.serve(folder.getRoot());
        Host.launch(Host.params(8, 42));
        // Before the listener is up the connection is refused. That exception becomes false, so
        // runUntil keeps retrying.
        assertTrue(Host.runUntil(10000, () -> {
            try {
                return "pong".equals(send("ping"));
            } catch (Exception notYetListening) {
                return false;
            }
        }));
        assertEquals("http://localhost", send("GetTeosBaseUrl"));

        assertEquals(null, send("StartTEOSConnectSession"));
        TeosServer.Request start = Host.server.await("/device/StartTEOSConnectSession", 10000);
        assertNotNull(start);
        assertEquals(null, start.query());
        assertEquals(null, send("StopTEOSConnectSession"));
        TeosServer.Request stop = Host.server.await("/device/StopTEOSConnectSession", 10000);
        assertNotNull(stop);
        // The 42 passed in Host.params at launch comes back here as the device id.
        assertEquals("deviceId=42", stop.query());
    }
}
