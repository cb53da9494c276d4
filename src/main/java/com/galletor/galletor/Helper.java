/*
 * Gathers static utilities shared by the app's activities: window and keyboard setup, XML string
 * conversion, the main message box, file-name hashing, screen size and rotation, restart and
 * reboot, network checks and shell commands. Most methods stand alone, but some share state. Touch
 * timing and the measured screen width sit in static fields here, screen results are written into
 * Presentation and read from Player, and the name-resolution check, its resolver thread and the
 * reboot trigger work together through timestamps and flags in GlobalVars.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.system.Os;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Helper {
    /**
     * Time of the latest ACTION_DOWN seen by CheckOnTouch. It is shared by every view that routes
     * touches there, so only the most recent press is remembered.
     */
    private static Date TouchEventPressed = new Date();
    /**
     * Cached display width in pixels for ShowMessageBox. 0 means not yet measured, and once set it
     * is not measured again.
     */
    private static int _screenWidth;

    /**
     * Hides the status and navigation bars, lays content out behind them and keeps the screen on.
     * InsertLicense.onTouch reapplies this on every touch.
     */
    public static void SetActivityFullscreen(Activity thisWindow) {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        View decorView = thisWindow.getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);
        thisWindow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //To keep the screen powered on.
    }

    /**
     * Applies the same window flags as SetActivityFullscreen, then closes any soft keyboard
     * attached to the decor view's window.
     */
    public static void hideKeyboardSetActivityFullscreen(Activity thisWindow) {
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        View decorView = thisWindow.getWindow().getDecorView();
        decorView.setSystemUiVisibility(flags);
        thisWindow.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //To keep the screen powered on.

        InputMethodManager imm = (InputMethodManager) thisWindow.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(thisWindow.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Recreates the activity by finishing the current instance and starting a fresh one of the
     * same class, so its onCreate runs again with the current settings.
     */
    public static void changeTheme(Activity activity, int resId) {
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    /**
     * Serializes the DOM with an identity transformer (no stylesheet), so the text is the
     * document's own XML. On a transform error it logs and returns the empty string, not null.
     */
    public static String GetStringFromDocument(Document doc) {
        try {
            DOMSource domSource = new DOMSource(doc);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.transform(domSource, result);
            String xmlString = writer.toString();
            return xmlString;
        } catch (TransformerException ex) {
            Log.e("HELPER", "Unable to convert document to string: " + ex.getMessage());
        }
        return "";
    }

    /**
     * Parses an XML string into a DOM document and returns null when parsing fails, so callers
     * must check for null.
     */
    public static Document GetDocumentFromString(String xmlString) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // Do not resolve external entities
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // The parser does not support these features
        }
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            Log.e("HELPER", "GetDocumentFromString error: " + e.getMessage());
        }
        // The string is wrapped in a reader, so the main document is read from memory only.
        InputSource is = new InputSource(new StringReader(xmlString));
        try {
            Document doc = db.parse(is);
            return doc;
        } catch (SAXException e) {
            Log.e("HELPER", "GetDocumentFromString error: " + e.getMessage());
        } catch (IOException e) {
            Log.e("HELPER", "GetDocumentFromString error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Puts the text into MainActivity's static message view and shows its layout, with a smaller
     * font on wide screens. It touches views directly, so it must run on the UI thread, and any
     * exception, such as views not yet created, is only printed.
     */
    public static void ShowMessageBox(String text)
    {
        try
        {
            Log.i("TEOSLOGGING", "HELPER showing message box: " + text);
            MainActivity.MainMessageBox.setText(text);

            // Measured once: the width defaults to 1280 and is replaced by the application's
            // display metrics when a context is available.
            if (Helper._screenWidth == 0)
            {
                Helper._screenWidth = 1280;

                DisplayMetrics dm = new DisplayMetrics();
                Context context = ApplicationExt.getAppContext();
                if (context != null)
                {
                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();

                    if (metrics != null)
                    {
                        Helper._screenWidth = metrics.widthPixels;
                    }
                }
            }

            // Example: a 1920-pixel-wide screen gets 14 sp text and a 1280-pixel one gets 18 sp.
            // The boundary value 1920 itself takes the smaller size.
            if (Helper._screenWidth >= 1920)
                MainActivity.MainMessageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            else
                MainActivity.MainMessageBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            MainActivity.MainMessageLayout.setVisibility(View.VISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * Empties the message view and makes its layout INVISIBLE, which keeps the space the layout
     * takes. Errors are printed, not thrown.
     */
    public static void HideMessageBox()
    {
        try {
            Log.i("TEOSLOGGING", "HELPER hiding message box");
            MainActivity.MainMessageBox.setText("");
            MainActivity.MainMessageLayout.setVisibility(View.INVISIBLE);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Derives a cache file name from a URL: the last path segment is cut at the first '?' or '&',
     * hashed with MD5 and given an .mp4 extension. Example: a URL ending in /clip?x=1&y=2 yields
     * clip?x=1&y=2, then clip&x=1&y=2, then clip, so the same video with different query
     * parameters maps to one name.
     */
    public static String GetYoutubeFilenameFromUrl(String url)
    {
        // A trailing slash leaves no empty last element, because String.split drops trailing empty
        // strings, so a/b/ gives b.
        String[] split = url.split("/");
        String filename = split[split.length -1];
        String[] filenameParts = filename.replace("?", "&").split("&");
        String filenameWithoutQuery = filenameParts[0];
        return CreateMd5FromString(filenameWithoutQuery) + ".mp4";
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset, or the empty string if MD5 is unavailable.
     */
    public static String CreateMd5FromString(String input)
    {
        String MD5 = "MD5";
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance(MD5);
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toHexString(messageDigest[i] & 0xFF | 0x100).substring(1,3));
            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Stores the full display size into the Presentation singleton's window width and height. When
     * getRealSize works, this includes the system bar areas.
     */
    public static void GetScreenWidthAndHeight(Activity thisActivity)
    {
        Display display = thisActivity.getWindowManager().getDefaultDisplay();
        Point res_pt = new Point();
        try {
            display.getRealSize(res_pt);
        } catch (Exception ex) {
            display.getSize(res_pt);
        }

        // When the app rotates content itself and the player orientation is 1 or 3, width and
        // height are swapped. Example: a 1920x1080 display gives WindowWidth 1080 and WindowHeight
        // 1920.
        if (useManualRotation() && (Player.get().ScreenOrientation == 1 || Player.get().ScreenOrientation == 3))
        {
            Presentation.get().WindowWidth = res_pt.y;
            Presentation.get().WindowHeight = res_pt.x;
        }
        else
        {
            Presentation.get().WindowWidth = res_pt.x;
            Presentation.get().WindowHeight = res_pt.y;
        }
    }

    /**
     * Maps an opacity fraction to an 8-bit alpha by scaling by 255 and rounding half up: 0.5 gives
     * 127.5, rounded to 128, and 1.0 gives 255. Math.round returns a long, which is turned back
     * into an int through its decimal text. Inputs outside 0..1 are not clamped.
     */
    public static int ConvertOpacityToAlphaValue(double transparency)
    {
        return Integer.parseInt(String.valueOf(Math.round(transparency * 255)));
    }

    /**
     * True when the current UI mode type is television. It calls getSystemService on
     * ApplicationExt's context directly, so that context must already be set.
     */
    public static boolean IsTvDevice()
    {
        UiModeManager uiModeManager = (UiModeManager) ApplicationExt.getAppContext().getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return true;
        return false;
    }

    /**
     * Turns the display rotation into an ActivityInfo orientation constant. It first works out
     * from the current metrics whether the device's natural orientation at rotation 0 is portrait:
     * a tall screen at 0 or 180 degrees, or a wide one at 90 or 270, means natural portrait.
     */
    public static int GetScreenOrientation(WindowManager windowManager)
    {
        final int rotation = windowManager.getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        DisplayMetrics metrics = ApplicationExt.getAppContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // The natural orientation of the device is portrait
        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && screenHeight > screenWidth) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && screenWidth > screenHeight))
        {
            switch (rotation)
            {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        else
        {
            // Natural-landscape devices, including square screens where width equals height.
            // Example: a TV at ROTATION_0 with 1920x1080 metrics returns LANDSCAPE, while at
            // ROTATION_90 with 1080x1920 metrics it returns PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                default:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
    }

    /**
     * Restarts using the Screensaver's immediate-start flag as it stands at call time.
     */
    public static void DoRestart(Context context)
    {
        DoRestart(context, Screensaver.get().enableImmediateStart);
    }

    /**
     * The screensaver choice is passed in, not read from Screensaver, whose idle timer clears that
     * flag on its own thread.
     */
    public static void DoRestart(Context context, boolean immediateScreensaverStart)
    {
        try
        {
            Log.i("TEOSLOGGING", "Trying to do restart");
            // A missing context, package manager or launch intent only logs, and the process keeps
            // running. Only the full path ends the process.
            if (context != null)
            {
                PackageManager pm = context.getPackageManager();
                if (pm != null)
                {
                    Intent mStartActivity = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (mStartActivity != null)
                    {
                        // CLEAR_TOP makes a relaunch that finds the launcher activity still in the
                        // task reuse it instead of stacking a second copy.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        // The extra is added only when the flag is set, so its absence stands for
                        // false to whatever reads it.
                        if (immediateScreensaverStart)
                            mStartActivity.putExtra("enableImmediateScreensaverStart", true);

                        // A fixed request code, so repeated restarts use the same PendingIntent
                        // identity.
                        int mPendingIntentId = 223344;
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                        // The alarm is due at the current time, so it fires right away. It must be
                        // set before System.exit, because once the process ends nothing else
                        // relaunches the app.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
                        Log.w("TEOSLOGGING", "Fired restart intent, stopping now");
                        System.exit(0);
                    }
                    else
                    {
                        Log.e("TEOSLOGGING", "Was not able to restart application, mStartActivity null");
                    }
                }
                else
                {
                    Log.e("TEOSLOGGING", "Was not able to restart application, PM null");
                }
            }
            else
            {
                Log.e("TEOSLOGGING", "Was not able to restart application, Context null");
            }
        }
        catch (Exception ex)
        {
            Log.e("TEOSLOGGING", "Was not able to restart application");
        }
    }

    /**
     * Decodes hex text into bytes after removing spaces, two digits per byte, high digit first: 0A
     * FF becomes 0AFF, then bytes 0x0A and (byte)0xFF, which is -1. The digit count must be even,
     * because an odd count makes charAt(i+1) run past the end and throw.
     */
    public static byte[] HexStringToByteArray(String s) {
        String s2 = s.replace(" ", "");
        int len = s2.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s2.charAt(i), 16) << 4)
                    + Character.digit(s2.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Checks that the player's domain resolves within one second and returns true only if an
     * address came back in time.
     */
    public static boolean TestDNS()
    {
        try
        {
            DNSResolver dnsr = new DNSResolver(Player.get().DomainName);
            // The lookup runs on its own thread so join can bound the wait. If it is still blocked
            // after 1000 ms, get() returns null and the attempt counts as a failure, while the
            // thread keeps running in the background.
            Thread t = new Thread(dnsr);
            t.start();
            t.join(1000);
            InetAddress inetAddr = dnsr.get();
            if (inetAddr != null)
            {
                // Only a success moves this timestamp, and restartDeviceIfNecessary measures
                // failures against it.
                GlobalVars.get().LastSuccessfulDnsCheck = new Date();
                return true;
            }
            else
            {
                Log.e("TEOSLOGGING", "DNS lookup (" + Player.get().DomainName + ") failed");
                restartDeviceIfNecessary();
                return false;
            }
        }
        catch (Exception ex)
        {
            // Any other exception sets FilesLoaded, just as DNSResolver does on an unknown host.
            GlobalVars.get().FilesLoaded = true;
            Log.e("TEOSLOGGING", "DNS lookup (" + Player.get().DomainName + ") failed: " + ex.getMessage());
            restartDeviceIfNecessary();
            return false;
        }
    }

    /**
     * Asks a local HTTP service to reboot the device once resolution has failed for more than 10
     * whole minutes and RestartOnConnectionLoss is on. LastSuccessfulDnsCheck must be non-null, or
     * getTime throws.
     */
    private static void restartDeviceIfNecessary()
    {
        Date now = new Date();
        long diffInMillies = now.getTime() - GlobalVars.get().LastSuccessfulDnsCheck.getTime();
        // Minutes are truncated: 10 min 59 s gives 10 and does nothing, while 11 min gives 660000
        // / 60000 = 11 and sends the request.
        long diff = diffInMillies / 60000;
        if (diff > 10 && GlobalVars.get().RestartOnConnectionLoss)
        {
            Log.e("TEOSLOGGING", "DNS lookup (" + Player.get().DomainName + ") failed for more then 10 minutes, rebooting device...");
            try
            {
                // Opening the connection sends nothing yet. getResponseCode below issues the
                // request, bounded by the two-second connect and read timeouts.
                HttpURLConnection urlConnection = (HttpURLConnection) (new URL("http://127.0.0.1:5544/reboot")).openConnection();
                urlConnection.setConnectTimeout(2000);
                urlConnection.setReadTimeout(2000);
                // Failures are only logged, so the next failed TestDNS call tries again.
                if (urlConnection.getResponseCode() == 200)
                {
                    // Rebooting...
                    urlConnection.disconnect();
                }
            }
            catch (Exception ex)
            {
                Log.e("TEOSLOGGING", "Unable to reboot device: " + ex.getMessage());
            }
        }
    }

    /**
     * Hidden settings gesture: a press held over 10 seconds and released within 200 pixels of the
     * bottom-right corner replaces the current activity with AppSettings. Every touch is also
     * reported to Meetings, and the method always returns true, so the calling view consumes all
     * events.
     */
    public static boolean CheckOnTouch(View v, MotionEvent event, Activity normalScreen)
    {
        Meetings.userInteracted();

        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            TouchEventPressed = new Date();
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            Date now = new Date();
            long diffInMillies = now.getTime() - TouchEventPressed.getTime();
            // Whole seconds are compared, so the hold must reach 11000 ms. For example, 10999 ms
            // gives 10 and is ignored.
            long seconds = diffInMillies / 1000;
            if (seconds > 10) {
                Display display = ((WindowManager) ApplicationExt.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point res_pt = new Point();
                try {
                    display.getRealSize(res_pt);
                } catch (Exception ex) {
                    display.getSize(res_pt);
                }
                int width = res_pt.x;
                int height = res_pt.y;

                // Event coordinates are relative to the touched view but are compared with the
                // full display size, so the test matches the screen corner only when the view
                // fills the display.
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Example: on a 1920x1080 display, a release at (1800, 950) passes, because 1800 >
                // 1720 and 950 > 880.
                if (x > (width - 200) && y > (height - 200)) {
                    // Got an touch within 200 pixels of the bottom-right corner of the screen. Open settings...
                    Log.i("TEOSLOGGING", "Entering settings menu because more then 10 seconds pressed");

                    try {
                        // Set before leaving, so the flag already holds when the current activity
                        // pauses.
                        MainActivity.IsPausedBySettings = true;
                        Intent intent = new Intent(normalScreen, AppSettings.class);
                        // CLEAR_TASK with NEW_TASK discards the existing task, so back navigation
                        // cannot return to the finished screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        normalScreen.startActivity(intent);
                        normalScreen.finish();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return true;
    }

    /**
     * True when the default locale lays text out right to left.
     */
    public static boolean IsRightToLeftLanguage()
    {
        return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Detects HDMI by reading two kernel state files through cat: the first must read HDMI=1, or
     * else the second must read 1. A missing file makes cat fail and return its error text, which
     * matches neither, so the result is false.
     */
    public static boolean isHdmiPlayer() {
        return Helper.executeProcess("cat", "/sys/class/extcon/hdmi/state").equals("HDMI=1") || Helper.executeProcess("cat", "/sys/class/switch/hdmi/state").equals("1");
    }
    /**
     * Manual rotation applies on HDMI players, or on TV devices when
     * ApplicationExt.orientationBroken is set. Checking for HDMI can start two processes per call.
     */
    public static boolean useManualRotation()
    {
        return (ApplicationExt.orientationBroken && Helper.IsTvDevice()) || Helper.isHdmiPlayer();
    }

    /**
     * Runs a command and returns its output lines joined with newlines, with no trailing newline.
     * It reads standard output on exit code 0 and standard error otherwise. Any exception,
     * including a failed start, gives the empty string.
     */
    public static String executeProcess(String... command) {

        try {
            Os.setenv("EBOOK_PAGE_VISIBLE_NUMBER", "2", true);

            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            BufferedReader reader;
            // waitFor blocks until the command ends, and its exit code decides which stream is
            // read afterwards.
            if (process.waitFor() == 0) {
                reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()));
            } else {
                reader = new BufferedReader(
                        new InputStreamReader(process.getErrorStream()));
            }

            List<String> output = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
            }
            return String.join("\n", output);

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Background task that sends a HEAD request to a remote web server. If the response stream
     * opens, it calls the Schedules reboot routine; otherwise it only logs. Either way it returns
     * Executed.
     */
    public static class DoRestartWhenActiveInternetConnection extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlc = null;
            try {
                // Turns HTTP keep-alive off for the whole process, so the probe opens a fresh
                // connection instead of reusing a pooled one.
                System.setProperty("http.keepAlive", "false");

                // Try connecting to the vendor's server
                urlc = (HttpURLConnection) (new URL("http://www.vendor.example")).openConnection();
                urlc.setConnectTimeout(2000);
                urlc.setReadTimeout(2000);
                urlc.setRequestMethod("HEAD");
                // getInputStream throws an IOException for error statuses as well as for network
                // failures, so only a successful reply counts as an active connection.
                InputStream is = urlc.getInputStream();
                is.close();

                Log.e("TEOSLOGGING", "Time of the display seems to be wrong, internet connection is active, so restarting");
                Schedules.RebootSonyDisplay();
            } catch (MalformedURLException ex) {
                Log.e("TEOSLOGGING", "No internet connection detected");
            } catch (SocketTimeoutException ex) {
                Log.e("TEOSLOGGING", "No internet connection detected");
            } catch (IOException ex) {
                Log.e("TEOSLOGGING", "No internet connection detected");
            } finally {
                // Disconnects on every path, including after the reboot call returns.
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return "Executed";
        }
    }

    // Runnable nested class
    private static class DNSResolver implements Runnable {
        /**
         * Host name to resolve, fixed at construction.
         */
        private String domain;
        /**
         * Stays null until a lookup succeeds. It is written by the resolver thread and read by
         * TestDNS's thread, hence the synchronized accessors.
         */
        private InetAddress inetAddr;

        public DNSResolver(String domain) {
            this.domain = domain;
        }

        /**
         * Resolves once. On an unknown host it leaves the address null and sets FilesLoaded, so
         * the waiting caller sees a failure.
         */
        @Override
        public void run() {
            try {
                InetAddress addr = InetAddress.getByName(domain);
                set(addr);
            } catch (UnknownHostException e) {
                GlobalVars.get().FilesLoaded = true;
                Log.e("TEOSLOGGING", "DNS lookup failed: " + e.getMessage());
            }
        }

        /**
         * Synchronizing on this object makes the address written here visible to the thread that
         * calls get after join.
         */
        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }
        public synchronized InetAddress get() {
            return inetAddr;
        }

    }
}
