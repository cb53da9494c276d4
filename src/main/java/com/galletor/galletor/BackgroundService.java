/*
 * Keeps the app running as a foreground service and runs its device polls and a local command
 * socket. On the first start it schedules a 10 s watchdog. The watchdog brings the app back to the
 * front and times the meeting-end alerts. On a player flagged IsBravia it also starts three 1 s
 * polls: the local cast-state service, the resumed activity read through adb, and the display's
 * power and HDMI inputs. The polls share static flags, so whether one of them restarts signage,
 * pushes an HDMI input or brings the cast app forward depends on what the others last saw. A
 * loopback server thread accepts one-line commands.
 */
package com.galletor.galletor;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;

import androidx.core.app.NotificationCompat;

import com.galletor.galletor.adb.AdbUtil;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The poll Callables are static, so they work on static state and reach Android through
 * ApplicationExt.getAppContext() rather than through the service instance.
 */
public class BackgroundService extends Service {
    /**
     * Watchdog timer. It is null until the first onStartCommand, which uses it as the guard that
     * starts everything else only once.
     */
    private Timer timer;
    private TimerTask timerTask;
    private static final String LOGTAG = "BGSERVICE";

    /**
     * Created lazily by foregroundNotification on API 26 and up, so the channel is registered once
     * per instance.
     */
    private NotificationChannel notificationChannel;

    private static final String NOTIFICATION_CHANNEL_ID = "TEOS Signage";

    /**
     * Only counts watchdog ticks for the log line.
     */
    public int counter=0;

    /**
     * Written by the cast-state poll. It becomes true after either of the two active replies and
     * false after other. It stays unchanged for any other reply or a failed request. While it is
     * true, the HDMI poll returns before reading inputs.
     */
    private static boolean teosConnectOrTeosMeetIsActive = false;
    /**
     * Casting result from the previous adb poll. A change from true to false is what brings the
     * cast app forward.
     */
    private static boolean savedIsCastingState = false;
    /**
     * Set at the end of each onStartCommand. Once it is true, executeRestartType relaunches
     * locally; before that it asks the server. Being static, it outlives a service instance within
     * one process.
     */
    private static boolean hasBeenRunningBefore = false;

    /**
     * True from an HDMI poll that chose an input until the poll that acts on its loss. While it is
     * true, the cast-state poll will not restart signage.
     */
    private static boolean lastHDMIStatus = false;
    /**
     * Set when a cast or meeting is seen. It is cleared only when the cast-state poll restarts
     * signage after that session ends. The HDMI poll reads it to choose between restarting signage
     * and bringing the cast app back.
     */
    private static boolean lastTEOSConnectCastStatus = false;

    /**
     * Throttling counters. They start at 0, then run 1 to 5 and wrap, so 0 occurs only on the
     * first poll.
     */
    private static int antiTeosConnectLogSpamCounter = 0;
    private static int antiHDMILogSpamCounter = 0;
    /**
     * HDMI URIs seen connected on the previous poll; a URI missing from this list counts as newly
     * connected.
     */
    private static ArrayList<String> previouslyActiveHdmiInputs = new ArrayList<String>();
    /**
     * Input last chosen for a push, kept so it is checked again on later polls while it stays
     * connected. The empty start value matches nothing, since every collected URI contains hdmi.
     */
    private static String lastActiveHdmiInput = "";

    /**
     * Latest adb casting result. The cast-state poll will not restart signage while it is true.
     */
    private static boolean currentlyActiveCast = false;

