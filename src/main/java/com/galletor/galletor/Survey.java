/*
 * Fetches survey page templates as XML for the main presentation or a switchable one, caches the
 * response on the device, and builds in-memory templates and survey pages from it. It also sends
 * survey answers to a stats endpoint. TemplatesLoader runs in the background. It either reads the
 * cached file directly when Player's one-shot local flag is set, or asks the presentation service
 * and falls back to the cached file on any failure. Either path hands a parsed Document to
 * ProcessTemplatesFile, which writes into shared Presentation and Player state.
 * SendSurveyInformation is a separate background request whose response is never read.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.Player;

import java.io.IOException;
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
import org.xml.sax.SAXException;

/**
 * Loads survey page templates from the presentation service, falling back to the cached
 * survey.xml (survey<id>.xml for a switchable presentation), and reports survey answers back to
 * the designer service.
 */
class Survey {
    /**
     * Set true when any TemplatesLoader starts its background work and never cleared in this file,
     * so it records that a load began, not that one finished.
     */
    static boolean StartedLoadingSurvey = false;

    /**
     * Background task for one presentation's survey templates; the strings passed to execute are
     * ignored, because the URL is built from Player and Presentation state.
     */
    public static class TemplatesLoader extends AsyncTask<String, Void, String> {

        private Context context;
        /**
         * 0 selects the main presentation, and a positive id selects a switchable presentation
         * with its own cache file; e.g. 12 gives survey12.xml while 0 gives survey.xml.
         */
        private int presentationId = 0;

        TemplatesLoader(Context context) {
            this.context = context;
        }

        TemplatesLoader(Context context, int presentationId) {
            this.context = context;
            this.presentationId = presentationId;
        }

