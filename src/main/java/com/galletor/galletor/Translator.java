/*
 * Holds the current target language and two separate sets of translation data, all in static
 * fields. loadTranslations fetches a JSON payload on a background task and, in onPostExecute on
 * the main thread, replaces per-language maps of text translations, media-name replacements and
 * datasource-ID replacements, plus the table of available languages. tryTranslate, tryUntranslate,
 * tryReplaceMedia and tryReplaceDatasourceId look up the map for targetLanguage and fall back to
 * their input. setTargetLanguage changes targetLanguage and downloads an XML document for that
 * language, which GetTranslation searches by its defaultvalue elements. The maps and the document
 * come from separate requests, so either can be present without the other.
 */
package com.galletor.galletor;

import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.galletor.galletor.models.Player;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Usage: Use "Translator.tryTranslate(String value) and Translator.tryUntranslate(String value)."
 */
public class Translator {
    private static final String TAG = "TEOSLOGGING";

    /**
     * Selects the map used by every lookup and the XML document that is downloaded. It starts as
     * English, and the int setter accepts any value, including ones with no matching constant.
     */
    private static int targetLanguage = Translator.LANGUAGE_ENGLISH;

    /**
     * Keyed by the LANGUAGE_ codes. Until loadTranslations succeeds each get returns null, so the
     * try methods return their input unchanged.
     */
    private static SparseArray<Map<String, String>> translations = new SparseArray<>();
    private static SparseArray<Map<String, String>> mediaReplacements = new SparseArray<>();
    private static SparseArray<Map<String, String>> dataSourceIdReplacements = new SparseArray<>();
    private static SparseArray<String> languages = new SparseArray<>();

    /**
     * These codes are also the keys of the JSON payload's per-language objects, which
     * getReplacements turns into ints with Integer.parseInt.
     */
    public static final int LANGUAGE_DUTCH = 0;
    public static final int LANGUAGE_ENGLISH = 1;
    public static final int LANGUAGE_GERMAN = 2;
    public static final int LANGUAGE_FRENCH = 3;
    public static final int LANGUAGE_ITALIAN = 4;
    public static final int LANGUAGE_POLISH = 5;
    public static final int LANGUAGE_SPANISH = 6;
    public static final int LANGUAGE_RUSSIAN = 7;
    public static final int LANGUAGE_ARABIC = 8;
    public static final int LANGUAGE_HEBREW = 9;
    public static final int LANGUAGE_PORTUGUESE = 10;
    public static final int LANGUAGE_JAPANESE = 11;

    /**
     * Only the first two letters are matched as a prefix, so "de", "de-AT" and "de_CH" all give
     * LANGUAGE_GERMAN. Japanese is recognised by "jp", and any other tag gives −1. A null tag
     * throws NullPointerException.
     */
    static int intLangForLanguageTag(String languageTag) {
        if (languageTag.startsWith("nl")) {
            return LANGUAGE_DUTCH;
        } else if (languageTag.startsWith("en")) {
            return LANGUAGE_ENGLISH;
        } else if (languageTag.startsWith("de")) {
            return LANGUAGE_GERMAN;
        } else if (languageTag.startsWith("fr")) {
            return LANGUAGE_FRENCH;
        } else if (languageTag.startsWith("it")) {
            return LANGUAGE_ITALIAN;
        } else if (languageTag.startsWith("pl")) {
            return LANGUAGE_POLISH;
        } else if (languageTag.startsWith("es")) {
            return LANGUAGE_SPANISH;
        } else if (languageTag.startsWith("ru")) {
            return LANGUAGE_RUSSIAN;
        } else if (languageTag.startsWith("ar")) {
            return LANGUAGE_ARABIC;
        } else if (languageTag.startsWith("he")) {
            return LANGUAGE_HEBREW;
        } else if (languageTag.startsWith("pt")) {
            return LANGUAGE_PORTUGUESE;
        } else if (languageTag.startsWith("jp")) {
            return LANGUAGE_JAPANESE;
        }
        return -1;
    }

    static private Document TranslationDocument;
    static boolean isActive=false;


