/*
 * Fetches the list of incident types for this device from the server on a background thread and
 * appends each entry to the incident list held by Player.get(). The request address is built from
 * the Player's protocol, domain and device id. The JSON array in the response becomes Incident
 * objects, which IncidentManagement later reads to build its tiles and its category-filtered name
 * list.
 */
package com.galletor.galletor.incidents;

import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetIncidentLists {
    public static class GetIncidentsList extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try{
                URL serverUrl = new URL(Player.get().UrlProtocol + "://" + Player.get().DomainName + "/IncidentList/GetIncidents/" + Player.get().TeosDeviceId);
                try{
                    System.setProperty("http.agent", "");
                    URLConnection con = serverUrl.openConnection();
                    // Both the connect wait and the read wait are capped at 4000 ms, so an
                    // unreachable server ends the task within seconds instead of holding the pool
                    // thread.
                    con.setConnectTimeout(4000);
                    con.setReadTimeout(4000);
                    con.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                    InputStream inputStream = con.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine strips line breaks; JSON does not depend on them, so joining the
                    // lines yields the same array.
                    while((line = bufferedReader.readLine()) != null){
                        stringBuilder.append(line);
                    }
                    inputStream.close();

                    try{
                        JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                        // Entries are appended without clearing the list, so anything already in
                        // it stays. If element n fails to parse, the elements before it have
                        // already been added and the rest are skipped.
                        if(jsonArray.length() != 0){
                            for(int i = 0; i < jsonArray.length(); i++){
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // Each element needs Name, CategoryID and Image keys; a missing
                                // key or a CategoryID that is not an integer throws JSONException.
                                Incident incident = new Incident(jsonObject.getString("Name"), jsonObject.getInt("CategoryID"), jsonObject.getString("Image"));
                                Player.get().incidentArrayList.add(incident);
                            }
                        }
                    } catch(JSONException e){
                        Log.e("TEOSLOGGING", "Could not form a json out of the incident string received.");
                        e.printStackTrace();
                    }
                } catch(IOException e){
                    Log.e("TEOSLOGGING", "Unable to retrieve in and outputs from: " + Player.get().UrlProtocol + "://" + Player.get().DomainName + "/IncidentList/GetIncidents/" + Player.get().TeosDeviceId + "\n" + e.getMessage());
                }
            } catch(MalformedURLException e){
                Log.e("TEOSLOGGING", "Malformed url: " + Player.get().UrlProtocol + "://" + Player.get().DomainName + "/IncidentList/GetIncidents/" + Player.get().TeosDeviceId + "\n" + e.getMessage());
            }
            return null;
        }
    }
}
