/*
 * Downloads an APK from a fixed URL to updates/app.apk under the folder FileManager.getFilePath()
 * names, then offers it to the system installer only if it is a newer build of this same app.
 * doInBackground runs off the main thread and returns "true" only after the whole body is written.
 * A failed Helper.TestDNS check, a timeout or any IOException leaves an empty string, and
 * onPostExecute then does nothing. onPostExecute and IsNewerVersion rebuild the same path on their
 * own, so all three places must keep building it the same way.
 */
package com.galletor.galletor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galletor.galletor.models.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

public class AppUpdater extends AsyncTask<String, Void, String> {

    private FileManager fileManager = new FileManager(ApplicationExt.getAppContext());

    @Override
    protected String doInBackground(String... params) {
        // An empty string means failure; onPostExecute only acts on the exact text "true".
        String result = "";

        try {
            if(Helper.TestDNS()) {
                // Runs before the output file is opened, because FileOutputStream throws
                // FileNotFoundException, an IOException, when the parent folder does not exist.
                FileManager.createSubDirectories("/updates/app.apk");
                File sd = new File(FileManager.getFilePath());

                // Result is not used; the call only requires a customer id to be set
                Player.get().CustomerId.isEmpty();

                URL url = new URL("http://updates.example/upload/test.apk");
                // The leading slash in the child path is resolved against sd, so the file is
                // sd/updates/app.apk, not a root-level path.
                File apkFile = new File(sd, "/updates/app.apk");

                //open a connection to that URL.
                URLConnection ucon = url.openConnection();

                ucon.setConnectTimeout(5000);  // timeout is important, otherwise it locks up on no internet connection
                // A read that stalls for more than 5 s also throws SocketTimeoutException, which
                // the first catch handles.
                ucon.setReadTimeout(5000);

                //this timeout affects how long it takes for the app to realize there's a connection problem
                ucon.connect();

                //define InputStreams to read from the URLConnection.
                InputStream is = ucon.getInputStream();
                FileOutputStream fos = new FileOutputStream(apkFile);

                byte[] buffer = new byte[1024];
                int bufferLength; //used to store a temporary size of the buffer

                // read returns -1 at end of stream, and only bufferLength bytes are written, so a
                // final partial chunk of, say, 300 bytes is not padded with leftover bytes from
                // the 1024-byte buffer.
                while ((bufferLength = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, bufferLength);
                }

                is.close();
                fos.close();

                Log.w("TDMLOGGING", "Succesfully downloaded APK file " + apkFile.getName());

                result = "true";
            }
        } catch (SocketTimeoutException e) {
            // Internet not available
            Log.e("TDMLOGGING", "Download APK File Error (timeout): " + e.getMessage());
        } catch (IOException e) {
            Log.e("TDMLOGGING", "Download APK File Error: " + e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // result is never null, because every path through doInBackground returns a string.
        if(result.equals("true")) {
            if(IsNewerVersion()) {
                Log.d("TDMLOGGING", "Installing APK");

                File sd = new File(FileManager.getFilePath());
                File apkFile = new File(sd, "/updates/app.apk");

                Uri uri;

                if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(ApplicationExt.getAppContext(), BuildConfig.APPLICATION_ID + ".provider", apkFile);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // NEW_TASK is required because startActivity is called on the application
                    // context, not on an Activity.
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    ApplicationExt.getAppContext().startActivity(install);
                } else {
                    uri = Uri.fromFile(apkFile);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ApplicationExt.getAppContext().startActivity(install);
                }
            }
        }
    }

    /**
     * Parses the downloaded archive with its signatures and returns true only when it has this
     * app's package name, carries at least one signature, has a signature array equal in order to
     * the installed one, and has a strictly higher versionCode, for example 5373 over an installed
     * 5372. getPackageArchiveInfo returns null for an unreadable archive, and the first test
     * catches that.
     */
    private boolean IsNewerVersion() {
        PackageManager pm = ApplicationExt.getAppContext().getPackageManager();
        File sd = new File(FileManager.getFilePath());
        PackageInfo newPackageInfo = pm.getPackageArchiveInfo(new File(sd, "/updates/app.apk").getPath(), PackageManager.GET_SIGNATURES);

        try
        {
            String packageName = ApplicationExt.getAppContext().getPackageName();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if(newPackageInfo != null
                    && packageName.equals(newPackageInfo.packageName)
                    && newPackageInfo.signatures != null
                    && newPackageInfo.signatures.length > 0
                    && Arrays.equals(newPackageInfo.signatures, packageInfo.signatures)
                    && newPackageInfo.versionCode > packageInfo.versionCode)
            {
                return true;
            }
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Only reached if the app's own package cannot be found, in which case the method
            // falls through to false.
            ex.printStackTrace();
        }

        return false;
    }

}
