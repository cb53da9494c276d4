/*
 * Loads a presentation described as XML and merges it into the process-wide Presentation
 * singleton, or for an alarm id into an entry of the player's switchable presentation list.
 * PresentationLoader runs as an AsyncTask: doInBackground picks a source (the bundled IPTV asset,
 * the cached local file or the presentation service) and passes the parsed Document to
 * processPresentationFile. That method updates presentation fields, datasources, page templates
 * and master pages in place, matching existing entries by id or name so that repeated loads update
 * rather than duplicate. It also starts a download for each element's media file. State is shared
 * through singletons such as Player, Presentation and GlobalVars, and in this code only the
 * switchable presentation list is locked.
 */
package com.galletor.galletor;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.models.Videowall;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton holding the state of the main presentation; PresentationLoader fills it and other code
 * reads it through get().
 */
public class Presentation {

    /**
     * Alarm presentation kept in Player's SwitchablePresentations and looked up by Id; Width and
     * Height stay 1920x1080 until the Presentation element's attributes overwrite them on each
     * load.
     */
    public static class InteractivePresentation {
        public int Id;
        public List<Page> Pages = new ArrayList<>();
        public Template MasterPage = null;
        public int Width = 1920;
        public int Height = 1080;
    }

    /**
     * The task's parameters are ignored and its result is always the empty string; all output goes
     * into shared singletons. An empty or null id loads the main presentation, any other id loads
     * that alarm presentation.
     */
    public static class PresentationLoader extends AsyncTask<String, Void, String> {

        /**
         * A weak reference keeps the task from holding the Context alive; if it has been
         * collected, doInBackground returns at once without loading anything.
         */
        private WeakReference<Context> contextRef;
        private String alarmPresentationId;


        PresentationLoader(Context context, String id) {
            this.contextRef = new WeakReference<>(context);
            // Null is turned into the empty string so every later isEmpty check can treat it as
            // the main presentation.
            this.alarmPresentationId = (id == null) ? "" : id;
        }

        @Override
        protected String doInBackground(String... arg0) {

            Context context = contextRef.get();
            if (context == null) {
                return "";
            }

            boolean loadLocalFile = false;
            String alarmPresentationFilename;

            // The cache filename depends on the id, so the main and each alarm presentation have
            // separate cached copies, e.g. id "12" gives alarmpresentation12.xml.
            if (!alarmPresentationId.isEmpty())
                alarmPresentationFilename = "alarmpresentation" + alarmPresentationId + ".xml";
            else
                alarmPresentationFilename = "presentation.xml";

            // IPTV playback takes precedence over every other source and never touches the network
            // or the cached file.
            if(Player.get().playingIPTV) {
                Log.e("TEOSLOGGING", "IPTV LOAD");
                loadIPTVPlaceholderPresentation(context, alarmPresentationId);
                return "";
            }

            // retrieveLocalPresentation works as a one-shot request: it is cleared after one local
            // load, so the next run goes back to the server.
            if (Player.get().retrieveLocalPresentation) {
                loadLocalPresentation(context, alarmPresentationFilename, alarmPresentationId);
                Player.get().retrieveLocalPresentation = false;
            } else if (!Helper.TestDNS() || Player.get().CustomerId.equals("")) {
                loadLocalFile = true;
            } else {
                String presentationServiceUrl = GlobalVars.GetUrl("presentationservice");
                // Builds the request. presentation_id is the alarm id or the player's
                // PresentationId; template_id is filled only for the main presentation with a
                // nonzero TemplateId. cache_timestamp is sent only when Presentation's
                // CacheTimeStamp is non-empty and the request is an alarm or has no template,
                // taking its value from Presentation for the main load and from Screensaver for
                // alarms. For example, a main load with TemplateId 0, CacheTimeStamp "X",
                // TeosDeviceId 7 and interval 60 ends in
                // template_id=&cache_timestamp=X&teos_device_id=7&interval=60.
                String presentationUrl = presentationServiceUrl + "/presentation.ashx?uid=" + Player.get().Uid + "&customer_id=" + Player.get().CustomerId + "&presentation_id=" +
                        (alarmPresentationId.isEmpty() ? Player.get().PresentationId : alarmPresentationId) + "&playlist_id=&page_id=&template_id=" + (((alarmPresentationId.isEmpty() && Player.get().TemplateId != 0) ? Player.get().TemplateId : "")) +
                        ((!Presentation.get().CacheTimeStamp.isEmpty() && (!alarmPresentationId.isEmpty() || Player.get().TemplateId == 0)) ? ("&cache_timestamp=" + (alarmPresentationId.isEmpty() ? Presentation.get().CacheTimeStamp : Screensaver.get().CacheTimeStamp)) : "") +
                        ((Player.get().TeosDeviceId != 0) ? ("&teos_device_id=" + Player.get().TeosDeviceId + (alarmPresentationId.isEmpty() ? ("&interval=" + Player.get().LoadPresentationIntervalSeconds) : "")) : "");

                Log.i("TEOSLOGGING", "PRESENTATION: Loading presentation from " + presentationUrl);

                try {
                    URL url = new URL(presentationUrl);

                    // A null document means a non-200 response and falls back to the cached file
                    // below.
                    Document document = loadDocFromUrl(url);
                    if (document != null) {

                        // The raw document is saved before it is processed, so the cache holds the
                        // newest server copy even if processing later fails, and
                        // loadLocalPresentation reads exactly this filename.
                        FileManager fileManager = new FileManager(context);

                        // Save the raw file as retrieved from the server
                        fileManager.SaveStringAsFile(Helper.GetStringFromDocument(document), alarmPresentationFilename, true);

                        processPresentationFile(document, alarmPresentationId);

                    } else {
                        loadLocalFile = true;
                    }

                } catch (Exception ex) {
                    // Any failure here, whether a bad URL, a timeout, an HTTP error status or
                    // unparsable XML, leads to the cached copy instead.
                    loadLocalFile = true;
                    Log.e("TEOSLOGGING", "PRESENTATION: " + ex.getMessage());

                }
            }

            // Reached after a failed or skipped server request; the branch that already loaded
            // locally leaves this flag false, so the file is not processed twice.
            if (loadLocalFile) {
                loadLocalPresentation(context, alarmPresentationFilename, alarmPresentationId);
            }

            return "";
        }

