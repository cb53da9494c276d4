package com.galletor.galletor;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives the LED bar of Qbic devices the way APPC10DSQLedController drives its LEDs: one sysfs
 * LED class brightness file per colour (the names below), each taking 0 to 255.
 */
public class QBic {
    public static final String LED_RED = "/sys/class/leds/led_bar_red/brightness";
    public static final String LED_GREEN = "/sys/class/leds/led_bar_green/brightness";
    public static final String LED_BLUE = "/sys/class/leds/led_bar_blue/brightness";

    /**
     * Values are clamped to 0-255. A file that cannot be written throws, for the caller to log.
     */
    public static void SetLeds(int red, int green, int blue) throws IOException {
        writeBrightness(LED_RED, red);
        writeBrightness(LED_GREEN, green);
        writeBrightness(LED_BLUE, blue);
    }

    private static void writeBrightness(String path, int value) throws IOException {
        FileOutputStream fstream = new FileOutputStream(path, false);
        try {
            fstream.write(String.valueOf(Math.max(0, Math.min(255, value))).getBytes());
            fstream.flush();
        } finally {
            fstream.close();
        }
    }
}
