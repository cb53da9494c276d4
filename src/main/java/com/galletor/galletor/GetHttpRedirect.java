/*
 * Resolves where a URL finally points by reading the connection's URL after its response stream is
 * opened; on an IOException it logs and returns the input URL unchanged.
 */
package com.galletor.galletor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class GetHttpRedirect extends AsyncTask<String, Void, String>
{
    @Override
    protected String doInBackground(String... params)
    {
        String url = params[0];
        try
        {
            URL urlObj = new URL(url);

            URLConnection conn = urlObj.openConnection();
            conn.connect();

            // Opening the stream makes the connection follow redirects
            conn.getInputStream();

            return conn.getURL().toString();
        }
        catch (IOException e)
        {
            Log.e("TEOSLOGGING", "Could not detect redirect url of " + url);
        }

        return url;
    }
}
