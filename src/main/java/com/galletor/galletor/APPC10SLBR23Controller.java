/*
 * Controls the device through a local HTTP API on the loopback address. Each public method names a
 * command and an optional query suffix. SendCommand builds the URL with the token, sends a GET and
 * returns true only for a 200 reply.
 */
package com.galletor.galletor;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class APPC10SLBR23Controller {
    private static String Token = "YOUR_DEVICE_API_TOKEN";
    public static boolean Reboot() {
        return SendCommand("rebootDevice", "");
    }

    public static boolean SleepDevice() {
        return SendCommand("sleepDevice", "");
    }

    public static boolean WakeupDevice() {
        return SendCommand("wakeupDevice", "");
    }

    public static boolean TurnOffLights() {
        return SendCommand("setAllLedsOff", "");
    }

    public static boolean SetLights(int red, int green, int blue) {
        // Channel values are inserted unchecked after a fixed leading 255; for example (10, 20,
        // 30) yields "&lrgb=255,10,20,30".
        return SendCommand("setAllLeds", "&lrgb=255," + String.valueOf(red) + "," + String.valueOf(green) + "," + String.valueOf(blue));
    }

    private static boolean SendCommand(String command, String getParams) {
        HttpURLConnection connection = null;
        try {
            // getParams is appended right after the token, so a non-empty suffix must begin with
            // "&".
            String commandUrl  = "http://127.0.0.1:3535/v1/"+command+"?token="+Token + getParams;
            URL url = new URL(commandUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // One-second connect and read limits bound the wait. Any exception, including a
            // timeout, is logged and gives false, and the finally block disconnects in every case.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            int resp = connection.getResponseCode();
            if (resp == 200) {
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            Log.e("TEOSCONTROL", "APPC10XPLController", ex);
            return false;
        }
        finally {
            if (connection!=null) { connection.disconnect(); }
        }
    }
}
