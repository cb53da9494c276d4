/*
 * Exposes methods to JavaScript in a WebView. Page script can restart the show-page timer with a
 * new length in seconds, or ask the app to return to the meeting room screen.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JSInterface {

    Activity refActivity;
    JSInterface(Activity activity){
        refActivity = activity;
    }
    @JavascriptInterface
    public void UpdatePageDuration(int seconds){
        Log.i("TEOSLOGGING", "Youtube page update, timer set to " + String.valueOf(seconds));
        Timers.StartShowPageTimer(ApplicationExt.getAppContext(), seconds);
    }
    @JavascriptInterface
    public void ReturnToMeetingroom(){
        Log.i("TEOSLOGGING", "Return to meetingroom because in the reservation webview the return to meetingroom button was pressed");

        // JavascriptInterface calls arrive on a WebView background thread, so the activity work is
        // posted to the UI thread.
        refActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.ReturnToMeetingroomFromReservation(10L);
            }
        });
    }
}
