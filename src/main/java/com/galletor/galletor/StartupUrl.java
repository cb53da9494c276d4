package com.galletor.galletor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls the stored startup URL (http://<domain>/device/update), which tells the server that this
 * player started without usable parameters. The result is the server's answer, "" on failure.
 */
public class StartupUrl extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        HttpURLConnection connection = null;
        try {
            Log.i("TEOSLOGGING", "Calling startup URL " + params[0]);
            connection = (HttpURLConnection) new URL(params[0]).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            result = sb.toString();
            Log.i("TEOSLOGGING", "Startup URL answered " + connection.getResponseCode());
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "Startup URL error: " + ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }
}