        private Document loadDocFromUrl(URL url) throws IOException, SAXException {
            // The process-wide http.agent property is emptied and the User-Agent header is set
            // explicitly below, so requests carry only that header value.
            System.setProperty("http.agent", "");
            URLConnection urlConnection = url.openConnection();
            // Both the connect and the read phase give up after 5 seconds, and the IOException
            // that follows sends doInBackground to the cached file.
            urlConnection.setConnectTimeout(5000);
            urlConnection.setReadTimeout(5000);

            urlConnection.setRequestProperty("User-Agent","GalleTorNativeAndroidPlayer");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not expand entities declared in the downloaded document
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = null;

            try {
                db = dbf.newDocumentBuilder();

                InputStream is = urlConnection.getInputStream();
                // The cast assumes an http or https URL. HttpURLConnection throws IOException from
                // getInputStream for error statuses, and any other non-200 success code returns
                // null without parsing.
                int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                    // response ok, read the xml document
                    return db.parse(is);

            } catch (ParserConfigurationException ex) {
                // A parser configuration failure is only logged, and the method returns null just
                // like a non-200 response.
                Log.e("TEOSLOGGING", "PRESENTATION: " + ex.getMessage());
            }

            return null;
        }

        /**
         * Reads the cached copy for this presentation and processes it. A missing or unreadable
         * file is only logged, so the singletons keep whatever the previous load left in them.
         */
        private void loadLocalPresentation(Context context, String alarmPresentationFilename, String alarmPresentationId) {

            try {
                Log.e("TEOSLOGGING", "PRESENTATION: Loading local presentation file");
                FileManager fileManager = new FileManager(context);
                String fileContent = fileManager.ReadFileAsString(alarmPresentationFilename);
                Document doc = Helper.GetDocumentFromString(fileContent);
                if (doc != null) {

                    processPresentationFile(doc, alarmPresentationId);

                }

            } catch (Exception ex2) {
                Log.e("TEOSLOGGING", "PRESENTATION: Could not load local presentation file");
            }
        }

