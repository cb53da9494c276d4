/*
 * Shows a status color on whichever LED hardware the Player singleton says is present. ShowStatus
 * first turns the color to black in dual-room mode. It then checks each device flag on its own, so
 * more than one backend can act in one call. Each backend uses its own channel: helper
 * controllers, a serial port, vendor light SDKs, a broadcast intent or a local HTTP API. Red,
 * green, yellow and black usually map to fixed commands, while other colors are split into RGB
 * components. The serial backend keeps its last state on Player so it can skip sending a color
 * that is already shown.
 */
package com.galletor.galletor;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import android_serialport_api.LampsUtil;
import android_serialport_api.SerialPort;
import android_serialport_api.UartSend;

import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Player;
import com.yealink.sdk.base.light.YLLightDevice;
import com.yealink.sdk.base.light.YLLightParams;
import com.yealink.sdk.light.YLLightManager;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.json.JSONObject;

import tech.qeedji.system.lib.SurroundLight;

public class LEDController {
    /**
     * Cached IAdea access token, shared across calls and fetched again when null or when the token
     * response had a non-empty expiresIn.
     */
    public static String IAdeaAccessToken;
    /**
     * When true, every IAdea call requests a new token before setting the lights.
     */
    public static boolean IAdeaTokenHasExpireTime;
    /**
     * statusColor is an ARGB int. Most backends treat 0 like Color.BLACK, but the APPC7XPL backend
     * sends it through the RGB branch as three zero components.
     */
    public static void ShowStatus(int statusColor)
    {
        // In dual-room mode every backend below receives black, whatever color was requested.
        statusColor = dualRoomColorCheck(statusColor);

        // IsGreater23 chooses between two sets of LED ids. Red and green turn each other off, and
        // yellow turns both on.
        if (Player.get().IsAppc10DSQL) {
            APPC10DSQLedController ledController = new APPC10DSQLedController();
            if (statusColor == Color.RED) {
                //red on
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN_23);
                    ledController.turnOn(APPC10DSQLedController.LED_RED_23);
                }
                else
                {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN);
                    ledController.turnOn(APPC10DSQLedController.LED_RED);
                }
            } else if (statusColor == Color.GREEN) {
                //green on
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_RED_23);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN_23);
                }
                else
                {
                    ledController.turnOff(APPC10DSQLedController.LED_RED);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN);
                }
            } else if (statusColor == Color.YELLOW) {
                //red & green on
                if (ledController.IsGreater23()) {
                    ledController.turnOn(APPC10DSQLedController.LED_RED_23);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN_23);
                }
                else
                {
                    ledController.turnOn(APPC10DSQLedController.LED_RED);
                    ledController.turnOn(APPC10DSQLedController.LED_GREEN);
                }
            } else if (statusColor == Color.BLACK || statusColor == 0) {
                //all off
                if (ledController.IsGreater23()) {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN_23);
                    ledController.turnOff(APPC10DSQLedController.LED_RED_23);
                }
                else
                {
                    ledController.turnOff(APPC10DSQLedController.LED_GREEN);
                    ledController.turnOff(APPC10DSQLedController.LED_RED);
                }
            } else {
                //split the color into bytes; only the red and green bytes are used
                byte[] message = ByteBuffer.allocate(4).putInt(statusColor).array();
                // For 0xFF804020 the bytes are FF, 80, 40 and 20. Red is message[1]=0x80 and green
                // is message[2]=0x40, and blue is dropped. Java bytes are signed, so 0x80 is
                // passed as -128.
                ledController.setColor(message[1], message[2]);
            }
        }
        if (Player.get().IsAppc10SLB) {
            // uart send related code
            try {
            // The port is opened on every call at 115200 baud and closed after the color is sent.
            SerialPort ser = new SerialPort(new File("/dev/ttyS1"), 115200, 0);

            if (statusColor == Color.RED) {
                Log.i("ledcontroller", "status = " + Player.get().Appc10SLRRedOn);
                // Red is only sent when red is not already on or green is still lit. Updating the
                // state flags afterwards means a repeat call with red sends nothing, and resetting
                // LEDColorSet to 0 marks that no custom color is active.
                if (!Player.get().Appc10SLRRedOn || Player.get().Appc10SLRGreenOn) {
                    Log.i("ledcontroller", "turning on red lights");

                    Runnable runnable = UartSend.UartAllR(ser, "ttyS1");
                    runnable.run();

                    Player.get().Appc10SLRRedOn = true;
                    Player.get().Appc10SLRGreenOn = false;
                    Player.get().LEDColorSet = 0;
                }
            } else if (statusColor == Color.GREEN) {
                if (!Player.get().Appc10SLRGreenOn || Player.get().Appc10SLRRedOn) {
                    Runnable runnable = UartSend.UartAllG(ser, "ttyS1");
                    runnable.run();

                    Player.get().Appc10SLRGreenOn = true;
                    Player.get().Appc10SLRRedOn = false;
                    Player.get().LEDColorSet = 0;
                }
            } else if (statusColor == Color.YELLOW) {
                if (!Player.get().Appc10SLRRedOn || !Player.get().Appc10SLRGreenOn) {
                    Runnable runnable = UartSend.UartAllRandG(ser, "ttyS1");
                    runnable.run();

                    Player.get().Appc10SLRGreenOn = true;
                    Player.get().Appc10SLRRedOn = true;
                    Player.get().LEDColorSet = 0;
                }
            } else if (statusColor == Color.BLACK || statusColor == 0) {
                //all off
                if (Player.get().Appc10SLRGreenOn || Player.get().Appc10SLRRedOn || Player.get().LEDColorSet != 0) {
                    Runnable runnable = UartSend.UartAllOff(ser, "ttyS1");
                    runnable.run();

                    Player.get().Appc10SLRGreenOn = false;
                    Player.get().Appc10SLRRedOn = false;
                    Player.get().LEDColorSet = 0;
                }
            } else { // set a different color
                // A custom color is only sent when it differs from the last one. Clearing the red
                // and green flags makes sure the next red or green request is sent.
                if (Player.get().LEDColorSet != statusColor) {
                    Player.get().LEDColorSet = statusColor;
                    Player.get().Appc10SLRRedOn = false;
                    Player.get().Appc10SLRGreenOn = false;

                    byte[] message = ByteBuffer.allocate(4).putInt(statusColor).array();

                    //send the red, green and blue bytes to all lamps
                    Runnable runnable = UartSend.UartAll(ser, "ttyS1", LampsUtil.numL1, message[1], message[2], message[3]);

                    runnable.run();
                }
            }
            ser.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (Player.get().IsAppc7XPL) {
            GPIOLEDController ledController = new GPIOLEDController();
            // Named colors are passed by name; a status of 0 matches none of them and falls
            // through to the component branch.
            if (statusColor == Color.RED) ledController.setLEDValue("red", true);
            else if (statusColor == Color.GREEN) ledController.setLEDValue("green", true);
            else if (statusColor == Color.BLUE) ledController.setLEDValue("blue", true);
            else if (statusColor == Color.YELLOW) ledController.setLEDValue("yellow", true);
            else if (statusColor == Color.BLACK) ledController.setLEDValue("black", true);
            else {
                // Components go as decimal strings: 0xFF804020 gives "128", "64" and "32".
                ledController.setLEDValue("red", String.valueOf(android.graphics.Color.red(statusColor)));
                ledController.setLEDValue("green", String.valueOf(android.graphics.Color.green(statusColor)));
                ledController.setLEDValue("blue", String.valueOf(android.graphics.Color.blue(statusColor)));
            }
        }
        if (Player.get().IsQbic) {
            try {
                // Color.YELLOW is full red plus green, but this backend, APPC10SLBR23 and the
                // Philips tablet all send yellow as 100, 100, 0.
                if (statusColor == Color.RED) QBic.SetLeds(255, 0, 0);
                else if (statusColor == Color.GREEN) QBic.SetLeds(0, 255, 0);
                else if (statusColor == Color.YELLOW) QBic.SetLeds(100, 100, 0);
                else if (statusColor == Color.BLACK || statusColor == 0) QBic.SetLeds(0, 0, 0);
                else {
                    int newRed = android.graphics.Color.red(statusColor);
                    int newGreen = android.graphics.Color.green(statusColor);
                    int newBlue = android.graphics.Color.blue(statusColor);
                    QBic.SetLeds(newRed, newGreen, newBlue);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        if (Player.get().IsAPPC10SLBR23) {
            try {
                if (statusColor == Color.RED)
                    APPC10SLBR23Controller.SetLights(255, 0, 0);
                else if (statusColor == Color.GREEN)
                    APPC10SLBR23Controller.SetLights(0, 255, 0);
                else if (statusColor == Color.YELLOW)
                    APPC10SLBR23Controller.SetLights(100, 100, 0);
                else if (statusColor == Color.BLACK || statusColor == 0)
                    APPC10SLBR23Controller.TurnOffLights();
                else {
                    int newRed = android.graphics.Color.red(statusColor);
                    int newGreen = android.graphics.Color.green(statusColor);
                    int newBlue = android.graphics.Color.blue(statusColor);

                    APPC10SLBR23Controller.SetLights(newRed, newGreen, newBlue);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Player.get().IsPhilipsTablet){
            PhilipsTabletLedController ledController = PhilipsTabletLedController.getInstance();
            try {
                if (statusColor == Color.RED){
                    ledController.setRed();
                }
                else if (statusColor == Color.GREEN){
                    ledController.setGreen();
                }
                else if (statusColor == Color.YELLOW){
                    ledController.setColor(100,100,0);
                }
                else if (statusColor == Color.BLACK || statusColor == 0){
                    ledController.setColor(0, 0, 0, 0);
                }
                else {
                    int newRed = android.graphics.Color.red(statusColor);
                    int newGreen = android.graphics.Color.green(statusColor);
                    int newBlue = android.graphics.Color.blue(statusColor);

                    ledController.setColor(newRed, newGreen, newBlue);
                }
            }
            catch (Exception e){
                Log.e("LED CONTROLLER ERROR", "Unable to change philips led color.");
                e.printStackTrace();
            }
        }

        if (Player.get().IsYeaLinkRoomTablet){

            // When CheckPowerStatus returns false, the lights are switched off whatever status was
            // asked for.
            if (!BackgroundService.CheckPowerStatus()){
                statusColor = Color.BLACK;

            }

            List<YLLightDevice> lightDevices = YLLightManager.getInstance().getLightDevices();
            for (YLLightDevice d: lightDevices){
                // Mode 0 switches a light off. Mode 1 switches it on with the params color, where
                // 1 is green, 2 is red and 3 is yellow, following the comments below.
                if (statusColor == Color.BLACK || statusColor == 0) { YLLightManager.getInstance().light(d, 0); }
                else if (statusColor == Color.YELLOW) {
                    //yellow
                    YLLightParams lightParams = new YLLightParams();
                    lightParams.color = 3;
                    YLLightManager.getInstance().light(d, 1, lightParams);
                }
                else if (statusColor == Color.RED) {
                    //red
                    YLLightParams lightParams = new YLLightParams();
                    lightParams.color = 2;
                    YLLightManager.getInstance().light(d, 1, lightParams);
                }
                else if (statusColor == Color.GREEN) {
                    //green
                    YLLightParams lightParams = new YLLightParams();
                    lightParams.color = 1;
                    YLLightManager.getInstance().light(d, 1, lightParams);
                }
                else
                {
                    //other colors: map to red, green or yellow by their components
                    YLLightParams lightParams = new YLLightParams();
                    int R = Color.red(statusColor);
                    int G = Color.green(statusColor);
                    int B = Color.blue(statusColor);

                    // Later checks override earlier ones. R=230, G=120 first sets 2, then 3
                    // because both exceed 50. R=230, G=30 stays 2. Pure blue matches none of them
                    // and keeps the params' default color.
                    if (R > 200) lightParams.color = 2;
                    if (G > 200) lightParams.color = 1;
                    if (R > 50 && G > 50) lightParams.color = 3;
                    YLLightManager.getInstance().light(d, 1, lightParams);
                }
            }
        }
        if (Player.get().IsQeedjiRoomTablet){
            SurroundLight surroundLight = new SurroundLight(ApplicationExt.getAppContext());

            // Qeedji codes differ from the Yealink ones: 0 is off, 1 red, 2 green and 3 yellow.
            if (statusColor == Color.BLACK || statusColor == 0) {
                surroundLight.setColor(0);
            }
            else if (statusColor == Color.YELLOW) {
                //yellow
                surroundLight.setColor(3);
            }
            else if (statusColor == Color.RED) {
                //red
                surroundLight.setColor(1);
            }
            else if (statusColor == Color.GREEN) {
                //green
                surroundLight.setColor(2);
            }
            else
            {
                //other colors: map to red, green or yellow by their components
                YLLightParams lightParams = new YLLightParams();
                int R = Color.red(statusColor);
                int G = Color.green(statusColor);
                int B = Color.blue(statusColor);

                // Up to three setColor calls can run, and the last one wins. R=230, G=230 sets 1,
                // then 2, then 3. Pure blue sets nothing, so the light keeps its previous color.
                if (R > 200) surroundLight.setColor(1);
                if (G > 200) surroundLight.setColor(2);
                if (R > 50 && G > 50) surroundLight.setColor(3);
            }
        }
        if (Player.get().IsAppc10SLBE) {
            int green = Color.green(statusColor);
            int red = Color.red(statusColor);
            int blue = Color.blue(statusColor);

            // The original alpha is replaced with 0x50, so Color.RED 0xFFFF0000 becomes
            // 0x50FF0000.
            int color = 0x50000000 | (red & 0xff) << 16 | (green & 0xff) << 8 | (blue & 0xff);
            Intent intent = new Intent("action.CHANGE_LED_COLOR");
            intent.putExtra("color", color);
            MainActivity.activityRef.get().sendBroadcast(intent);
        }
        if (Player.get().IsIAdea) {
            //IAdea
            //RGB part of the color without the alpha
            String colorHex = String.format("#%06X", (0xFFFFFF & statusColor));

            // The token fetch and both light requests run through TaskRunner rather than inline in
            // ShowStatus.
            new TaskRunner().executeAsync(() -> {

                if (IAdeaAccessToken == null || IAdeaTokenHasExpireTime) {
                    //get the local accesstoken from the IAdea api
                    String url = "http://localhost:8080/v2/oauth2/token";

                    String reqParam = "grant_type=password&username=admin&password=";
                    String responseStr = HTTPRequest.httpRequest(url, "POST", reqParam, null, "application/x-www-form-urlencoded");

                    // If access_token or expiresIn is missing, getString throws and ends this task
                    // before any light request is sent.
                    JSONObject tokenResponse = new JSONObject(responseStr);
                    IAdeaAccessToken = tokenResponse.getString("access_token");
                    IAdeaTokenHasExpireTime = !tokenResponse.getString("expiresIn").isEmpty();
                }

                String url = "http://localhost:8080/v2/hardware/light?access_token=" + IAdeaAccessToken;
                //frame color
                String reqParam = "name=frame&brightness=1&color=" + colorHex;
                HTTPRequest.httpRequest(url, "POST", reqParam, null, "application/x-www-form-urlencoded");
                //front color
                reqParam = "name=front&brightness=1&color=" + colorHex;
                HTTPRequest.httpRequest(url, "POST", reqParam, null, "application/x-www-form-urlencoded");
                return null;

            }, null);

        }
    }

    /**
     * Returns black whenever the meeting room is dual, and the input color unchanged otherwise.
     */
    private static int dualRoomColorCheck(int statusColor){
        if (MeetingRoomSolution.get().IsDualRoom){
            statusColor = Color.BLACK;
        }
        return statusColor;
    }
}
