package com.galletor.galletor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.GlobalVars;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.RejectedExecutionException;

public class ElementCreator implements Player.EventListener {
    private int elementId = 0;
    /**
     * The page is captured when this object is created. Views are added to that page even if
     * another page is shown later.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    Context context;

    /**
     * Creates a image view to be placed on screen
     */
    private ImageView createImageView(Element e, PlaylistElement pe) throws Exception {
        ImageView imageView = new ImageView(context);

        imageView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(e.Id, imageView);

        if (e.Stretch.toLowerCase().equals("fill")) imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (e.Stretch.toLowerCase().equals("uniform"))
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        imageView.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));
        if (e.Rotation > 0) imageView.setRotation(e.Rotation);
        imageView.setLayoutParams(GetLayoutParams(e, pe));

        boolean datasourceApplied = false;

        //check if there is a datasource
        if (!e.DataSrc.isEmpty() && !e.DataSrc.toLowerCase().equals("messages"))
        {
            datasourceApplied = true;
            String filename = "";

            //check if there is a datasource value
            String remoteImage = Datasource.GetDatasourceValue(e);
            if (!remoteImage.isEmpty()) {

                if(remoteImage.startsWith("/resources")) {
                    remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                }

                String[] parts = remoteImage.split("/");

                //apply file encoding
                if (parts.length > 2) {
                    for (int counter = 0; counter < parts.length; counter++)
                    {
                        if (counter < 3) {
                            filename += parts[counter] + "/";
                        } else {
                            if (counter == (parts.length - 1)) {
                                filename += Uri.encode(parts[counter]);
                            } else {
                                filename += Uri.encode(parts[counter]) + "/";
                            }
                        }
                    }
                } else {
                    filename = remoteImage;
                }

                //extract filetype
                String filetype = filename.substring(remoteImage.lastIndexOf("."));

                //get filepath and filename and add file to list downloads
                String tmp1 = String.valueOf(filename.hashCode());
                // The cache name is the hash of the encoded URL plus its extension, so the same
                // URL always maps to the same file under files/tmp. A negative hash gives a name
                // starting with "-".
                String tmp2 = tmp1 + filetype;

                //create file and download
                DownloadFileParams params = new DownloadFileParams(
                        filename
                        , "files/tmp/" + tmp2
                        , false
                        , ""
                        , imageView
                );

                // The download runs in the background, so the check below only finds a file
                // already on disk from an earlier download. A rejected task is ignored, and the
                // view then keeps no bitmap unless that file exists.
                try {
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                catch (RejectedExecutionException ex) {}

                // This path must match the "files/tmp/" target handed to DownloadFileParams above,
                // or the cached file is never found.
                File file = new File( FileManager.getFilePath() + "/files/tmp/" + tmp2);
                if (file.exists())
                {
                    FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    imageView.setImageBitmap(bitmap);
                }

            }
        }

        // The datasource image takes precedence over Source. A "messages" datasource counts as not
        // applied and falls through to the Source handling below.
        if (!datasourceApplied)
        {
            //check if there is a source file for the image
            if (!e.Source.isEmpty() && !e.Source.contains("://"))
            {
                //add file to file list
                if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(e.Source))
                {
                    // The list is kept free of duplicates, so the same source used by several
                    // elements is recorded once.
                    com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(e.Source);
                }

                //check file and download if necessary
                DownloadFileParams params = new DownloadFileParams(
                        GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(e.Source)
                        , "files/" + e.Source
                        , false
                        , ""
                        , imageView);

                try {
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                catch (RejectedExecutionException ex) {}



                File file = new File( FileManager.getFilePath() + "/files/" + e.Source);
                if (file.exists())
                {
                    // Only this branch catches decode errors locally. In the other branches a
                    // failed read propagates to placeImage, which logs it and adds no view.
                    try {
                        FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        Log.e("TEOSLOGGING","Error placing image:" + ex.getMessage());
                    }
                }
            }
            else //maybe source or datasource starts with https
            {
                // This branch is reached when Source is empty or is a full URL. With no "." in the
                // URL, the extension lookup throws, and placeImage logs the error and skips the
                // element.
                if (e.Source.contains("://")) {
                    //add to download queue
                    String filetype = e.Source.substring(e.Source.lastIndexOf("."));

                    String tmp1 = String.valueOf(e.Source.hashCode());
                    String filename = tmp1 + filetype;

                    DownloadFileParams params = new DownloadFileParams(
                            e.Source
                            , "files/tmp/" + filename
                            , false
                            , ""
                            , imageView);

                    try {
                        new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } catch (RejectedExecutionException ex) {
                    }

                    File file = new File( FileManager.getFilePath() + "/files/tmp/" + filename);
                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        imageView.setImageBitmap(bitmap);
                    }
                }

                //check if there is a datasource value
                if (!e.DataSrc.isEmpty()) {

                    String filename = "";

                    String remoteImage = Datasource.GetDatasourceValue(e);

                    if(remoteImage.startsWith("/resources")) {
                        remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                    }

                    if (!remoteImage.isEmpty()) {

                        if(remoteImage.startsWith("/resources")) {
                            remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                        }

                        String[] parts = remoteImage.split("/");

                        //apply file encoding
                        if (parts.length > 2) {
                            for (int counter = 0; counter < parts.length; counter++)
                            {
                                if (counter < 3) {
                                    filename += parts[counter] + "/";
                                } else {
                                    if (counter == (parts.length - 1)) {
                                        filename += Uri.encode(parts[counter]);
                                    } else {
                                        filename += Uri.encode(parts[counter]) + "/";
                                    }
                                }
                            }
                        } else {
                            filename = remoteImage;
                        }

                        //extract filetype
                        String filetype = filename.substring(remoteImage.lastIndexOf("."));

                        //get filepath and filename and add file to list downloads
                        String tmp1 = String.valueOf(filename.hashCode());
                        String tmp2 = tmp1 + filetype;

                        //create file and download
                        DownloadFileParams params = new DownloadFileParams(
                                filename
                                , "files/tmp/" + tmp2
                                , false
                                , ""
                                , imageView
                        );

                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                        catch (RejectedExecutionException ex) {}

                        File file = new File( FileManager.getFilePath() + "/files/tmp/" + tmp2);
                        if (file.exists())
                        {
                            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            fis.close();
                            imageView.setImageBitmap(bitmap);
                        }

                    }
                }
            }
        }

        //for a checkin the qr code is downloaded from its url
        if (Presentation.get().IsCheckin && Presentation.get().CurrentClassAppointment != null && e.Name.startsWith("echeckinqrcode"))
        {
            Log.i("TEOSLOGGING", "Checkin QR code = " + Presentation.get().CurrentClassAppointment.QrCode);
            // Any image set from Source or a datasource is cleared, so a check-in element never
            // shows anything but its QR code.
            imageView.setImageBitmap(null);

            //extract filetype
            String filetype = Presentation.get().CurrentClassAppointment.QrCode.substring(Presentation.get().CurrentClassAppointment.QrCode.lastIndexOf("."));

            //get filepath and filename and add file to list downloads
            String tmp1 = String.valueOf(Presentation.get().CurrentClassAppointment.QrCode.hashCode());
            String tmp2 = tmp1 + filetype;

            //create file and download
            DownloadFileParams params = new DownloadFileParams(
                    Presentation.get().CurrentClassAppointment.QrCode
                    , "files/tmp/" + tmp2
                    , false
                    , ""
                    , imageView
            );

            try {
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
            catch (RejectedExecutionException ex) {}

            File file = new File( FileManager.getFilePath() + "/files/tmp/" + tmp2);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                imageView.setImageBitmap(bitmap);
            }
        }

        //apply opacity
        if (e.Opacity < 1.0)
        {
            // getDrawable() is null when no bitmap was loaded. The exception this raises makes
            // placeImage log and skip the element.
            imageView.getDrawable().setAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
        }

        //apply element visibility
        if (!e.Visible) imageView.setVisibility(View.INVISIBLE);


        return imageView;
    }

    /**
     * Places an image
     */
    private void placeImage(Element e, PlaylistElement pe)
    {

        try {
            ImageView imageView = createImageView(e, pe);

            //check if it is a help element
            if (e.Name.startsWith("e_Help")) {
                // For help elements, the page-wide flag overrides the element's own Visible
                // setting.
                if (PageCreator.get().helpElementsVisible) imageView.setVisibility(View.VISIBLE);
                else imageView.setVisibility(View.GONE);

                //save help element in list
                PageCreator.get().helpElementList.add(imageView);

                //add touch functionality
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //hide the touched help element
                        if (PageCreator.get().removeHelpElementsByTouch) {
                            view.setVisibility(View.GONE);
                            view.invalidate();
                        }
                    }
                });

            } else { //place touch event if exists
                // Help elements get only the hide-on-click handler and never the element's
                // configured touch action.
                PlaceElementTouch(imageView, e, context);
            }

            //add element to layout
            rl.addView(imageView);

            //update element visibility hashmap
            PageCreator.get().elementVisibilityHashMap.put(e.Id, imageView);
        }
        catch(Exception ex)
        {
            Log.e("TEOSLOGGING","Error while placing image: " + ex.getMessage());
        }
    }

    /**
     * The location counts as open when it lacks an opening or a closing time, or when it is open
     * today and the current time lies between the two.
     */
    private boolean locationIsOpen(int dataIndex, int count)
    {
        //initialize datasource
        Element openingTime = new Element();
        openingTime.DataScroll = true;
        openingTime.DataCol = "openingTime";
        // Data rows are 1-based, so row dataIndex + 1 is read, stepping by count when the data
        // scrolls with the page.
        openingTime.DataRow = dataIndex + 1;
        openingTime.DataSrcId = 999999999;
        openingTime.DataStepSize = count;
        openingTime.ScrollDataWithPage = true;
        openingTime.Name = "RsMrOpeningTime" + dataIndex;

        Element closingTime = new Element();
        closingTime.DataScroll = true;
        closingTime.DataCol = "closingTime";
        closingTime.DataRow = dataIndex + 1;
        closingTime.DataSrcId = 999999999;
        closingTime.DataStepSize = count;
        closingTime.ScrollDataWithPage = true;
        closingTime.Name = "RsMrClosingTime" + dataIndex;

        Element openToday = new Element();
        openToday.DataScroll = true;
        openToday.DataCol = "openToday";
        openToday.DataRow = dataIndex + 1;
        openToday.DataSrcId = 999999999;
        openToday.DataStepSize = count;
        openToday.ScrollDataWithPage = true;
        openToday.Name = "RsMrOpenToday" + dataIndex;

        //fetch timings from datasources
        String openingTimeValue = Datasource.GetDatasourceValue(openingTime);
        String closingTimeValue = Datasource.GetDatasourceValue(closingTime);
        // Any value other than "false" counts as open today, including an empty value or one in
        // other letter case.
        boolean locationOpenToday = !Datasource.GetDatasourceValue(openToday).toLowerCase().equals("false");

        //a location without both timings counts as open
        boolean hasTimings = !(openingTimeValue.equals("") || closingTimeValue.equals(""));

        //convert both timings to seconds
        Double openingTimeSeconds = Meetings.SecondsToThisTime(openingTimeValue);
        Double closingTimeSeconds = Meetings.SecondsToThisTime(closingTimeValue);

        //otherwise it must be open today and the current time must lie between opening and closing time
        boolean withinOpeningHours = locationOpenToday && openingTimeSeconds != null && openingTimeSeconds < 0 && closingTimeSeconds != null && closingTimeSeconds > 0;

        return !hasTimings || withinOpeningHours;
    }
}
