/*
 * Builds a view that plays a server-defined playlist of template pages inside one layout region.
 * The constructor starts a background loader that fetches the playlist's page data as XML and
 * caches it to a local file. On any failure, or when offline, the loader reads that cached file
 * instead, and either way the XML is parsed on the UI thread into PlaylistElementPages. When
 * loading ends, two full-size FrameLayouts are added and handed with the page list to a
 * PlaylistPageCreator, which alternates them as shown and prepared pages. A one-shot Timer,
 * rescheduled by the creator for each page, drives every advance back through a Handler to
 * ShowPage.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.PageElementValue;
import com.galletor.galletor.models.Player;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PlaylistElement extends RelativeLayout {
    private Context _context;
    private PlaylistPageCreator _pageCreator;
    /**
     * Filled by ProcessPlaylistElementFile on the UI thread and passed by reference to
     * PlaylistPageCreator, so any change to this list changes what the creator walks through.
     */
    public List<Page> PlaylistElementPages = new ArrayList<>();
    /**
     * Created together with the view, so runnables posted here run on the looper of the
     * constructing thread; both the start delay and every timer tick go through it.
     */
    private Handler showPlaylistPageHandler = new Handler();
    private Timer showPlaylistPageTimer;
    private TimerTask timerTaskShowPlaylistPage;
    /**
     * Both frames belong to this view; PlaylistPageCreator reads them after each swap to decide
     * which one now holds the shown page.
     */
    public FrameLayout CurrentPage;
    public FrameLayout NextPage;
    /**
     * When true, the playlist stops after its last page and hands over to PageCreator.ShowPage
     * instead of looping back to the first page.
     */
    public Boolean UsePlaylistDuration = false;
    private Activity mainActivity;
    public int ElementWidth = 0;
    public int ElementHeight = 0;
    public int PlaylistWidth = 0;
    public int PlaylistHeight = 0;
    /**
     * Milliseconds before the first page is shown; it stays 0 unless set from outside before
     * loading completes.
     */
    public int StartDelay = 0;

    /**
     * Copies sizes and the duration flag from the element, then starts loading at once; the view
     * stays empty until the loader's onPostExecute builds the frames.
     */
    public PlaylistElement(Context context, Element element, Activity mainActivity) {
        super(context);

        this._context = context;
        this.mainActivity = mainActivity;

        this.ElementWidth = element.Width;
        this.ElementHeight = element.Height;
        this.PlaylistWidth = element.PlaylistWidth;
        this.PlaylistHeight = element.PlaylistHeight;
        this.UsePlaylistDuration = element.UsePlaylistDuration;

        try {
            this.setLayoutParams(ElementCreator.GetLayoutParams(element, null));

            PlaylistElementLoader playlistElementLoader = new PlaylistElementLoader(context);
            // Runs on the shared thread pool so several playlist elements can load in parallel; if
            // the pool rejects the task, the catch below only logs it and this element never shows
            // a page.
            playlistElementLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.PlaylistId));
        }
        catch (RejectedExecutionException e) {
            Log.e("TEOSLOGGING", "PlaylistElement: could not execute task to load playlist element");
        }
    }

    public class PlaylistElementLoader extends AsyncTask<String, Void, String> {
        private Context context;

        public PlaylistElementLoader(Context context) {
            this.context = context;
        }

        /**
         * Tries the server first; on success the parse is queued to the UI thread and the method
         * returns early, otherwise every failure path drops through to the cached file below.
         */
        protected String doInBackground(final String... playlistId) {
            if(Helper.TestDNS()) {
                // With no customer configured, no request is made and the method goes straight to
                // the local fallback.
                if (!Player.get().CustomerId.equals("")) {
                    // Only playlist_id carries the argument and pid carries the player Uid;
                    // presentation_id, page_id and template_id are sent empty.
                    final String url = GlobalVars.GetUrl("presentationservice") + "/pagedata.aspx?pid=" + Player.get().Uid +
                            "&customer_id=" + Player.get().CustomerId + "&presentation_id=&playlist_id=" + playlistId[0] + "&page_id=&template_id=";

                    try {
                        URL serverUrl = new URL(url);

                        try {
                            // Sets the JVM-wide default agent string, which affects every later
                            // connection in the process, alongside the per-request header set
                            // below.
                            System.setProperty("http.agent", "");

                            URLConnection conn = serverUrl.openConnection();
                            conn.setConnectTimeout(5000); // timeout 5 sec
                            // A stalled read also fails after five seconds with
                            // SocketTimeoutException, which is logged and ends in the local
                            // fallback.
                            conn.setReadTimeout(5000);
                            conn.setRequestProperty("User-Agent", "");

                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                            DocumentBuilder db;
                            try {
                                db = dbf.newDocumentBuilder();
                                try {
                                    Document doc = db.parse(conn.getInputStream());
                                    FileManager fileMgmt = new FileManager(context);
                                    // Written as plelem<id>.xml, the same name
                                    // LoadLocalPlaylistElement reads, so the last good download is
                                    // what the offline fallback replays.
                                    fileMgmt.SaveStringAsFile(Helper.GetStringFromDocument(doc), "plelem" + playlistId[0] + ".xml", true);
                                    // Posted before doInBackground returns, so on the UI thread
                                    // this parse runs ahead of onPostExecute and
                                    // PlayPlaylistElement sees the filled page list.
                                    mainActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            ProcessPlaylistElementFile(doc);
                                        }
                                    });

                                    return "";
                                } catch (SocketTimeoutException e) {
                                    Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                                } catch (SAXException e) {
                                    Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                                } catch (IOException e) {
                                    Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                        }
                    } catch (MalformedURLException e) {
                        Log.e("TEOSLOGGING", "Playlist element loader: " + e.getMessage());
                    }
                }
            }

            // fall back to the locally stored playlist element file
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Queued before onPostExecute like the online path, so pages are in place when
                    // playback starts; a null document from the cached file leaves the list as it
                    // was.
                    LoadLocalPlaylistElement(context, playlistId[0]);
                }
            });

            return "";
        }

        /**
         * Runs on the UI thread after either path; the string result is not used.
         */
        protected void onPostExecute(String result) {
            PlayPlaylistElement();
        }
    }

    /**
     * Does nothing when no page was parsed, so no frames, creator or timer are made and the region
     * stays empty.
     */
    private void PlayPlaylistElement() {
        if(PlaylistElementPages.size() > 0) {
            this.CurrentPage = new FrameLayout(_context);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.CurrentPage.setLayoutParams(layoutParams);
            // CurrentPage is added before NextPage, so by default NextPage draws on top;
            // PlaylistPageCreator later sets translationZ on swaps to override this order.
            this.addView(this.CurrentPage);

            this.NextPage = new FrameLayout(_context);
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            this.NextPage.setLayoutParams(layoutParams2);
            this.addView(this.NextPage);

            if(UsePlaylistDuration) {
                UsePlayListDuration usePlayListDuration = new UsePlayListDuration(_context);
                // Added last, so it sits above both page frames.
                this.addView(usePlayListDuration);
            }

            _pageCreator = new PlaylistPageCreator(CurrentPage, NextPage, PlaylistElementPages, this);
            // The first page appears after StartDelay ms; from then on the creator's calls to
            // StartShowPageTimer drive the sequence.
            showPlaylistPageHandler.postDelayed(() -> _pageCreator.ShowPage(_context), StartDelay);
        }
    }

    private void LoadLocalPlaylistElement(Context context, String playlistId) {
        Log.d("TEOSLOGGING", "PAGEDATA: Loading local playlistelement file");
        FileManager fileMgmt = new FileManager(context);
        ProcessPlaylistElementFile(Helper.GetDocumentFromString(fileMgmt.ReadFileAsString("plelem" + playlistId + ".xml")));
    }

    private void ProcessPlaylistElementFile(Document doc) {
        if(doc != null) {
            // Clears instead of appending, so a reload cannot duplicate pages; the list object is
            // kept because PlaylistPageCreator may hold it.
            this.PlaylistElementPages.clear();

            NodeList messages = doc.getElementsByTagName("message");

            // Each message node becomes one Page; an exception inside one iteration skips only
            // that page, so one bad entry drops a single page and the rest stay in order.
            for (int i = 0; i < messages.getLength(); i++) {
                try {
                    org.w3c.dom.Element element = (org.w3c.dom.Element) messages.item(i);

                    Page page = new Page();
                    // getAttribute returns an empty string for a missing attribute, which makes
                    // the parse throw, so playlistpage_id, page_id and duration must all be
                    // present for a page to be kept.
                    page.PlaylistPageId = Integer.parseInt(element.getAttribute("playlistpage_id"));
                    page.TransitionEffectToNext = element.getAttribute("transition_effect_to_next");
                    page.PageId = Integer.parseInt(element.getAttribute("page_id"));
                    page.Duration = Float.parseFloat(element.getAttribute("duration"));

                    NodeList template = element.getElementsByTagName("template");
                    if (template != null) {
                        // Takes the first template descendant; when there is none, item(0) is
                        // null, getTextContent throws and the page is skipped.
                        page.TemplateName = ((org.w3c.dom.Element) template.item(0)).getTextContent();
                    }

                    NodeList pageElementValues = element.getElementsByTagName("value");

                    if (pageElementValues != null) {
                        for (int val = 0; val < pageElementValues.getLength(); val++) {
                            org.w3c.dom.Element nodeVal = (org.w3c.dom.Element) pageElementValues.item(val);
                            PageElementValue pageElementValue = new PageElementValue();
                            pageElementValue.TargetElement = nodeVal.getAttribute("targetelement");
                            // A non-numeric targetelement_type throws here and, through the outer
                            // catch, discards the whole page, not just this value.
                            pageElementValue.TargetElementTypeId = Integer.parseInt(nodeVal.getAttribute("targetelement_type"));
                            pageElementValue.AttributeName = nodeVal.getAttribute("attrname");
                            pageElementValue.AttributeValue = nodeVal.getTextContent();

                            page.PageElementValues.add(pageElementValue);
                        }
                    }

                    this.PlaylistElementPages.add(page);
                } catch (Exception e) {
                    Log.e("TEOSLOGGING", "PAGEDATA: Page could not be processed: " + e.getMessage());
                }
            }

            // Counts message nodes, including any skipped above, so it can exceed the number of
            // pages kept.
            Log.d("TEOSLOGGING", "PAGEDATA: Processed " + messages.getLength() + " pages");
        }
    }

    /**
     * The interval is in seconds and may be fractional, so 7.5 becomes 7500 ms. Any pending timer
     * is cancelled first, so repeated calls leave a single countdown that restarts from now. The
     * task runs once; the next ShowPage call schedules the following one.
     */
    public void StartShowPageTimer(final Context _context, float interval) {
        if (showPlaylistPageTimer != null) {
            showPlaylistPageTimer.cancel();
            showPlaylistPageTimer.purge();
            showPlaylistPageTimer = null;
        }

        showPlaylistPageTimer = new Timer();

        // initialize the TimerTask's job
        initializeTimerTaskShowPage(_context);
        showPlaylistPageTimer.schedule(timerTaskShowPlaylistPage, Math.round(interval * 1000));
    }

    /**
     * Needs the _pageCreator that PlayPlaylistElement creates, since both frames are cleared
     * through it; afterwards the element is hidden and no tick is pending.
     */
    public void StopShowPageTimer() {
        if (timerTaskShowPlaylistPage != null) {
            timerTaskShowPlaylistPage.cancel();
            timerTaskShowPlaylistPage = null;
        }

        if (showPlaylistPageTimer != null) {
            showPlaylistPageTimer.cancel();
            showPlaylistPageTimer.purge();
            showPlaylistPageTimer = null;
        }

        _pageCreator.RemoveElementsFromCurrentPage();
        _pageCreator.RemoveElementsFromNextPage();

        this.setVisibility(View.INVISIBLE);
    }

    /**
     * A new task is built for each schedule because a TimerTask that has been scheduled or
     * cancelled cannot be scheduled again; it runs on the Timer's own thread, not the UI thread.
     */
    public void initializeTimerTaskShowPage(final Context _context) {
        timerTaskShowPlaylistPage = new TimerTask() {
            public void run() {
                // use a handler to show the next page on the UI thread
                showPlaylistPageHandler.post(new Runnable() {
                    public void run() {
                        _pageCreator.ShowPage(_context);
                    }
                });
            }
        };
    }
}
