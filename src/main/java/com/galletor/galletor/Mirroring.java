/*
 * Fetches connectivity data for mirroring from a local HTTP service on port 9020 in the
 * background. It stores the concatenated response text in Presentation.get().MirroringInfo, at
 * most once per minute.
 */
package com.galletor.galletor;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class Mirroring {

    public static class GetMirroringData extends AsyncTask<Void, Void, Void> {
        /**
         * This field is static, so the throttle is shared by all task instances. It starts at 0,
         * so the first run always fetches.
         */
        private static long lastRetryMilis;

        @Override
        protected Void doInBackground(Void... params) {
            // Retrieve the connectivity data at most once per minute
            if(lastRetryMilis <= (System.currentTimeMillis() - 60 * 1000)){
                // The timestamp is updated before the request, so a failed attempt also waits a
                // full minute.
                lastRetryMilis = System.currentTimeMillis();
                try {
                    URL url = new URL("http://localhost:9020/get_connectivity_data");
                    URLConnection ucon = url.openConnection();

                    ucon.setConnectTimeout(5000);
                    ucon.setReadTimeout(5000);

                    InputStream is = ucon.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder out = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // readLine strips line breaks, so the stored text is all lines joined
                        // together without separators.
                        out.append(line);
                    }

                    Presentation.get().MirroringInfo = out.toString();
                }
                catch(Exception ex) {
                    Log.e("TEOSLOGGING", "MIRRORING INFO: " + ex.getMessage());
                }
            }

            return null;
        }
    }
}
