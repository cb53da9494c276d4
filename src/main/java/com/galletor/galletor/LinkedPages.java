/*
 * Fetches the linked pages of the current presentation as XML from the presentation service and
 * falls back to a stored linkedpages.xml copy when it cannot. In both cases it rebuilds
 * Presentation.get().LinkedPages from the message elements. LinkedPagesLoader runs off the main
 * thread and takes the uid, customer and presentation ids from the Player singleton to build the
 * request. Both the remote and the local path end in ProcessLinkedPagesFile. That method stores a
 * remote answer holding pages in the file, then turns each message into a Page with its template,
 * disabled master page element names and element values.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Page;
import com.galletor.galletor.models.PageElementValue;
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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LinkedPages {

    /**
     * Retrieve linked pages from server.
     */
    public static class LinkedPagesLoader extends AsyncTask<String, Void, String> {
        /**
         * Starts true; every failing or skipped remote branch sets it false, and that is what
         * triggers the local load at the end of doInBackground.
         */
        private boolean getRemoteLinkedPages = true;
        /**
         * Only used to build FileManager instances for reading and writing linkedpages.xml.
         */
        private Context context;

        public LinkedPagesLoader(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... params) {
            // A one-shot request for the stored copy: the Player flag is cleared here, so the next
            // run tries the server again.
            if (Player.get().retrieveLocalLinkedPages) {
                loadLocalLinkedPages(context);
                Player.get().retrieveLocalLinkedPages = false;
                getRemoteLinkedPages = false;
            } else {
                // With no DNS or an empty CustomerId no request is made and the stored file is
                // used instead.
                if (!Helper.TestDNS() || Player.get().CustomerId.equals("")) {
                    getRemoteLinkedPages = false;
                } else {
                    // Builds the base service URL followed by
                    // /linked_pages.aspx?uid=…&customer_id=…&presentation_id=…, taking all three
                    // values from Player.
                    String url_linkedpages = GlobalVars.GetUrl("presentationservice") + "/linked_pages.aspx?uid=" +
                            Player.get().Uid + "&customer_id=" + Player.get().CustomerId + "&presentation_id=" +
                            Player.get().PresentationId;
                    URL linkedpages = null;
                    try {
                        linkedpages = new URL(url_linkedpages);
                        try {
                            // Open a connection to the linked pages service
                            URLConnection con;
                            System.setProperty("http.agent", "");
                            con = linkedpages.openConnection();
                            // Each limit is 5000 ms; a read that stalls longer ends as the
                            // SocketTimeoutException caught below.
                            con.setConnectTimeout(5000);
                            con.setReadTimeout(5000);
                            con.setRequestProperty("User-Agent", "");
                            DocumentBuilderFactory dbfc = DocumentBuilderFactory.newInstance();
                            try {
                                DocumentBuilder dbc = dbfc.newDocumentBuilder();
                                try {
                                    // parse consumes the response stream directly, so network
                                    // errors during reading arrive here as IOException.
                                    Document doc = dbc.parse(con.getInputStream());
                                    FileManager fileManager = new FileManager(context);
                                    // An answer without pages keeps the stored linked pages for the local fallback
                                    if (doc.getElementsByTagName("message").getLength() > 0)
                                        fileManager.SaveStringAsFile(Helper.GetStringFromDocument(doc), "linkedpages.xml", true);
                                    // localFile false makes the processor fall back to the stored
                                    // file when the answer holds no message elements.
                                    ProcessLinkedPagesFile(context, doc, false);
                                } catch (SocketTimeoutException ste) {
                                    Log.e("TEOSLOGGING", "LINKEDPAGES: " + ste.getMessage());
                                    getRemoteLinkedPages = false;
                                } catch (SAXException se) {
                                    Log.e("TEOSLOGGING", "LINKEDPAGES: " + se.getMessage());
                                    getRemoteLinkedPages = false;
                                } catch (IOException ie) {
                                    Log.e("TEOSLOGGING", "LINKEDPAGES: " + ie.getMessage());
                                    getRemoteLinkedPages = false;
                                }
                            } catch (ParserConfigurationException pce) {
                                Log.e("TEOSLOGGING", "LINKEDPAGES: " + pce.getMessage());
                                getRemoteLinkedPages = false;
                            }
                        } catch (IOException ioe) {
                            Log.e("TEOSLOGGING", "LINKEDPAGES: " + ioe.getMessage());
                            getRemoteLinkedPages = false;
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "LINKEDPAGES: " + e.getMessage());
                            getRemoteLinkedPages = false;
                        }
                    } catch (MalformedURLException mue) {
                        Log.e("TEOSLOGGING", "LINKEDPAGES: " + mue.getMessage());
                        getRemoteLinkedPages = false;
                    }
                }
            }

            if (!getRemoteLinkedPages) {
                loadLocalLinkedPages(context);
            }

            // The result is the side effect on Presentation.get().LinkedPages; the returned string
            // is always empty.
            return "";
        }
    }

    /**
     * Passing localFile true stops ProcessLinkedPagesFile from saving the file again and from
     * calling this method back, which prevents endless recursion.
     */
    private static void loadLocalLinkedPages(Context context) {
        Log.d("TEOSLOGGING", "LINKEDPAGES: Loading local pagedata file");
        FileManager fileManager = new FileManager(context);
        String xmlString = fileManager.ReadFileAsString("linkedpages.xml");
        Document doc = Helper.GetDocumentFromString(xmlString);
        ProcessLinkedPagesFile(context, doc, true);
    }

    /**
     * A null document leaves the current LinkedPages list untouched.
     */
    private static void ProcessLinkedPagesFile(Context context, Document doc, boolean localFile) {
        if(doc != null) {
            // Process the linkedpages data
            NodeList linkedpages = doc.getElementsByTagName("message");

            // If remote data is successfully retrieved, save content to local file
            if(linkedpages.getLength() > 0 && !localFile) {
                FileManager fileManager = new FileManager(context);
                fileManager.SaveStringAsFile(Helper.GetStringFromDocument(doc), "linkedpages.xml", true);
            }

            // if no pages are found, load local pagedata file
            if((linkedpages == null || linkedpages.getLength() == 0) && !localFile) {
                loadLocalLinkedPages(context);
                return;
            }

            // Reached with zero messages only for the local file, in which case the else branch
            // empties the list.
            if (linkedpages.getLength() > 0) {
                for (int i = 0; i < linkedpages.getLength(); i++) {
                    try {
                        // Load the node.
                        org.w3c.dom.Element elm = (org.w3c.dom.Element) linkedpages.item(i);
                        Page page = new Page();

                        // These two attributes are optional. A missing playlistpage_id gives
                        // getAttribute "", so parseInt throws and the exception is swallowed.
                        // PlaylistPageId keeps its default, and TransitionEffectToNext is skipped
                        // as well.
                        try {
                            page.PlaylistPageId = Integer.parseInt(elm.getAttribute("playlistpage_id"));
                            page.TransitionEffectToNext = elm.getAttribute("transition_effect_to_next");
                        } catch (Exception e) { }

                        // page_id and duration are required. A parse failure here abandons only
                        // this page, logs it at the catch below, and the loop continues.
                        page.PageId = Integer.parseInt(elm.getAttribute("page_id"));
                        page.Duration = Float.parseFloat(elm.getAttribute("duration"));

                        // getElementsByTagName searches all descendants. If no template element
                        // exists, item(0) is null and the page is dropped through the catch below.
                        NodeList templates = elm.getElementsByTagName("template");
                        if (templates != null) {
                            page.TemplateName = ((org.w3c.dom.Element) templates.item(0)).getTextContent();
                        }

                        // These names are later matched against master page element names in
                        // hideMasterpageElements to hide them on this page.
                        NodeList disabledMpElements = elm.getElementsByTagName("disabled_element");
                        if (disabledMpElements != null) {
                            for (int j = 0; j < disabledMpElements.getLength(); j++) {
                                org.w3c.dom.Element disabledElm = (org.w3c.dom.Element) disabledMpElements.item(j);
                                page.DisabledMasterpageElements.add(disabledElm.getAttribute("name"));
                            }
                        }

                        // targetelement_type must parse as an integer. A single bad value element
                        // drops the whole page, not just that value.
                        NodeList pageElementValues = elm.getElementsByTagName("value");
                        if (pageElementValues != null) {
                            for (int j = 0; j < pageElementValues.getLength(); j++) {
                                org.w3c.dom.Element elmValues = (org.w3c.dom.Element) pageElementValues.item(j);

                                PageElementValue pev = new PageElementValue();

                                // Store page element values in page element value object
                                pev.TargetElement = elmValues.getAttribute("targetelement");
                                pev.TargetElementTypeId = Integer.parseInt(elmValues.getAttribute("targetelement_type"));
                                pev.AttributeName = elmValues.getAttribute("attrname");
                                pev.AttributeValue = elmValues.getTextContent();

                                // Add page element value object added to page object
                                page.PageElementValues.add(pev);
                            }
                        }

                        // Clear the array list before adding the first new linked page
                        if(i == 0) {
                            // The list is emptied only once the first page has been fully parsed.
                            // For example, with three valid messages, the old list is replaced by
                            // those three pages.
                            Presentation.get().LinkedPages.clear();
                        }

                        // Add the page from the linked pages to the main memory for later use
                        Presentation.get().LinkedPages.add(page);
                    } catch (Exception ex) {
                        Log.e("TEOSLOGGING", "LINKEDPAGES: Page could not be processed: " + ex.getMessage());
                    }
                }
            } else {
                Presentation.get().LinkedPages.clear();
            }

            // Counts message elements found, including any that failed to parse.
            Log.d("TEOSLOGGING", "LINKEDPAGES: Processed " + linkedpages.getLength() + " pages");
        }
    }
}
