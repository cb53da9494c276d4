package com.galletor.galletor;

import android.util.Log;

import java.io.FileOutputStream;

/**
 * Drives the status LEDs of the 7XPL: red, green and blue GPIO LEDs, reached as sysfs LED class
 * devices (the files below) by writing a brightness, as APPC10DSQLedController does.
 */
public class GPIOLEDController {
    public static final String LED_RED = "/sys/class/leds/red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/green/brightness";
    public static final String LED_BLUE = "/sys/class/leds/blue/brightness";

    private static final String ON = "255";
    private static final String OFF = "0";

    /**
     * Shows a whole colour: "red", "green", "blue", "yellow" (red and green) or "black" (all off);
     * the LEDs not in it are switched off. on = false switches the colour's own LEDs off.
     */
    public void setLEDValue(String colour, boolean on) {
        boolean red = false;
        boolean green = false;
        boolean blue = false;
        switch (colour.toLowerCase()) {
            case "red":
                red = true;
                break;
            case "green":
                green = true;
                break;
            case "blue":
                blue = true;
                break;
            case "yellow":
                red = true;
                green = true;
                break;
            case "black":
                break;
            default:
                Log.e("TEOSLOGGING", "GPIO LED: unknown colour " + colour);
                return;
        }

        if (on) {
            writeBrightness(LED_RED, red ? ON : OFF);
            writeBrightness(LED_GREEN, green ? ON : OFF);
            writeBrightness(LED_BLUE, blue ? ON : OFF);
        } else {
            if (red) writeBrightness(LED_RED, OFF);
            if (green) writeBrightness(LED_GREEN, OFF);
            if (blue) writeBrightness(LED_BLUE, OFF);
        }
    }

    /**
     * Sets one LED ("red", "green" or "blue") to a brightness from "0" to "255".
     */
    public void setLEDValue(String colour, String value) {
        switch (colour.toLowerCase()) {
            case "red":
                writeBrightness(LED_RED, value);
                break;
            case "green":
                writeBrightness(LED_GREEN, value);
                break;
            case "blue":
                writeBrightness(LED_BLUE, value);
                break;
            default:
                Log.e("TEOSLOGGING", "GPIO LED: unknown colour " + colour);
        }
    }

    /**
     * A device without the file, or without the right to write it, keeps its LEDs as they are.
     */
    private void writeBrightness(String path, String brightness) {
        try {
            FileOutputStream fstream = new FileOutputStream(path, false);
            fstream.write(brightness.getBytes());
            fstream.flush();
            fstream.close();
        } catch (Exception e) {
            Log.e("TEOSLOGGING", "GPIO LED: could not write " + path + ": " + e.getMessage());
        }
    }
}
