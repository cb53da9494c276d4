/*
 * Loads IPTV page templates as XML and turns them into templates and pages on the shared
 * Presentation singleton. The XML comes either from the presentation service or from a locally
 * saved copy. TemplatesLoader runs on a background thread. When the Player flag asks for the local
 * file, it reads that file. Otherwise it downloads the XML, saves it as iptvtemplates.xml and
 * processes it, and falls back to the saved file if nothing was processed.
 * ProcessIptvTemplatesFile rebuilds Pages and Templates and marks placeholder media elements as
 * the first or second IPTV slot. ReplaceUrls later rewrites those marked slots to change channels
 * without parsing the XML again.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.IOException;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

class Iptv {

    private static final String TAG = "TEOSLOGGING";
    /**
     * Set to true by TemplatesLoader once it has a live context, before any loading starts.
     * Nothing in this class sets it back to false.
     */
    static boolean StartedLoadingIPTV;


    //Replaces the URLS in the loaded IPTV templates (for changing channels)
    static void ReplaceUrls(String channel1Url, String channel2Url){
        // Only elements flagged by ProcessIptvTemplatesFile change, so this must run after
        // templates were processed. The continue keeps an element flagged as first from also being
        // checked as second.
        for (Template template : Presentation.get().Templates){
            for (Element elm : template.getElements()){
                if (elm.isFirstIptvElement) {
                    elm.Source = channel1Url;
                    continue;
                }
                if (elm.isSecondIptvElement){
                    elm.Source = channel2Url;
                }
            }
        }
    }

    /**
     * The document replaces the whole presentation. Pages and Templates are emptied first, so a
     * null document leaves both lists empty but still sets the loaded flags. An exception partway
     * through leaves the lists partly filled, and the flags are not set.
     */
    private static void ProcessIptvTemplatesFile(Document doc){
        Timers.StopLoadPageDataTimer();

        // IptvPages is not cleared here, unlike Pages and Templates, so its entries carry over
        // from one load to the next.
        Presentation.get().Pages.clear();
        Presentation.get().Templates.clear();
        try {
            int iptvTemplatesAdded = 0;
            int iptvTemplatesUpdated = 0;

            if (doc != null) {
                NodeList nodeListPageTemplate = doc.getElementsByTagName("PageTemplate");

                //Create elements for all templates.
                for (int t = 0; t < nodeListPageTemplate.getLength(); t++) {

                    // getElementsByTagName returns only element nodes, so this cast holds.
                    org.w3c.dom.Element MainElement = (org.w3c.dom.Element) nodeListPageTemplate.item(t);

                    String IptvTemplateType = "";
                    // DOM getAttribute returns an empty string for a missing attribute, so a
                    // template without IptvType gets type "".
                    try {
                        IptvTemplateType = MainElement.getAttribute("IptvType");
                    }
                    catch (Exception e){
                    }

                    String TemplateName = MainElement.getAttribute("Name");
                    NodeList TemplateElements = MainElement.getChildNodes();

                    //create new templates
                    iptvTemplatesAdded++;

                    Template newTemplate = new Template();
                    newTemplate.setName(TemplateName);
                    newTemplate.setIptvTemplateType(IptvTemplateType);

                    // getChildNodes also returns text and comment nodes, which are skipped by the
                    // node type check below.
                    for (int i = 0; i < TemplateElements.getLength(); i++) {
                        Node TempElementNode = TemplateElements.item(i);
                        if (TempElementNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element tempElement = (org.w3c.dom.Element) TempElementNode;
                            Element newElement = Element.ProcessElement(tempElement, null);
                            if (newElement.Type == Element.ElementType.MEDIAELEMENT){
                                // Both PLACEHOLDER and PLACEHOLDER1 map to channel 1, and
                                // PLACEHOLDER2 maps to channel 2. The source takes the current
                                // channel URL, and the flag lets ReplaceUrls find this element
                                // later.
                                if (newElement.Source.equals("PLACEHOLDER") || newElement.Source.equals("PLACEHOLDER1")){
                                    newElement.isFirstIptvElement = true;
                                    newElement.Source = Presentation.get().IptvChannel1Url;
                                }
                                else if (newElement.Source.equals("PLACEHOLDER2")){
                                    newElement.isSecondIptvElement = true;
                                    newElement.Source = Presentation.get().IptvChannel2Url;
                                }
                            }
                            newTemplate.getElements().add(newElement);
                        }
                    }
                    Presentation.get().Templates.add(newTemplate);


                    // A page is only added for templates whose type matches the presentation's
                    // IptvTemplate. A "fullscreen" setting also accepts "single" templates. For
                    // example, with IptvTemplate "fullscreen" and templates of type "single" and
                    // "dual", only the "single" one gets a page.
                    if (IptvTemplateType.equals(Presentation.get().IptvTemplate) || (Presentation.get().IptvTemplate.equals("fullscreen") && IptvTemplateType.equals("single"))) {
                        //create pages from the templates that have the right remoteControlType
                        Page newPage1 = new Page();
                        newPage1.RemoteControlType = IptvTemplateType;
                        newPage1.TemplateName = TemplateName;
                        newPage1.Duration = 999999;
                        Presentation.get().Pages.add(newPage1);
                    }

                    // IptvPages ends up with one entry per template type. An existing entry with
                    // the same type is updated in place; otherwise a new one is appended. On a
                    // second load with types "single" and "dual", both existing entries are
                    // updated and none is added.
                    boolean addNewPage = true;
                    for (int p = 0; p < Presentation.get().IptvPages.size(); p++) {
                        if (Presentation.get().IptvPages.get(p).IptvTemplateType.equals(IptvTemplateType)) {
                            addNewPage = false;
                            Presentation.get().IptvPages.get(p).IptvTemplateType = IptvTemplateType;
                            Presentation.get().IptvPages.get(p).TemplateName = TemplateName;
                            Presentation.get().IptvPages.get(p).Duration = 999999;
                        }
                    }
                    if (addNewPage) {
                        //no IPTV page for this template type yet, add one
                        Page newPage2 = new Page();
                        newPage2.IptvTemplateType = IptvTemplateType;
                        newPage2.TemplateName = TemplateName;
                        newPage2.Duration = 999999;
                        Presentation.get().IptvPages.add(newPage2);
                    }
                }
            }
            // These flags are reached only if the loop finished without throwing.
            GlobalVars.get().PageDataLoaded = true;
            GlobalVars.get().IptvLoaded = true;

            Log.d(TAG, "PRESENTATION: IPTV templates processed. Added " + String.valueOf(iptvTemplatesAdded) + " templates, updated " + String.valueOf(iptvTemplatesUpdated) + " templates");
        }
        catch (Exception e) {
            Log.e(TAG, "PRESENTATION: Could not load IPTV templates: " + e.getMessage());
        }
    }

    /**
     * Reads the copy that TemplatesLoader saved after its last successful download. An exception
     * from reading or parsing is logged, and ProcessIptvTemplatesFile is then not reached.
     */
    private static void loadLocalTemplates(Context context){
        try {
            Log.d(TAG, "IPTV TEMPLATES: Loading local IPTV templates file");
            FileManager fileMan = new FileManager(context);
            String templates = fileMan.ReadFileAsString("iptvtemplates.xml");

            Document doc = Helper.GetDocumentFromString(templates);
            ProcessIptvTemplatesFile(doc);
        }
        catch (Exception e){
            Log.e(TAG, "IPTV TEMPLATES: Could not load local IPTV templates file");
        }
    }

    /**
     * The string params are ignored, and the result is always "".
     */
    public static class TemplatesLoader extends AsyncTask<String, Void, String> {
        /**
         * A weak reference keeps this task from holding the context alive. If the context was
         * collected before the task ran, nothing loads.
         */
        private WeakReference<Context> contextRef;
        TemplatesLoader(Context context){
            contextRef = new WeakReference<>(context);
        }


        @Override
        protected String doInBackground(String... params) {

            boolean processedTemplates = false;
            Context context = contextRef.get();

            if (context != null) {

                Iptv.StartedLoadingIPTV = true;

                // The local-only request is used once: the flag is reset after one local load, so
                // the next run tries the download again.
                if (Player.get().retrieveLocalIPTVTemplates){
                    loadLocalTemplates(context);
                    Player.get().retrieveLocalIPTVTemplates = false;
                }
                else {
                    // A failed DNS test or an empty CustomerId skips the download, which leaves
                    // processedTemplates false and leads to the local fallback below.
                    if (Helper.TestDNS()) {
                        if (!Player.get().CustomerId.equals("")) {
                            // The playlist, page and template query parameters are always sent
                            // empty.
                            String url = GlobalVars.GetUrl("presentationservice") + "/iptv.aspx?uid=" + Player.get().Uid + "&customer_id=" + Player.get().CustomerId + "&presentation_id=" + Player.get().PresentationId + "&playlist_id=&page_id=&template_id=";
                            URL templatesUrl;

                            try {
                                templatesUrl = new URL(url);
                                try {
                                    // This sets a process-wide system property. The connection's
                                    // own User-Agent header is set below.
                                    System.setProperty("http.agent", "");
                                    URLConnection conn = templatesUrl.openConnection();
                                    // Both the connect and read timeouts are 10 seconds. A timeout
                                    // is logged and ends in the local fallback.
                                    conn.setConnectTimeout(10000);
                                    conn.setReadTimeout(10000);
                                    conn.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    //do not expand entity references from the downloaded document
                                    dbf.setExpandEntityReferences(false);

                                    try {
                                        DocumentBuilder db = dbf.newDocumentBuilder();
                                        //nor read an external DTD or entity that it names
                                        db.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                                        try {
                                            // The document is saved before it is processed, so a
                                            // later failed download can fall back to this copy.
                                            Document doc = db.parse(conn.getInputStream());
                                            FileManager fileMan = new FileManager(context);
                                            fileMan.SaveStringAsFile(Helper.GetStringFromDocument(doc), "iptvtemplates.xml", true);
                                            ProcessIptvTemplatesFile(doc);
                                            // This is set even when ProcessIptvTemplatesFile
                                            // caught an exception itself, in which case no local
                                            // fallback happens.
                                            processedTemplates = true;
                                        } catch (SocketTimeoutException e) {
                                            Log.e(TAG, "IPTV TEMPLATES: " + e.getMessage());
                                        } catch (SAXException e) {
                                            Log.e(TAG, "IPTV TEMPLATES SAXException: " + e.getMessage());
                                        } catch (IOException e) {
                                            Log.e(TAG, "IPTV TEMPLATES IOException: " + e.getMessage());
                                        }

                                    } catch (ParserConfigurationException e) {
                                        Log.e(TAG, "IPTV TEMPLATES: " + e.getMessage());
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG, "IPTV TEMPLATES: " + e.getMessage());
                                }
                            } catch (MalformedURLException e) {
                                Log.e(TAG, "IPTV TEMPLATES: " + e.getMessage());
                            }
                        }
                    }
                    if (!processedTemplates) {
                        loadLocalTemplates(context);
                    }
                }
            }
            else{
                Log.e(TAG, "IPTV TEMPLATES: could not load, context already null");
            }

            return "";
        }
    }

}
