/*
 * Reads and writes text files under one storage root chosen on each call: the app's external files
 * folder when external storage is mounted, otherwise the internal files folder. Callers pass names
 * relative to that root, such as "files/fonts/a.ttf", and saving creates any missing parent
 * folders first. The Context used for the root is static and shared; each constructor sets it, and
 * otherwise it comes from ApplicationExt.getAppContext.
 */
package com.galletor.galletor;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileManager {
    /**
     * Static, so the latest FileManager constructed decides the Context that every static call,
     * such as getFilePath, uses.
     */
    private static Context _context;

    public FileManager(Context context) { _context = context; }

    /**
     * An empty string writes nothing and leaves any existing file as it is, and with overwrite
     * false an existing file is also kept. The text is encoded with the platform default charset,
     * and an IOException is only logged.
     */
    public void SaveStringAsFile(String string, String filename, boolean overwrite) {
        if (!"".equals(string)) {
            createSubDirectories(filename);
            File file = new File(getFilePath() + filename);
            if (!file.exists() || overwrite) {
                try {
                    FileOutputStream fos;
                    fos = new FileOutputStream(file);
                    fos.write(string.getBytes());
                    fos.close();
                } catch (IOException ioe) {
                    Log.e("FILEMANAGER", "Unable to save string as file: " + ioe.getMessage());
                }
            }
        }
    }

    /**
     * Returns an empty string both for a missing file and for a read error, so callers cannot tell
     * those apart from an empty file.
     */
    public String ReadFileAsString(String filename) {
        String responseString = "";
        try {
            File file = new File(getFilePath() + filename);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                String content = convertStreamToString(fis);
                fis.close();
                responseString = content;
            } else {
                Log.e("FILEMANAGER", "Unable to read " + filename + ". File does not exist.");
            }
        } catch (Exception ioe) {
            Log.e("FILEMANAGER", "Unable to read string as file: " + ioe.getMessage());
        }
        return responseString;
    }

    private String convertStreamToString(InputStream is) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // Each line gets a single "\n" appended, so "a\r\nb" becomes "a\nb\n". The result
            // always ends with "\n" unless the file is empty.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            return sb.toString();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Creates every folder named before the last slash-separated part, which is treated as the
     * file name. For "files/fonts/a.ttf" it makes files and then files/fonts below getFilePath().
     */
    public static void createSubDirectories(String filename) {
        if (filename.contains("/")) {
            String[] splittedFilename = filename.split("/");
            String directoryToAdd  = "";
            for(int i = 0; i < splittedFilename.length-1; i++) {
                String tempdirectory = getFilePath() + directoryToAdd + splittedFilename[i] ;
                directoryToAdd += splittedFilename[i] + "/";
                File tempfile = new File(tempdirectory);
                if (!tempfile.exists()) {
                    tempfile.mkdirs();
                }
            }
        }
    }

    /**
     * The result always ends with a slash, which is why callers append names directly. The storage
     * check runs on every call, so the root can switch between external and internal storage if
     * the media state changes.
     */
    public static String getFilePath() {
        if (_context == null) {
            _context = ApplicationExt.getAppContext ();
        }
        String _FileLoc = "";
        if (isExternalStorageWritable() && isExternalStorageReadable()) {
            _FileLoc = _context.getExternalFilesDir("").getAbsolutePath() + "/";
        } else {
            _FileLoc = _context.getFilesDir().getAbsolutePath() + "/";
        }
        return _FileLoc;
    }

    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }
}
