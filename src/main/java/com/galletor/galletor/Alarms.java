/*
 * Fetches the presentations available to alarms and switches the player to one of them. The
 * background task asks the server for this device's alarm presentation ids and starts two loaders
 * per id. PlayAlarm looks up a presentation by id among the player's switchable presentations and
 * copies its pages into the shared Presentation instance. It then saves the id to preferences and
 * renders the first page, restarting the app if the main activity is not in front.
 */
package com.galletor.galletor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class Alarms
{
    /**
     * Raised by PlayAlarm when a matching presentation with pages is found; this class never
     * clears it.
     */
    public static boolean IsInProgress = false;

    public static void PlayAlarm(Context context, int presentationId)
    {
        // If the list is null, or no entry has this id and at least one page, nothing changes. The
        // loop does not stop at a match, so several entries sharing the id are applied one after
        // another.
        if (Player.get().SwitchablePresentations != null) {
            for (Presentation.InteractivePresentation presentation : Player.get().SwitchablePresentations) {
                if (presentation.Id == presentationId && presentation.Pages != null && presentation.Pages.size() > 0) {
                    IsInProgress = true;

                    // PlayAlarm changes view visibility, so it belongs on the main thread. The
                    // next-page view is hidden before its contents are rebuilt below.
                    PageCreator.get().NextPageToShow.setVisibility(View.INVISIBLE);
                    Page page = presentation.Pages.get(0);
                    // Resetting the index to 0 restarts the sequence at the first alarm page,
                    // which is the page built below.
                    PageCreator.get().CurrentPageIndex = 0;

                    Player.get().PresentationId = String.valueOf(presentationId);
                    SharedPreferences.Editor prefEditor = PreferenceManager
                            .getDefaultSharedPreferences(ApplicationExt.getAppContext()).edit();
                    prefEditor.putString("TEOSPresentationId", Player.get().PresentationId);
                    // commit writes synchronously, so the id is stored before the process may exit
                    // further down.
                    prefEditor.commit();

                    // The page list is replaced, not merged. MasterPage is assigned before
                    // updateMasterPage runs.
                    Presentation.get().Pages.clear();
                    Presentation.get().Pages.addAll(presentation.Pages);
                    Presentation.get().MasterPage = presentation.MasterPage;
                    Masterpage.updateMasterPage(context);

                    // Order matters here: clear the next page, build the first alarm page's
                    // elements into it, then swap it into view.
                    PageCreator.RemoveElementsFromNextPage();

                    PageCreator.createPageElements(context, page, 200, true);
                    PageCreator.SwapPages(context, page, false);

                    // When the main activity is not in front, a relaunch of MainActivity is
                    // scheduled 2000 ms ahead and the process ends at once. The new task starts
                    // cleared, and the id has already been committed above.
                    if (!MainActivity.isInForeground) {
                        Intent mStartActivity = new Intent(ApplicationExt.getAppContext(), MainActivity.class);
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent mPendingIntent = null;
                        // On API 31 and above a PendingIntent needs an explicit mutability flag;
                        // this code uses mutable there and immutable below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            mPendingIntent = PendingIntent.getActivity(ApplicationExt.getInstance().getBaseContext(), 0, mStartActivity, PendingIntent.FLAG_MUTABLE);
                        } else {
                            mPendingIntent = PendingIntent.getActivity(ApplicationExt.getInstance().getBaseContext(), 0, mStartActivity, PendingIntent.FLAG_IMMUTABLE);
                        }
                        AlarmManager mgr = (AlarmManager) ApplicationExt.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
                        // An RTC alarm fires at wall-clock time 2000 ms from now and does not wake
                        // a sleeping device.
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);

                        System.exit(2);
                    }
                }
            }
        }
    }

    /**
     * Loads alarm presentation ids for this device and starts loaders for each one. The result is
     * always an empty string.
     */
    public static class GetAlarmPresentations extends AsyncTask<String, Void, String>
    {
        private Context context;

        public GetAlarmPresentations(Context context)
        {
            this.context = context;
        }

        protected String doInBackground(String... uri)
        {
            // The URL is built from the player's protocol, domain and device id; the uri arguments
            // passed in are not read.
            String cmdUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName
                    + "/Alarms/GetPresentations/" + Player.get().TeosDeviceId;
            try
            {
                URL url = new URL(cmdUrl);
                try
                {
                    // setProperty changes the default agent for the whole process, not just this
                    // connection.
                    System.setProperty("http.agent", "");
                    URLConnection connection = url.openConnection();
                    // A read or connect taking longer than four seconds ends in the
                    // SocketTimeoutException branch below, which only logs.
                    connection.setConnectTimeout(4000);
                    connection.setReadTimeout(4000);
                    connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                    final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                    try
                    {
                        InputStream inputStream = connection.getInputStream();
                        // Reads the body as UTF-8, line by line, appending a newline after each
                        // line.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = "";
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        inputStream.close();
                        // The body must be a JSON array, or a JSONException is logged and nothing
                        // starts. Each element goes through String.valueOf, so numbers and strings
                        // both work; for example [12,"15"] gives "12" and "15". An empty array
                        // starts nothing.
                        JSONArray playlistArray = new JSONArray(sb.toString());
                        if (playlistArray.length() > 0) {
                            for (int i = 0; i < playlistArray.length(); i++) {
                                // Both loaders run on the shared thread pool, so they may run in
                                // parallel and finish in any order.
                                new Presentation.PresentationLoader(context, String.valueOf(playlistArray.get(i)))
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                new PageData.PageDataLoader(context, String.valueOf(playlistArray.get(i)))
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    }
                    catch (SocketTimeoutException ex) {
                        Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS: " + ex.getMessage());
                    }
                    catch (IOException ex) {
                        Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS: " + ex.getMessage());
                    }
                    catch (JSONException ex) {
                        Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS - unable to parse JSON: " + ex.getMessage());
                    }
                    catch (Exception ex) {
                        Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS: " + ex.getMessage());
                    }
                }
                catch (IOException ex) {
                    Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS: " + ex.getMessage());
                }
            }
            catch (MalformedURLException ex) {
                Log.e("TEOSLOGGING", "GETTING ALARM PRESENTATIONS: " + ex.getMessage());
            }
            return "";
        }
    }
}
