/*
 * Loads the list of event-driven playlists, either from the presentation service over HTTP or from
 * the copy saved on disk, and rebuilds Presentation's EventDrivenPlaylists from it.
 * EventDrivenContentLoader runs on an AsyncTask thread and picks the source: the local copy when
 * Player asks for it, otherwise a download that falls back to the local file when the DNS test,
 * the customer id check, or the download and parse fails. Both paths end in
 * ProcessEventDrivenContent. It records the Modified timestamp for the next request, saves remote
 * content that has playlists, and turns each playlist and message element into EventDrivenPlaylist
 * and Page objects. It also starts background downloads for the media files the pages refer to.
 */
package com.galletor.galletor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.PageElementValue;
import com.galletor.galletor.models.Player;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EventDrivenContent {

    /**
     * Holds one playlist parsed from a playlist element. The defaults stand for a non-interactive
     * playlist that may be interrupted, and they stay in place when the allow_interruption
     * attribute is missing or not a number.
     */
    public static class EventDrivenPlaylist {
        public int PlaylistId = 0;
        public List<Page> PlaylistPages = new ArrayList<Page>();
        public boolean IsInteractivePlaylist = false;
        public boolean AllowInteruption = true;
    }

    /**
     * The only instance; its sole state is CacheTimeStamp, since every other member here is
     * static.
     */
    private static final EventDrivenContent instance = new EventDrivenContent();
    /**
     * Holds the Modified attribute of the last processed actions element, local or remote. While
     * it is empty, the download URL omits the cache_timestamp parameter.
     */
    public String CacheTimeStamp = "";

    public static EventDrivenContent get() { return instance; }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are followed before the
     * prefix test. "a.png" or "sub/a.png" pass, while "../a.png" or a name that resolves to the
     * files folder itself fails. Any I/O error also counts as outside.
     */
    private static boolean isInsideFilesFolder(String relativeName) {
        try {
            File base = new File(FileManager.getFilePath(), "files").getCanonicalFile();
            File target = new File(base, relativeName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }



    /**
     * Reads eventdrivencontent.xml from the FileManager path and processes it as local content, so
     * it is never saved back and an empty result does not come back here again. If the resulting
     * document is null, ProcessEventDrivenContent does nothing and the current playlists stay as
     * they are.
     */
    private static void LoadLocalEventDrivenContent(Context context)
    {
        Log.d("TEOSLOGGING", "EVENTDRIVENCONTENT: Loading local evendrivencontent");
        // Try to load local event driven content from file system
        FileManager fileManager = new FileManager(context);
        String eventDrivenString = fileManager.ReadFileAsString("eventdrivencontent.xml");
        Document eventdrivenDoc = Helper.GetDocumentFromString(eventDrivenString);
        EventDrivenContent.ProcessEventDrivenContent(context, eventdrivenDoc, true);
    }


    /**
     * isLocal marks content read from disk. Only non-local content is written to
     * eventdrivencontent.xml, and only non-local content without playlists falls back to the disk
     * copy; a local document without playlists clears the list instead.
     */
    private static void ProcessEventDrivenContent(Context context, Document eventdrivenDoc, boolean isLocal)
    {
        if(eventdrivenDoc != null) {

            // Only the first actions element is read, and a document without one keeps the
            // previous CacheTimeStamp.
            Element eventDrivenElement = (Element) eventdrivenDoc.getElementsByTagName("actions").item(0);
            if (eventDrivenElement != null && eventDrivenElement.hasAttribute("Modified")) {
                get().CacheTimeStamp = eventDrivenElement.getAttribute("Modified");
            }

            NodeList eventDrivenPlaylistNodes = eventdrivenDoc.getElementsByTagName("playlist");

            // Save eventdrivencontent.xml to file system
            if (eventDrivenPlaylistNodes.getLength() > 0 && !isLocal) {
                FileManager fileManager = new FileManager(context);
                fileManager.SaveStringAsFile(Helper.GetStringFromDocument(eventdrivenDoc), "eventdrivencontent.xml", true);
            }


            // A remote answer without playlists replaces nothing: the stored file is loaded
            // instead, and the return skips the log line below for this document.
            if (eventDrivenPlaylistNodes == null || eventDrivenPlaylistNodes.getLength() == 0) {
                if (!isLocal) {
                    LoadLocalEventDrivenContent(context);
                    return;
                }
            }
            if (eventDrivenPlaylistNodes.getLength() > 0) {
                // The shared list is emptied only once there is at least one playlist element,
                // then refilled entry by entry. A playlist whose id is not an integer is dropped
                // silently by the catch at the end of the loop.
                Presentation.get().EventDrivenPlaylists.clear();
                // Setup Playlist
                for (int i = 0; i < eventDrivenPlaylistNodes.getLength(); i++) {
                    try {
                        Element pl = (Element) eventDrivenPlaylistNodes.item(i);
                        EventDrivenPlaylist eventDrivenPlaylist = new EventDrivenPlaylist();
                        eventDrivenPlaylist.PlaylistId = Integer.parseInt(pl.getAttribute("id"));
                        try {
                            // Example: allow_interruption="0" gives AllowInteruption false and
                            // IsInteractivePlaylist true. A missing attribute reaches parseInt as
                            // an empty string, throws, and leaves both defaults.
                            eventDrivenPlaylist.AllowInteruption = Integer.parseInt(pl.getAttribute("allow_interruption")) != 0;
                            eventDrivenPlaylist.IsInteractivePlaylist = true;
                        } catch (Exception ex) {
                        }

                        NodeList nodeList = pl.getElementsByTagName("message");
                        for (int pageIndex = 0; pageIndex < nodeList.getLength(); pageIndex++) {
                            try {
                                Element messageElement = (Element) nodeList.item(pageIndex);

                                // Playlist page id and transition are optional
                                Page newPage = new Page();
                                try {
                                    // If playlistpage_id is missing or not a number, the throw
                                    // also skips the transition, so both keep the Page defaults.
                                    newPage.PlaylistPageId = Integer.parseInt(messageElement.getAttribute("playlistpage_id"));
                                    newPage.TransitionEffectToNext = messageElement.getAttribute("transition_effect_to_next");
                                } catch (Exception ex) {
                                }

                                // page_id and duration are required. A parse failure here is
                                // caught by the page-level catch, which logs it and leaves this
                                // page out of the playlist while the other pages are kept.
                                newPage.PageId = Integer.parseInt(messageElement.getAttribute("page_id"));
                                newPage.Duration = Float.parseFloat(messageElement.getAttribute("duration"));

                                // Masterpage
                                NodeList templates = messageElement.getElementsByTagName("template");
                                if (templates != null) {
                                    // The first template element names the master page. For a
                                    // message with none, item(0) is null, getTextContent on it
                                    // throws, and the page is dropped through the same catch.
                                    newPage.TemplateName = ((Element) templates.item(0)).getTextContent();
                                }

                                // Disabled placeholder elements
                                NodeList disabledPlaceholderElements = messageElement.getElementsByTagName("disabled_element");
                                if (disabledPlaceholderElements != null) {
                                    for (int n = 0; n < disabledPlaceholderElements.getLength(); n++) {
                                        Element disabledPlaceholderElement = (Element) disabledPlaceholderElements.item(n);
                                        // Only the name attribute is kept; an element without it
                                        // adds an empty string.
                                        newPage.DisabledMasterpageElements.add(disabledPlaceholderElement.getAttribute("name"));
                                    }
                                }

                                // Placeholder elements
                                NodeList valueNodeList = messageElement.getElementsByTagName("value");
                                if (valueNodeList != null) {
                                    for (int j = 0; j < valueNodeList.getLength(); j++) {
                                        Element valueElement = (Element) valueNodeList.item(j);

                                        PageElementValue pageElementValue = new PageElementValue();
                                        pageElementValue.TargetElement = valueElement.getAttribute("targetelement");
                                        // A targetelement_type that is not an integer drops the
                                        // whole page, not just this value.
                                        pageElementValue.TargetElementTypeId = Integer.parseInt(valueElement.getAttribute("targetelement_type"));
                                        pageElementValue.AttributeName = valueElement.getAttribute("attrname");
                                        pageElementValue.AttributeValue = valueElement.getTextContent();

                                        newPage.PageElementValues.add(pageElementValue);


                                        // Add linked file to files
                                        if (pageElementValue.AttributeName.toLowerCase().equals("source") &&
                                                !pageElementValue.AttributeValue.isEmpty() &&
                                                !pageElementValue.AttributeValue.contains("://") &&
                                                !pageElementValue.AttributeValue.startsWith("get_nu24") &&
                                                isInsideFilesFolder(pageElementValue.AttributeValue)) {

                                            // This branch only runs for a non-empty source value
                                            // that has no "://", does not start with get_nu24 and
                                            // resolves inside the files folder. Each such name is
                                            // recorded once in FilesCurrentlyUsed, the list
                                            // FileSync.CleanupFiles keeps files by.
                                            if (!Player.get().FilesCurrentlyUsed.contains(pageElementValue.AttributeValue)) {
                                                Player.get().FilesCurrentlyUsed.add(pageElementValue.AttributeValue);
                                            }

                                            // The server path is the designer URL, /upload/, the
                                            // customer id and the encoded name. Uri.encode also
                                            // escapes "/", so "sub/a.png" is requested as
                                            // "sub%2Fa.png", while the second argument keeps the
                                            // raw name under files/.
                                            DownloadFileParams downloadFileParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + Player.get().CustomerId +
                                                    "/" + (Uri.encode(pageElementValue.AttributeValue)), "files/" + pageElementValue.AttributeValue, false, "", null);

                                            // Fire and forget
                                            try {
                                                // The download runs on the shared thread-pool
                                                // executor and is not awaited, so pages are built
                                                // before their files exist. A rejected task leaves
                                                // the name recorded but nothing downloaded.
                                                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                                            } catch (RejectedExecutionException ex) {
                                                // Executor rejected the task. Do nothing
                                            }
                                        }
                                    }
                                }

                                eventDrivenPlaylist.PlaylistPages.add(newPage);
                            } catch (Exception handledException) {
                                Log.e("TEOSLOGGING", "EVENTDRIVENCONTENT: Page could not be processed: " + handledException.getMessage());
                            }
                        }

                        Presentation.get().EventDrivenPlaylists.add(eventDrivenPlaylist);
                    } catch (Exception handledException) {
                    }
                }
            }
            else
            {
                Presentation.get().EventDrivenPlaylists.clear();
            }
            Log.d("TEOSLOGGING", "EVENTDRIVENCONTENT: Processed " + eventDrivenPlaylistNodes.getLength() + "  evendriven content playlists");
        }
    }


    /**
     * Runs the load on a background thread. The String parameter and result carry nothing:
     * doInBackground ignores its arguments and always returns an empty string.
     */
    public static class EventDrivenContentLoader extends AsyncTask<String, Void, String> {
        /**
         * Passed to each FileManager created here, which also stores it in FileManager's static
         * context.
         */
        private Context context; // Context needed for file access

        public EventDrivenContentLoader(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... strings) {
            boolean hasCompleted = false;

            // A one-shot request: the flag is cleared after the local load, so the next run
            // downloads again.
            if (Player.get().retrieveLocalEventDrivenContent)
            {
                LoadLocalEventDrivenContent(context);
                Player.get().retrieveLocalEventDrivenContent = false;
                hasCompleted = true;
            }
            else
            {
                // Download eventdrivencontent.xml
                if (Helper.TestDNS() && !Player.get().CustomerId.equals("")) {
                    // Example: with device id D, customer 7 and timestamp T, the query is
                    // ?uid=D&customer_id=7&cache_timestamp=T. With no timestamp yet, the last
                    // parameter is left off.
                    String url = (GlobalVars.GetUrl("presentationservice") + "/eventdrivencontent.aspx?uid=" + Player.get().TeosDeviceId +
                            "&customer_id=" + Player.get().CustomerId + (EventDrivenContent.get().CacheTimeStamp.isEmpty() ? "" : "&cache_timestamp=" + EventDrivenContent.get().CacheTimeStamp));

                    Log.i("TEOSLOGGING", "EVENTDRIVENCONTENT: " + url);
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        URL newurl = new URL(url);
                        try {
                            // The User-Agent is sent empty, both through the http.agent property
                            // and on this request.
                            System.setProperty("http.agent", "");
                            URLConnection conn = newurl.openConnection();
                            // Connect and read each time out after 5000 ms. A timeout surfaces as
                            // an IOException caught below, which leads to the local fallback.
                            int timeoutConnection = 5000;
                            conn.setConnectTimeout(timeoutConnection);
                            int timeoutSocket = 5000;
                            conn.setReadTimeout(timeoutSocket);
                            conn.setRequestProperty("User-Agent", "");
                            try {
                                DocumentBuilder db = dbf.newDocumentBuilder();
                                try {
                                    Document doc = db.parse(conn.getInputStream());
                                    if (doc != null) {
                                        FileManager fileManager = new FileManager(context);
                                        // An answer without playlists keeps the stored content for the local fallback
                                        if (doc.getElementsByTagName("playlist").getLength() > 0)
                                            fileManager.SaveStringAsFile(Helper.GetStringFromDocument(doc), "eventdrivencontent.xml", true);
                                        ProcessEventDrivenContent(context, doc, false);

                                    }
                                    // Any parsed answer ends the task here, whether or not it held
                                    // playlists, because ProcessEventDrivenContent already loads
                                    // the stored copy for an empty answer.
                                    return "";
                                } catch (SAXException e) {
                                    Log.i("TEOSLOGGING", "EVENTDRIVENCONTENT: " + e.getMessage());
                                } catch (IOException e) {
                                    Log.i("TEOSLOGGING", "EVENTDRIVENCONTENT: " + e.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                Log.e("TEOSLOGGING", "EVENTDRIVENCONTENT: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            Log.e("TEOSLOGGING", "EVENTDRIVENCONTENT: " + e.getMessage());
                        } catch (Exception handledException) {
                            Log.e("TEOSLOGGING", "EVENTDRIVENCONTENT: " + handledException.getMessage());
                        }
                    } catch (MalformedURLException e) {
                        Log.e("TEOSLOGGING", "EVENTDRIVENCONTENT: " + e.getMessage());
                    }
                }

                // hasCompleted is still false on this branch. Any path that does not return after
                // a parsed answer, including a failed DNS test or an empty customer id, ends with
                // the stored copy.
                if (!hasCompleted) {
                    LoadLocalEventDrivenContent(context);
                }
            }
            return "";
        }
    }
}