        /**
         * Always returns an empty string; the useful outcome is the change to the model and to the
         * cache file.
         */
        protected String doInBackground(String... urls) {
            boolean ok = true;
            URL url;
            String stringUrl;

            StartedLoadingSurvey = true;

            // One-shot flag: when set, the network is skipped entirely and the flag is cleared, so
            // the next run goes back to the service.
            if (Player.get().retrieveLocalSurveyTemplates) {
                loadLocalTemplates(context, presentationId);
                Player.get().retrieveLocalSurveyTemplates = false;
            } else {

                // Needs both DNS reachability and a non-empty customer id; failing either is
                // treated like a request error and ends in the cached-file fallback below.
                if (Helper.TestDNS() && !Player.get().CustomerId.equals("")) {

                    // Create URL
                    stringUrl = GlobalVars.GetUrl("presentationservice") + "/survey.aspx?uid=" + Player.get().Uid + "&customer_id=" + Player.get().CustomerId + "&presentation_id=" + (presentationId > 0 ? presentationId : Presentation.get().Id) + "&playlist_id=&page_id=&template_id=";
                    // The presentation_id value is this loader's id when positive, otherwise the
                    // current main presentation's id; playlist_id, page_id and template_id are
                    // always sent empty.
                    try {
                        url = new URL(stringUrl);
                    } catch (MalformedURLException e) {
                        ok = false;
                        Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + e.getMessage());
                        url = null;
                    }
                    if (ok) {
                        // Retrieve XML file from server
                        URLConnection conn = null;
                        try {
                            // Clears the JVM-wide default agent; the explicit header set below is
                            // the value actually sent on this connection.
                            System.setProperty("http.agent", "");
                            conn = url.openConnection();
                            // Each timeout is 5000 ms, so a stalled connect or read fails within
                            // that bound and falls through to the cached file.
                            conn.setConnectTimeout(5000);
                            conn.setReadTimeout(5000);
                            conn.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                            // Parse XML to Document
                            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            // Entity references in the server response are left unexpanded while
                            // parsing.
                            dbf.setExpandEntityReferences(false);
                            try {
                                final DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
                                try {
                                    // getInputStream sends the request here; a timeout, I/O error
                                    // or malformed XML skips both the save and the processing and
                                    // sets ok to false.
                                    Document doc = documentBuilder.parse(conn.getInputStream());

                                    // Save Document to file
                                    FileManager fm = new FileManager(context);
                                    // The response is re-serialised and written to the cache
                                    // before processing, so the file holds the latest successful
                                    // download even if processing then logs an error.
                                    fm.SaveStringAsFile(Helper.GetStringFromDocument(doc), "survey" + (presentationId > 0 ? presentationId : "") + ".xml", true);

                                    //Populate in-memory app model data
                                    ProcessTemplatesFile(doc, presentationId);

                                } catch (SocketTimeoutException ex) {
                                    ok = false;
                                    Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + ex.getMessage());
                                } catch (SAXException ex) {
                                    ok = false;
                                    Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + ex.getMessage());
                                } catch (IOException ex) {
                                    ok = false;
                                    Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + ex.getMessage());
                                }
                            } catch (ParserConfigurationException e) {
                                ok = false;
                                Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            ok = false;
                            Log.e("TEOSLOGGING", "SURVEY TEMPLATES: " + e.getMessage());
                        }
                    }
                } else {
                    ok = false;
                }
                //If an error occurred while trying to retrieve the webservice, we need to get the file on device
                if (!ok)
                    loadLocalTemplates(context, presentationId);
            }

            //All done
            return "";
        }

    }

    /**
     * Reports one survey answer for the current main presentation. The answer string is appended
     * to the query unchanged, and a failure is only logged, with no retry.
     */
    public static class SendSurveyInformation extends AsyncTask<String, Void, String> {
        private Context context;
        private String result;

        SendSurveyInformation(Context context, String result) {
            this.context = context;
            this.result = result;
        }

        protected String doInBackground(String... urls) {
            String stringUrl;

            // Without DNS reachability nothing is sent and nothing is logged.
            if (Helper.TestDNS()) {
                //Compose url
                stringUrl = GlobalVars.GetUrl("designer") + "/pages/ajax/addsurveystats.aspx?presid=" + Presentation.get().Id + "&value=" + result;
                Log.i("TEOSLOGGING", "Sending survey stats: " + stringUrl);

                URL url;
                try {
                    url = new URL(stringUrl);
                } catch (MalformedURLException e) {
                    url = null;
                    Log.e("TEOSLOGGING", "SURVEY SEND STATS: " + e.getMessage());
                }

                if (url != null) {
                    // Retrieve response from server
                    try {
                        System.setProperty("http.agent", "");
                        URLConnection conn = url.openConnection();
                        // Each timeout is 3000 ms, which bounds how long this background task can
                        // block.
                        conn.setConnectTimeout(3000);
                        conn.setReadTimeout(3000);
                        conn.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        // Opening the input stream is what sends the GET request; the stream is
                        // then dropped unread.
                        conn.getInputStream();
                    } catch (IOException e) {
                        Log.e("TEOSLOGGING", "SURVEY SEND STATS: " + e.getMessage());
                    }
                }
            }

            //All done
            return "";
        }

    }

    /**
     * Reads the cached XML for the given presentation and processes it. An exception while reading
     * or parsing is logged and swallowed, leaving templates, pages and the loaded flag as they
     * were.
     */
    private static void loadLocalTemplates(Context context, int presentationId) {
        try {
            Log.d("TEOSLOGGING", "SURVEY TEMPLATES: Loading local survey templates file");
            String content = new FileManager(context).ReadFileAsString("survey" + (presentationId > 0 ? presentationId : "") + ".xml");
            Document doc = Helper.GetDocumentFromString(content);
            ProcessTemplatesFile(doc, presentationId);
        } catch (Exception err) {
            Log.e("TEOSLOGGING", "SURVEY TEMPLATES: Could not load local survey templates file");
        }
    }

    /**
     * Turns PageTemplate elements into Template objects and survey Page entries. For id 0 it first
     * stops the page-data timer and clears the main page list; for a positive id it targets that
     * switchable presentation's page list instead. Templates and SurveyPages always go to the main
     * presentation's lists, whatever id is given.
     */
    private static void ProcessTemplatesFile(Document doc, int presentationId) {
        if (presentationId == 0) {
            Timers.StopLoadPageDataTimer();
        }

        // Populate Survey templates
        Presentation.InteractivePresentation pres = null;
        // Finds the switchable presentation with this id, or creates and registers it, so a later
        // call with the same id reuses it. The presentation's other loaders run in parallel, hence the lock.
        if (presentationId > 0) synchronized (Player.get().SwitchablePresentations) {
            for (Presentation.InteractivePresentation p : Player.get().SwitchablePresentations) {
                if (p.Id == presentationId) {
                    pres = p;
                    break;
                }
            }
            if (pres == null) {
                pres = new Presentation.InteractivePresentation();
                pres.Id = presentationId;
                Player.get().SwitchablePresentations.add(pres);
            }
        }
        // pres stays null only when presentationId is 0 or below, so only the main page list is
        // reset; a switchable presentation keeps its earlier pages and gets new ones appended.
        if (pres == null)
            Presentation.get().Pages.clear();

        int templatesAdded = 0;
        try {
            // A null document skips all template parsing but still reaches the PageDataLoaded flag
            // below.
            if (doc != null) {
                // Read templates
                NodeList nodeList = doc.getElementsByTagName("PageTemplate");

                // Tags are matched anywhere in the document, in document order; a missing Name
                // attribute gives an empty string.
                for (int i = 0; i < nodeList.getLength(); i++) {
                    org.w3c.dom.Element node = (org.w3c.dom.Element) nodeList.item(i);
                    String templateName = node.getAttribute("Name");
                    String templateSurveyType = "";
                    if (node.hasAttribute("SurveyType"))
                        templateSurveyType = node.getAttribute("SurveyType");

                    NodeList elementsList = node.getChildNodes();
                    Template template = new Template();
                    template.setName(templateName);
                    template.setSurveyType(templateSurveyType);
                    for (int j = 0; j < elementsList.getLength(); j++) {
                        Node elementNode = elementsList.item(j);
                        // Only element children become Elements; whitespace text and comment nodes
                        // between them are skipped.
                        if (elementNode.getNodeType() == Node.ELEMENT_NODE) {
                            org.w3c.dom.Element elementNodeElement = (org.w3c.dom.Element) elementNode;
                            Element element = Element.ProcessElement(elementNodeElement, null);
                            template.getElements().add(element);
                        }
                    }
                    // Templates are appended, not merged by name, so processing a file twice
                    // leaves duplicate entries in the main Templates list.
                    Presentation.get().Templates.add(template);
                    templatesAdded++;

                    //Survey template
                    if (!templateSurveyType.isEmpty()) {

                        //If the template is of type "surveystart", auto-add it to the pages
                        if (templateSurveyType.equals("surveystart")) {
                            Page page = new Page();
                            page.SurveyType = templateSurveyType;
                            page.TemplateName = templateName;
                            // The start page gets the same 999999 duration as non-response survey
                            // pages.
                            page.Duration = 999999;
                            if (pres != null)
                                pres.Pages.add(page);
                            else Presentation.get().Pages.add(page);
                        }

                        //If the template is of another type, add it to the "survey" pages list (SurveyPages list)
                        boolean addNew = true;
                        // Every survey type, surveystart included, reaches this step. An existing
                        // entry of the same type is overwritten in place, so the last template of
                        // a type wins; e.g. templates A then B of one type leave a single entry
                        // naming B.
                        for (int k = 0; k < Presentation.get().SurveyPages.size(); k++) {
                            if (Presentation.get().SurveyPages.get(k).SurveyType.equals(templateSurveyType)) {
                                addNew = false;
                                Presentation.get().SurveyPages.get(k).SurveyType = templateSurveyType;
                                Presentation.get().SurveyPages.get(k).TemplateName = templateName;
                                Presentation.get().SurveyPages.get(k).Duration = 999999;
                                // surveyresponse pages get duration 5 instead of 999999.
                                if (templateSurveyType.equals("surveyresponse"))
                                    Presentation.get().SurveyPages.get(k).Duration = 5;
                            }
                        }
                        // A new entry is appended only for a type not yet present, so this step
                        // never adds a second page for a type.
                        if (addNew) {
                            Page page = new Page();
                            page.SurveyType = templateSurveyType;
                            page.TemplateName = templateName;
                            page.Duration = 999999;
                            if (templateSurveyType.equals("surveyresponse"))
                                page.Duration = 5;
                            Presentation.get().SurveyPages.add(page);
                        }
                    }
                }
            }

            //Remember player already can display pages
            GlobalVars.get().PageDataLoaded = true;

            Log.d("TEOSLOGGING", "PRESENTATION: survey templates processed. Added " + templatesAdded + " templates, updated 0 templates");
        } catch (Exception err) {
            // An exception part-way through leaves the templates and pages already added in place,
            // and PageDataLoaded is not set.
            Log.e("TEOSLOGGING", "PRESENTATION: Could not load survey templates: " + err.getMessage());
        }
    }
}