        /**
         * Fills the shared state from one document in a fixed order: the alarm entry, presentation
         * attributes, datasources, then page templates and master page. Any exception thrown after
         * the alarm entry is set up is caught at the end, which stops processing partway and
         * leaves GlobalVars PresentationLoaded unset.
         */
        private void processPresentationFile(Document doc, String alarmPresentationId) {

            // Stays null for the main presentation; for an alarm id the locked block below always
            // assigns it, which the master page branch relies on.
            InteractivePresentation interactivePresentation = null;

            // The meeting room datasource is always used
            Presentation.get().UsedDatasources.add(MeetingRoomSolution.get().MeetingRoomDatasourceId1);

            if (!alarmPresentationId.isEmpty())
                // Alarm presentation. Its loaders run in parallel: the entry is found or added
                // under the list's lock, so one id never gets two entries.
            synchronized (Player.get().SwitchablePresentations) {

                for (InteractivePresentation switchablePresentation : Player.get().SwitchablePresentations) {
                    // Alarm ids are compared as integers, so the id must be numeric; the Width and
                    // Height of an existing entry are refreshed on every reload.
                    if (switchablePresentation.Id == Integer.parseInt(alarmPresentationId)) {
                        interactivePresentation = switchablePresentation;

                        interactivePresentation.Width = Integer.parseInt(((org.w3c.dom.Element) doc.getElementsByTagName("Presentation").item(0)).getAttribute("Width"));
                        interactivePresentation.Height = Integer.parseInt(((org.w3c.dom.Element) doc.getElementsByTagName("Presentation").item(0)).getAttribute("Height"));

                        break;
                    }
                }

                // The new entry is added while the lock is still held, so a parallel loader for
                // the same id finds it instead of adding a second entry.
                if (interactivePresentation == null) {
                    interactivePresentation = new InteractivePresentation();
                    interactivePresentation.Width = Integer.parseInt(((org.w3c.dom.Element) doc.getElementsByTagName("Presentation").item(0)).getAttribute("Width"));
                    interactivePresentation.Height = Integer.parseInt(((org.w3c.dom.Element) doc.getElementsByTagName("Presentation").item(0)).getAttribute("Height"));
                    interactivePresentation.Id = Integer.parseInt(alarmPresentationId);
                    Player.get().SwitchablePresentations.add(interactivePresentation);
                }

            }

            // These counters are used only for the log lines at the end.
            int DatasourcesAdded = 0;
            int DatasourcesUpdated = 0;

            int PageTemplatesAdded = 0;
            int PageTemplatesUpdated = 0;

            if (doc != null) {
                try {

                    org.w3c.dom.Element elPresentation = (org.w3c.dom.Element) doc.getElementsByTagName("Presentation").item(0);

                    if (alarmPresentationId.isEmpty()) {

                        // The design size and the scale factors apply only to the main
                        // presentation.
                        Presentation.get().Width = Integer.parseInt(elPresentation.getAttribute("Width"));
                        Presentation.get().Height = Integer.parseInt(elPresentation.getAttribute("Height"));

                        // Scaling is skipped only for an enabled videowall that cuts content per
                        // display with orientation 0; in that case the previous scale factors
                        // stay. Otherwise window 1280x720 over a 1920x1080 design gives 0.6667 on
                        // both axes.
                        if (!Videowall.get().Enabled || !Videowall.get().CutContentPerDisplay || Player.get().ScreenOrientation != 0) {

                            Presentation.get().ScaleFactorX = (float) Presentation.get().WindowWidth / Presentation.get().Width;
                            Presentation.get().ScaleFactorY = (float) Presentation.get().WindowHeight / Presentation.get().Height;

                        }
                    }

                    // For the main presentation the Modified value is sent back as cache_timestamp
                    // on the next request. For an alarm, a change from a previous non-empty stamp
                    // requests a screensaver restart; the first load, with an empty stamp, does
                    // not.
                    if (elPresentation.hasAttribute("Modified")) {
                        if (alarmPresentationId.isEmpty()) {
                            Presentation.get().CacheTimeStamp = elPresentation.getAttribute("Modified");
                        } else {
                            if (!Screensaver.get().CacheTimeStamp.equals("") && !Screensaver.get().CacheTimeStamp.equals(elPresentation.getAttribute("Modified")))
                                Screensaver.get().restart = true;
                            Screensaver.get().CacheTimeStamp = elPresentation.getAttribute("Modified");
                        }
                    }

                    if (alarmPresentationId.isEmpty()) {

                        // Absent attributes come back from getAttribute as an empty string, so a
                        // missing RefreshEvery or Id throws NumberFormatException and aborts the
                        // rest of processing.
                        Presentation.get().RefreshEvery = Integer.parseInt(elPresentation.getAttribute("RefreshEvery"));
                        Presentation.get().Culture = elPresentation.getAttribute("Culture");
                        Presentation.get().Id = Integer.parseInt(elPresentation.getAttribute("Id"));

                        // These flags change only when their attribute is present, so an absent
                        // attribute keeps the value from the previous load; only "1" means true.
                        if (elPresentation.hasAttribute("IsReception"))
                            Presentation.get().IsReception = elPresentation.getAttribute("IsReception").equals("1");
                        if (elPresentation.hasAttribute("IsCheckin"))
                            Presentation.get().IsCheckin = elPresentation.getAttribute("IsCheckin").equals("1");
                        if (elPresentation.hasAttribute("IsRemoteControl"))
                            Presentation.get().IsRemoteControl = elPresentation.getAttribute("IsRemoteControl").equals("1");
                        if (elPresentation.hasAttribute("IsSurvey"))
                            Presentation.get().IsSurvey = elPresentation.getAttribute("IsSurvey").equals("1");

                        if (elPresentation.hasAttribute("InteractionBy"))
                            MeetingRoomSolution.get().InteractionByOrganizerOnly = elPresentation.getAttribute("InteractionBy").equals("1");
                        if (elPresentation.hasAttribute("TeosUsersOnly"))
                            MeetingRoomSolution.get().TeosUsersOnly = elPresentation.getAttribute("TeosUsersOnly").equals("1");
                        // RoomBookingType "1" means a single room and "2" a dual room; any other
                        // value clears both flags.
                        if (elPresentation.hasAttribute("RoomBookingType")) {
                            MeetingRoomSolution.get().IsSingleRoom = elPresentation.getAttribute("RoomBookingType").equals("1");
                            MeetingRoomSolution.get().IsDualRoom = elPresentation.getAttribute("RoomBookingType").equals("2");
                        }
                        // SplitOrientation is read only when the room isn't single, and "0"
                        // selects landscape.
                        if (!MeetingRoomSolution.get().IsSingleRoom && elPresentation.hasAttribute("SplitOrientation"))
                            MeetingRoomSolution.get().DualRoomLandscape = elPresentation.getAttribute("SplitOrientation").equals("0");

                        if (elPresentation.hasAttribute("Name"))
                            Presentation.get().Name = elPresentation.getAttribute("Name");
                        // This takes the first Name element anywhere in the document, not an
                        // attribute of the Presentation element.
                        if (doc.getElementsByTagName("Name").getLength() > 0)
                            Player.get().Name = doc.getElementsByTagName("Name").item(0).getTextContent();
                        // GMTOffset and DSTOffset are required; a missing element makes item(0)
                        // null and aborts processing through the outer catch.
                        Player.get().GmtOffset = Double.parseDouble(doc.getElementsByTagName("GMTOffset").item(0).getTextContent());
                        Player.get().DstOffset = Double.parseDouble(doc.getElementsByTagName("DSTOffset").item(0).getTextContent());

                        try {
                            // ProofOfPlay logging defaults to false whenever the element is
                            // missing or unreadable.
                            Player.get().ShouldLogProofOfPlay = doc.getElementsByTagName("ShouldLogProofOfPlay").item(0).getTextContent().equals("true");
                        } catch (Exception ex) {
                            Player.get().ShouldLogProofOfPlay = false;
                        }

                        // Datasources are merged only for the main presentation and only when it
                        // isn't a reception; entries absent from the new document are never
                        // removed.
                        if (!Presentation.get().IsReception) {
                            // Nodes datasources

                            NodeList nodesDatasources = doc.getElementsByTagName("DataSource");
                            for (int i = 0; i < nodesDatasources.getLength(); i++) {
                                org.w3c.dom.Element dataSource = (org.w3c.dom.Element) nodesDatasources.item(i);

                                // An Id that is missing or not numeric leaves 0 here, and then
                                // only the System name rule below can match.
                                int id = 0;
                                try {
                                    id = Integer.parseInt(dataSource.getAttribute("Id"));
                                } catch (Exception ex) {
                                }

                                boolean found = false;

                                Iterator<Datasource> iterator = Presentation.get().Datasources.iterator();
                                Datasource dtsource;
                                while (iterator.hasNext()) {

                                    dtsource = iterator.next();
                                    // Match on Id if there is one, otherwise on Name and Type = System
                                    if ((!dataSource.getAttribute("Id").equals("") && id == dtsource.Id) ||
                                            (dataSource.getAttribute("Type").equals("System") && dataSource.getAttribute("Name").equals(dtsource.Name))) {
                                        found = true;
                                        dtsource.Type = dataSource.getAttribute("Type");
                                        dtsource.Name = dataSource.getAttribute("Name");
                                        // Only spaces are percent-encoded; every other character
                                        // of the Url is kept as given.
                                        dtsource.Url = dataSource.getAttribute("Url").replace(" ", "%20");
                                        // RefreshEvery is required; a missing value throws and
                                        // stops the whole merge.
                                        dtsource.RefreshEvery = Float.parseFloat(dataSource.getAttribute("RefreshEvery"));
                                        dtsource.AccessToken = (dataSource.hasAttribute("AccessToken")) ? dataSource.getAttribute("AccessToken") : "";
                                        dtsource.Expires = (dataSource.hasAttribute("Expires")) ? dataSource.getAttribute("Expires") : "";
                                        DatasourcesUpdated++;
                                        break;
                                    }
                                }

                                if (!found) {
                                    DatasourcesAdded++;
                                    Datasource ds = new Datasource();
                                    ds.Id = id;
                                    ds.Type = dataSource.getAttribute("Type");
                                    ds.Name = dataSource.getAttribute("Name");
                                    ds.Url = dataSource.getAttribute("Url").replace(" ", "%20");
                                    ds.RefreshEvery = Float.parseFloat(dataSource.getAttribute("RefreshEvery"));
                                    ds.AccessToken = (dataSource.hasAttribute("AccessToken")) ? dataSource.getAttribute("AccessToken") : "";
                                    ds.Expires = (dataSource.hasAttribute("Expires")) ? dataSource.getAttribute("Expires") : "";
                                    Presentation.get().Datasources.add(ds);
                                }
                            }

                        } else {
                            // A reception presentation stops all timers and builds its UI on the
                            // main thread through MainActivity. The return skips templates, master
                            // page and the PresentationLoaded flag.
                            Timers.StopAllTimers();

                            MainActivity.activityRef.get().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Reception.CreateReception();
                                    Helper.HideMessageBox();
                                }
                            });

                            return;
                        }
                    }


