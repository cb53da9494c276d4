/*
 * Loads the customer's font list, either fetched from the presentation service or read from a
 * saved copy, and for each listed font starts a background download and registers its name with
 * the presentation. FontsLoader.doInBackground picks the source from Player and GlobalVars flags.
 * The remote path saves the fetched XML as customerfonts.xml, which LoadLocalFonts reads back
 * later, and both paths end in ProcessFontsFile, which sets GlobalVars FontsLoaded when it
 * finishes.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Fonts
{
    /**
     * One font entry: the display name from the XML "name" attribute and the bare file name the
     * font is downloaded under.
     */
    public static class CustomerFont
    {
        public String FontName = "";
        public String FontFileName = "";
    }

    /**
     * Any failure, such as no saved file yet, is only logged; if it is thrown before
     * ProcessFontsFile runs, FontsLoaded is not set here.
     */
    private static void LoadLocalFonts(Context context)
    {
        try
        {
            Log.d("TEOSLOGGING", "PRESENTATION: Loading local fonts file");
            String fontsFile = (new FileManager(context)).ReadFileAsString("customerfonts.xml");
            ProcessFontsFile(Helper.GetDocumentFromString(fontsFile));
        }
        catch (Exception ex)
        {
            Log.e("TEOSLOGGING", "PRESENTATION: Could not load local fonts file");
        }
    }

    /**
     * A null document skips the walk, yet FontsLoaded is still set at the end, so the flag means
     * processing finished rather than that fonts were found.
     */
    private static void ProcessFontsFile(Document fontsDoc)
    {
        if (fontsDoc != null)
        {
            try
            {
                Element docElement = fontsDoc.getDocumentElement();
                NodeList fontsNode = docElement.getElementsByTagName("font");

                if (fontsNode != null)
                {
                    for (int i = 0; i < fontsNode.getLength(); i++)
                    {
                        Element font = (Element)fontsNode.item(i);
                        String fontUrl = font.getAttribute("url");
                        String[] fontUrlParts = fontUrl.split("/");

                        // "https" is first turned into "http", then "http" into Player's
                        // UrlProtocol, so http and https sources both end up with the player's
                        // configured protocol.
                        DownloadFileParams param = new DownloadFileParams(fontUrl.replace("https", "http").replace("http", Player.get().UrlProtocol), "/files/fonts/" + fontUrlParts[fontUrlParts.length - 1], false, "", null);

                        // If the thread pool rejects the download, the font is still registered
                        // below without its file being fetched here.
                        try
                        {
                            (new DownloadFile()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                        }
                        catch (RejectedExecutionException ex)
                        {
                            Log.e("TEOSLOGGING", "Download font RejectedExecutionException: " + ex.getMessage());
                        }

                        Fonts.CustomerFont fontObj = new Fonts.CustomerFont();
                        fontObj.FontName = font.getAttribute("name");
                        fontObj.FontFileName = fontUrlParts[fontUrlParts.length - 1];
                        // The shared list is only appended to, so processing the same file twice
                        // adds duplicate entries.
                        Presentation.get().CustomerFonts.add(fontObj);
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e("TEOSLOGGING", "PRESENTATION: Could not load fonts file: " + ex.getMessage());
            }
        }

        GlobalVars.get().FontsLoaded = true;
    }

    /**
     * Arguments and result are unused; every path returns "".
     */
    public static class FontsLoader extends AsyncTask<String, Void, String>
    {
        private Context context;

        public FontsLoader(Context context)
        {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... args)
        {
            boolean loadLocal = false;
            String urlStr = "";

            // A one-shot request to reload from disk; it is cleared after use so the next run goes
            // back to the remote path.
            if (Player.get().retrieveLocalFonts)
            {
                loadLocal = true;
                Fonts.LoadLocalFonts(this.context);
                Player.get().retrieveLocalFonts = false;
            }
            else {
                // Remote fetch needs both a passing DNS test and first start; when
                // FirstTimeStarted is false the fallback below is skipped too, so nothing is
                // loaded.
                if (Helper.TestDNS() && GlobalVars.get().FirstTimeStarted)
                {
                    urlStr = GlobalVars.GetUrl("presentationservice") + "/get_fonts.aspx?customer_id=" + Player.get().CustomerId;

                    try
                    {
                        URL url = new URL(urlStr);
                        URLConnection urlConn;

                        try
                        {
                            // Clears the process-wide default agent; the explicit User-Agent
                            // header below is set on this connection only.
                            System.setProperty("http.agent", "");
                            urlConn = url.openConnection();
                            // A timeout here lands in a catch below and leads to the local
                            // fallback.
                            urlConn.setConnectTimeout(3000);
                            urlConn.setReadTimeout(3000);
                            urlConn.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");

                            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();

                            try {
                                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                                org.w3c.dom.Document doc;

                                try {
                                    doc = docBuilder.parse(urlConn.getInputStream());

                                    FileManager fileManager = new FileManager(this.context);
                                    String contentsOfFile = Helper.GetStringFromDocument(doc);
                                    // Saving before processing lets later runs, and the fallback
                                    // after a failed fetch, load the same list offline.
                                    fileManager.SaveStringAsFile(contentsOfFile, "customerfonts.xml", true);

                                    Fonts.ProcessFontsFile(doc);

                                    // Returning here skips the local fallback, so a successful
                                    // fetch is processed once.
                                    return "";
                                }
                                catch (SocketTimeoutException ex)
                                {
                                    Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                                }
                                catch (SAXException ex) {
                                    Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                                }
                                catch (IOException ex)
                                {
                                    Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                                }

                            }
                            catch (ParserConfigurationException ex)
                            {
                                Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                            }

                        }
                        catch (IOException ex)
                        {
                            Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                        }
                    }
                    catch (MalformedURLException ex)
                    {
                        Log.e("TEOSLOGGING", "PRESENTATION GETTING FONTS: " + ex.getMessage());
                    }
                }

                // Remote fonts unavailable: fall back to the locally saved fonts file
                if (!loadLocal && GlobalVars.get().FirstTimeStarted)
                {
                    Fonts.LoadLocalFonts(this.context);
                }
            }
            return "";
        }

    }
}
