/*
 * Brings the local files folder in line with the file list the file sync service returns for the
 * current presentation, and frees space by deleting files the player no longer uses.
 * SynchronizeFiles posts a SOAP request and compares each listed file with its local copy by
 * existence and size. It downloads the ones that differ one after another on its background
 * thread, showing overall progress on the main activity. The static counters are shared between
 * that task and its downloads. GlobalVars.FilesLoaded is set to true when there is nothing to
 * fetch, when the request or the list fails, when any download fails, and after the last download.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.Player;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FileSync {

    /**
     * FilesToProcess and FilesProcessed count files of the current sync. The byte counters sum
     * declared sizes and received bytes over all of its files, not per file.
     */
    public static int FilesToProcess;
    private static int FilesProcessed;
    private static long bytesToDownload;
    private static long bytesDownloaded;

    // Synchronize presentation files with the file sync service
    public static class SynchronizeFiles extends AsyncTask<Activity, Void, String> {
        private Activity _mainActivity;
        /**
         * percDownloaded is the last percentage shown and currentPercDownloaded the latest
         * computed one; the UI is updated only when the latter rises.
         */
        private int percDownloaded = 0;
        private int currentPercDownloaded = 0;

        @Override
        protected String doInBackground(Activity... activities) {
            _mainActivity = activities[0];

            URL url = null;
            // The flag is set before any work and never reset in this class, so only the first
            // execution does anything and later ones return at once.
            if (!GlobalVars.get().StartedDownloadingFiles) {
                GlobalVars.get().StartedDownloadingFiles = true;
                if (Helper.TestDNS()) {
                    try {
                        url = new URL(GlobalVars.GetUrl("filesyncservice") + "/FileSync.asmx?op=getPresentationFilesToSynchronize");
                        // The request body carries only the presentation id, posted as text/xml to
                        // the getPresentationFilesToSynchronize operation.
                        String soapTemplate = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                                "  <soap:Body>\n" +
                                "    <getPresentationFilesToSynchronize xmlns=\"http://tempuri.org/\">\n" +
                                "      <presentationId>" + Presentation.get().Id + "</presentationId>\n" +
                                "    </getPresentationFilesToSynchronize>\n" +
                                "  </soap:Body>\n" +
                                "</soap:Envelope>";
                        HttpURLConnection conn;
                        try {
                            // Both timeouts are 5000 ms. A timeout while connecting or reading the
                            // list lands in the SocketTimeoutException catch and counts as a
                            // finished sync.
                            int timeoutConnection = 5000;
                            int timeoutSocket = 5000;
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setConnectTimeout(timeoutConnection);
                            conn.setReadTimeout(timeoutSocket);
                            conn.setRequestMethod("POST");
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                            conn.getOutputStream().write(soapTemplate.getBytes());
                            InputStream isr = conn.getInputStream();
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(isr);
                            // The text under the first child of the response's first node is
                            // itself XML, and it is parsed a second time into a document of file
                            // elements.
                            String resultXML = doc.getFirstChild().getFirstChild().getTextContent();
                            Document filesdoc = Helper.GetDocumentFromString(resultXML);
                            NodeList filesDocFiles = filesdoc.getElementsByTagName("file");
                            List<String> filesToUpdate = new ArrayList<String>();

                            FilesProcessed = 0;
                            bytesToDownload = 0;
                            bytesDownloaded = 0;
                            FileManager.createSubDirectories("files/");
                            File baseDir = new File(FileManager.getFilePath());
                            for (int counter = 0; counter < filesDocFiles.getLength(); counter++) {
                                Element file = (Element) filesDocFiles.item(counter);
                                // Only entries of type file whose name has no slash are synced, so
                                // every file lands directly in the files folder. Each one is also
                                // recorded as in use for CleanupFiles.
                                if (file.getAttribute("type").equals("file") && !file.getTextContent().contains("/")) {
                                    Player.get().FilesCurrentlyUsed.add(file.getTextContent());

                                    int fileSize = 0;
                                    // A missing filesize counts as 0. A value above
                                    // Integer.MAX_VALUE throws and ends the whole sync through the
                                    // catch below.
                                    if(!file.getAttribute("filesize").isEmpty()) {
                                        fileSize = Integer.parseInt(file.getAttribute("filesize"));
                                    }

                                    // Example: a listed size of 2048 with a local file of 1000
                                    // bytes queues a download and adds 2048 to bytesToDownload. A
                                    // listed size of 0 never replaces an existing file, but a
                                    // missing file is fetched whatever its size.
                                    File checkFile = new File(baseDir, "/files/" + file.getTextContent());
                                    if (!checkFile.exists()) {
                                        filesToUpdate.add(file.getTextContent());
                                        bytesToDownload += fileSize;
                                    } else {
                                        // check file size
                                        if (checkFile.length() != fileSize) {
                                            if(fileSize > 0) {
                                                filesToUpdate.add(file.getTextContent());
                                                bytesToDownload += fileSize;
                                            }
                                        }
                                    }
                                }
                            }

                            FileSync.FilesToProcess = filesToUpdate.size();
                            // With nothing to fetch, the sync is finished now, since the
                            // completion check in downloadFile never runs.
                            if(FileSync.FilesToProcess == 0) {
                                GlobalVars.get().FilesLoaded = true;
                            }
                            // Downloads run one after another on this thread, so FilesProcessed
                            // only grows between them.
                            for(String file : filesToUpdate) {
                                File saveFileTo = new File(baseDir, "/files/" + file);
                                downloadFile(GlobalVars.GetUrl("designer") + "/upload/" + Player.get().CustomerId +
                                        "/" + (Uri.encode(file)), saveFileTo);
                            }
                        } catch (SocketTimeoutException ste) {
                            Log.e("TEOSLOGGING", "FILES timeoutexception: " + ste.getMessage());
                            GlobalVars.get().FilesLoaded = true;
                        } catch (Exception ex) {
                            Log.e("TEOSLOGGING", "FILES exception: " + ex.getMessage());
                            GlobalVars.get().FilesLoaded = true;
                        }
                    } catch (Exception exCatch) {
                        Log.e("TEOSLOGGING", "Unable to load files from filesyncservice: " + exCatch.getMessage());
                        GlobalVars.get().FilesLoaded = true;
                    }
                } else {
                    GlobalVars.get().FilesLoaded = true;
                }
                Log.i("TEOSLOGGING", "Files processed");
            }
            return "";
        }

        /**
         * Streams one file to saveFileTo and reports progress as a share of all bytes of this
         * sync, not of this file. Success and failure both count toward FilesProcessed.
         */
        private void downloadFile(String url, File saveFileTo){
            OutputStream output = null;
            try {
                // Create new SubDirectories
                FileManager.createSubDirectories("/files/files/");

                URL url_path = new URL(url);
                //create the new connection
                URLConnection urlConnection = url_path.openConnection();

                //and connect!
                urlConnection.connect();
                urlConnection.getContentLength();

                InputStream inputStream = new BufferedInputStream(url_path.openStream(), 8192);

                //create a buffer...
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                output = new FileOutputStream(saveFileTo);

                while ( (bufferLength = inputStream.read(buffer)) != -1 ) {
                    bytesDownloaded+=bufferLength;

                    output.write(buffer, 0, bufferLength);

                    // Example: with 10,485,760 bytes to download and 3,145,728 received, the share
                    // is 0.3, shown as 30%. When bytesToDownload is 0, the division gives infinity
                    // and the int cast turns that into Integer.MAX_VALUE.
                    Double downloadPercentage = (double) bytesDownloaded / (double)bytesToDownload;
                    Log.e("DOWNLOAD_LOGGING", "" + downloadPercentage);
                    currentPercDownloaded = (int)(Math.floor(downloadPercentage * 100));
                    Log.e("DOWNLOAD_LOGGING", currentPercDownloaded+"");
                    // While the shown percentage is still 0, every buffer posts an update; after
                    // that, only a higher percentage does.
                    if(currentPercDownloaded > percDownloaded || percDownloaded == 0){
                        _mainActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Above 100 percent, which happens when more bytes arrive than the
                                // listed sizes add up to, only the file name is shown.
                                if(currentPercDownloaded > 100) {
                                    Log.e("DOWNLOAD_LOGGING", "file fully downloaded");
                                    Helper.ShowMessageBox("Downloading files:\n" + saveFileTo.getName());
                                }
                                else
                                {
                                    Log.e("DOWNLOAD_LOGGING", "file partly downloaded");
                                    // calculate the file size in MB
                                    double fileSizeInMB = bytesToDownload / 1024 / 1024;
                                    Helper.ShowMessageBox("Downloading files: " + currentPercDownloaded + "% of " + Math.ceil(fileSizeInMB) + " MB\n" + saveFileTo.getName());
                                }
                            }
                        });

                        percDownloaded = currentPercDownloaded;
                    }
                }

                output.flush();
                //close the output stream when done
                output.close();
                inputStream.close();
            } catch(Exception e){
                // A partly written file is removed, so the next sync downloads it again
                if (output != null) saveFileTo.delete();
                _mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Helper.ShowMessageBox("There was an error downloading the files");
                    }
                });
                // An error also marks files as loaded, though the loop in doInBackground goes on
                // with the next file.
                _mainActivity.runOnUiThread(() -> GlobalVars.get().FilesLoaded = true);
            }
            // Counted for failed files too, so the last-file check still fires when some downloads
            // fail.
            FilesProcessed++;
            if (FilesProcessed == FileSync.FilesToProcess) {
                // Set on the UI thread behind the progress posts, so the box is hidden after the last of them
                _mainActivity.runOnUiThread(() -> GlobalVars.get().FilesLoaded = true);
            }
        }
    }

    // Remove unused files when disk space runs low
    public static void CleanupFiles() {
        try {
            // Space is measured on the partition holding the data directory. When the total is 0
            // the share is NaN, the check below is false, and nothing is deleted.
            double allBytes = totalDiskSpace();
            double availableBytes = freeDiskSpace();
            double availablePerc = (availableBytes / allBytes) * 100;

            // If available disk space is less then 10% clean-up files.
            if (availablePerc < 10) {
                Log.i("TEOSLOGGING", "Cleaning up files, available disk space is less then 10%");
                FileManager fm = new FileManager(ApplicationExt.getAppContext());
                fm.createSubDirectories("files/");
                File baseDir = new File(FileManager.getFilePath());

                File dirInfo = new File(baseDir, "/files/");
                if (dirInfo.exists()) {
                    // listFiles returns null for a folder that cannot be listed; the sort then
                    // throws and the catch below logs it.
                    File[] files = dirInfo.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            return pathname.isFile();
                        }
                    });

                    // Sort files from newest to oldest date modified
                    Arrays.sort(files, new Comparator() {
                        public int compare(Object o1, Object o2) {

                            if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                                return -1;
                            } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                                return +1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    // Walking from the end visits the oldest file first. Every file missing from
                    // FilesCurrentlyUsed is deleted whatever its age, and used files are kept even
                    // if space stays low.
                    for (int i = files.length - 1; i > -1; i--) {
                        File file = files[i];
                        if (file.isFile()) {
                            boolean deleteFile = false;

                            // Always delete files that are not used. If no longer used there is no need to keep them.
                            // If files if needed again they wil be downloaded
                            if (!Player.get().FilesCurrentlyUsed.contains(file.getName())) {
                                deleteFile = true;
                            }
                            if (deleteFile) {
                                Log.d("TEOSLOGGING", "Removing file " + file + ", because not existing anymore in the presentation");
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "Error deleting files at startup: " + ex.getMessage());
        }
    }

    /**
     * Block size times block count; freeDiskSpace uses the blocks available to applications, which
     * leaves out those reserved for the system.
     */
    private static long totalDiskSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        return stat.getBlockSizeLong() * stat.getBlockCountLong(); // in Bytes
    }

    private static long freeDiskSpace() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        return stat.getBlockSizeLong() * stat.getAvailableBlocksLong(); // in Bytes
    }
}
