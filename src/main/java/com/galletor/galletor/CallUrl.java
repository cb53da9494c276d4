package com.galletor.galletor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class CallUrl extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String result = "";

        try {
            Log.w("TEOSLOGGING", "Calling URL " + params[0]);

            URL url = new URL(params[0]);

            //open a connection to that URL.
            URLConnection ucon = url.openConnection();

            ucon.setConnectTimeout(5000);  // timeout is important, otherwise it locks up on no internet connection
            ucon.setReadTimeout(5000);

            //this timeout affects how long it takes for the app to realize there's a connection problem
            ucon.connect();

            ucon.getInputStream().close();

            result = "true";
        } catch (SocketTimeoutException e) {
            // Internet not available
            Log.e("TEOSLOGGING", "Call URL error (timeout): " + e.getMessage());
        } catch (IOException e) {
            Log.e("TEOSLOGGING", "Call URL error: " + e.getMessage());
        }

        return result;
    }
}
