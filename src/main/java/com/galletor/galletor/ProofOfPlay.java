/*
 * Records each page playback as an XML entry in a file in the app's private files directory, and
 * uploads the collected log to the proof-of-play service in batches. Log checks the player and
 * presentation flags, then queues a LogProofOfPlayTask with the page and the current time. That
 * task writes a header when the file is new or flagged for reset, appends one entry and counts it
 * in logLength. Once logLength passes BATCH_SIZE, BatchSendProofOfPlay reads the file, closes the
 * XML in memory and hands it to SendProofOfPlayTask, which POSTs it. Whenever the service answers,
 * with any status, that task zeroes logLength and sets shouldResetLogFile, so the next written
 * entry starts a fresh file.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

public class ProofOfPlay
{
    private final static String LOG_FILENAME = "proofofplay.xml";
    /**
     * Count of entries appended since the last answered upload. It is static, so every task shares
     * it, and it is compared against BATCH_SIZE after each write.
     */
    private static int logLength = 0;
    /**
     * Set by SendProofOfPlayTask once the service answers. The next LogProofOfPlayTask truncates
     * the file, rewrites the header and clears this flag; the file itself is not touched at upload
     * time.
     */
    private static boolean shouldResetLogFile = false;

    /**
     * Log proof of play information
     *
     * @param ctx context
     * @param page page info
     */
    public static void Log(Context ctx, Page page)
    {
        Player player = Player.get();
        // Check if we should log
        if (!player.ShouldLogProofOfPlay)
            return;

        // Proof of play is not logged for meeting rooms
        if (Presentation.get().IsMeetingRoom)
            return;

        // calculate the timestamp to use
        Date timestamp = new Date();
        // The time is taken here, before the task is queued, so the entry records when the page
        // was shown even if the background write runs later.
        new LogProofOfPlayTask(ctx).execute(new Pair<>(page, timestamp));
    }

    /**
     * Batch up proof of play logs and send it.
     * This prevents sending each proof of play entry individually to the service.
     * Instead entries are written to a file and the file is sent over at a specific
     * batch size.
     *
     * @param ctx context
     */
    private static void BatchSendProofOfPlay(Context ctx)
    {
        File file = new File(ctx.getFilesDir(), LOG_FILENAME);

        // Read xml from file
        String logfileString = "";
        // The buffer is sized from the file length at this moment. The loop below keeps reading
        // until that many bytes are in it, since one read call may return fewer.
        int len = (int) file.length();
        byte[] buffer = new byte[len];
        try
        {
            FileInputStream fileInputStream = new FileInputStream(file);
            int offset = 0;
            while (offset < len)
            {
                offset += fileInputStream.read(buffer, offset, (len - offset));
            }
            fileInputStream.close();
            logfileString = new String(buffer);

            // The file stays open-ended so new entries can be appended: its header opens <entries>
            // and nothing in the file closes it. The closing tags are added only to this in-memory
            // copy, so the uploaded document is well formed.
            logfileString += "</entries>\n</proofofplay_log>\n";
        }
        catch (IOException e)
        {
            Log.w("TDMLOGGING", "Could not read proof of play log file.");
        }

        // An empty string means the read failed, so nothing is sent. logLength stays above
        // BATCH_SIZE, which makes the next logged entry try the upload again.
        if (!logfileString.equals(""))
            new SendProofOfPlayTask().execute(logfileString);
    }

    private static class SendProofOfPlayTask extends AsyncTask<String, Integer, Integer>
    {
        public SendProofOfPlayTask()
        {}

        @Override
        protected Integer doInBackground(String... contents)
        {
            // BatchSendProofOfPlay passes a single string, so this loop runs once. The return
            // inside the try ends the task after the first attempt that gets a response; only an
            // exception moves on to the next string.
            for (int i = 0, n = contents.length; i < n; i++)
            {
                try
                {
                    URL url = new URL(GlobalVars.GetUrl("proofofplay") + "/ProofOfPlay.ashx");

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);

                    DataOutputStream dataWriter = new DataOutputStream(urlConnection.getOutputStream());
                    dataWriter.writeBytes(contents[i]);

                    int response = urlConnection.getResponseCode();

                    // Every answered status, including success, 400 and 413, zeroes the count and
                    // flags the file for reset. Only an exception, meaning no answer, keeps the
                    // file and the count as they are.
                    if (response == HttpURLConnection.HTTP_OK)
                    {
                        Log.v("TDMLOGGING", "Proof of play logfile successfully uploaded");
                        logLength = 0;
                        shouldResetLogFile = true;
                    }
                    else if (response == HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        Log.w("TDMLOGGING", "ProofOfPlay server response 400: invalid log. Resetting log.");
                        logLength = 0;
                        shouldResetLogFile = true;
                    }
                    else if (response == HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
                    {
                        Log.w("TDMLOGGING", "ProofOfPlay server response 413: Logfile too large. Resetting log.");
                        logLength = 0;
                        shouldResetLogFile = true;
                    }
                    else
                    {
                        Log.w("TDMLOGGING", String.format("ProofOfPlay server response %d: %s", response, urlConnection.getResponseMessage()));
                        // reset log
                        logLength = 0;
                        shouldResetLogFile = true;
                    }

                    dataWriter.flush();
                    dataWriter.close();

                    // With n strings this reports i/n as a percentage. For the single string sent
                    // here, i is 0, so it reports 0.
                    publishProgress((int) (i / (float) n * 100));
                    return response;
                }
                catch (MalformedURLException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    Log.w("TDMLOGGING", "Could not open connection to proof of play log service.");
                }
            }
            // Reached only when every attempt threw, so 0 stands for "no response" rather than an
            // HTTP status.
            return 0;
        }
    }

    private static class LogProofOfPlayTask extends AsyncTask<Pair<Page, Date>, Integer, Integer>
    {
        /**
         * Held weakly so a queued task does not keep the Context alive. If the Context has been
         * collected by the time the task runs, nothing is written.
         */
        private WeakReference<Context> ctxRef;

        public LogProofOfPlayTask(Context context)
        {
            ctxRef = new WeakReference<>(context);
        }

        @Override
        protected Integer doInBackground(Pair<Page, Date>... items)
        {
            int itemCount = items.length;
            
            Context context = ctxRef.get();
            if (context == null)
            {
                return 0;
            }

            // Log passes one pair per task, but each pair is handled on its own. An IOException
            // for one item is logged and the loop continues with the next.
            for (int i = 0; i < itemCount; i++)
            {
                final Page page = items[i].first;

                try
                {
                    // Open log file
                    File file = new File(context.getFilesDir(), LOG_FILENAME);

                    // Check if file exists, create or reset if necessary
                    if (!file.exists() || shouldResetLogFile)
                    {
                        // try to create the file
                        if (!file.exists() && !file.createNewFile())
                        {
                            Log.w("TDMLOGGING", "Could not create Proof of Play log file.");
                            return 0;
                        }

                        // Opened without append, so a reset truncates the old entries. The header
                        // carries the device id and opens <entries>, which BatchSendProofOfPlay
                        // closes only in its upload copy.
                        BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file, false));

                        fileWriter.write(String.format(
                                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                                        "<proofofplay_log>\n" +
                                        "<player_uid>%d</player_uid>\n" +
                                        "<entries>\n", Player.get().TeosDeviceId));

                        fileWriter.close();
                        
                        // Cleared only after the header is written, so a failure above leaves the
                        // flag set and the next entry retries the reset.
                        shouldResetLogFile = false;
                    }

                    // Format timestamp in UTC
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
                    // Without this the formatter would use the device's default zone, while the
                    // text would still end in Z.
                    df.setTimeZone(tz);

                    String log_timestamp = df.format(items[i].second);
                    // Reopened in append mode so the entry follows the header or earlier entries.
                    // Under Locale.ROOT a duration of 7.5 prints as 7.5 rather than 7,5, and 10
                    // prints as 10.0.
                    BufferedWriter fileWriter = new BufferedWriter(new FileWriter(file, true));

                    // Write XML log entry to file. Make sure to use ROOT locale to allow
                    // server side XML to read this correctly.
                    fileWriter.write(String.format(
                            Locale.ROOT,
                            "<entry log_date=\"%s\" page_id=\"%d\" playlistpage_id=\"%d\" presentation_id=\"%d\" duration=\"%.1f\"/>\n",
                            log_timestamp,
                            page.PageId,
                            page.PlaylistPageId,
                            Presentation.get().Id,
                            page.Duration));
                    // Counted only after the write call returned; an IOException above skips the
                    // increment.
                    logLength++;

                    fileWriter.flush();
                    fileWriter.close();

                    // The test is strictly greater, so with BATCH_SIZE at 100 the upload starts
                    // once the 101st entry has been written.
                    if (logLength > BATCH_SIZE)
                    {
                        BatchSendProofOfPlay(context);
                    }
                }
                catch (IOException e)
                {
                    Log.w("TDMLOGGING", "Could not open/create Proof of Play log file.");
                }
            }
            return 0;
        }

        private static final Semaphore fileLock = new Semaphore(1, true);
    }

    /**
     * Upload threshold compared against logLength after each appended entry.
     */
    private static final int BATCH_SIZE = 100;
}
