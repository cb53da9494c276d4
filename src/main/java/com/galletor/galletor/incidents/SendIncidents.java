/*
 * Sends one incident report to the server as a JSON POST on an Android AsyncTask background
 * thread. The constructor only stores the name, priority and report text. doInBackground packs
 * them into a JSON object and posts it to a URL built from the shared Player singleton's
 * UrlProtocol, DomainName and TeosDeviceId, so those must be loaded before the task runs. Every
 * failure is only logged under the TEOSLOGGING tag, and the task returns no result to its caller.
 */
package com.galletor.galletor.incidents;

import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.Player;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIncidents {
    /**
     * A single-use task: the three values are fixed at construction and read once in
     * doInBackground.
     */
    public static class SendIncident extends AsyncTask<Void, Void, Void> {
        String name;
        String priority;
        String reportText;

        public SendIncident(String name, String priority, String reportText) {
            this.name = name;
            this.priority = priority;
            this.reportText = reportText;
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // The keys sent are name, priority and reporttext. If building the object fails, the
            // error is logged and the request is still made with whatever was put.
            JSONObject incidentObject = new JSONObject();
            try {
                incidentObject.put("name", this.name);
                incidentObject.put("priority", this.priority);
                incidentObject.put("reporttext", this.reportText);
            } catch (JSONException e) {
                Log.e("TEOSLOGGING", "Unable to make JSON for incident report.");
            }
            // ProtocolException and MalformedURLException are both subclasses of IOException, so
            // they are caught ahead of it below and each gets its own log message.
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(String.format("%s://%s/IncidentList/RetrieveIncidents/%s", Player.get().UrlProtocol, Player.get().DomainName, Player.get().TeosDeviceId)).openConnection();
                // Connecting and reading each give up after 4000 ms, and the timeout surfaces as
                // an IOException that is handled below.
                httpURLConnection.setConnectTimeout(4000);
                httpURLConnection.setReadTimeout(4000);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                httpURLConnection.setRequestProperty("Accept", "application/json");
                httpURLConnection.setDoOutput(true);
                DataOutputStream outputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                outputStream.write(incidentObject.toString().getBytes(StandardCharsets.UTF_8));
                // Asking for the response code sends the written body and waits for the server;
                // any code other than 200 is only logged and is not retried.
                int responseCode = httpURLConnection.getResponseCode();

                if(responseCode != HttpURLConnection.HTTP_OK) {
                    Log.e("TEOSLOGGING", String.format("Invalid response code: {%d}", responseCode));
                }

                outputStream.flush();
                outputStream.close();
                httpURLConnection.disconnect();
            } catch (ProtocolException e) {
                Log.e("TEOSLOGGING", "Incident report: Underlying problem with the protocol." + e.getMessage());
            } catch (MalformedURLException e) {
                Log.e("TEOSLOGGING", "Incident report: Could not setup a connection with: " + String.format("%s://%s/IncidentList/RetrieveIncidents/%s", Player.get().UrlProtocol, Player.get().DomainName, Player.get().TeosDeviceId) + "\n" + e.getMessage());
            } catch (IOException e) {
                Log.e("TEOSLOGGING", "Incident report: Could not setup connection to server.\n" + e.getMessage());
            }

            return null;
        }
    }
}
