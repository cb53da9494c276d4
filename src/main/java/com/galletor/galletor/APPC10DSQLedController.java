/*
 * Sets front LED brightness by writing decimal text into sysfs brightness files. It picks one pair
 * of red and green paths on API 23 and above and another pair below. turnOn and turnOff accept any
 * path and write 255 or 0. setColor picks both files by platform level and writes one value per
 * channel.
 */
package com.galletor.galletor;

import android.os.Build;

import java.io.DataOutputStream;
import java.io.FileOutputStream;

public class APPC10DSQLedController {
    public static final String LED_RED_23 		= "/sys/class/leds/sys-led-red/brightness";
    public static final String LED_GREEN_23 	= "/sys/class/leds/sys-led-green/brightness";
    public static final String LED_RED 		= "/sys/class/leds/led-front-red/brightness";
    public static final String LED_GREEN 	    = "/sys/class/leds/led-front-green/brightness";

    private static final String TURN_ON = "echo 255 > ";
    private static final String TURN_OFF = "echo 0 > ";

    private void writeBrightness(String uri, String brightness)
    {
        try{
            // Opening with append set to false replaces the previous value on each write. Any
            // exception, such as a missing file or denied permission, is swallowed, so callers get
            // no sign of failure.
            FileOutputStream fstream = new FileOutputStream(uri, false);
            fstream.write(brightness.getBytes());
            fstream.flush();
            fstream.close();

        } catch(Exception e) {
        }
    }

    public void turnOn(String uri) {
        writeBrightness(uri, "255");
    }

    public void turnOff(String uri) {
        writeBrightness(uri, Integer.toString(0));
    }

    public void setColor(int red, int green) {
        String red_led = IsGreater23() ? LED_RED_23 : LED_RED;
        String green_led = IsGreater23() ? LED_GREEN_23 : LED_GREEN;
        // Masking keeps only the low byte, so the written value is always 0 to 255; for example
        // 300 becomes 44 and -1 becomes 255.
        writeBrightness(red_led, Integer.toString(red & 255));
        writeBrightness(green_led, Integer.toString(green & 255));
    }

    private static boolean runRootCommand(String command) {
        Process process = null;
        DataOutputStream os = null;
        try {
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            os.writeBytes("exit\n");
            os.flush();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // After stdin is closed, exitValue throws IllegalThreadStateException while the
                // shell is still running, and only in that case is the process destroyed.
                if (process != null)
                    process.exitValue();
            } catch(IllegalThreadStateException ex){
                process.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public boolean IsGreater23()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; //23 API
    }
}
