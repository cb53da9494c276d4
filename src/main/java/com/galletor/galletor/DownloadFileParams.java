package com.galletor.galletor;

import android.view.View;

/**
 * What DownloadFile fetches and where it puts it.
 */
public class DownloadFileParams {
    public String Url;
    /** Relative to FileManager.getFilePath(), e.g. "files/logo.png" or "/files/fonts/arial.ttf". */
    public String SavePath;
    /** True fetches the file even when the copy on disk is not older than the server's. */
    public boolean ForceDownload;
    /** Gets the picture once it is downloaded: an ImageView its bitmap, another view its background. May be null. */
    public View Target;

    /**
     * returnPage is passed by Presentation only, always as ""; nothing reads it, so it is not kept.
     */
    public DownloadFileParams(String url, String savePath, boolean forceDownload, String returnPage, View target) {
        this.Url = url;
        this.SavePath = savePath;
        this.ForceDownload = forceDownload;
        this.Target = target;
    }
}
