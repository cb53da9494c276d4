/*
 * Downloads XML datasources, reshapes RSS and Atom feeds into a flat feed document, and reads
 * values out of them for display elements. A DatasourceLoader task fetches a datasource URL, saves
 * the parsed document to /datasources/<Id>.xml and stores it on the Datasource. If any step fails,
 * it loads that saved file instead. RefreshDatasources and RefreshDatasourceById hand datasources
 * to DatasourceQueuedLoader. GetDatasourceValue and GetTickertapeDatasourceValue then read rows,
 * either by child node name or by XPath. All of these share state held by Presentation.get(): the
 * datasource list, the set of used datasource ids, and one saved row position per element name.
 */
package com.galletor.galletor;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Datasource {
    public int Id = 0;
    public String Name = "";
    public String Url = "";
    /**
     * Reload period counted in calls to RefreshDatasources. It must be a whole number, because the
     * counter reaches it only by adding 1 at a time.
     */
    public float RefreshEvery = 300;
    /**
     * Counter advanced by RefreshDatasources. A value of 0 means the datasource has never been
     * counted, so the first call reloads it at once.
     */
    public float CurrentRefreshSecond = 0;
    public String Type = "";
    /**
     * Parsed datasource, as shaped by FormatXml. The loader replaces it on success;
     * LoadLocalDatasource sets it from the saved file.
     */
    public Document DatasourceDocument = null;
    /**
     * Row list built from DatasourceDocument by SetDataTable. It is cleared whenever a new
     * document arrives, so that the next simple lookup rebuilds it.
     */
    public NodeList DataTable = null;
    /**
     * Literal search and replace pairs that applyReplacements runs on values read from this
     * datasource. Null means no replacements.
     */
    public HashMap<String, String> DatasourceReplacements = null;

    /**
     * Token handed out by GetAccessToken. It is used until the time in Expires, written as
     * yyyy-MM-dd'T'HH:mm:ss, has passed.
     */
    public String AccessToken = "";
    public String Expires = "";

    /**
     * Saved row position for one element, keyed by element name. Elements that share a name
     * therefore share a position.
     */
    public static class ElementDatasourceIndex {
        public String ElementName;
        public int CurrentDataSourceIndex;
    }

    /**
     * Background task that reloads one datasource. Its String result is always empty; its real
     * effect is on the fields of the Datasource passed in.
     */
    public static class DatasourceLoader extends AsyncTask<Datasource, Void, String> {
        private Context context;

        public DatasourceLoader(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(Datasource... params) {
            // Only the first argument is used. The caller passes a single Datasource per execute.
            String urlAsString = params[0].Url;

            try
            {
                if(urlAsString.contains(Player.get().DomainName)) {
                    if(urlAsString.startsWith("https://")) {
                        urlAsString = Player.get().UrlProtocol + "://"+urlAsString.replaceFirst("https://","");
                    } else if(urlAsString.startsWith("http://")) {
                        urlAsString = Player.get().UrlProtocol + "://"+urlAsString.replaceFirst("http://","");
                    }

                    // A URL that already has a query string gets "&", otherwise "?", so the
                    // parameter joins the query correctly.
                    if(urlAsString.contains("?")) {
                        urlAsString = urlAsString + "&timezone=" + URLEncoder.encode(Meetings.TeosRoomTimeZone, "UTF-8");
                    } else {
                        urlAsString = urlAsString + "?timezone=" + URLEncoder.encode(Meetings.TeosRoomTimeZone, "UTF-8");
                    }
                }

                // A URL off the player's domain that carries "ced=" is not fetched directly. It is
                // passed, percent-encoded as a single query value, to the file sync service's
                // getdatasourcewithcred page.
                if(urlAsString.contains("ced=") && !urlAsString.contains(Player.get().DomainName))
                {
                    urlAsString = GlobalVars.GetUrl("filesyncservice") + "/getdatasourcewithcred.aspx?url=" + Uri.encode(urlAsString);
                }

                // The auto-cancel time is added last, so it applies to the proxied URL as well
                // when the proxy branch ran.
                if(Presentation.get().AutoCancelTime>0) {
                    urlAsString = urlAsString + (urlAsString.contains("?") ? "&" : "?") + "autocancel=" + String.valueOf(Presentation.get().AutoCancelTime);
                }

                URL url = new URL(urlAsString);

                try {
                    // The default agent property is blanked and an explicit User-Agent header is
                    // set, so the request carries only that header value.
                    System.setProperty ("http.agent", "");
                    URLConnection connection = url.openConnection();
                    // Connect and read are limited to 2 and 5 seconds. A slow server therefore
                    // ends in an IOException and the saved local copy is used.
                    connection.setConnectTimeout(2000);
                    connection.setReadTimeout(5000);

                    connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();

                    // Do not resolve external entities of the remote document
                    try {
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        Log.w("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
                    }

                    try {
                        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

                        try {
                            // The document is reshaped before it is saved. The file and the
                            // in-memory copy therefore hold the same flattened form that the
                            // lookup methods expect.
                            Document doc = documentBuilder.parse(connection.getInputStream());
                            Document formattedDoc = FormatXml(doc);
                            // Save datasource as file
                            new FileManager(context).SaveStringAsFile(Helper.GetStringFromDocument(formattedDoc), "/datasources/"+params[0].Id + ".xml", true);

                            // The early return on success skips the local fallback below. Every
                            // failure path falls through to it.
                            params[0].DatasourceDocument = formattedDoc;
                            // The row table is built again from the new document on its next use
                            params[0].DataTable = null;

                            Log.w("TEOSLOGGING", "DATASOURCE: Succesfully reloaded datasource "+params[0].Name);
                            return "";
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
                        }
                    } catch (ParserConfigurationException e) {
                        Log.e("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
                    }
                } catch (IOException e) {
                    Log.e("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
                }
            }
            catch (MalformedURLException e)
            {
                Log.e("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e("TEOSLOGGING", "DATASOURCE: " + e.getMessage());
            }
            // Reached on any failure: bad URL, encoding, connection, or parse. The last document
            // saved for this Id is used. If that file cannot be read either, the current document
            // is kept.
            LoadLocalDatasource(context, params[0]);
            return "";
        }
    }

    /**
     * Runs a per-call countdown for every datasource an element has read. With RefreshEvery 300,
     * the first call queues a reload and sets the counter to 1. Calls 2 to 300 count it up to 300.
     * Call 301 queues again and resets it to 1, so a reload follows every 300 calls. Datasources
     * no element has used are neither counted nor reloaded.
     */
    public static void RefreshDatasources(Context context)
    {
        if(Presentation.get().Datasources!=null && Presentation.get().UsedDatasources.size()>0) {
            try {
                for(Datasource ds:Presentation.get().Datasources) {
                    if(Presentation.get().UsedDatasources.contains(ds.Id)) {
                        // Reloads are queued rather than started here. DatasourceQueuedLoader then
                        // runs them one after another, not all in parallel.
                        if(ds.CurrentRefreshSecond == 0 || ds.CurrentRefreshSecond==ds.RefreshEvery) {
                            try {
                                // Add to queue for sequential reloading
                                DatasourceQueuedLoader.getInstance().enqueueLoad(ds);

                            } catch (InterruptedException ex) {
                                Log.e("TEOSLOGGING", "DATASOURCE: could not enqueue datasource reload");
                            }
                        }
                        // The reset goes to 1, not 0, so the immediate reload for a zero counter
                        // happens only the first time.
                        if (ds.CurrentRefreshSecond == ds.RefreshEvery) {
                            ds.CurrentRefreshSecond = 1;
                        } else {
                            ds.CurrentRefreshSecond++;
                        }
                    }
                }
            } catch (java.util.ConcurrentModificationException e) {
                //Receive a concurrent modification exception, retry
                RefreshDatasources(context);
            }
        }
    }

    /**
     * Refreshes every datasource with the given Id, without touching its countdown. When reload is
     * true the load is queued. Otherwise the loader is asked for a synchronous load bounded by
     * timeout.
     */
    public static void RefreshDatasourceById(Context context, int datasourceId, boolean reload, int timeout) {
        if(Presentation.get().Datasources!=null) {
            try {
                for(Datasource ds:Presentation.get().Datasources) {
                    if (ds.Id==datasourceId) {
                        try {
                            // The queued path returns at once. The other path waits for the loader
                            // up to timeout, in whatever unit loadSynchronously takes.
                            if (reload)
                                DatasourceQueuedLoader.getInstance().enqueueLoad(ds);
                            else
                                DatasourceQueuedLoader.getInstance().loadSynchronously(ds, timeout);
                        } catch (InterruptedException ex) {
                            Log.e("TEOSLOGGING", "DATASOURCE: could not enqueue datasource reload");
                        }
                    }
                }
            } catch (java.util.ConcurrentModificationException e) {
                //Receive a concurrent modification exception, retry
                RefreshDatasources(context);
            }
        }
    }

    /**
     * Fallback that parses the file the loader saved at /datasources/<Id>.xml into
     * DatasourceDocument. A missing or unparsable file is only logged.
     */
    private static void LoadLocalDatasource(Context context, Datasource datasource)
    {
        try {
            Log.d("TEOSLOGGING", "DATASOURCE: Loading local datasource file /datasources/"+datasource.Id + ".xml");
            datasource.DatasourceDocument = Helper.GetDocumentFromString(new FileManager(context).ReadFileAsString("/datasources/"+datasource.Id + ".xml"));
        } catch (Exception e) {
            Log.e("TEOSLOGGING", "DATASOURCE: Could not load local datasource file /datasources/"+datasource.Id + ".xml");
        }
    }

    /**
     * Applies each replacement as a plain substring replace, not a regex, in HashMap iteration
     * order. For example, the pair "&amp;" to "&" turns "A &amp; B" into "A & B". With a null
     * datasource or map the value is returned unchanged.
     */
    private static String applyReplacements(String datavalue, Datasource datasource) {
        if(datasource!=null && datasource.DatasourceReplacements!=null) {
            for (Map.Entry<String, String> entry : datasource.DatasourceReplacements.entrySet()) {
                datavalue = datavalue.replace(entry.getKey(), entry.getValue());
            }
        }
        return datavalue;
    }

    private static String removeHtml(String str) {
        return str;
    }

    /**
     * Returns the access token of the datasource whose Name matches the element's DataSrc and
     * marks that datasource as used. An expired token is renewed by running RefreshToken and
     * waiting for its result. If no datasource matches, the result is empty.
     */
    public static String GetAccessToken (Element element)
    {
        int currentDatasourceIndex = 0;
        String currentElementName = element.Name;

        for(ElementDatasourceIndex eInd:Presentation.get().ElementDataSourceIndexes)
        {
            if(eInd.ElementName.equals(currentElementName))
            {
                currentDatasourceIndex = eInd.CurrentDataSourceIndex;
                break;
            }
        }

        if(Presentation.get().Datasources!=null) {
            String returnValue = "";

            for (Datasource ds : Presentation.get().Datasources)
            {
                // Datasources named "messages" in any letter case are never served here. The same
                // exclusion applies in both value lookups.
                if(ds.Name.equals(element.DataSrc) && !ds.Name.toLowerCase().equals("messages")) {
                    Presentation.get().UsedDatasources.add(ds.Id);

                    String dateFormat = "yyyy-MM-dd'T'HH:mm:ss";
                    returnValue = ds.AccessToken;
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                    Date date = null;

                    try
                    {
                        // If Expires cannot be parsed, the exception is logged and the stored
                        // token is still returned.
                        date = sdf.parse(ds.Expires);
                        if(date.compareTo(Calendar.getInstance().getTime())<0) {
                            // refresh access token
                            try {
                                // The designer base URL, the datasource Id and the customer Id
                                // fill the three arguments RefreshToken expects, in that order.
                                AsyncTask<String, Void, String> at = new RefreshToken().execute(GlobalVars.GetUrl("designer") + "/", String.valueOf(ds.Id), Player.get().CustomerId);
                                // get() blocks the calling thread until the token request
                                // finishes. That request is limited by RefreshToken's own 2-second
                                // timeouts.
                                String token = at.get();
                                if(token!="") {
                                    returnValue =  token;

                                    break;
                                }
                            } catch (Exception e) {
                                Log.v("Exception", e.getLocalizedMessage());
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        Log.v("Exception", e.getLocalizedMessage());
                    }
                }
            }
            return returnValue;
        }
        return "";
    }

    public static void UpdateElementDatasource(Element element) {
        // Elements with no source, or with the "systemdatetime" source, are skipped. For the rest
        // this only logs which datasources have the element's DataSrc name.
        if(element.DataSrc.isEmpty() || element.DataSrc.toLowerCase().equals("systemdatetime")) return;

        for(Datasource ds:Presentation.get().Datasources)
        {
            if(ds.Name.equals(element.DataSrc)) {
                Log.w("TEOSLOGGING", "Element " + element.Name + " found datasource " + ds.Name);
            }
        }
    }

    /**
     * Returns one value for an element from the datasource matching its DataSrcId, then saves the
     * element's next row position. When DataCol is set, one of two modes applies. With no
     * DataTable, it finds the row in the cached row list and returns the first child named
     * DataCol. With DataTable set, it builds an XPath per row. For a table element, the result is
     * the JSON text of the rows and columns.
     */
    public static String GetDatasourceValue (Element element)
    {
        int currentDatasourceIndex = 0;
        String currentElementName = element.Name;

        for(ElementDatasourceIndex eInd:Presentation.get().ElementDataSourceIndexes) {
            if(eInd.ElementName.equals(currentElementName)) {
                currentDatasourceIndex = eInd.CurrentDataSourceIndex;
                break;
            }
        }
        String returnValue = "";
        if(Presentation.get().Datasources!=null) {
            for (Datasource ds : Presentation.get().Datasources) {
                // This lookup matches on DataSrcId. GetAccessToken and
                // GetTickertapeDatasourceValue match on the Name.
                if(ds.Id == element.DataSrcId && !ds.Name.toLowerCase().equals("messages")) {
                    Presentation.get().UsedDatasources.add(ds.Id);

                    // Simple mode: DataCol is a child node name inside a row of the cached row
                    // list.
                    if(element.DataTable.isEmpty() && !element.DataCol.isEmpty()) {

                        // Simple lookup of the column by child node name
                        try {
                            // The row list is built lazily and reused until a reload clears it.
                            if(ds.DataTable==null) SetDataTable(ds);

                            NodeList dataTable = ds.DataTable;

                            if(dataTable!=null) {
                                // The saved position wraps to 0 once it passes the last row. 0 in
                                // turn means "start at DataRow".
                                if(currentDatasourceIndex>=dataTable.getLength()) currentDatasourceIndex=0;
                                // Worked example with 5 rows, DataRow 1, DataScroll set and
                                // DataStepSize 1. The reads cover rows 0, 1, 2, 3 and 4, saving
                                // positions 1 to 5. Position 5 is past the end and resets to 0, so
                                // the next read maps to DataRow-1 = 0 and starts over.
                                if(currentDatasourceIndex==0) currentDatasourceIndex = element.DataRow-1; // DataRow starts at 1, the datasource index at 0

                                Node datasourceRow = dataTable.item(currentDatasourceIndex);

                                if(datasourceRow!=null) {
                                    NodeList rowFields = datasourceRow.getChildNodes();

                                    for(int j=0; j<rowFields.getLength(); j++) {
                                        if(rowFields.item(j).getNodeName().equals(element.DataCol)) {
                                            returnValue = rowFields.item(j).getTextContent();
                                            returnValue = applyReplacements(returnValue, ds);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "GetDataSourceValue: " + e.getMessage());
                        }
                    }
                    // XPath mode: DataTable is an XPath expression on the whole document, and
                    // DataCol names the row element and the path below it.
                    if(!element.DataTable.isEmpty() && !element.DataCol.isEmpty()) {

                        // Lookup via XPath on the datasource document
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        try {
                            // If this node set is empty, item(0) on the next line is null. The
                            // resulting exception is caught below, and the value stays empty.
                            NodeList dataTable = (NodeList) xpath.compile(element.DataTable).evaluate(ds.DatasourceDocument, XPathConstants.NODESET);

                            // The wrap point here is the child count of the first matched node,
                            // not the number of matched nodes.
                            if(currentDatasourceIndex>=dataTable.item(0).getChildNodes().getLength()) currentDatasourceIndex=0;
                            if(currentDatasourceIndex==0) currentDatasourceIndex = element.DataRow-1; // DataRow starts at 1, the datasource index at 0

                            String[] cols = null;
                            // DataSrcColumns is a comma-separated list of column paths, used only
                            // by table elements.
                            if(element.DataSrcColumns!="") {
                                cols = element.DataSrcColumns.split(",");
                            }

                            // Example: DataCol "/item/title" splits into "", "item" and "title".
                            // With position 2 this gives "/item[3]". Without a "/", DataCol
                            // "title" gives "/title[3]". XPath indexes start at 1, hence the +1.
                            String xPathRow = "/" + element.DataCol.split("/")[element.DataCol.contains("/") ? 1 : 0] + "[" + (currentDatasourceIndex + 1) + "]";

                            // for tables
                            if (element.Type == Element.ElementType.TABLE) {
                                String[] colArray = element.DataCol.split("/");

                                // Table elements read TableRows rows starting at the current
                                // position. A row past the data yields empty strings, because an
                                // XPath string of an empty node set is "".
                                int numRows = element.TableRows;
                                int numCols = element.TableColumns;
                                ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();

                                for (int rIndex=0; rIndex<numRows; rIndex++) {
                                    ArrayList<String> valueRow = new ArrayList<String>();

                                    // Create an xpath that selects the record in the source table
                                    // We create the xpath for each row, because we are using an index
                                    // Only adding the "[index]" to the first column of the datasource table
                                    xPathRow = "/" + colArray[element.DataCol.contains("/") ? 1 : 0] + "[" + (currentDatasourceIndex + 1+rIndex) + "]";

                                    // Get the values by appending the selected columns
                                    if(cols.length>0) {
                                        for (String col : cols) {
                                            String xPathCol = xPathRow + "/" + col;
                                            // With DataTable "/feed", row 0, position 2 and column
                                            // "title", the expression is "/feed/item[3]/title".
                                            valueRow.add(xpath.compile(element.DataTable + xPathCol).evaluate(ds.DatasourceDocument, XPathConstants.STRING).toString());
                                        }
                                    }
                                    values.add(valueRow);
                                }
                                // The nested list is returned as one JSON array string, one inner
                                // array per table row. No replacements are applied to table
                                // values.
                                returnValue = new JSONArray(values).toString();
                            } else {
                                String[] colArray = element.DataCol.split("/");

                                // Path segments after the row element are appended. "/item/title"
                                // at position 2 thus becomes "/item[3]/title".
                                for (int i = 2; i < colArray.length; i++) {
                                    xPathRow = xPathRow + "/" + colArray[i];
                                }

                                returnValue = xpath.compile(element.DataTable + xPathRow).evaluate(ds.DatasourceDocument, XPathConstants.STRING).toString();
                                returnValue = applyReplacements(returnValue, ds);
                                // A non-table value ends the search over datasources, so later
                                // datasources with the same Id are not read.
                                break;
                            }
                        } catch (XPathExpressionException e) {
                            Log.e("TEOSLOGGING", "GetDataSourceValue (advanced): " + e.getMessage());
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "GetDataSourceValue (advanced): " + e.getMessage());
                        }
                    }
                }
            }
        }

        // Move to the next step when scrolling
        if(element.DataScroll) {
            // Scrolling advances the position read this time. Without DataScroll, the same row is
            // read on every call.
            currentDatasourceIndex = currentDatasourceIndex+element.DataStepSize;
        }
        // Save current datasource row (even if not present, so that you can start loading when datasource becomes available at a later moment
        boolean elementFound = false;
        // The stored position is the one actually used, after the wrap and DataRow substitution,
        // plus any scroll step.
        for(ElementDatasourceIndex eInd:Presentation.get().ElementDataSourceIndexes) {
            if(eInd.ElementName.equals(currentElementName)) {
                elementFound=true;
                eInd.CurrentDataSourceIndex = currentDatasourceIndex;
                break;
            }
        }
        // The first lookup for an element name creates its entry. Later lookups update that entry
        // in place.
        if(elementFound==false) {
            ElementDatasourceIndex elementDatasourceIndex = new ElementDatasourceIndex();
            elementDatasourceIndex.CurrentDataSourceIndex = currentDatasourceIndex;
            elementDatasourceIndex.ElementName = currentElementName;

            Presentation.get().ElementDataSourceIndexes.add(elementDatasourceIndex);
        }

        return returnValue;
    }

    /**
     * Returns the DataCol value of every row, in document order, for each datasource whose Name
     * matches DataSrc. It neither reads nor saves scroll positions and does not mark the
     * datasource as used.
     */
    public static ArrayList<String> GetTickertapeDatasourceValue (Element element)
    {
        ArrayList<String> stringReturnValues = new ArrayList<String>();

        if(Presentation.get().Datasources!=null) {
            for (Datasource ds : Presentation.get().Datasources) {
                // Several datasources with the same name all add their values to the one list.
                if(ds.Name.equals(element.DataSrc) && !ds.Name.toLowerCase().equals("messages")) {
                    String returnValue;

                    if(element.DataTable.isEmpty() && !element.DataCol.isEmpty()) {

                        // Simple lookup of the column by child node name
                        try {
                            // Rows here are read straight from the document's first child, not
                            // from the cached row list. Whitespace text nodes count as rows but
                            // have no child elements, so they add nothing.
                            NodeList dataTable = ds.DatasourceDocument.getFirstChild().getChildNodes();

                            if(dataTable!=null) {
                                // No scrolling used here, all rows should be read

                                for(int i=0; i<dataTable.getLength(); i++) { // Iterate through rows
                                    // Every child named DataCol is added, so a row with two such
                                    // children contributes two values.
                                    Node datasourceRow = dataTable.item(i);

                                    NodeList rowFields = datasourceRow.getChildNodes();

                                    for(int j=0; j<rowFields.getLength(); j++) {
                                        if(rowFields.item(j).getNodeName().equals(element.DataCol)) {
                                            returnValue = rowFields.item(j).getTextContent();

                                            stringReturnValues.add(returnValue);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "GetTickertapeDatasourceValue: " + e.getMessage());
                        }
                    }
                    if(!element.DataTable.isEmpty() && !element.DataCol.isEmpty()) {

                        // Lookup via XPath on the datasource document
                        XPath xpath = XPathFactory.newInstance().newXPath();
                        try {
                            // Each matched node stands for one row. Row i is read as the i+1th
                            // instance of the row element named in DataCol.
                            NodeList dataTable = (NodeList) xpath.compile(element.DataTable).evaluate(ds.DatasourceDocument, XPathConstants.NODESET);

                            if(dataTable!=null) {
                                // No scrolling used here, all rows should be read

                                for(int i=0; i<dataTable.getLength(); i++) { // Iterate through rows
                                    // DataCol must contain a "/" here. "/item/title" reads
                                    // "/item[1]/title", "/item[2]/title" and so on, each appended
                                    // to DataTable.
                                    String xPathRow = "/" + element.DataCol.split("/")[1] + "[" + (i + 1) + "]";

                                    String[] colArray = element.DataCol.split("/");

                                    for (int j = 2; j < colArray.length; j++) {
                                        xPathRow = xPathRow + "/" + colArray[j];
                                    }

                                    returnValue = xpath.compile(element.DataTable + xPathRow).evaluate(ds.DatasourceDocument, XPathConstants.STRING).toString();

                                    stringReturnValues.add(returnValue);
                                }
                            }
                        } catch (XPathExpressionException e) {
                            Log.e("TEOSLOGGING", "GetTickertapeDatasourceValue (advanced): " + e.getMessage());
                        }
                    }
                    // Replacements run over the whole list gathered so far. Values from an earlier
                    // datasource with the same name also pass through this datasource's pairs.
                    for(int k=0; k<stringReturnValues.size(); k++) {
                        stringReturnValues.set(k, applyReplacements(stringReturnValues.get(k), ds));
                    }
                }
            }
        }

        return stringReturnValues;
    }

    /**
     * Turns an RSS document, or an Atom feed whose xmlns contains "atom", into a flat <feed> with
     * one element per item or entry. Each of those holds copies of the item's direct child
     * elements, with their attributes and text content. Any other document is returned unchanged.
     */
    public static Document FormatXml(Document rssDocument)
    {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = null;
        Document newXmlDocument = null;
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            newXmlDocument = documentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }

        // An empty string is returned when the root has no xmlns, so such a "feed" root is not
        // treated as Atom.
        String namespaces = rssDocument.getDocumentElement().getAttribute("xmlns");

        // The root tag is compared in lower case, so "RSS" and "Feed" are matched too.
        if(rssDocument.getDocumentElement().getTagName().toLowerCase().equals("rss") ||
                (rssDocument.getDocumentElement().getTagName().toLowerCase().equals("feed") && namespaces.contains("atom") ) ) {
            String entryName;
            if (rssDocument.getDocumentElement().getTagName().toLowerCase().equals("rss")) {
                entryName = "item";
            } else {
                entryName = "entry";
            }

            org.w3c.dom.Element feedElement = newXmlDocument.createElement("feed");

            XPath xpath = XPathFactory.newInstance().newXPath();

            NodeList itemNodes = null;
            try {
                // local-name() matches items at any depth, whatever their namespace prefix.
                itemNodes = (NodeList) xpath.compile("//*[local-name()='" + entryName + "']").evaluate(rssDocument.getDocumentElement(), XPathConstants.NODESET);
            } catch (XPathExpressionException e) {
                Log.e("TEOSLOGGING", "FormatXml Xpath error: " + e.getMessage());
            }

            if (itemNodes != null) {
                for (int i = 0; i < itemNodes.getLength(); i++) {
                    Node node = itemNodes.item(i);

                    // The copied item keeps the source node name, for example "item" or "entry".
                    org.w3c.dom.Element newElement = newXmlDocument.createElement(node.getNodeName());
                    feedElement.appendChild(newElement);

                    NodeList childNodes = node.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node childNode = childNodes.item(j);
                        // Only element children are copied. Text between them is dropped, and
                        // nested elements are flattened into their text content.
                        if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                            String nodeContent = childNode.getTextContent();
                            // Only these exact spellings of paragraph and line-break tags become
                            // CRLFs. For example, "<p>One</p><p>Two</p>" becomes
                            // "<p>One\r\n\r\n<p>Two\r\n\r\n", because opening tags stay in place.
                            nodeContent = nodeContent.replace("</p>", "\r\n\r\n");
                            nodeContent = nodeContent.replace("</P>", "\r\n\r\n");
                            nodeContent = nodeContent.replace("<br>", "\r\n");
                            nodeContent = nodeContent.replace("<BR>", "\r\n");
                            nodeContent = nodeContent.replace("<br />", "\r\n");
                            nodeContent = nodeContent.replace("<BR />", "\r\n");
                            org.w3c.dom.Element childElement = newXmlDocument.createElement(childNode.getNodeName());
                            // Attribute values are copied as text, so attributes such as link
                            // hrefs survive the flattening.
                            for (int k = 0; k < childNode.getAttributes().getLength(); k++) {
                                childElement.setAttribute(childNode.getAttributes().item(k).getNodeName(), childNode.getAttributes().item(k).getTextContent());
                            }
                            childElement.setTextContent(nodeContent);
                            newElement.appendChild(childElement);
                        }
                    }
                }
            }

            newXmlDocument.appendChild(feedElement);

            return newXmlDocument;
        }

        // Documents that are not feeds keep their original structure. Lookups on them rely on that
        // shape.
        return rssDocument;
    }

    /**
     * Builds DataTable, a list of only the element children of the document's first node. Simple
     * lookups then index real rows only. For example, "<rows>\n<row/>\n<row/></rows>" yields 2
     * entries, not 5.
     */
    public static void SetDataTable(Datasource ds) {
        // Copy the element children of the first node into a new root element
        if(ds.DatasourceDocument!=null) {
            // The first node is taken as the container of the rows.
            NodeList nl = ds.DatasourceDocument.getFirstChild().getChildNodes();

            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = null;
            Document newXmlDocument = null;
            try {
                documentBuilder = documentBuilderFactory.newDocumentBuilder();
                newXmlDocument = documentBuilder.newDocument();


                org.w3c.dom.Element datatableElement = newXmlDocument.createElement("root");
                newXmlDocument.appendChild(datatableElement);


                // Text, comment and other non-element children are left out, so index i is the
                // i-th row element.
                for(int i=0; i<nl.getLength(); i++) {
                    if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {

                        Node newNode = newXmlDocument.importNode(nl.item(i), true);
                        datatableElement.appendChild(newNode);
                    }
                }

                // The list belongs to the new document. Later changes to DatasourceDocument do not
                // affect it until SetDataTable runs again.
                ds.DataTable = newXmlDocument.getDocumentElement().getChildNodes();


            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the designer service for a new access token. It returns the JSON "message" when
     * "success" is true, and an empty string otherwise or on any network or JSON error.
     */
    public static class RefreshToken extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            HttpURLConnection connection = null;
            String returnvalue = "";

            // This is a JVM-wide property, so it affects every later HTTP connection in the
            // process, not just this request.
            System.setProperty("http.keepAlive", "false"); // disable HTTP keep-alive

            try {
                // Arguments are the base URL, the datasource Id and the customer Id, in that
                // order. They are placed into the query unencoded.
                URL url = new URL(urls[0] + "/pages/ajax/powerbi-refresh.aspx?datasourceId=" + urls[1] + "&customerId=" + urls[2]);

                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.setRequestMethod("GET");
                // The body is read line by line and joined with "\n" before it is parsed as one
                // JSON object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder buf = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    buf.append(line + "\n");
                }
                reader.close();
                connection.getInputStream().close();

                JSONObject json = new JSONObject(buf.toString());
                Log.i("TDMLOGGING", "PowerBI RefreshToken JSON received");

                // getBoolean throws JSONException if "success" is missing. That error is logged,
                // and the empty default is returned.
                if(json.getBoolean("success")) {
                    Log.i("TDMLOGGING", "PowerBI RefreshToken refreshed");
                    returnvalue = json.getString("message");
                }
            } catch (MalformedURLException e) {
                Log.e("TDMLOGGING", "No internet connection detected");
            } catch (SocketTimeoutException e) {
                Log.e("TDMLOGGING", "No internet connection detected");
            } catch (IOException e) {
                Log.e("TDMLOGGING", "No internet connection detected");
            } catch (JSONException e) {
                Log.e("TDMLOGGING", "JSONException: " + e.getMessage());
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // An empty result makes GetAccessToken keep the stored token.
            return returnvalue;
        }
    }
}
