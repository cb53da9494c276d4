/*
 * A small HTTP/1.0 server on a background thread lets the device itself, or the host that the
 * player's configured domain name resolves to, read and drive the signage app. start() sets the
 * running flag and spawns a thread that runs run(), which accepts one connection at a time and
 * hands it to handle(); stop() clears the flag and closes the listening socket. handle() pulls the
 * route from the request line, checks the caller's address, then dispatches on the route. Routes
 * cover a state JSON built by signageState() from the Presentation, Player and model singletons, a
 * screenshot, a status JSON, an IPTV switch that rewrites Presentation and preferences, and app
 * exit.
 */
package com.galletor.galletor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.models.RoomsStatus;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServer implements Runnable {
    private static final String TAG = "TEOSLOGGING";
    private final int mPort;
    /**
     * Checked by the accept loop only between connections, so clearing it alone does not end a
     * blocked accept(); stop() also closes the socket for that reason.
     */
    private boolean mIsRunning;
    private ServerSocket mServerSocket;
    /**
     * Set once at construction, so the uptime reported by getstatus counts from when this object
     * was created, not from start().
     */
    private Date startTime;

    /**
     * No socket is opened here; binding to the port happens later in run() on the server thread.
     */
    public WebServer(int port) {
        mPort = port;
        Log.i(TAG,"INIT WEBSERVER");
        startTime = new Date();
    }

    /**
     * The flag is set before the thread starts so the loop's first check in run() passes.
     */
    public void start() {
        mIsRunning = true;
        Log.i(TAG,"STARTING WEBSERVER");
        new Thread(this).start();
    }

    /**
     * Closing the socket makes a blocked accept() in run() throw SocketException, which run()
     * treats as a normal shutdown.
     */
    public void stop() {
        try {
            Log.i(TAG,"STOPPING WEBSERVER");
            mIsRunning = false;

            if (null != mServerSocket) {
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    public int getPort() {
        return mPort;
    }

    /**
     * Splits once on '?' and then on '&', keeping only the first '=' as separator and URL-decoding
     * values but not keys. Example: "startiptv?presentationId=5&url1=a%20b&muted" gives
     * {presentationId:"5", url1:"a b", muted:""}. With no '?' the map is empty, and for a repeated
     * key the last value wins.
     */
    public HashMap<String, String> getQueryStringParameters(String route) {
        String[] splitRoute = route.split("\\?", 2);
        HashMap<String, String> keyValues = new HashMap<String, String>();
        if(splitRoute.length <= 1) {
            return keyValues;
        }
        String queryString = splitRoute[1];
        String[] splitQueryString = queryString.split("&");
        for (int i=0; i < splitQueryString.length;i++) {
            String[] keyValue = splitQueryString[i].split("=", 2);
            String key = keyValue[0];
            String value = keyValue.length > 1 ? Uri.decode(keyValue[1]) : "";
            keyValues.put(key, value);
        }
        return keyValues;
    }

    /**
     * Returns JSONObject.NULL rather than null so that callers' put() keeps the "screensaver" key
     * with a JSON null instead of dropping it. Second counts become whole minutes by integer
     * division, so 90 seconds reports as 1.
     */
    private Object currentScreensaver() throws JSONException {

        if (Screensaver.get().enabled == false) {
            return JSONObject.NULL;

        } else {
            JSONObject jsonScreensaver = new JSONObject();

            jsonScreensaver.put("presentation_id", Screensaver.get().presentationId);
            jsonScreensaver.put("is_survey", Screensaver.get().isSurvey);
            jsonScreensaver.put("idle_time", Screensaver.get().secondsIdleBeforeScreensaver / 60);
            jsonScreensaver.put("margin_before_meeting", Screensaver.get().secondsMarginBeforeMeetings / 60);
            jsonScreensaver.put("margin_after_meeting", Screensaver.get().secondsMarginAfterMeetings / 60);
            jsonScreensaver.put("interrupted_by_touch", Screensaver.get().interruptedByTouch);
            jsonScreensaver.put("turn_device_off", Screensaver.get().turnDeviceOff);

            return jsonScreensaver;
        }
    }

    /**
     * The checks run in a fixed order and the first match wins, so an alarm outranks every other
     * mode and nothing is reported while the app is not in the foreground. Every mode below the
     * page-data check at the gate reports "unknown" until page data is loaded or a black video
     * background is set. "signage" matches any positive presentation Id, so "teos_reservation" and
     * "tdm_content" are only reported when Id is zero or less.
     */
    private String signageState() throws JSONException {

        int presentationId = Presentation.get().Id;
        String tdmContentId = Presentation.get().Tdm5ContentId;

        JSONObject jsonState = new JSONObject();

        if(MainActivity.isAppOnForeground(ApplicationExt.getAppContext(), "com.teos.manage") == false) {
            jsonState.put("type", "unknown");

        } else if(Presentation.get().IsAlarm) {
            // Alert raised
            jsonState.put("type", "alarm");
            jsonState.put("presentation_id",presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if(Presentation.get().IsWayfinding()) {
            // Way finding is running
            jsonState.put("type", "wayfinding");
            jsonState.put("solution_id", Presentation.get().WayfindingId);
            jsonState.put("screensaver", currentScreensaver());

        } else if(Presentation.get().IsReception) {
            // Reception is running
            jsonState.put("type", "reception");
            jsonState.put("presentation_id",presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if (!(GlobalVars.get().PageDataLoaded || Player.get().hasBlackBackgroundForVideo)) {
            jsonState.put("type", "unknown");
            
        } else if(Presentation.get().IsIptv()) {
            // Show iptv content
            jsonState.put("type", "iptv");
            jsonState.put("presentation_id", Player.get().PresentationId);
            String iptvTemplate = Presentation.get().IptvTemplate;
            // Encodes the template name as the same numbers that startiptv accepts (fullscreen 1,
            // sidebyside 2, pictureinpicture 3); any other name, including the empty one set by an
            // unknown template, reports 0.
            jsonState.put("template", iptvTemplate.equals("fullscreen") ? 1 :
                iptvTemplate.equals("sidebyside") ? 2 :
                iptvTemplate.equals("pictureinpicture") ? 3 : 0);
            jsonState.put("channel_url_1", Presentation.get().IptvChannel1Url);
            jsonState.put("channel_url_2", Presentation.get().IptvChannel2Url);
            jsonState.put("muted", Presentation.get().MuteIptv);
            
        } else if(Presentation.get().IsCheckin) {
            // Class Check-In
            jsonState.put("type", "class_check_in");
            jsonState.put("presentation_id", presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if (Presentation.get().IsSurvey) {
            // Visitor Survey
            jsonState.put("type", "survey");
            jsonState.put("presentation_id", presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if (Presentation.get().IsRemoteControl) {
            // TDM Remote Control
            jsonState.put("type", "room_control");
            jsonState.put("presentation_id", presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if (MeetingDisplay.get().active) {
            // TDM Meeting Display
            jsonState.put("type", "meeting_display");
            jsonState.put("template_id", Player.get().TemplateId);
            jsonState.put("alert_time_1", MeetingDisplay.get().alertTime1BeforeMeetingEnd);
            jsonState.put("alert_time_2", MeetingDisplay.get().alertTime2BeforeMeetingEnd);
            jsonState.put("end_behavior", MeetingDisplay.get().meetingEndBehavior);
            jsonState.put("show_teos_connect_information", MeetingDisplay.get().showTeosConnectInformation);
            jsonState.put("screensaver", currentScreensaver());

        } else if (com.galletor.galletor.models.RoomsStatus.get().DeviceGroupId > 0 && Player.get().TemplateId > 0) {
            // TDM Rooms Status
            jsonState.put("type", "rooms_status");
            jsonState.put("template_id", Player.get().TemplateId);
            jsonState.put("device_group_id", RoomsStatus.get().DeviceGroupId);
            jsonState.put("minutes_before_orange", RoomsStatus.get().MinutesBeforeOrange);

        } else if (Presentation.get().IsMeetingRoom) {
            // TDM Room Booking
            jsonState.put("type", "room_booking");
            jsonState.put("presentation_id", presentationId);
            jsonState.put("calendar_id", com.galletor.galletor.models.MeetingRoomSolution.get().MeetingRoomDatasourceId1);
            // The second calendar key is written only when positive, so clients see it absent
            // rather than zero.
            if (MeetingRoomSolution.get().MeetingRoomDatasourceId2 > 0) {
                jsonState.put("calendar_id_2", com.galletor.galletor.models.MeetingRoomSolution.get().MeetingRoomDatasourceId2);
            }
            jsonState.put("screensaver", currentScreensaver());

        } else if(Presentation.get().Id > 0) {
            jsonState.put("type", "signage");
            jsonState.put("presentation_id",presentationId);
            jsonState.put("screensaver", currentScreensaver());

        } else if(Presentation.get().IsTeosReservation) {
            jsonState.put("type", "teos_reservation");

        } else if(!tdmContentId.isEmpty()) {
            String tdmContentType = Presentation.get().Tdm5ContentType;
            jsonState.put("type", "tdm_content");
            jsonState.put("playable_content_id",tdmContentId);
            jsonState.put("playable_content_type",tdmContentType);
            
        } else {
            jsonState.put("type", "unknown");
        }

        return jsonState.toString();
    }

    @Override
    public void run() {
        try {
            // Bound here on the server thread, so binding errors surface in the catch blocks below
            // rather than in start().
            mServerSocket = new ServerSocket(mPort);
            while (mIsRunning) {
                Log.i(TAG,"RUNNING WEBSERVER");
                // Blocks until a client connects; requests are served strictly one after another,
                // so a slow client delays all others.
                Socket socket = mServerSocket.accept();
                try {
                    handle(socket);
                } catch (IOException e) {
                    // A failed request ends that request alone
                    Log.e(TAG, "Web server request error.", e);
                }
                // Runs after both normal returns and IOExceptions from handle(), since that catch
                // sits inside the loop.
                socket.close();
            }
        } catch (SocketException e) {
            // The server was stopped; ignore.
        } catch (IOException e) {
            Log.e(TAG, "Web server error.", e);
        }
    }

    private void handle(Socket socket) throws IOException {
        Log.i(TAG,"WEBSERVER HANDLING REQUEST");
        BufferedReader reader = null;
        PrintStream output = null;
        String route = null;

        InetAddress domainAddress = null;
        InetAddress socketInetAddress = null;

        try {
            // grab the defined domain name of the signage player
            try {
                // If the domain name cannot be resolved, domainAddress stays null and only
                // loopback callers pass the address check below.
                domainAddress = InetAddress.getByName(Player.get().DomainName);
                socketInetAddress = socket.getInetAddress();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Read HTTP headers and parse out the route.
            InputStream stream = socket.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            // Reads until a blank line or end of stream (readLine() returning null also counts as
            // empty), stopping at the first GET or POST line. For "GET /state?x=1 HTTP/1.1" the
            // route is "state?x=1", with the query string kept; no request body is ever read.
            while (!TextUtils.isEmpty(line = reader.readLine())) {
                if (line.startsWith("GET /") || line.startsWith("POST /")) {
                    int start = line.indexOf('/') + 1;
                    int end = line.indexOf(' ', start);
                    route = line.substring(start, end);
                    break;
                }
            }
            Log.i(TAG,"WEBSERVER HANDLING REQUEST: route = " + route);
            // Output stream that we send the response to
            output = new PrintStream(socket.getOutputStream());

            // Only this device (loopback) or the defined domain name may send a request
            if (!socket.getInetAddress().isLoopbackAddress() && (domainAddress == null || !socketInetAddress.getHostAddress().equals(domainAddress.getHostAddress()))) {
                writeUnauthorizedError(output);
                return;
            }

            // Prepare a response to write back.
            if (route == null) {
                writeServerError(output);
                return;
            }

            byte[] body = null;
            String mimeType = "";

            // Prefix match, so "state" with a query string still works; getstatus and stopapp use
            // equals, so a query string sends them to the 500 path below.
            if(route.startsWith("state")) {
                try {
                    body = signageState().getBytes();
                    mimeType = "application/json";

                }
                catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (route.startsWith("takescreenshot")) {
                // The image is read into memory before the directory is cleared, so the deletion
                // below also removes the file just sent. If no screenshot was taken, body stays
                // null and the request ends in 500, but the directory is still emptied.
                File file = MainActivity.TakeScreenshot();
                if (file != null) {
                    body = loadContent(file);
                }

                try {
                    File dirScreenshots = new File(FileManager.getFilePath() + "/screenshots/");
                    File[] listScreenshots = dirScreenshots.listFiles();

                    for (File f : listScreenshots) {
                        f.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unable to delete screenshots");
                }

                mimeType = "image/jpeg";

            } else if (route.equals("getstatus")) {
                long freeDiskSpaceInMbs = 0;
                long uptimeInSeconds = 0;
                // This fragment carries the comma before the key and, once the version is
                // appended, the comma after it, so it slots between uptimeInSeconds and
                // AndroidVersion in the reply.
                String appVersion = ",\"AppVersion\": ";

                String path = Environment.getExternalStorageDirectory().getPath();
                StatFs stats = new StatFs(path);
                // The cast to long happens before multiplying so the byte count cannot overflow
                // int. Example: 4096-byte blocks × 262144 available = 1073741824 bytes, divided by
                // 1048576 gives 1024 MB.
                freeDiskSpaceInMbs = (long) stats.getBlockSize() * stats.getAvailableBlocks() / 1048576;

                Date currentTime = new Date();
                long elapsedTime = currentTime.getTime() - startTime.getTime();
                uptimeInSeconds = elapsedTime / 1000;

                try {
                    PackageManager packageManager = ApplicationExt.getAppContext().getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(ApplicationExt.getAppContext().getPackageName(), 0);
                    String version = packageInfo.versionName;
                    appVersion += "\"" + version + "\",";
                } catch (PackageManager.NameNotFoundException eNameNotFoundException) {
                    eNameNotFoundException.printStackTrace();
                } catch (Exception eGeneralException) {
                    eGeneralException.printStackTrace();
                }

                int currentPresentationId = Presentation.get().Id;

                // Every value, numbers included, is sent as a JSON string, e.g. "uptimeInSeconds":
                // "3600".
                String reply = "{" +
                        "\"presentationId\": \"" + currentPresentationId + "\"," +
                        "\"availableStorageMB\": \"" + String.valueOf(freeDiskSpaceInMbs) + "\"," +
                        "\"uptimeInSeconds\": \"" + String.valueOf(uptimeInSeconds) + "\"" +
                        appVersion +
                        "\"AndroidVersion\": \"" + Build.VERSION.RELEASE + "\"" +
                        "}";

                body = reply.getBytes("UTF-8");
                mimeType = "application/json";

            } else if (route.startsWith("startiptv")) {
                Log.i(TAG, "Received command to start IPTV: " + route);

                // Validation runs in a set order: presentation not loaded gives 500, a missing
                // presentationId, template or url1 gives 400, a non-numeric id gives 400, and an
                // id other than the current one gives 500. The command can therefore only change
                // IPTV settings of the presentation already showing.
                HashMap<String, String> queryStringParameters = getQueryStringParameters(route);

                if(!com.galletor.galletor.models.GlobalVars.get().PresentationLoaded)
                {
                    // server is not ready
                    // no mechanism available to report that state, so report server error
                    writeServerError(output);
                    return;
                }

                boolean parameterWrong = false;

                if(!queryStringParameters.containsKey("presentationId") || !queryStringParameters.containsKey("template") || !queryStringParameters.containsKey("url1")) {
                    parameterWrong = true;
                }


                if(parameterWrong)
                {
                    writeBadRequest(output);
                    return;
                }

                int incomingPresentationId;
                try {
                    incomingPresentationId = Integer.parseInt(queryStringParameters.get("presentationId"));
                } catch (NumberFormatException e) {
                    writeBadRequest(output);
                    return;
                }

                if(incomingPresentationId != Presentation.get().Id)
                {
                    writeServerError(output);
                    return;
                }

                String iptvTemplate = "";
                // Reverse of the numbering in signageState(); an unknown value leaves the template
                // empty, and then url2 is not required.
                if(queryStringParameters.get("template").equals("1")) {
                    iptvTemplate = "fullscreen";
                } else if (queryStringParameters.get("template").equals("2")) {
                    iptvTemplate = "sidebyside";
                } else if (queryStringParameters.get("template").equals("3")) {
                    iptvTemplate = "pictureinpicture";
                }

                String url1 = queryStringParameters.get("url1");
                String url2 = "";

                if(iptvTemplate.equals("sidebyside") || iptvTemplate.equals("pictureinpicture")) {
                    if(queryStringParameters.containsKey("url2") == false) {
                        writeBadRequest(output);
                        return;
                    } else {
                        url2 = queryStringParameters.get("url2");
                    }
                }

                boolean muteIptv = false;
                if(queryStringParameters.containsKey("muted") == true) {
                    // Only the exact text "true" mutes; "TRUE", "1" or an empty value leave sound
                    // on.
                    muteIptv = queryStringParameters.get("muted").equals("true");
                }

                MainActivity mainActivity = MainActivity.activityRef.get();

                String lastTemplate = Presentation.get().IptvTemplate;
                // The in-memory Presentation is updated whether or not an activity exists; the
                // preferences below are written only when one does.
                Presentation.get().IptvTemplate = iptvTemplate;
                Presentation.get().Id = incomingPresentationId;
                Presentation.get().IptvChannel1Url = url1;
                Presentation.get().IptvChannel2Url = url2;
                Presentation.get().MuteIptv = muteIptv;

                if(mainActivity != null) {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
                    SharedPreferences.Editor edit = sharedPref.edit();
                    edit.putString("TEOSIPTVTemplate", Presentation.get().IptvTemplate);
                    edit.putString("TEOSIptvChannel1Url", Presentation.get().IptvChannel1Url);
                    edit.putString("TEOSIptvChannel2Url", Presentation.get().IptvChannel2Url);
                    edit.putBoolean("TEOSMuteIptv", Presentation.get().MuteIptv);
                    edit.apply();
                }

                if(mainActivity != null) {
                    Iptv.ReplaceUrls(url1, url2);
                    final String finalTemplate = iptvTemplate;
                    // The page change is posted to the activity's handler because this code runs
                    // on the server thread, and views must be changed on the main thread. The post
                    // is asynchronous, so "OK" may be sent before the page switches.
                    mainActivity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PageCreator.ShowTriggeredPage(mainActivity, 0, "", "", "", finalTemplate);
                        }
                    });
                }

                if(MainActivity.isInForeground == false && mainActivity != null) {
                    Log.i(TAG, "IPTV Command: bringing signage to front");
                    Intent intentMainActivity = new Intent(mainActivity, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity instance forward
                    // instead of stacking a new one.
                    intentMainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mainActivity.startActivity(intentMainActivity);
                }

                mimeType = "text/plain";
                body = "OK".getBytes();

            } else if (route.equals("stopapp")) {
                Log.e(TAG, "received stopapp HTTP request, stopping");

                try {
                    MainActivity.activityRef.get().finishAffinity();
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.exit(0);
                }
            }

            // Any route that set no body, including unknown routes, ends here with 500.
            if(null == body) {
                writeServerError(output);
                return;
            }

            output.print("HTTP/1.0 200 OK\r\n");

            output.print("Content-Type: " + mimeType + "\r\n");
            // Length is the byte count of the body, not its character count.
            output.print("Content-Length: " + body.length + "\r\n");
            // The wildcard lets browser pages from any origin read these responses.
            output.print("Access-Control-Allow-Origin: *\r\n");

            if (route.startsWith("takescreenshot")) {
                // Keeps clients from reusing an old image, since each request takes a fresh
                // screenshot.
                output.print("Cache-Control: no-store\r\n");
            }

            output.print("\r\n");


            output.write(body);
            output.flush();

        } finally {
            // Closing the output stream also closes the socket's streams; run() then closes the
            // socket itself.
            if (null != output) {
                output.close();
            }
            if (null != reader) {
                reader.close();
            }
        }
    }

    /**
     * Turns the first non-empty line of top into numbers by stripping commas, the labels and '%',
     * then collapsing runs of spaces. Example: "User 5%, System 3%, IOW 0%, IRQ 0%" becomes "5 3 0
     * 0" and then [5, 3, 0, 0]. Any token left that is not an integer makes parseInt throw
     * NumberFormatException.
     */
    private int[] getCpuUsageStatistic() {
        String tempString = executeTop();
        tempString = tempString.replaceAll(",", "");
        tempString = tempString.replaceAll("User", "");
        tempString = tempString.replaceAll("System", "");
        tempString = tempString.replaceAll("IOW", "");
        tempString = tempString.replaceAll("IRQ", "");
        tempString = tempString.replaceAll("%", "");
        // Each pass turns pairs of spaces into one, so repeating it ten times shrinks long runs of
        // spaces to single spaces.
        for(int i = 0; i < 10; ++i) {
            tempString = tempString.replaceAll("  ", " ");
        }
        tempString = tempString.trim();
        String[] myString = tempString.split(" ");
        int[] cpuUsageAsInt = new int[myString.length];
        for(int i = 0; i < myString.length; i++) {
            myString[i] = myString[i].trim();
            cpuUsageAsInt[i] = Integer.parseInt(myString[i]);
        }
        return cpuUsageAsInt;
    }

    /**
     * Runs top for a single iteration and returns its first non-empty output line; the process is
     * destroyed in finally once that line is read.
     */
    private String executeTop() {
        java.lang.Process sp = null;
        BufferedReader reader = null;
        String result = null;

        try {
            sp = Runtime.getRuntime().exec("top -n 1");
            reader = new BufferedReader(new InputStreamReader(sp.getInputStream()));
            while (result == null || result.contentEquals("")) {
                result = reader.readLine();
            }
        } catch (IOException e){
            Log.e("executeTop", "error in getting first line of top");
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                sp.destroy();
            } catch (IOException e) {
                Log.e("executeTop", "error in closing and destroying top process");
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The three error writers send only a status line, with no headers or blank line; the caller
     * returns at once, and handle()'s finally block closes the stream.
     */
    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    private void writeBadRequest(PrintStream output) {
        output.println("HTTP/1.0 400 Bad Request");
        output.flush();
    }

    private void writeUnauthorizedError(PrintStream output) {
        output.println("HTTP/1.0 403 Unauthorized");
        output.flush();
    }

    /**
     * Sizes the array from the file length and fills it with one read() call. It returns null on
     * open or read failure, which handle() turns into a 500.
     */
    private byte[] loadContent(File file) throws IOException {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        BufferedInputStream buf;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return bytes;
    }

    /**
     * Picks a MIME type from the file extension, returns null for an empty name and falls back to
     * application/octet-stream.
     */
    private String detectMimeType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else if (filename.endsWith(".html")) {
            return "text/html";
        } else if (filename.endsWith(".js")) {
            return "application/javascript";
        } else if (filename.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }
}
