package com.galletor.galletor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one file to FileManager.getFilePath() + SavePath, then puts the picture on the target
 * view on the main thread. A file already on disk is asked for with If-Modified-Since, so it is
 * only fetched again when the server has a newer one (or when ForceDownload is set).
 */
public class DownloadFile extends AsyncTask<DownloadFileParams, Void, DownloadFile.MediaUpdater> {

    public static class MediaUpdater {
        /** The file on disk (it may not exist when the download failed). */
        public File File;
        /** True when this task wrote a new copy of the file. */
        public boolean Updated;
    }

    private DownloadFileParams params;

    @Override
    protected MediaUpdater doInBackground(DownloadFileParams... downloadFileParams) {
        params = downloadFileParams[0];

        MediaUpdater result = new MediaUpdater();
        result.File = new File(FileManager.getFilePath() + params.SavePath);

        HttpURLConnection connection = null;
        File tempFile = null;
        try {
            File folder = result.File.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }

            connection = (HttpURLConnection) new URL(params.Url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
            if (!params.ForceDownload && result.File.exists()) {
                connection.setIfModifiedSince(result.File.lastModified());
            }

            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return result;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("TEOSLOGGING", "DownloadFile: " + params.Url + " answered " + responseCode);
                return result;
            }

            // Written beside the target and renamed over it at the end, so a reader never sees a
            // half-written file and parallel downloads of the same file do not mix.
            tempFile = File.createTempFile("." + result.File.getName() + "-", ".part", folder);
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
                input.close();
            }

            if (!tempFile.renameTo(result.File)) {
                throw new IOException("could not move the download to " + result.File.getAbsolutePath());
            }
            tempFile = null;

            // The server's date becomes the file's, so the next If-Modified-Since compares like with like
            long lastModified = connection.getLastModified();
            if (lastModified > 0) {
                result.File.setLastModified(lastModified);
            }
            result.Updated = true;
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "DownloadFile: could not download " + params.Url + ": " + ex.getMessage());
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(MediaUpdater result) {
        View target = params.Target;
        if (target == null || !result.File.exists()) {
            return;
        }
        // Video views play the file themselves
        if (target instanceof SurfaceView || target instanceof TextureView || target instanceof VideoView) {
            return;
        }

        try {
            if (target instanceof ImageView) {
                ImageView imageView = (ImageView) target;
                // A view still empty gets the picture too: its caller looked for the file before
                // another download of it had finished.
                if (result.Updated || imageView.getDrawable() == null) {
                    Bitmap bitmap = BitmapFactory.decodeFile(result.File.getAbsolutePath());
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            } else if (result.Updated || target.getBackground() == null) {
                Bitmap bitmap = BitmapFactory.decodeFile(result.File.getAbsolutePath());
                if (bitmap != null) {
                    target.setBackground(new BitmapDrawable(target.getResources(), bitmap));
                }
            }
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "DownloadFile: could not place " + result.File.getName() + ": " + ex.getMessage());
        }
    }
}
