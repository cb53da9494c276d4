/*
 * Loads the player's page list and turns each <message> element into a Page. It reads from one of
 * three sources: a bundled asset while IPTV is playing, the presentation service over HTTP, or a
 * saved local XML copy. PageDataLoader picks the source on a background thread and passes the
 * parsed Document to ProcessPageDataFile. That method saves non-empty remote or asset results to
 * disk, queues downloads for referenced media, and fills either the main presentation's page lists
 * or one switchable presentation. A non-empty alarm presentation id selects the file
 * "alarmpagedata<id>.xml" and the switchable target; an empty id selects "pagedata.xml" and the
 * main presentation.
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

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PageData {
    /**
     * Checks that a media name, once joined to the relative "files" directory, stays strictly
     * below that directory.
     */
    private static boolean isInsideFilesFolder(String name) {
        try {
            // Both paths are made canonical so that ".." segments and symlinks are resolved before
            // the comparison. The relative "files" is resolved against the process working
            // directory.
            File base = new File("files").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The trailing separator means only real children pass: "img/a.png" is accepted, but
            // "../x.png" resolves outside the base and is rejected.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the saved copy through FileManager, parses it with Helper and processes it with
     * localFile=true. That flag stops ProcessPageDataFile from saving it again or calling back
     * here when it has no messages.
     */
    private static void loadLocalPageData(Context ctx, String alarmPresentationId) {
        String localPageDataFile = "pagedata.xml";

        // This naming must match the one in ProcessPageDataFile so that the file read here is the
        // one saved there. For example, id "12" gives "alarmpagedata12.xml".
        if (!alarmPresentationId.isEmpty()) {
            localPageDataFile = "alarmpagedata" + alarmPresentationId + ".xml";
        }

        Log.d("TEOSLOGGING", "PAGEDATA: Loading local pagedata file");
        FileManager fm = new FileManager(ctx);
        String fileContent = fm.ReadFileAsString(localPageDataFile);
        Document doc = Helper.GetDocumentFromString(fileContent);
        // If the file is missing or unparsable, a null Document is passed, and ProcessPageDataFile
        // ignores it, leaving the current pages in place.
        ProcessPageDataFile(ctx, doc, true, alarmPresentationId);
    }

    /**
     * Builds a page that shows a single black rectangle covering the presentation's full width and
     * height.
     */
    public static Page blackPage() {
        final Template blackPageTemplate = new Template();
        blackPageTemplate.setName("blackPage");
        blackPageTemplate.setElements(new ArrayList<Element>());

        final Element blackRectangle = new Element();
        blackRectangle.Name = "blackBg";
        blackRectangle.Left = 0;
        blackRectangle.Top = 0;
        blackRectangle.Width = Presentation.get().Width;
        blackRectangle.Height = Presentation.get().Height;
        blackRectangle.Background = "#000000";
        blackRectangle.Type = Element.ElementType.RECTANGLE;
        blackRectangle.Fill = "#000000";

        // The rectangle is the template's only element.
        blackPageTemplate.getElements().add(blackRectangle);
        // The page refers to its template only by name, so the template has to be in
        // Presentation's list. Each call appends another "blackPage" template to that list.
        Presentation.get().Templates.add(blackPageTemplate);

        Page p = new Page();
        p.PlaylistPageId = 0;
        p.TransitionEffectToNext = "";
        // Fixed id 9999 and a duration of 5 are given to every black page.
        p.PageId = 9999;
        p.Duration = 5;
        p.TemplateName = "blackPage";

        return p;
    }

    /**
     * Runs on an AsyncTask thread and always returns "". All results reach the player through the
     * shared singletons that ProcessPageDataFile fills.
     */
    public static class PageDataLoader extends AsyncTask<String, Void, String> {
        private String alarmPresentationId;
        private Context context;

        /**
         * The context is used for assets and FileManager. An empty presentationId means the main
         * presentation; otherwise it names the alarm presentation to load.
         */
        public PageDataLoader(Context ctx, String presentationId) {
            this.context = ctx;
            this.alarmPresentationId = presentationId;
        }

        @Override
        protected String doInBackground(String... params) {
            // Every failure on the remote path sets this flag, so the local fallback runs once at
            // the end rather than inside each catch.
            boolean continueWithLocalPageData = false;
            String presentationId = Player.get().PresentationId;
            // playlistId and pageId stay empty here, so the request always sends them as blank
            // query values.
            String playlistId = "";
            String pageId = "";

            // IPTV mode reads only the bundled asset and returns early, with no network request or
            // local fallback. If reading or parsing fails, the error is only logged and the page
            // lists are left unchanged.
            if (Player.get().playingIPTV) {

                StringBuilder text = new StringBuilder();

                try {
                    // Lines are rejoined with '\n', then the text is re-encoded with the platform
                    // default charset for the parser.
                    InputStream is = context.getAssets().open("iptvPageData.xml");
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                    }

                    String xmlInput = text.toString();
                    DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    Document document = builder.parse(new ByteArrayInputStream(xmlInput.getBytes()));
                    // localFile=false, so an asset with at least one message is also written to
                    // the local page data file.
                    ProcessPageDataFile(context, document, false, alarmPresentationId);
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    Log.e("TEOSLOGGING", "PAGEDATA (IPTV): " + e.getMessage());
                }

                // The IPTV branch always returns here, so the flag and the local fallback below
                // are never reached in IPTV mode.
                return "";
            }

            // load the local pagedata file when requested
            if (Player.get().retrieveLocalPageData) {
                // A pending request for local data is served without contacting the server.
                loadLocalPageData(context, alarmPresentationId);
                // The flag is cleared only after the load, so the next run goes back to the
                // server.
                Player.get().retrieveLocalPageData = false;
            } else {
                // The remote fetch needs a successful DNS test and a non-empty CustomerId.
                // Otherwise the local copy is used.
                if (Helper.TestDNS() && !Player.get().CustomerId.equals("")) {
                    if (!alarmPresentationId.isEmpty()) {
                        presentationId = alarmPresentationId;
                    }

                    Integer templateId = null;
                    // A template id is sent only for the main presentation and only when it is
                    // non-zero. For example, TemplateId 7 with an empty alarm id gives
                    // "&template_id=7"; any other case sends "&template_id=".
                    if (alarmPresentationId.isEmpty() && Player.get().TemplateId != 0) {
                        templateId = Player.get().TemplateId;
                    }

                    // Query values are appended as they are, without URL encoding.
                    String pageDataUrl = GlobalVars.GetUrl("presentationservice")
                            + "/pagedata.aspx"
                            + "?pid=" + Player.get().Uid
                            + "&customer_id=" + Player.get().CustomerId
                            + "&presentation_id=" + presentationId
                            + "&playlist_id=" + playlistId
                            + "&page_id=" + pageId
                            + "&template_id=" + (templateId != null ? templateId : "");

                    URL url;
                    try {
                        url = new URL(pageDataUrl);

                        URLConnection connection;
                        try {
                            // This sets the JVM-wide http.agent property to blank, which affects
                            // every later connection in the process. The User-Agent header is also
                            // blanked on this connection below.
                            System.setProperty("http.agent", "");
                            connection = url.openConnection();
                            // The connect and read limits are 5000 ms each. A timeout ends up in
                            // one of the catches below and triggers the local fallback.
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.setRequestProperty("User-Agent", "");


                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                            DocumentBuilder db;
                            try {
                                db = dbf.newDocumentBuilder();
                                Document doc;
                                try {
                                    // The response is parsed straight from the stream. A network
                                    // or XML error leaves the page lists untouched and triggers
                                    // the fallback.
                                    doc = db.parse(connection.getInputStream());
                                    ProcessPageDataFile(context, doc, false, alarmPresentationId);
                                } catch (SAXException | IOException e) {
                                    continueWithLocalPageData = true;
                                    Log.e("TEOSLOGGING", "PAGEDATA: " + e.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                continueWithLocalPageData = true;
                                Log.e("TEOSLOGGING", "PAGEDATA: " + e.getMessage());
                            }
                        } catch (Exception eUrlConnection) {
                            continueWithLocalPageData = true;
                            Log.e("TEOSLOGGING", "PAGEDATA: " + eUrlConnection.getMessage());
                        }
                    } catch (MalformedURLException e) {
                        continueWithLocalPageData = true;
                        Log.e("TEOSLOGGING", "PAGEDATA: " + e.getMessage());
                    }
                } else {
                    continueWithLocalPageData = true;
                }
            }

            // Runs after any remote failure and also when DNS or the customer id check fails.
            if (continueWithLocalPageData) {
                loadLocalPageData(context, alarmPresentationId);
            }

            return "";
        }
    }

    /**
     * Does nothing for a null Document. A non-empty alarm id must be numeric, because it is parsed
     * outside the per-message catch.
     */
    private static void ProcessPageDataFile(final Context ctx, Document doc, boolean localFile, String alarmPresentationId) {
        if (doc != null) {
            Presentation.InteractivePresentation switchablePresentation = null;

            // The presentation's other loaders run in parallel: find or add under the list's lock
            if (!alarmPresentationId.isEmpty()) synchronized (Player.get().SwitchablePresentations) {
                for (Presentation.InteractivePresentation p : Player.get().SwitchablePresentations) {
                    // The presentation is matched by its numeric id. If no entry exists, one is
                    // created and added so that the message loop below has a target.
                    if (p.Id == Integer.parseInt(alarmPresentationId)) {
                        switchablePresentation = p;
                        break;
                    }
                }

                // Creating and adding inside the same lock stops two loaders for one id from both
                // adding an entry.
                if (switchablePresentation == null) {
                    switchablePresentation = new Presentation.InteractivePresentation();
                    switchablePresentation.Id = Integer.parseInt(alarmPresentationId);
                    Player.get().SwitchablePresentations.add(switchablePresentation);
                }
            }

            // The file name must match loadLocalPageData so that what is saved here is what that
            // method reads back.
            String localPageDataFile = "pagedata.xml";

            if (!alarmPresentationId.isEmpty()) {
                localPageDataFile = "alarmpagedata" + alarmPresentationId + ".xml";
            }

            final NodeList messages = doc.getElementsByTagName("message");

            // if at least one page, then save the page data to local file
            if (messages.getLength() > 0 && !localFile) {
                FileManager fm = new FileManager(ctx);
                fm.SaveStringAsFile(Helper.GetStringFromDocument(doc), localPageDataFile, true);
            }

            // if no pagedata was received, try to get it from the local file
            if ((messages == null || messages.getLength() == 0) && !localFile && !Presentation.get().IsIptv()) {
                loadLocalPageData(ctx, alarmPresentationId);
                return;
            }

            if (messages.getLength() > 0) {
                for (int i = 0; i < messages.getLength(); i++) {
                    // Each message has its own try. A missing or non-numeric duration,
                    // targetelement_type or id, or a message without a <template> (item(0) is then
                    // null), logs an error and skips just that page.
                    try {
                        org.w3c.dom.Element messageElement = (org.w3c.dom.Element) messages.item(i);
                        Page messageItem = new Page();
                        // An empty or missing attribute leaves the Page's default id, here and for
                        // page_id below.
                        String playlistPageId = messageElement.getAttribute("playlistpage_id");

                        if (!playlistPageId.isEmpty()) {
                            messageItem.PlaylistPageId = Integer.parseInt(playlistPageId);
                        }

                        messageItem.TransitionEffectToNext = messageElement.getAttribute("transition_effect_to_next");
                        String pageId = messageElement.getAttribute("page_id");

                        if (!pageId.isEmpty()) {
                            messageItem.PageId = Integer.parseInt(pageId);
                        }

                        // The duration attribute is required: getAttribute returns "" when it is
                        // absent, and parseFloat("") throws.
                        messageItem.Duration = Float.parseFloat(messageElement.getAttribute("duration"));

                        // disabled elements in page
                        final NodeList disabledElements = messageElement.getElementsByTagName("disabled_element");

                        if (disabledElements != null) {
                            for (int c = 0; c < disabledElements.getLength(); c++) {
                                org.w3c.dom.Element disabledElement = (org.w3c.dom.Element) disabledElements.item(c);
                                messageItem.DisabledMasterpageElements.add(disabledElement.getAttribute("name"));
                            }
                        }

                        // template
                        final NodeList templates = messageElement.getElementsByTagName("template");

                        if (templates != null) {
                            // Only the first <template> at any depth inside the message is used as
                            // the template name.
                            org.w3c.dom.Element templateElement = (org.w3c.dom.Element) templates.item(0);
                            messageItem.TemplateName = templateElement.getTextContent();
                        }

                        // page element values
                        final NodeList values = messageElement.getElementsByTagName("value");

                        if (values != null) {
                            for (int j = 0; j < values.getLength(); j++) {

                                org.w3c.dom.Element valueElement = (org.w3c.dom.Element) values.item(j);
                                PageElementValue elementValue = new PageElementValue();
                                elementValue.TargetElement = valueElement.getAttribute("targetelement");
                                // A missing or non-numeric targetelement_type throws and skips the
                                // whole page.
                                elementValue.TargetElementTypeId = Integer.parseInt(valueElement.getAttribute("targetelement_type"));
                                elementValue.AttributeName = valueElement.getAttribute("attrname");
                                elementValue.AttributeValue = valueElement.getTextContent();
                                messageItem.PageElementValues.add(elementValue);

                                if (elementValue.AttributeName.toLowerCase().equals("source")
                                        && !elementValue.AttributeValue
                                        .isEmpty()
                                        && !elementValue.AttributeValue
                                        .contains("://")
                                        && !elementValue.AttributeValue
                                        .startsWith("get_nu24")
                                ) {
                                    // The name is recorded as in use before the path check, so a
                                    // rejected name still appears in FilesCurrentlyUsed.
                                    if (!Player.get().FilesCurrentlyUsed.contains(elementValue.AttributeValue)) {
                                        Player.get().FilesCurrentlyUsed.add(elementValue.AttributeValue);
                                    }

                                    // The continue skips only the download. The value has already
                                    // been added to the page.
                                    if (!isInsideFilesFolder(elementValue.AttributeValue)) {
                                        Log.e("TEOSLOGGING", "PAGEDATA: Invalid source path: " + elementValue.AttributeValue);
                                        continue;
                                    }

                                    // Downloads run in parallel on the shared thread pool. If the
                                    // pool refuses the task, that download is dropped without a
                                    // log entry.
                                    try {
                                        DownloadFile downloadFileTask = new DownloadFile();
                                        // The file is fetched from designer +
                                        // "/upload/<customer>/" + the encoded name and saved under
                                        // "files/<name>". Uri.encode also escapes "/", so "img/a
                                        // b.jpg" is requested as "img%2Fa%20b.jpg" but stored at
                                        // "files/img/a b.jpg".
                                        downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadFileParams(GlobalVars.GetUrl("designer")
                                                + "/upload/"
                                                + Player.get().CustomerId
                                                + "/"
                                                + Uri
                                                .encode(elementValue.AttributeValue), "files/"
                                                + elementValue.AttributeValue, false, "", null));
                                    } catch (RejectedExecutionException ignored) {
                                    }
                                }
                            }
                        }

                        // slide show element values
                        final NodeList slideShows = messageElement.getElementsByTagName("SlideShow");
                        // Only the first <SlideShow> (case-sensitive) is read. All of its images
                        // go into one PageElementValue aimed at its targetelement.
                        if (slideShows != null && slideShows.getLength() > 0) {
                            PageElementValue elementValue = new PageElementValue();
                            elementValue.TargetElement = ((org.w3c.dom.Element) slideShows.item(0)).getAttribute("targetelement");

                            // Each element child becomes one SlideShowImage, in child order.
                            for (int j = 0; j < slideShows.item(0).getChildNodes().getLength(); j++) {
                                // Only element children are images; whitespace text between them is skipped
                                if (slideShows.item(0).getChildNodes().item(j).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) continue;
                                org.w3c.dom.Element slideShowElement = (org.w3c.dom.Element) slideShows.item(0).getChildNodes().item(j);

                                Element.SlideShowImage image = new Element.SlideShowImage();
                                // The attribute names "Source" and "Title" are capitalised here,
                                // unlike the lower-case names used on <value>.
                                image.Source = slideShowElement.getAttribute("Source");
                                image.Title = slideShowElement.getAttribute("Title");
                                elementValue.SlideShowImages.add(image);

                                // Any non-empty Source is treated as a file name. No "://" or
                                // "get_nu24" check is made here, unlike for <value> sources.
                                if (!image.Source.isEmpty()) {
                                    if (!Player.get().FilesCurrentlyUsed.contains(image.Source)) {
                                        Player.get().FilesCurrentlyUsed.add(image.Source);
                                    }

                                    if (!isInsideFilesFolder(image.Source)) {
                                        Log.e("TEOSLOGGING", "PAGEDATA: Invalid source path: " + image.Source);
                                        // The continue skips only the download. The image has
                                        // already been added to the slide show list.
                                        continue;
                                    }

                                    try {
                                        DownloadFile downloadFileTask = new DownloadFile();
                                        downloadFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new DownloadFileParams(GlobalVars.GetUrl("designer")
                                                + "/upload/"
                                                + Player.get().CustomerId
                                                + "/"
                                                + Uri
                                                .encode(image.Source), "files/"
                                                + image.Source, false, "", null));
                                    } catch (RejectedExecutionException ignored) {
                                    }
                                }
                            }

                            // The slide show value is added after all ordinary <value> entries of
                            // the page.
                            messageItem.PageElementValues.add(elementValue);
                        }

                        // For the main presentation, the first message clears the old lists and
                        // every message is appended. After a run, the lists therefore hold exactly
                        // the pages that were processed without error.
                        if (alarmPresentationId.isEmpty()) {
                            if (i == 0) {
                                PageCreator.get().OriginalPages.clear();
                            }

                            // While an interactive presentation is playing, NewPages is neither
                            // cleared nor extended, and only OriginalPages receives the new list.
                            if (!PageCreator.get().CurrentlyPlayingInteractive) {
                                if (i == 0) {
                                    Presentation.get().NewPages.clear();
                                }

                                Presentation.get().NewPages.add(messageItem);
                            }

                            // PageDataLoaded becomes true as soon as any main-presentation page
                            // has been processed.
                            PageCreator.get().OriginalPages.add(messageItem);
                            GlobalVars.get().PageDataLoaded = true;
                        } else {
                            // For an alarm presentation, the first message replaces its page list
                            // and later ones are appended.
                            if (i == 0) {
                                switchablePresentation.Pages.clear();
                            }

                            switchablePresentation.Pages.add(messageItem);
                        }
                    } catch (Exception e) {
                        Log.e("TEOSLOGGING", "PAGEDATA: Page could not be processed: " + e.getMessage());
                    }
                }
            } else {
                // This branch is reached with zero messages only for a local file or an IPTV
                // presentation. Pages is cleared only in the local, non-IPTV case.
                if (alarmPresentationId.isEmpty()) {
                    if (!Presentation.get().IsIptv()) {
                        Presentation.get().Pages.clear();
                    }
                }
            }

            // Sets the same Id again and stores the object at each list position whose Id matches.
            // This loop runs outside the lock taken above.
            if (!alarmPresentationId.isEmpty() && switchablePresentation != null) {
                switchablePresentation.Id = Integer.parseInt(alarmPresentationId);

                for (Presentation.InteractivePresentation ip : Player.get().SwitchablePresentations) {
                    if (ip.Id == switchablePresentation.Id) {
                        Player.get().SwitchablePresentations.set(Player.get().SwitchablePresentations
                                .indexOf(ip), switchablePresentation);
                    }
                }
            }

            // The count is of <message> elements, including any that were skipped by the per-page
            // catch.
            Log.d("TEOSLOGGING", "PAGEDATA: Processed " + messages.getLength() + " pages");
        }
    }
}