    /**
     * Polls the local state service and turns its plain-text reply into the shared flags. It
     * restarts signage once when a cast or meeting has ended, provided no HDMI input and no
     * adb-detected casting session is active.
     */
    public static Callable<Void> CheckActiveTEOSConnectCasts = () -> {

        HttpURLConnection con = null;
        URL url = null;
        try {
            try {
                url = new URL("http://127.0.0.1:9020/getstate");
                con = (HttpURLConnection) url.openConnection();
                // A 1 s connect timeout keeps a stopped service from holding this poll's thread
                // for long.
                con.setConnectTimeout(1000);
                con.setRequestMethod("GET");

                InputStream inputStream;
                // try to get input stream
                try {
                    // getInputStream throws for a refused connection or an HTTP error status. The
                    // error stream then holds the body of an error reply, or is null when there
                    // was no reply. The null check below reports that case as the service not
                    // running.
                    inputStream = con.getInputStream();
                }catch (Exception e) {
                    inputStream = con.getErrorStream();
                };


                // read the response
                StringBuilder response = new StringBuilder();
                String currentLine;
                if (inputStream != null) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                    // Lines are joined without separators, so the whole reply is compared as one
                    // token.
                    while ((currentLine = in.readLine()) != null) {
                        response.append(currentLine);
                    }
                    String stateResponse = response.toString();
                    in.close();

                    try {
                        // Only the two active replies and other change the flag; any other reply
                        // keeps the last state.
                        if (stateResponse.equals("receiving_cast") || stateResponse.equals("teamsmeeting")) {
                            teosConnectOrTeosMeetIsActive = true;
                            lastTEOSConnectCastStatus = true;
                        } else if (stateResponse.equals("other")) {
                            teosConnectOrTeosMeetIsActive = false;
                        }
                    }catch (NullPointerException e)
                    {
                        Log.e("TEOSLOGGING", "Checking TEOS Connect casting: Received from TEOS connect a null, something is not right.");
                    }

                    // Counter trace: poll 1 sees 0 and logs, then the counter runs 1, 2, 3, 4 and
                    // 5. Poll 6 sees 5 and logs, and the counter wraps to 1. The state is
                    // therefore logged on polls 1, 6, 11 and so on, about every five seconds.
                    if(antiTeosConnectLogSpamCounter%5 == 0)
                    {
                        if(stateResponse.equals("receiving_cast"))
                        {
                            Log.i("TEOSLOGGING", "Checking TEOS Connect casting: TEOS connect is casting and sending a signal.");
                        }
                        else if(stateResponse.equals("other"))
                        {
                            Log.i("TEOSLOGGING", "Checking TEOS Connect casting: TEOS connect is running but not casting.");
                        }
                        else if (stateResponse.equals("teamsmeeting"))
                        {
                            Log.i("TEOSLOGGING", "Checking TEOS Connect casting: TEOS Meet is running");
                        }
                        else
                        {
                            Log.w("TEOSLOGGING", String.format("Unknown casting state, interesting... %s", stateResponse));
                        }
                    }

                    // Fires only on the edge: lastTEOSConnectCastStatus must have been set by an
                    // earlier cast, and clearing it afterwards stops the restart repeating every
                    // second. It is held back while an HDMI input is in use or an adb-detected
                    // cast runs, so those sources are not replaced.
                    if(!teosConnectOrTeosMeetIsActive && lastTEOSConnectCastStatus && !lastHDMIStatus && !currentlyActiveCast)
                    {
                        executeRestartType();
                        lastTEOSConnectCastStatus = false;
                    }

                }
                else
                {
                    Log.i("TEOSLOGGING", "Checking TEOS Connect casting: TEOS connect is not running on this device.");
                }

                antiTeosConnectLogSpamCounter++;
                if(antiTeosConnectLogSpamCounter > 5)
                    antiTeosConnectLogSpamCounter = 1;
            }
            catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", String.format("Background Service incorrect URL for teos connect cast: %s", url));
            }
            catch (IOException e) {
                Log.e("TEOSLOGGING", String.format("Background Service issue with receiving a TEOS connect cast from: %s", url));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            con.disconnect();
        }
        return null;
    };

    /**
     * Reads the resumed activity through the adb command queue each second and brings the cast app
     * back when casting stops.
     */
    public static Callable<Void> CheckActiveCastingSessions = new Callable<Void>() {

        @Override
        public Void call() throws Exception {
            currentlyActiveCast = isCurrentlyCasting();
            // Acts only on the change from casting to not casting; when a cast starts, the saved
            // state is just updated.
            if (currentlyActiveCast != savedIsCastingState) {
                if (savedIsCastingState) {
                    bringTEOSConnectToForeground();
                }
                savedIsCastingState = currentlyActiveCast;
            }
            Log.e("CastingLog", "Active: " + currentlyActiveCast);
            return null;
        }

        // Any failure, including a timeout or missing output, counts as not casting.
        private boolean isCurrentlyCasting() {
            try {
                // The command is queued with PRIORITY_CHECK_CASTING and then awaited by id for at
                // most 3000 ms. Its output bytes are read after the wait.
                AdbUtil.AdbCommand adbcommand = AdbUtil.enqueueCommand("dumpsys activity activities | grep mResumedActivity", AdbUtil.PRIORITY_CHECK_CASTING, ApplicationExt.getAppContext());
                AdbUtil.waitForAdbCommand(adbcommand.getId(), 3000L);
                String value = new String(adbcommand.getOutput(), StandardCharsets.UTF_8);
                Log.e("CastingLog", "value: " + value);
                // Either activity name anywhere in the output marks a cast in progress.
                if (value.contains("dtv.airplayapp/.AirPlayPlayer") || value.contains("apps.cast.mirroring"))
                    return true;
                else
                    return false;
            }
            catch (Exception e)
            {
                return false;
            }
        }
    };

    /**
     * Debounce flag, set on the first poll that finds the chosen input NotPlaying. Example: poll 1
     * finds port 2 new but not playing, so it records the input and sets the flag. Poll 2 picks
     * port 2 again through lastActiveHdmiInput, still finds it not playing, pushes it and clears
     * the flag. A Playing or Unknown result clears the flag.
     */
    private static boolean shouldPushHDMINextTime = false;
    /**
     * Each second it reports power changes. Unless a cast or meeting is active, it then reads the
     * external input status and picks an HDMI input. It either pushes that input or, when none is
     * chosen, returns to signage or to the cast app.
     */
    public static Callable<Void> CheckHDMIStatus = new Callable<Void>() {
        @Override
        public Void call() throws Exception {

            // Power is checked before the cast check below, so power changes are reported even
            // during a cast or meeting.
            boolean PowerStatus = CheckPowerStatus();
            Log.i(LOGTAG, "PowerStatus = " + PowerStatus);
            Log.i(LOGTAG, "isInForeGround = " + true);
            Log.i(LOGTAG, "Last powerState = " + Player.get().LastPowerState);

            // LastPowerState lives on Player, so the first poll compares against whatever Player
            // held at that time.
            if (PowerStatus != Player.get().LastPowerState ){

                Player.get().LastPowerState = PowerStatus;
                SendPowerStatusNotification powerStatusNotifier = new SendPowerStatusNotification();
                // doInBackground is called directly, so the server request runs on this poll's
                // thread and finishes before the HDMI check. Its result is not used.
                powerStatusNotifier.doInBackground(PowerStatus);
                Log.i(LOGTAG, "PowerStatus != lastPowerStatus");

                // if power has been turned on go to restart type
                if(PowerStatus){
                    Log.i(LOGTAG, "trying to execute restart");
                    executeRestartType();
                }
            }

            // This return comes before the try, so it does not advance the HDMI counter. If the
            // service starts during a cast, the baseline poll waits until the cast ends.
            if (teosConnectOrTeosMeetIsActive)
            {
                return null;
            }

            HttpURLConnection con = null;
            try {
                // Requests all external inputs. The reply's result holds one array of input
                // objects, each with a uri and a status.
                con = getHttpURLConnection("50", "getCurrentExternalInputsStatus", "", "1.1");

                JSONObject jsonResponse = getJsonResponse(con);

                JSONArray inputsRaw;

                try{
                    // Only the first element of result is used; an empty result gives null.
                    inputsRaw = jsonResponse.getJSONArray("result").length() > 0 ? (JSONArray) jsonResponse.getJSONArray("result").get(0) : null;
                }
                catch (Exception e){
                    Log.e(LOGTAG, "Could not get Json Response " + e.getMessage() + jsonResponse);
                    inputsRaw = null;
                }

                ArrayList<String> currentlyActiveHdmiInputs = new ArrayList<String>();
                for (int i = 0; i < inputsRaw.length(); i++)
                {
                    JSONObject inputRaw = inputsRaw.getJSONObject(i);
                    String uri = inputRaw.getString("uri");
                    // Boolean.valueOf is true only for the text true, ignoring case, so any other
                    // status counts as not connected.
                    boolean status = Boolean.valueOf( inputRaw.getString("status"));
                    if (status && uri.contains("hdmi"))
                        currentlyActiveHdmiInputs.add(uri);
                }

                String newlyActiveHdmiInput = null;
                // If several inputs appear at once, the last one in the reply's order wins.
                for (String uri: currentlyActiveHdmiInputs)
                {
                    if (!previouslyActiveHdmiInputs.contains(uri))
                        newlyActiveHdmiInput = uri;
                }
                // Replaced on each poll, so an input counts as new only on the first poll that
                // sees it.
                previouslyActiveHdmiInputs = currentlyActiveHdmiInputs;

                // Only the very first HDMI poll has a counter of 0, so unless the meeting display
                // is active that poll just records the connected inputs as the baseline and
                // returns. After that, an input still connected and pushed (or marked to push) last
                // time is checked again, and with the meeting display active the first connected
                // input is used.
                if (antiHDMILogSpamCounter != 0 || MeetingDisplay.get().active)
                {
                    if (newlyActiveHdmiInput == null && currentlyActiveHdmiInputs.contains(lastActiveHdmiInput))
                        newlyActiveHdmiInput = lastActiveHdmiInput;
                    if (newlyActiveHdmiInput == null && currentlyActiveHdmiInputs.size() > 0 && MeetingDisplay.get().active)
                        newlyActiveHdmiInput = currentlyActiveHdmiInputs.get(0);
                }
                else
                {
                    return null;
                }

                if (newlyActiveHdmiInput != null) {

                    // Example: extInput:hdmi?port=3 splits into extInput:hdmi? and 3, giving port
                    // 3. A part that is not a number gives -1, and the input is then not pushed.
                    String[] uriParts = newlyActiveHdmiInput.split("port=");
                    int hdmiPort = tryParseInt(uriParts[1], -1);

                    // Set whenever an input is chosen, even one that is not pushed, so its later
                    // loss triggers the branch below.
                    lastHDMIStatus = true;


                    // Logged only when the counter is 5, or 0 on a first poll with the meeting
                    // display active.
                    if(antiHDMILogSpamCounter%5 == 0)
                        Log.i("BGSERVICE","Checking HDMI status: HDMI is connected and sending a signal");

                    if (hdmiPort != -1)
                    {
                        //do I need to take action?
                        if (getHDMIPlayingStatus(hdmiPort, false)==HDMIStatus.NotPlaying && !teosConnectOrTeosMeetIsActive) {
                            if (shouldPushHDMINextTime) {
                                bringHDMIToForeground(hdmiPort);
                                lastActiveHdmiInput = newlyActiveHdmiInput;
                                shouldPushHDMINextTime = false;
                            }
                            else {
                                lastActiveHdmiInput = newlyActiveHdmiInput;
                                shouldPushHDMINextTime = true;
                            }
                        }
                        else
                        {
                            shouldPushHDMINextTime = false;
                        }
                    }
                    else
                    {
                        shouldPushHDMINextTime = false;
                    }

                } else {

                    // if last hdmi status was true and TEOS connect is not active then restart to source to signage(playlist or webapp)
                    if (lastHDMIStatus && !lastTEOSConnectCastStatus){
                        // Reached when no input is chosen, including when the input last pushed
                        // was unplugged. If no cast was seen before, signage restarts; otherwise
                        // the cast app is brought forward. Clearing lastHDMIStatus makes either
                        // action happen once per loss.
                        executeRestartType();
                        Log.i("TEOSLOGGING", "executeRestartType");

                        lastHDMIStatus = false;
                    }
                    // if last hdmi status was true and TEOS connect is active then bring TEOS connect to foreground
                    else if(lastHDMIStatus && lastTEOSConnectCastStatus){
                        bringTEOSConnectToForeground();
                        lastHDMIStatus = false;
                    }

                }
                con.disconnect();

            }
            catch (SocketTimeoutException e) {
                Log.e("BGSERVICE", "Could not get hdmi status of the screen due to timeout exception: " + e.getMessage());
            }
            catch (Exception e) {
                Log.e("BGSERVICE", "Could not get hdmi status of the screen: " + e.getMessage());
                e.printStackTrace();
            }

            finally {
                // Runs even after the baseline return, which is what moves the counter past 0.
                antiHDMILogSpamCounter++;
                if(antiHDMILogSpamCounter > 5)
                    antiHDMILogSpamCounter = 1;
            }

            return null;
        }

        // The body is written while connecting, and the caller reads the reply through
        // getJsonResponse. Example: id 101, method setPlayContent, params {"uri":
        // "extInput:hdmi?port=2"} and version 1.0 give {"id": 101, "method": "setPlayContent",
        // "params": [{"uri": "extInput:hdmi?port=2"}], "version": "1.0"}. The id goes in unquoted
        // and params goes in verbatim inside the brackets.
        private HttpURLConnection getHttpURLConnection(String id, String method, String params, String version) throws IOException {

            URL url = new URL("http://localhost/sony/avContent");
            HttpURLConnection con;

            String jsonString = "{\"id\": " + id +", \"method\": "+"\"" + method + "\", \"params\": [" + params +"], \"version\": " +"\"" + version + "\"}";

            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(3000);
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            con.setRequestProperty("Accept", "application/json");
            // Every request carries the pre-shared key from Player.get().ipControlPassword.
            con.setRequestProperty("X-Auth-PSK", Player.get().ipControlPassword);
            con.setDoOutput(true);
            con.setDoInput(true);

            DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
            outputStream.writeBytes(jsonString);
            outputStream.flush();
            outputStream.close();
            return con;
        }

        // Turns the display on first, then switches playback to the given HDMI port. Failures are
        // logged, and the final log line runs either way.
        private void bringHDMIToForeground(int hdmiPort) {

            try {

                Screensaver.SetDevicePowerViaTeosManage(true);

                HttpURLConnection con;
                con = getHttpURLConnection("101", "setPlayContent", "{\"uri\": \"extInput:hdmi?port="+ hdmiPort +"\"}", "1.0");
                // The reply is parsed only so that a malformed one surfaces as a JSONException.
                getJsonResponse(con);

            } catch (IOException e) {
                Log.e(LOGTAG, "IO Exception during Bringing HDMI to ForeGround " + e.getMessage());
                Log.e(LOGTAG, Log.getStackTraceString(e));
            } catch (JSONException e) {
                Log.e(LOGTAG, "JSON Exception during Bringing HDMI to ForeGround " + e.getMessage());
                Log.e(LOGTAG, Log.getStackTraceString(e));
            }
            Log.i(LOGTAG, "Bringing HDMI to ForeGround ");
        }

        // Reports Playing when the playing URI contains both hdmi and the port number. A failed
        // first try is retried once after 5 s. After the retry, a connection failure gives Unknown
        // and a bad reply gives NotPlaying. Example: port 2 with uri extInput:hdmi?port=2 is
        // Playing, while the URI of a non-HDMI source is NotPlaying.
        private HDMIStatus getHDMIPlayingStatus(int hdmiPort, boolean retryHasBeenDone){
                Log.i("TEOSLOGGING", "Checking if HDMI is playing ");
            if (retryHasBeenDone){
                try {
                    // The sleep holds this poll's only thread, so the next HDMI poll waits as
                    // well.
                    Thread.sleep(5000); // Small delay before retrying


                } catch (InterruptedException ignored) {
                }
            }
            try {

                HttpURLConnection con;
                con = getHttpURLConnection("103", "getPlayingContentInfo", "", "1.0");
                JSONObject jsonObjectResponse = getJsonResponse(con);

                Log.i("TEOSLOGGING", jsonObjectResponse.toString());

                // Only the first result entry is read. A missing array or uri raises JSONException
                // and takes the retry path.
                JSONObject result = jsonObjectResponse.getJSONArray("result").getJSONObject(0);
                String uri = result.getString("uri");

                if(uri.contains(Integer.toString(hdmiPort)) && uri.contains("hdmi")){
                    return HDMIStatus.Playing;
                }
            } catch (IOException e) {
                Log.e(LOGTAG, "IO Exception during checking if hdmi is playing " + e.getMessage());
                Log.e(LOGTAG, Log.getStackTraceString(e));
                return retryHasBeenDone ? HDMIStatus.Unknown : getHDMIPlayingStatus(hdmiPort, true);
            } catch (JSONException e) {
                Log.e(LOGTAG, "JSON Exception during checking if hdmi is playing " + e.getMessage());
                Log.e(LOGTAG, Log.getStackTraceString(e));
                return retryHasBeenDone ? HDMIStatus.NotPlaying : getHDMIPlayingStatus(hdmiPort, true);
            }
            return HDMIStatus.NotPlaying;
        }

        // Reads the whole body, or the error body when the status made getInputStream fail. It
        // joins the lines and parses them as one JSON object; a body that is not JSON throws
        // JSONException.
        private JSONObject getJsonResponse(HttpURLConnection con) throws IOException, JSONException {

            InputStream inputStream;
            try {
                inputStream = con.getInputStream();
            }
            catch (Exception e) {
                inputStream = con.getErrorStream();
            };


            StringBuilder response = new StringBuilder();
            String currentLine;
            BufferedReader response_in = new BufferedReader(new InputStreamReader(inputStream));
            while ((currentLine = response_in.readLine()) != null) {
                response.append(currentLine);
            }

            Log.i("TEOSLOGGING", "HDMI jsonresponse = " + response.toString());
            return new JSONObject(response.toString());
        }

        // Example: 2 gives 2, while empty text or 2a gives defaultVal.
        private int tryParseInt(String value, int defaultVal) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return defaultVal;
            }
        }
    };

    /**
     * Unknown comes only from two connection failures in a row, and it neither starts nor
     * completes a push.
     */
    private enum HDMIStatus{
        Playing,
        NotPlaying,
        Unknown,
    }
    /**
     * Every poll Timer and its executor are recorded so onDestroy can stop them.
     */
    private final List<Timer> pollTimers = new ArrayList<>();
    private final List<ExecutorService> pollExecutors = new ArrayList<>();
    /**
     * Assigned by the server thread once it binds; it stays null if binding failed.
     */
    private ServerSocket teosManageCommServerSocket;
    private Thread teosManageCommServerThread = null;
    /**
     * Set and cleared by the StartTEOSConnectSession and StopTEOSConnectSession socket messages.
     * While it is true, the watchdog does not bring the app forward. Unlike the static cast flags,
     * it belongs to this instance.
     */
    private boolean teosConnectIsActive = false;
    /**
     * Default preferences, refreshed on each start; the watchdog stores the meeting end time here.
     */
    private SharedPreferences preferences;
    /**
     * Meeting-end timers: a null field means not scheduled. Each task nulls its own field when it
     * fires. A changed end time cancels all three so the same tick schedules them again.
     */
    private TimerTask timerTaskMeetingEnd;
    private TimerTask timerTaskMeetingEndAlert1;
    private TimerTask timerTaskMeetingEndAlert2;
    private Timer timerMeetingEndAlert1 = null;
    private Timer timerMeetingEndAlert2 = null;
    private Timer timerMeetingEnd = null;

    public BackgroundService() {
    }
    public BackgroundService(Context applicationContext) {
        super();
        Log.i(LOGTAG, "here I am!");
    }

    /**
     * Timers and the server thread are started on the first call only, and stopped at destroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start, repeats included, rereads the global vars and preferences and calls
        // startForeground again. Only the timer == null check keeps the timers and the server
        // thread from starting twice.
        super.onStartCommand(intent, flags, startId);
        GlobalVars.ReadGlobalVarsFromSharedPreferences(this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (timer == null) {
            startTimer();

            // The three 1 s polls start only when the player is flagged IsBravia; the watchdog and
            // the socket server start in every case.
            if(Player.get().IsBravia){
                startCheckHDMITimer();

                startCheckActiveCastingSessionsTimer();

                startActiveTeosConnectCastCheck();

            }

            // Held in a field so onDestroy can interrupt it.
            this.teosManageCommServerThread = new Thread(new TeosManageCommServerThread());
            this.teosManageCommServerThread.start();
        }

        // Calling startForeground again with the same id updates the one notification rather than
        // adding another.
        startForeground(2345, foregroundNotification());

        hasBeenRunningBefore = true;

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * The restart broadcast is sent before the timers are cancelled. stoptimertask cancels the
     * 10 s watchdog timer; the polls and the server thread stop here too.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOGTAG, "ondestroy!");
        Intent broadcastIntent = new Intent("com.galletor.ActivityRecognition.RestartTDM");
        sendBroadcast(broadcastIntent);
        stoptimertask();
        for (Timer pollTimer : pollTimers) {
            pollTimer.cancel();
        }
        for (ExecutorService pollExecutor : pollExecutors) {
            pollExecutor.shutdown();
        }
        // Interrupting before closing means that when the blocked accept fails on the closed
        // socket, the loop already sees the interrupt and exits.
        if (teosManageCommServerThread != null) {
            teosManageCommServerThread.interrupt();
            try {
                teosManageCommServerSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Low importance with lights and vibration off keeps the ongoing notification quiet.
     */
    private void setNotificationChannel() {
        notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "name", NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setDescription("description");
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.createNotificationChannel(notificationChannel);
    }

    private Notification foregroundNotification() {

        // Channels exist only from API 26. On older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (notificationChannel == null)) {
            setNotificationChannel();
        }

        Intent notificationIntent = new Intent(this, BackgroundService.class);
        PendingIntent pendingIntent = null;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // Android 12 and later require a mutability flag
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle("TEOS Signage")
                .setContentText("TEOS Signage is active in the background.")
                .setSmallIcon(R.drawable.notification)
                .setContentIntent(pendingIntent);

        return builder.build();
    }

    public void startTimer() {

        timer = new Timer();
        initializeTimerTask();
        // First run after 10 s, then every 10 s on the Timer's own thread.
        timer.schedule(timerTask, 10000, 10000);
    }

    /**
     * Each run submits CheckHDMIStatus to a single-thread executor and blocks on get(). Runs
     * therefore never overlap, and a slow run delays the next one instead of queueing it. An
     * exception thrown by the check arrives as ExecutionException and is logged.
     */
    private void startCheckHDMITimer(){
        Timer checkHDMITimer =  new Timer();
        ExecutorService CheckHDMIStatusExecutor = Executors.newSingleThreadExecutor();
        pollTimers.add(checkHDMITimer);
        pollExecutors.add(CheckHDMIStatusExecutor);
        checkHDMITimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try  {
                    CheckHDMIStatusExecutor.submit(CheckHDMIStatus).get();
                }
                catch (InterruptedException | ExecutionException e){
                    Log.e(LOGTAG, "CheckHDMIStatus Exception", e);
                }
            }
        },1000, 1000);
    }
    /**
     * Same pattern as startCheckHDMITimer, for the adb casting check.
     */
    private void startCheckActiveCastingSessionsTimer() {
        Timer CheckActiveCastingSessionsTimer = new Timer();
        ExecutorService CheckActiveCastingSessionsExecutor = Executors.newSingleThreadExecutor();
        pollTimers.add(CheckActiveCastingSessionsTimer);
        pollExecutors.add(CheckActiveCastingSessionsExecutor);
        CheckActiveCastingSessionsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try  {
                    CheckActiveCastingSessionsExecutor.submit(CheckActiveCastingSessions).get();
                }
                catch (InterruptedException | ExecutionException e){
                    Log.e(LOGTAG, "CheckActiveCastingSessions Exception", e);
                }
            }
        },1000, 1000);
    }

    /**
     * Same pattern as startCheckHDMITimer, for the cast-state service check.
     */
    private void startActiveTeosConnectCastCheck(){
        Timer startTEOSConnectCheckTimer = new Timer();
        ExecutorService CheckActiveTeosConnectCastsExecutor = Executors.newSingleThreadExecutor();
        pollTimers.add(startTEOSConnectCheckTimer);
        pollExecutors.add(CheckActiveTeosConnectCastsExecutor);
        startTEOSConnectCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try  {
                    CheckActiveTeosConnectCastsExecutor.submit(CheckActiveTEOSConnectCasts).get();
                }
                catch (InterruptedException | ExecutionException e){
                    Log.e(LOGTAG, "CheckActiveTEOSConnectCasts Exception", e);
                }
            }
        },1000, 1000);
    }

    /**
     * Each tick checks whether the app is in front. In a meeting room with an active meeting
     * display, it also keeps three one-shot timers in step with the current meeting's end time:
     * two end alerts and the forced end.
     */
    public void initializeTimerTask() {
            timerTask = new TimerTask() {
                @Override
                public void run() {

                    Log.i(LOGTAG, "in timer ++++  "+ (counter++));

                    // A null result means the process list was unavailable, and the restart check
                    // is skipped for this tick.
                    Boolean isForeground = isForeground("com.teos.manage");

                    Log.i(LOGTAG, "Is TDM Player running??" + (isForeground != null ? String.valueOf(isForeground):"unable to determine")) ;
                    if(isForeground != null)
                        checkToRestartApp(isForeground);

                    Log.d(LOGTAG, "MeetingDisplay.get().active: " + MeetingDisplay.get().active);
                    if (Presentation.get().IsMeetingRoom && MeetingDisplay.get().active) {

                        String meetingEndTime = Meetings.NextMeetingTimeStr("endtime");
                        // An end time that differs from the one stored on MeetingDisplay means the
                        // schedule changed. Cancelling the timers lets the checks below schedule
                        // them for the new time in this same tick.
                        if (meetingEndTime != null && !meetingEndTime.equals(MeetingDisplay.get().MeetingEndtime)) {
                            //the current meeting schedule has been changed during the meeting
                            if (timerMeetingEndAlert1 != null) {
                                Log.d(LOGTAG, "Cancelling end meeting timers");
                                timerMeetingEndAlert1.cancel();
                                timerMeetingEndAlert1.purge();
                                timerMeetingEndAlert1 = null;
                            }
                            if (timerMeetingEndAlert2 != null) {
                                timerMeetingEndAlert2.cancel();
                                timerMeetingEndAlert2.purge();
                                timerMeetingEndAlert2 = null;
                            }
                            if (timerMeetingEnd != null) {
                                timerMeetingEnd.cancel();
                                timerMeetingEnd.purge();
                                timerMeetingEnd = null;
                            }
                        }

                        //when an end time was found
                        if(meetingEndTime != null) {
                            //Save the endtime in the preferences
                            SharedPreferences.Editor addPref = preferences.edit();
                            // commit writes synchronously, so the end time is stored before the
                            // timers are set.
                            addPref.putString("TEOSMeetingDisplayMeetingEndTime", meetingEndTime);
                            addPref.commit();

                            //set it to the meetingDisplay
                            MeetingDisplay.get().MeetingEndtime = meetingEndTime;
                        }

                        // When no end time was found, this uses the one MeetingDisplay already
                        // holds.
                        Double timeToMeetingEndInSeconds = Meetings.SecondsToThisTime(MeetingDisplay.get().MeetingEndtime);
                        Log.d(LOGTAG, "timeToMeetingEndInSeconds: " + timeToMeetingEndInSeconds);


                        //if there is a meeting schedule
                        if (timeToMeetingEndInSeconds != null && timeToMeetingEndInSeconds != Integer.MAX_VALUE) {



                            //set timer for alert if not already set
                            if (timerMeetingEndAlert1 == null && (timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime1BeforeMeetingEnd * 60) > 0)) {
                                // Example: with 900 s left and alertTime1BeforeMeetingEnd 5, 900 -
                                // 300 = 600 s, so alert 1 fires in 600000 ms. With 200 s left the
                                // difference is negative and no alert is scheduled. A result of
                                // Integer.MAX_VALUE is treated like null, as no schedule.
                                timerTaskMeetingEndAlert1 = new TimerTask() {
                                    @Override
                                    public void run() {
                                        // Clearing the field marks the alert as fired. Once the
                                        // remaining time is below the lead, the check above keeps
                                        // it from being scheduled again.
                                        timerMeetingEndAlert1.cancel();
                                        timerMeetingEndAlert1.purge();
                                        timerMeetingEndAlert1 = null;
                                        Log.d(LOGTAG, "Pop-up end meeting alert 1");
                                        Intent intent = new Intent(getApplicationContext(), AlertOverlayActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        String tempEndtimeText = "Your meeting ends in " + MeetingDisplay.get().alertTime1BeforeMeetingEnd + " minutes";
                                        // EndTimeText is used when set, with #MINUTES# replaced by
                                        // the lead, so Ends in #MINUTES# min becomes Ends in 5
                                        // min. Otherwise the built-in sentence is shown.
                                        intent.putExtra("text", !MeetingDisplay.get().EndTimeText.isEmpty() ? MeetingDisplay.get().EndTimeText.replace("#MINUTES#", String.valueOf(MeetingDisplay.get().alertTime1BeforeMeetingEnd)) : tempEndtimeText);
                                        MainActivity.IsPausedByMeetingEndAlert = true;
                                        startActivity(intent);
                                    }
                                };
                                timerMeetingEndAlert1 =  new Timer();
                                Log.d(LOGTAG, "Scheduling end meeting alert 1 in " + (int)(timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime1BeforeMeetingEnd * 60)) + " seconds");
                                timerMeetingEndAlert1.schedule(timerTaskMeetingEndAlert1, (int) ((timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime1BeforeMeetingEnd * 60)) * 1000));
                            }


                            //set timer for alert if not already set
                            if (timerMeetingEndAlert2 == null && (timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime2BeforeMeetingEnd * 60) > 0)) {
                                // Same as alert 1 but with alertTime2BeforeMeetingEnd. The two
                                // alerts are independent, so either can be scheduled without the
                                // other.
                                timerTaskMeetingEndAlert2 = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timerMeetingEndAlert2.cancel();
                                        timerMeetingEndAlert2.purge();
                                        timerMeetingEndAlert2 = null;
                                        Log.d(LOGTAG, "Pop-up end meeting alert 2");
                                        Intent intent = new Intent(getApplicationContext(), AlertOverlayActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        String tempEndtimeText = "Your meeting ends in " + MeetingDisplay.get().alertTime2BeforeMeetingEnd + " minutes";
                                        intent.putExtra("text", !MeetingDisplay.get().EndTimeText.isEmpty() ? MeetingDisplay.get().EndTimeText.replace("#MINUTES#", String.valueOf(MeetingDisplay.get().alertTime2BeforeMeetingEnd)) : tempEndtimeText);
                                        MainActivity.IsPausedByMeetingEndAlert = true;
                                        startActivity(intent);
                                    }
                                };
                                timerMeetingEndAlert2 = new Timer();
                                Log.d(LOGTAG, "Scheduling end meeting alert 2 in " + (int)(timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime2BeforeMeetingEnd * 60)) + " seconds");
                                timerMeetingEndAlert2.schedule(timerTaskMeetingEndAlert2, (int) ((timeToMeetingEndInSeconds - (MeetingDisplay.get().alertTime2BeforeMeetingEnd * 60)) * 1000));
                            }


                            //set timer for restart if not already set
                            if (MeetingDisplay.get().meetingEndBehavior == 1 && timerMeetingEnd == null && timeToMeetingEndInSeconds > 0) {
                                // Only meetingEndBehavior 1 forces the end. The task sets
                                // enableImmediateStart and restarts through Helper.DoRestart with
                                // true.
                                timerTaskMeetingEnd = new TimerTask() {
                                    @Override
                                    public void run() {
                                        timerMeetingEnd.cancel();
                                        timerMeetingEnd.purge();
                                        timerMeetingEnd = null;
                                        Log.d(LOGTAG, "Force end meeting / starting signage player");
                                        Screensaver.get().enableImmediateStart = true;
                                        Helper.DoRestart(ApplicationExt.getAppContext(), true);
                                    }
                                };
                                timerMeetingEnd = new Timer();
                                Log.d(LOGTAG, "Scheduling end meeting");
                                // The cast applies to the seconds before multiplying, so 12.7 s
                                // becomes 12000 ms. The alerts convert after multiplying, so 600.4
                                // s becomes 600400 ms.
                                timerMeetingEnd.schedule(timerTaskMeetingEnd, (int) timeToMeetingEndInSeconds.doubleValue() * 1000);
                            }


                        }
                    }
            }
        };
    }

    /**
     * Acts only when the app is not in front, no session was reported over the socket,
     * prefAllwaysInFront is on and the screen is on. With an exit time recorded in
     * LastExitAppDate, it waits until more than 120000 ms have passed: an exit 90 s ago does
     * nothing, one 150 s ago restarts. The else branch can only pass when LastExitAppDate is 0,
     * since its other checks match the first branch.
     */
    private void checkToRestartApp(boolean isForeground)
    {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean AllwaysInFront = SP.getBoolean("prefAllwaysInFront", false);
        long LastExitDate = SP.getLong("LastExitAppDate", 0);

        // if tdmplayer is in background and teosconnect is not active
        if(!isForeground && !teosConnectIsActive )
        {
        // If a last exit date is set and Allways in front option is On and the Screen is On
        // bring signageplayer to front once the last exit is more than 2 minutes ago
            if(LastExitDate != 0 && AllwaysInFront && Player.get().ScreenIsOn){
                Log.i("TEOSLOGGING", "Last exit difference = " + ((new Date().getTime() - LastExitDate)));
                if(new Date().getTime() - LastExitDate > (2 * 60 *1000) ){
                    Log.i(LOGTAG, "Trying to bring TDM back to front, last exit app was more than 2 minutes ago");
                    Helper.DoRestart(ApplicationExt.getAppContext());
                }
            }
            //otherwise bring signageplayer to front right away
            else if (AllwaysInFront && Player.get().ScreenIsOn)
            {
                Log.i(LOGTAG, "Trying to bring TDM back to front");
                Helper.DoRestart(ApplicationExt.getAppContext());
            }
        }
    }
    /**
     * A second call does nothing, since the field is null after the first.
     */
    public void stoptimertask() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Returns null when the process list is unavailable. It returns true when a process named
     * after this app's own package is foreground or visible, and false otherwise.
     */
    public Boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE );
        List< ActivityManager.RunningAppProcessInfo > runningTaskInfo = manager.getRunningAppProcesses();
        if (runningTaskInfo == null)
            return null;
        for(ActivityManager.RunningAppProcessInfo appProcInfo : runningTaskInfo)
        {
            if (appProcInfo.processName.equals(getPackageName()))
                if (appProcInfo.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                        appProcInfo.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
                    return true;
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the task is removed, a one-shot alarm restarts this service 1 s later.
        // ELAPSED_REALTIME does not wake the device, so the restart may wait until the device is
        // awake.
        Intent restartService = new Intent(getApplicationContext(),
                this.getClass());
        restartService.setPackage(getPackageName());
        PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), 1, restartService,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmService.set(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 1000,
                restartServicePI);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service only runs as a started service.
        return null;
    }
    /**
     * Binds port 9015 on the loopback address only, so only processes on this device can connect.
     * It starts one thread per accepted connection.
     */
    class TeosManageCommServerThread implements Runnable {

        public void run() {
            try {
                teosManageCommServerSocket = new ServerSocket(9015, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            // accept does not return on an interrupt, which is why onDestroy also closes the
            // socket to end the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Socket socket = teosManageCommServerSocket.accept();
                    TeosManageCommThread commThread = new TeosManageCommThread(socket);
                    new Thread(commThread).start();
                } catch (IOException e) {
                    // Closing the socket from onDestroy makes accept throw with a message
                    // mentioning closed. That exception is expected and not printed.
                    if(!e.getMessage().contains("closed")){
                        e.printStackTrace();
                    }
                }
            }

            try {
                teosManageCommServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Handles one connection: reads a single line, acts on the first command it starts with,
     * replies to the two queries and closes the socket.
     */
    class TeosManageCommThread implements Runnable {
        private Socket socket;

        public TeosManageCommThread(Socket clientSocket) {
            this.socket = clientSocket;
        }

        public void run() {
            try {
                socket.setKeepAlive(true);
                String line;
                BufferedReader menuDataInputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                line = menuDataInputStream.readLine();
                // the client may close the connection without sending a line
                if (line == null)
                    line = "";
                // Prefix match, so any text after a command name is ignored.
                if (line.startsWith("StartTEOSConnectSession")) {
                    teosConnectIsActive = true;
                    String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/device/StartTEOSConnectSession";
                    // The server call runs on AsyncTask's shared pool, so this thread closes the
                    // socket without waiting for it.
                    new CallUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } else if (line.startsWith("StopTEOSConnectSession")) {
                    teosConnectIsActive = false;
                    String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/device/StopTEOSConnectSession";
                    // Example: with TeosDeviceId 7 the path ends
                    // /device/StopTEOSConnectSession?deviceId=7. With 0 or less, no query is
                    // added.
                    if(Player.get().TeosDeviceId > 0){
                        url += "?deviceId=" + Player.get().TeosDeviceId;
                    }

                    new CallUrl().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                } else if (line.startsWith("GetTeosBaseUrl")) {
                    PrintStream pw = new PrintStream(socket.getOutputStream());
                    // The reply is the server base URL, protocol and domain, ending in a newline.
                    String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "\n";
                    pw.print(url);
                    pw.flush();
                } else if (line.startsWith("ping")) {
                    PrintStream pw = new PrintStream(socket.getOutputStream());
                    pw.println("pong");
                    pw.flush();
                } else {
                    Log.d("TeosManageComm", "Unknown message: " + line);
                }

                // Closed after any line, including an unknown one.
                socket.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The screen counts as on if any display is in a state other than STATE_OFF, so doze states
     * count as on. With no displays, the result is false.
     */
    public static boolean CheckPowerStatus()
    {
        DisplayManager dm = (DisplayManager) ApplicationExt.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
        for(Display display : dm.getDisplays())
        {
            if(display.getState() != Display.STATE_OFF)
                return true;
        }
        return false;
    }
    /**
     * Reports the power state to the server: true becomes powerState=1 and false becomes
     * powerState=0, with the device id in the query. The result is true when the POST returned a
     * readable response. A connection failure or an HTTP error status, which makes getInputStream
     * throw, gives false.
     */
    public static class SendPowerStatusNotification extends AsyncTask<Boolean, Void, Boolean>{
        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/SetPowerStateForDevice?deviceId=" + Player.get().TeosDeviceId + "&powerState=";
            url += booleans[0] ? 1 : 0;
            Log.i("TEOSLOGGING", "BACKGROUNDSERVICE (powerstatus): calling url " + url);

            try {
                URL teosUrl = new URL(url);
                try {
                    // Clears the process-wide http.agent property; the request below sets its own
                    // User-Agent header.
                    System.setProperty("http.agent", "");
                    HttpURLConnection urlCon = (HttpURLConnection) teosUrl.openConnection();
                    urlCon.setRequestMethod("POST");
                    urlCon.setConnectTimeout(5000);
                    urlCon.setReadTimeout(5000);
                    urlCon.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                    urlCon.getInputStream();
                }
                catch (Exception ex){
                    Log.e("TEOSLOGGING", "BACKGROUNDSERVICE (powerstatus): " + ex.getMessage());
                    return false;
                }
            }
            catch (MalformedURLException ex){
                Log.e("TEOSLOGGING", "BACKGROUNDSERVICE (powerstatus): " + ex.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Shared by the polls for power-on, the end of a cast and the loss of HDMI. After the service
     * has started once, it stops the screensaver and relaunches locally. Before that it asks the
     * server through StartupUrl, and a failure there is only logged.
     */
    private static void executeRestartType() {
        if(hasBeenRunningBefore){
            Screensaver.stopPlayingScreensaver(ApplicationExt.getAppContext());
            restartTEOSSignageFromDevice();
            Log.i("TEOSLOGGING", "restartTEOSSignageFromDevice");
        }
        else{
            try {
                restartTEOSSignageFromServer();
            } catch (IOException e) {
                Log.e("TEOSLOGGING", "Unable to restart the app from the server." );
            }
        }
    }

    private static void bringTEOSConnectToForeground() {
        // Targets an activity in another package by explicit class name. If that activity is not
        // installed, startActivity throws, and the calling poll's handler logs it.
        Intent launchIntent = new Intent(Intent.ACTION_MAIN);
        launchIntent.setClassName("com.galletor.teosconnect", "com.galletor.webviewtest.MainActivity");
        // REORDER_TO_FRONT brings an existing instance forward rather than starting a new one;
        // NEW_TASK lets the application context start it.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);

        Context appContext = ApplicationExt.getAppContext();
        appContext.startActivity(launchIntent);
    }

    /**
     * Relaunches only when MainActivity was last recorded as DESTROYED or STOPPED; in any other
     * state nothing is started.
     */
    private static void restartTEOSSignageFromDevice() {

        // if app has been destroyed or stopped
        if(Player.get().LastRecordedMainActivityState.equals(ActivityLifeCycleState.DESTROYED) || Player.get().LastRecordedMainActivityState.equals(ActivityLifeCycleState.STOPPED)){
            Intent resumeTeosSignage = ApplicationExt.getAppContext().getPackageManager().getLaunchIntentForPackage(ApplicationExt.getAppContext().getPackageName());
            resumeTeosSignage.putExtra("quicklaunch", true);
            ApplicationExt.getAppContext().startActivity(resumeTeosSignage);
        }
    }
    /**
     * Fetches StartupUrl with 5 s timeouts and discards the body. A malformed URL or failed
     * connection throws IOException to executeRestartType.
     */
    private static void restartTEOSSignageFromServer() throws IOException {
        Log.i("TEOSLOGGING", "Checking HDMI status: HDMI is disconnected, calling url " + Player.get().StartupUrl);

        URL serverUrl= new URL(Player.get().StartupUrl);
        URLConnection startupUrlCon = serverUrl.openConnection();
        startupUrlCon.setConnectTimeout(5000);
        startupUrlCon.setReadTimeout(5000);
        startupUrlCon.connect();
        startupUrlCon.getInputStream().close();
    }
}