                    // Tracks the main presentation only; if no master page arrives, the stored
                    // master page is cleared after the loop.
                    boolean masterPageReceived = false;

                    // Load/update the master page and the page templates
                    NodeList nodesPageTemplate = doc.getElementsByTagName("PageTemplate");
                    // Non-master templates go into the shared Templates list keyed by name, for
                    // alarm presentations as well as the main one.
                    for (int i = 0; i < nodesPageTemplate.getLength(); i++) {

                        org.w3c.dom.Element pagetemplate = (org.w3c.dom.Element) nodesPageTemplate.item(i);
                        String pageTemplateName = pagetemplate.getAttribute("Name");

                        // Any non-empty IsMasterPage value counts as a master page, while
                        // IsMeetingDisplay is true only for "true" in any letter case.
                        boolean isMasterPage = pagetemplate.getAttribute("IsMasterPage").length() > 0;
                        boolean isMeetingDisplay = Boolean.parseBoolean(pagetemplate.getAttribute("IsMeetingDisplay"));

                        if (isMeetingDisplay) {

                            // This flag is only ever set here and never cleared, so it stays true
                            // once one meeting display template has been seen.
                            Presentation.get().IsMeetingDisplay = true;

                            try {

                                MeetingDisplay.get().EndTimeText = pagetemplate.getAttribute("EndTimeText");

                                Log.i("TEOSLOGGING", "Meetingdisplay endtimetext = " + MeetingDisplay.get().EndTimeText);

                            } catch (Exception ex) {

                            }

                        }

                        // getChildNodes also returns text and comment nodes; the helpers below
                        // keep only element nodes.
                        NodeList templateElements = pagetemplate.getChildNodes();

                        if (!isMasterPage) {

                            boolean found = false;
                            Template template;

                            for (Iterator<Template> iterator = Presentation.get().Templates.iterator(); iterator.hasNext(); ) {

                                template = iterator.next();
                                // An existing template with the same name is updated in place, and
                                // the elements it no longer has are removed afterwards; templates
                                // missing from the document stay in the list.
                                if (pageTemplateName.equals(template.getName())) {
                                    found = true;
                                    PageTemplatesUpdated++;
                                    template.setName(pageTemplateName);

                                    processElements(templateElements,template,false);

                                    // Remove all elements that are still in the template but that do not exist in the updated template
                                    removeRedundantElements(template, templateElements);

                                    break;
                                }

                            }

                            if (!found) {
                                PageTemplatesAdded++;
                                template = new Template();
                                template.setName(pageTemplateName);

                                processElements(templateElements, template, false);

                                Presentation.get().Templates.add(template);
                            }

                        } else {

                            // MASTER PAGE

                            if (alarmPresentationId.isEmpty()) {
                                // An existing master page is merged, or rebuilt when its name
                                // changed. The name is then set explicitly because loadMasterPage
                                // does not set one.
                                if (Presentation.get().MasterPage != null)
                                    Presentation.get().MasterPage = updateMasterPage(Presentation.get().MasterPage, pageTemplateName, templateElements);
                                else
                                    Presentation.get().MasterPage = loadMasterPage(templateElements);

                                Presentation.get().MasterPage.setName(pageTemplateName);

                                masterPageReceived = true;
                            } else {

                                // For an alarm the master page is kept on its own entry, so the
                                // main MasterPage is untouched.
                                if (interactivePresentation.MasterPage != null)
                                    interactivePresentation.MasterPage = updateMasterPage(interactivePresentation.MasterPage, pageTemplateName, templateElements);
                                else
                                    interactivePresentation.MasterPage = loadMasterPage(templateElements);
                            }

                        }

                    }