    /**
     * Codes outside 0–11 fall through to the device's default locale.
     */
    static Locale targetLanguageLocale() {
        switch (targetLanguage) {
            case LANGUAGE_DUTCH:
                return Locale.forLanguageTag("nl");
            case LANGUAGE_ENGLISH:
                return Locale.ENGLISH;
            case LANGUAGE_GERMAN:
                return Locale.GERMAN;
            case LANGUAGE_FRENCH:
                return Locale.FRENCH;
            case LANGUAGE_ITALIAN:
                return Locale.ITALIAN;
            case LANGUAGE_POLISH:
                return Locale.forLanguageTag("pl");
            case LANGUAGE_SPANISH:
                return Locale.forLanguageTag("es");
            case LANGUAGE_RUSSIAN:
                return Locale.forLanguageTag("ru");
            case LANGUAGE_ARABIC:
                return Locale.forLanguageTag("ar");
            case LANGUAGE_HEBREW:
                return Locale.forLanguageTag("he");
            case LANGUAGE_PORTUGUESE:
                return Locale.forLanguageTag("pt");
            case LANGUAGE_JAPANESE:
                return Locale.forLanguageTag("jp");
            default:
                return Locale.getDefault();
        }
    }

    /**
     * An unrecognised tag returns without changing targetLanguage or starting a download.
     */
    static void setTargetLanguage(String languageTag, boolean _isActive) {
        int language = intLangForLanguageTag(languageTag);
        if (language != -1) {
            setTargetLanguage(language, _isActive);
        }
    }

