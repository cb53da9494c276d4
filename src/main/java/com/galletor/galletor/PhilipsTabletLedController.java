/*
 * Sets a status LED by sending RGB-plus-state frames to a service on localhost port 5000. The
 * public setters only queue a task on a single-thread executor. Each task calls SetColorDirectly
 * on the singleton, which skips a request equal to the last values cached in the static fields.
 * Otherwise it opens a new socket, writes a nine-byte frame ending in an XOR checksum, reads a
 * reply and closes. Running on one thread keeps the tasks in submission order and lets only one of
 * them touch the cache at a time.
 */
package com.galletor.galletor;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhilipsTabletLedController {
    private static final String ip = "127.0.0.1";
    private static final int port = 5000;
    private static PhilipsTabletLedController instance;
    /**
     * Created by the private constructor, so it exists only after the first getInstance call. Once
     * shut down, getInstance does not replace it, and later submits are rejected.
     */
    private static ExecutorService executorService;

    /**
     * These hold the last values sent. They start at white with state 1, so a first request for
     * (255, 255, 255, 1) sends nothing.
     */
    private static float currentR = 255;
    private static float currentG = 255;
    private static float currentB = 255;
    private static float currentState = 1;

    public static PhilipsTabletLedController getInstance() {
        if (instance == null) {
            instance = new PhilipsTabletLedController();
        }
        return instance;
    }

    public static void shutdown() {
        executorService.shutdown();
    }

    private PhilipsTabletLedController() {
        executorService = Executors.newSingleThreadExecutor();
    }

    public void setColor(int r, int g, int b) {
        setColor(r, g, b, 1);
    }

    public void setRed() {
        executorService.submit(new SetColorTask(new Color(255, 0, 0, 1)));
    }

    public void setGreen() {
        executorService.submit(new SetColorTask(new Color(0, 255, 0, 1)));
    }

    public void setColor(int r, int g, int b, int state) {
        executorService.submit(new SetColorTask(new Color(r, g, b, state)));
    }

    private static class SetColorTask implements Runnable {
        private final Color color;

        public SetColorTask(Color color) {
            this.color = color;
        }

        @Override
        public void run() {
            getInstance().SetColorDirectly(color.r, color.g, color.b, color.state);
        }
    }

    private void SetColorDirectly(int r, int g, int b, int state) {
        // The int arguments are compared with the float cache. Values from 0 to 255 convert
        // exactly, so equal colours always match.
        if (currentR == r && currentG == g && currentB == b && currentState == state) {return;} // Do not resend same data
        Log.i("TEOSLOGGING", String.format("Philips tablet status LED to colour (%d, %d, %d, %d).", r, g, b, state));
        // The cache is updated before connecting. The next identical request therefore returns
        // early whether or not this send reached the service.
        currentR = r;
        currentG = g;
        currentB = b;
        currentState = state;

        OutputStream os = null;
        InputStream is = null;
        Socket socket = null;
        try {
            socket = new Socket(ip, port);
            os = socket.getOutputStream(); // send 9 values in the following order: // slot; chip; reg; data0; data1; data2; data3; data4; checksum
            // Any positive state becomes 1; zero or a negative state becomes 0.
            int ledState = currentState > 0 ? 1 : 0;
            // XOR of a fixed seed with the state and colour bytes. For red (255, 0, 0, 1): 0xff ^
            // 0x04 = 0xfb, then ^ 1 = 0xfa, then ^ 0xff = 0x05, and ^ 0 ^ 0 leaves 0x05.
            byte checksum = (byte)(0xff ^ 0x04 ^ ledState ^ (byte)currentR ^ (byte)currentG ^ (byte)currentB);
            // Each colour passes from float to int to byte, so only the low 8 bits are sent: 255
            // gives 0xff and 256 gives 0x00.
            os.write(new byte[]{
                    (byte) 0x09, // Slot
                    (byte) 0x01, // Chip
                    (byte) 0x00, // Reg
                    (byte) 0xf3,
                    (byte) ledState,
                    (byte) (currentR),
                    (byte) (currentG),
                    (byte) (currentB),
                    checksum
            });

            is = socket.getInputStream();
            // No socket timeout is set, so this read waits until the service replies or closes the
            // connection. While it waits, it blocks the single executor thread and every queued
            // colour change.
            byte ans[] = new byte[1024];
            int anslen = is.read(ans);
            new String(ans, 0, anslen);

            os.flush();
            os.close();
            is.close();
            socket.close();
        }  catch (Exception e) {
            Log.e("TEOSLOGGING", "Philips tablet led Controller could not connect to LED service on (set color)");
            // Any failure closes the socket if it is still open, which also closes its streams.
            if (socket != null && !socket.isClosed()) { try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); } }
        }
    }

    /**
     * Holds the values of one queued request until its task runs.
     */
    private static class Color {
        int r = 0;
        int g = 0;
        int b = 0;
        int state = 0;
        Color(int r, int g, int b, int state) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.state = state;
        }
    }
}