                    if (alarmPresentationId.isEmpty() && !masterPageReceived) {
                        Presentation.get().MasterPage = null;

                    }

                    Log.d("TEOSLOGGING", "PRESENTATION: presentation processed. Added " + DatasourcesAdded + " datasources, updated " + DatasourcesUpdated + " datasources");
                    Log.d("TEOSLOGGING", "PRESENTATION: presentation processed. Added " + PageTemplatesAdded + " templates, updated " + PageTemplatesUpdated + " templates");

                    // Set only after a complete pass; an early return or an exception leaves the
                    // flag as it was.
                    GlobalVars.get().PresentationLoaded = true;

                } catch (Exception ex) {
                    Log.e("TEOSLOGGING", "PRESENTATION: Could not load presentation: " + ex.getMessage());
                }
            } else {
                Log.d("TEOSLOGGING", "PRESENTATION: presentation processed. Added " + DatasourcesAdded + " datasources, updated " + DatasourcesUpdated + " datasources");
                Log.d("TEOSLOGGING", "PRESENTATION: presentation processed. Added " + PageTemplatesAdded + " templates, updated " + PageTemplatesUpdated + " templates");

                GlobalVars.get().PresentationLoaded = true;
            }
        }

        /**
         * Queues a download of the element's media file. Sources that are empty, contain "://",
         * start with "get_nu24" or have a ".." segment are skipped. The file is recorded once in
         * FilesCurrentlyUsed. Uri.encode also escapes slashes, so Source "img/a b.png" for
         * customer 5 is fetched as upload/5/img%2Fa%20b.png and saved to files/img/a b.png.
         */
        private void downloadElementSource(Element element) {
            if (!element.Source.isEmpty() && !element.Source.contains("://") && !element.Source.startsWith("get_nu24") && !hasParentSegment(element.Source)) {
                if (!Player.get().FilesCurrentlyUsed.contains(element.Source))
                    Player.get().FilesCurrentlyUsed.add(element.Source);

                String returnPage = "";

                DownloadFileParams params = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + Player.get().CustomerId + "/" + Uri.encode(element.Source), "files/" + element.Source, false, returnPage, null);

                try {
                    (new DownloadFile()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } catch (RejectedExecutionException ex) {
                    Log.w("TEOSLOGGING", "DownloadFile rejected execution for: " + element.Source);
                }
            }
        }

        /**
         * Splits on both slash kinds and checks for whole ".." segments: "a/../b" and "a\..\b"
         * return true, while "a..b" and "..x" return false.
         */
        private static boolean hasParentSegment(String path) {
            for (String segment : path.split("[/\\\\]")) {
                if (segment.equals("..")) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Merges element nodes into the template by their Name attribute. A match is passed to
         * ProcessElement as the existing element, and an unmatched node is built fresh and
         * appended. A duplicate name in the document updates the element added for its first
         * occurrence, and each processed element has its download started.
         */
        private void processElements(NodeList elements, Template template, boolean masterPage) {
            for (int j = 0; j < elements.getLength(); j++) {
                Node node = elements.item(j);
                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    org.w3c.dom.Element element = (org.w3c.dom.Element) node;

                    String name = element.getAttribute("Name");

                    // Check if the element exists in the template
                    boolean found = false;

                    Element e;
                    for (int k = 0; k < template.getElements().size(); k++) {
                        e = template.getElements().get(k);
                        if (name.equals(e.Name)) {

                            found = true;

                            Element ele = Element.ProcessElement(element, e);

                            ele.IsMasterPage = masterPage;

                            downloadElementSource(ele);

                            break;
                        }
                    }

                    if (!found) {
                        // Add the new element
                        Element ele = Element.ProcessElement(element, null);
                        ele.IsMasterPage = masterPage;

                        downloadElementSource(ele);

                        template.getElements().add(ele);
                    }

                }
            }
        }

        /**
         * Keeps a template element only when some element node in the document carries its Name.
         * Removal goes through the iterator, so the list can change during the loop without a
         * ConcurrentModificationException.
         */
        private void removeRedundantElements(Template template, NodeList elements) {
            for (Iterator<Element> iterator = template.getElements().iterator(); iterator.hasNext(); ) {
                Element p = iterator.next();
                boolean remove = true;
                for (int j = 0; j < elements.getLength(); j++) {
                    Node node = elements.item(j);

                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                        org.w3c.dom.Element element = (org.w3c.dom.Element) node;

                        if (element.getAttribute("Name").equals(p.Name))
                            remove = false;

                    }
                }
                if (remove)
                    iterator.remove();
            }
        }

        /**
         * Builds a new master page from scratch: every element is flagged as a master page
         * element, each MediaElement tag is counted and every source download is started. The name
         * is left for the caller to set.
         */
        private Template loadMasterPage(NodeList nodesMasterPage) {

            Template masterPage = new Template();

            for (int j = 0; j < nodesMasterPage.getLength(); j++) {

                Node node = nodesMasterPage.item(j);

                if (node.getNodeType() == Node.ELEMENT_NODE) {

                    org.w3c.dom.Element nodeElement = (org.w3c.dom.Element) node;
                    Element element = Element.ProcessElement(nodeElement, null);
                    element.IsMasterPage = true;

                    try {
                        if (nodeElement.getTagName().equals("MediaElement")) {
                            masterPage.incrementNumberOfMediaElements();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    downloadElementSource(element);

                    masterPage.getElements().add(element);

                }

            }

            return masterPage;
        }

        /**
         * With the same name the existing master page is merged in place and returned. A different
         * name discards it and returns a freshly built one, so callers must store the return
         * value.
         */
        private Template updateMasterPage(Template masterPage, String name, NodeList nodesMasterPage) {

            if (masterPage.getName().equals(name)) {

                processElements(nodesMasterPage,masterPage,true);

                removeRedundantElements(masterPage, nodesMasterPage);

            } else {
                return loadMasterPage(nodesMasterPage);
            }

            return masterPage;
        }

        /**
         * Display metrics of the system resources, used to fill the IPTV placeholder's screen
         * size.
         */
        private int getScreenWidth() {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        private int getScreenHeight() {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        /**
         * Fills the bundled IPTV asset's placeholders with the channel URL and the screen size,
         * then saves the result as presentation.xml and processes it. The main cache file is
         * overwritten even when an alarm id is given. readLine drops line endings, so "\n" is
         * appended to keep the lines apart.
         */
        private void loadIPTVPlaceholderPresentation(Context context, String alarmPresentationId) {
            try {
                Log.e("TEOSLOGGING", "PRESENTATION: Loading IPTV presentation with URL " + Player.get().iptvChannel);

                InputStream is = context.getAssets().open("iptvPresentation.xml");
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder out = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    out.append(line);
                    out.append("\n");
                }

                String presentationFileContents = out.toString().replace("IPTV_CHANNEL_URL", Player.get().iptvChannel);
                presentationFileContents = presentationFileContents.replace("SCREEN_WIDTH", String.valueOf(getScreenWidth()));
                presentationFileContents = presentationFileContents.replace("SCREEN_HEIGHT", String.valueOf(getScreenHeight()));

                new FileManager(context).SaveStringAsFile(presentationFileContents, "presentation.xml", true);

                Document doc = Helper.GetDocumentFromString(presentationFileContents);
                if (doc != null) {
                    processPresentationFile(doc, alarmPresentationId);
                }
            } catch (Exception ex2) {
                Log.e("TEOSLOGGING", "PRESENTATION: Could not load IPTV presentation file");
            }
        }
    }

    /**
     * Created eagerly when the class loads, so get() never returns null.
     */
    private static final Presentation instance = new Presentation();

    public static Presentation get() {
        return instance;
    }

    /**
     * Datasources, Templates and MasterPage are merged across loads by PresentationLoader, not
     * rebuilt.
     */
    public List<Datasource> Datasources = new ArrayList<>();
    public List<EventDrivenContent.EventDrivenPlaylist> EventDrivenPlaylists = new ArrayList<>();
    public List<Page> Pages = new ArrayList<>();
    public List<Page> NewPages = new ArrayList<>();
    public List<Page> LinkedPages = new ArrayList<>();
    public List<Page> CheckinPages = new ArrayList<>();
    public List<Page> RemoteControlPages = new ArrayList<>();
    public List<Page> IptvPages = new ArrayList<>();
    public List<Page> SurveyPages = new ArrayList<>();
    public List<Template> Templates = new ArrayList<>();
    public List<Fonts.CustomerFont> CustomerFonts = new ArrayList<>();
    /**
     * Design resolution from the Presentation element; the scale factors divide the window size by
     * it.
     */
    public int Width = 1920;
    public int Height = 1080;
    public String Culture = "";
    public int RefreshEvery = 60;
    public int Id = 0;
    public Template MasterPage = null;
    /**
     * The window size is not set in this file; the loader divides it by Width and Height to get
     * ScaleFactorX and ScaleFactorY.
     */
    public int WindowWidth = 1920;
    public int WindowHeight = 1080;
    public float ScaleFactorX = 1f;
    public float ScaleFactorY = 1f;
    public List<Datasource.ElementDatasourceIndex> ElementDataSourceIndexes = new ArrayList<>();
    public boolean IsReception = false;
    public String Name = "";
    /**
     * Datasource ids used by the presentation; as a set it holds the meeting room datasource id
     * once however often the loader runs.
     */
    public Set<Integer> UsedDatasources = new HashSet<>();

    public boolean IsCheckin = false;
    public List<CheckIn.CheckinAppointment> CheckinAppointmentList = new ArrayList<>();
    public String CurrentCheckinStatus = "institutional";
    public CheckIn.CheckinAppointment CurrentClassAppointment = null;
    public CheckIn.CheckinAppointment NextClassAppointment = null;
    public int ShowCheckInPageBeforeStart = 600;
    public int ShowCheckInPageAfterStart = 300;
    public int ShowNextSessionPage = 60 * 60;
    public String CheckinTitle1 = "";
    public String CheckinTitle2 = "";
    public String ClassCheckinCalendarUrl = "";
    public String ClassCheckinNfcUrl = "";
    public String CheckInControlWebpage = "";
    /**
     * The Modified value of the last main load, sent back as cache_timestamp so the service can
     * compare versions.
     */
    public String CacheTimeStamp = "";
    public boolean IsMeetingRoom = false;
    public boolean IsRemoteControl = false;
    public boolean IsSurvey = false;
    public boolean IsMeetingDisplay = false;

    /**
     * A presentation counts as wayfinding only when WayfindingId is positive.
     */
    public boolean IsWayfinding() {
        return WayfindingId > 0;
    }

    /**
     * Counts as IPTV when IptvTemplate is non-empty; the loader in this file never sets it.
     */
    public boolean IsIptv() {return !IptvTemplate.equals("");}

    public int WayfindingId = 0;

    public int AutoCancelTime = 0;
    public int AllowedCheckinTime = 0;
    public int TvSolutionId = 0;

    public String IptvTemplate = "";
    public String IptvChannel1Url = "";
    public String IptvChannel2Url = "";
    public boolean MuteIptv = false;

    public String MirroringInfo = "";

    public boolean IsAlarm = false;
    public boolean IsTeosReservation = false;

    public String Tdm5ContentId = "";
    public String Tdm5ContentType = "";
    public String Tdm5AuthCode = "";
}