    /**
     * targetLanguage changes at once, before the XML arrives, so the map lookups switch
     * immediately. GetTranslation keeps searching the previous document until the new one is
     * parsed.
     */
    static void setTargetLanguage(int language, boolean _isActive) {
        targetLanguage = language;

        Log.d(TAG, "TRANSLATIONS: set target language to " + language);
        // With _isActive true the download runs in the background and this method returns at once.
        // Otherwise get() blocks the calling thread until doInBackground finishes.
        if(_isActive) {
            new TEOSManageTranslationsLoader(language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


        } else {
            try {
                new TEOSManageTranslationsLoader(language).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for codes listed in the last fully parsed JSON payload; before then the array is
     * empty and every code gives false.
     */
    static boolean hasLanguage(int language) {
        return languages.indexOfKey(language) > -1;
    }

    /**
     * The lookup is exact and case-sensitive on the whole string. null and "" are returned as they
     * are, without a lookup.
     */
    public static String tryTranslate(String str) {
        if (str == null || str.equals("")) {
            return str;
        }

        Map<String, String> translationMap = translations.get(targetLanguage);
        if (translationMap != null) {
            String translated = translationMap.get(str);
            if (translated != null) {
                return translated;
            }
        }

        return str;
    }

    /**
     * Reverses tryTranslate by scanning every entry for a matching value. If two keys share one
     * translation, which key comes back depends on HashMap iteration order. Input with no match is
     * returned unchanged.
     */
    public static String tryUntranslate(String str) {
        Map<String, String> translationMap = translations.get(targetLanguage);
        if (translationMap != null) {
            for (Map.Entry<String, String> translation : translationMap.entrySet()) {
                if (translation.getValue().equals(str)) {
                    return translation.getKey();
                }
            }
        }
        return str;
    }

    static String tryReplaceMedia(String origMediaName) {
        Map<String, String> replacementMap = mediaReplacements.get(targetLanguage);
        if (replacementMap != null) {
            String replacement = replacementMap.get(origMediaName);
            if (replacement != null) {
                return replacement;
            }
        }
        return origMediaName;
    }

    /**
     * Replacement IDs are stored as strings keyed by the decimal ID, e.g. 12 → "12" → "34" → 34. A
     * non-numeric replacement is logged and the original ID is returned.
     */
    static int tryReplaceDatasourceId(int id) {
        Map<String, String> replacementMap = dataSourceIdReplacements.get(targetLanguage);
        if (replacementMap != null && null != replacementMap.get(String.valueOf(id))) {
            String replacementIdStr = replacementMap.get(String.valueOf(id));
            if (replacementIdStr != null) {
                try {
                    return Integer.parseInt(replacementIdStr);
                } catch (NumberFormatException ex) {
                    Log.w(TAG, "TRANSLATOR invalid translated datasource ID");
                }
            }
        }
        return id;
    }

    public enum SolutionType {RoomsBooking}

    static void loadTranslations(SolutionType solutionType, int solutionId) {
        // Locale.ROOT keeps the number in ASCII digits whatever the device locale, e.g.
        // "?solutionType=RoomsBooking&solutionId=7".
        String params = String.format(Locale.ROOT, "?solutionType=%s&solutionId=%d", solutionType.name(), solutionId);
        // execute uses AsyncTask's default serial executor; the parsed result is applied in
        // onPostExecute.
        new TranslationsLoader().execute(params);
    }

    /**
     * Downloads the XML translation document for one language into TranslationDocument. The task
     * ignores its params and always returns null.
     */
    public static class TEOSManageTranslationsLoader extends AsyncTask<String, Void, String> {
        private String languageTag;

        @Override
        protected String doInBackground(String... params) {
            // The tag is appended as stored, e.g. "...GetTranslations?lang=nl_NL" for Dutch.
            String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/GetTranslations?lang=" + languageTag;
            Log.i(TAG, "TEOSManageTranslationsLoader: " + url);

            try {
                // Load XML
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                InputStream responseStream = conn.getInputStream();
                // The cast assumes an HTTP or HTTPS URL; any other scheme throws
                // ClassCastException, which the final catch logs.
                int responseStatus = ((HttpURLConnection) conn).getResponseCode();

                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // Refuse DOCTYPE declarations where the parser supports it
                    try {
                        // A parser without this feature throws ParserConfigurationException, which
                        // is ignored so parsing continues with its defaults.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    DocumentBuilder db = null;
                    try {
                        db = dbf.newDocumentBuilder();
                        // The document is replaced only after a successful parse; any failure
                        // leaves the previous one in place for GetTranslation.
                        TranslationDocument = db.parse(responseStream);

                        }
                     catch (ParserConfigurationException e) {
                        Log.e(TAG, "TEOSManageTranslationsLoader: " + e.getMessage());
                    } catch (SAXException e) {
                        Log.e(TAG, "TEOSManageTranslationsLoader: " + e.getMessage());
                    }
                } else {
                    Log.e(TAG, "TEOSManageTranslationsLoader: got response status " + responseStatus);
                }

            } catch (IOException e) {
                Log.e(TAG, "TEOSManageTranslationsLoader: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "TEOSManageTranslationsLoader: " + e.getMessage());
            }
               return null;
        }

        public TEOSManageTranslationsLoader() {
            // Uses Locale.toString(), which has an underscore form, e.g. "en_US".
            languageTag = Locale.getDefault().toString();
        }

        public TEOSManageTranslationsLoader(int language) {
            // Maps a LANGUAGE_ code to the tag sent to the server: Dutch and English use
            // underscores, the rest hyphens, and Hebrew is sent as "iw-IL". Any other code leaves
            // languageTag null, so the URL ends in "lang=null".
            switch (language) {
                case LANGUAGE_DUTCH:
                    languageTag="nl_NL";
                    break;
                case LANGUAGE_ENGLISH:
                    languageTag="en_US";
                    break;
                case LANGUAGE_GERMAN:
                    languageTag="de-DE";
                    break;
                case LANGUAGE_FRENCH:
                    languageTag="fr-FR";
                    break;
                case LANGUAGE_ITALIAN:
                    languageTag="it-IT";
                    break;
                case LANGUAGE_POLISH:
                    languageTag="pl-PL";
                    break;
                case LANGUAGE_SPANISH:
                    languageTag="es-ES";
                    break;
                case LANGUAGE_RUSSIAN:
                    languageTag="ru-RU";
                    break;
                case LANGUAGE_ARABIC:
                    languageTag="ar-AE";
                    break;
                case LANGUAGE_HEBREW:
                    languageTag="iw-IL";
                    break;
                case LANGUAGE_PORTUGUESE:
                    languageTag="pt-PT";
                    break;
                case LANGUAGE_JAPANESE:
                    languageTag="ja-JP";
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks every defaultvalue element case-insensitively and returns the text of the first
     * translatedvalue element under the same parent; e.g. "free" matches
     * <defaultvalue>Free</defaultvalue>. With no document, no match or any exception, such as a
     * null val or a parent without translatedvalue, the input is returned.
     */
    public static String GetTranslation(String val) {
        try{
            if(TranslationDocument != null){
                NodeList defaultValueNodes = TranslationDocument.getElementsByTagName("defaultvalue");

                if (defaultValueNodes != null) {
                    for (int i = 0; i < defaultValueNodes.getLength(); i++) {
                        if (defaultValueNodes.item(i).getTextContent().toLowerCase().equals(val.toLowerCase())) {

                            Log.i(TAG, "TEOSManageTranslationsLoader: Translated " + val + " into " + ((org.w3c.dom.Element) defaultValueNodes.item(i).getParentNode()).getElementsByTagName("translatedvalue").item(0).getTextContent());

                            return ((org.w3c.dom.Element) defaultValueNodes.item(i).getParentNode()).getElementsByTagName("translatedvalue").item(0).getTextContent();
                        }
                    }
                }
            }
        }
        catch(Exception ignored){
        }
        return val;
    }

    /**
     * Fetches the JSON payload for loadTranslations. doInBackground returns the response body or
     * null, and onPostExecute parses it on the main thread.
     */
    private static class TranslationsLoader extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            if (params.length == 0) {
                return null;
            }
            String baseUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/WorkplaceSolution/GetTranslations";
            String url = baseUrl + params[0];
            Log.d(TAG, "TRANSLATIONS: fetching from " + url);

            try {
                // Load JSON
                URLConnection conn = new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                // open the stream and put it into BufferedReader
                InputStream responseStream = conn.getInputStream();
                int responseStatus = ((HttpURLConnection) conn).getResponseCode();

                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseStream));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // Lines are joined without separators. The JSON stays valid because raw
                    // newlines in it can only be whitespace between tokens.
                    while ((inputStr = reader.readLine()) != null) {
                        responseStrBuilder.append(inputStr);
                    }

                    return responseStrBuilder.toString();
                } else {
                    Log.e(TAG, "TRANSLATIONS: got response status " + responseStatus);
                }
            } catch (IOException e) {
                Log.e(TAG, "TRANSLATIONS: " + e.getMessage());
            }

            return null;
        }

        /**
         * Reads source[replacementKey] as an object that maps language codes to string maps. For
         * example, {"translations":{"0":{"Free":"Vrij"}}} gives get(0).get("Free") = "Vrij". A
         * missing key throws JSONException, and a non-numeric language key throws
         * NumberFormatException.
         */
        private SparseArray<Map<String, String>> getReplacements(String replacementKey, JSONObject source) throws JSONException {
            SparseArray<Map<String, String>> replacements = new SparseArray<>();
            Map<String, String> replacementMap;

            JSONObject replacementEntries = source.getJSONObject(replacementKey);
            for (Iterator lang = replacementEntries.keys(); lang.hasNext(); ) {
                String langKey = (String) lang.next();
                JSONObject langTranslationsObj = replacementEntries.getJSONObject(langKey);
                replacementMap = new HashMap<>();
                for (Iterator<?> translation = langTranslationsObj.keys(); translation.hasNext(); ) {
                    String transKey = (String) translation.next();
                    replacementMap.put(transKey, langTranslationsObj.getString(transKey));
                }
                replacements.put(Integer.parseInt(langKey), replacementMap);
            }
            return replacements;
        }

        @Override
        protected void onPostExecute(String response) {
            // A null response from a failed request leaves all maps as they were.
            if (response != null) {
                try {
                    JSONObject jObj = new JSONObject(response);

                    //  languages
                    JSONObject languagesObj = jObj.getJSONObject("languages");
                    SparseArray<String> temp_languages = new SparseArray<>();
                    for (Iterator<?> lang = languagesObj.keys(); lang.hasNext(); ) {
                        String key = (String) lang.next();
                        temp_languages.put(Integer.parseInt(key), languagesObj.getString(key));
                    }

                    // replacements
                    translations = getReplacements("translations", jObj);
                    mediaReplacements = getReplacements("mediaReplacements", jObj);
                    dataSourceIdReplacements = getReplacements("dataSourceIdReplacements", jObj);

                    languages = temp_languages; // assign when all is parsed
                } catch (JSONException e) {
                    Log.e(TAG, "TRANSLATIONS: " + e.getMessage());
                }
            }
        }
    }
}
