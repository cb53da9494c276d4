/*
 * Caches Typefaces by font name, loading each on first use from files/fonts under the FileManager
 * storage path. A name whose load fails returns null and is not cached, so each later call tries
 * the file again.
 */
package com.galletor.galletor;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {
    private static Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();

    public static Typeface get(String fontname, Context context) {
        Typeface tf = fontCache.get(fontname);
        if(tf == null) {
            try {
                tf = Typeface.createFromFile(FileManager.getFilePath() + "/files/fonts/" + fontname);
            }
            catch (Exception e) {
                return null;
            }
            fontCache.put(fontname, tf);
        }
        return tf;
    }
}
