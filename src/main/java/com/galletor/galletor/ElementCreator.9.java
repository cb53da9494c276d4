package com.galletor.galletor;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.RoomsStatus;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;

/**
 * Creates views for presentation elements and adds them to the page that was shown when this
 * object was constructed.
 */
public class ElementCreator implements Player.EventListener {
    /**
     * This is read once, when the object is constructed, not on each call. placeRoomsStatusElement
     * adds its finished container to this page.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    Context context;

    /**
     * Builds the meeting-room status element. It first makes sure the rooms datasource exists,
     * then lays out one row per room for ListType 0 or a grid of square cells for ListType 1. Any
     * other ListType still attaches an empty container.
     */
    private void placeRoomsStatusElement(Element element, PlaylistElement playlistElement){
        // The fixed id 999999999 marks the rooms datasource. It is created and queued only on the
        // first call, and later calls reuse it, including the URL built from the device group id
        // at that time.
        boolean datasourceFound = false;
        for(Datasource ds :  Presentation.get().Datasources)
        {
            if (ds.Id == 999999999)
            {
                datasourceFound = true;
                break;
            }
        }
        if (!datasourceFound)
        {
            Datasource datasource = new Datasource();
            datasource.Id = 999999999;
            datasource.CurrentRefreshSecond = 0;
            datasource.Name = "RoomsStatusDatasource";
            datasource.RefreshEvery = 60;
            datasource.Type = "1";
            datasource.Url = com.galletor.galletor.models.Player.get().UrlProtocol + "://" + com.galletor.galletor.models.Player.get().DomainName + "/DeviceGroup/GetMeetingRoomMeetings?id=" + RoomsStatus.get().DeviceGroupId;
            Presentation.get().Datasources.add(datasource);
            Presentation.get().UsedDatasources.add(999999999);

            try {
                // Loading is queued only when the datasource is new. If queuing is interrupted,
                // the stack trace is printed and the layout below is still built.
                DatasourceQueuedLoader.getInstance().enqueueLoad(datasource);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        RelativeLayout rl = new RelativeLayout(context);
        // ZIndex becomes the view's Z translation, so overlapping elements stack by it. It must
        // print as a number, or parseFloat throws.
        rl.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        FrameLayout.LayoutParams params = GetLayoutParams(element, playlistElement);
        rl.setLayoutParams(params);

        // Each list row takes 195 units of element height. A height of 600 gives 3 rows, and
        // anything under 195 gives none, leaving an empty container.
        int numberOfCells = (int) Math.floor(element.Height / 195.0);
        if (element.ListType == 0) {

            for (int i = 0; i < numberOfCells; i++) {
                Element rsMrName = new Element();
                rsMrName.DataScroll = true;
                rsMrName.DataCol = "name";
                // DataRow counts from 1 while i counts from 0. DataStepSize is the number of rows
                // shown, and it is the same for every column looked up for this row.
                rsMrName.DataRow = i+1;
                rsMrName.DataSrcId = 999999999;
                rsMrName.DataStepSize = numberOfCells;
                rsMrName.ScrollDataWithPage = true;
                rsMrName.Name = "RsMrName" + String.valueOf(i);
                String roomName = Datasource.GetDatasourceValue(rsMrName);

                boolean departmentOpen = locationIsOpen(i, numberOfCells);

                Element rsMrImageUrl = new Element();
                rsMrImageUrl.DataScroll = true;
                rsMrImageUrl.DataCol = "imageurl";
                rsMrImageUrl.DataRow = i+1;
                rsMrImageUrl.DataSrcId = 999999999;
                rsMrImageUrl.DataStepSize = numberOfCells;
                rsMrImageUrl.ScrollDataWithPage = true;
                rsMrImageUrl.Name = "RsMrImage" + String.valueOf(i);
                String roomImageUrl = Datasource.GetDatasourceValue(rsMrImageUrl);

                Element rsMrOrganizerFirst = new Element();
                rsMrOrganizerFirst.DataScroll = true;
                rsMrOrganizerFirst.DataCol = "organizer1";
                rsMrOrganizerFirst.DataRow = i+1;
                rsMrOrganizerFirst.DataSrcId = 999999999;
                rsMrOrganizerFirst.DataStepSize = numberOfCells;
                rsMrOrganizerFirst.ScrollDataWithPage = true;
                rsMrOrganizerFirst.Name = "RsMeetingOrganizer" + String.valueOf(i) + "_1";
                String meetingOrganizerFirst = Datasource.GetDatasourceValue(rsMrOrganizerFirst);

                Element rsMrCapacity = new Element();
                rsMrCapacity.DataScroll = true;
                rsMrCapacity.DataCol = "capacity";
                rsMrCapacity.DataRow = i+1;
                rsMrCapacity.DataSrcId = 999999999;
                rsMrCapacity.DataStepSize = numberOfCells;
                rsMrCapacity.ScrollDataWithPage = true;
                rsMrCapacity.Name = "RsMrCapacity" + String.valueOf(i);
                String capacity = Datasource.GetDatasourceValue(rsMrCapacity);

                Element rsMrAvailableInMinutes = new Element();
                rsMrAvailableInMinutes.DataScroll = true;
                rsMrAvailableInMinutes.DataCol = "availableinminutes";
                rsMrAvailableInMinutes.DataRow = i+1;
                rsMrAvailableInMinutes.DataSrcId = 999999999;
                rsMrAvailableInMinutes.DataStepSize = numberOfCells;
                rsMrAvailableInMinutes.ScrollDataWithPage = true;
                rsMrAvailableInMinutes.Name = "RsMrAvailableIn" + String.valueOf(i);
                String availableInMinutes = Datasource.GetDatasourceValue(rsMrAvailableInMinutes);

                Element rsMeetingSubject1 = new Element();
                rsMeetingSubject1.DataScroll = true;
                rsMeetingSubject1.DataCol = "subject1";
                rsMeetingSubject1.DataRow = i+1;
                rsMeetingSubject1.DataSrcId = 999999999;
                rsMeetingSubject1.DataStepSize = numberOfCells;
                rsMeetingSubject1.ScrollDataWithPage = true;
                rsMeetingSubject1.Name = "RsMeetingSubject" + String.valueOf(i) + "_1";
                String meetingSubjectFirst = Datasource.GetDatasourceValue(rsMeetingSubject1);

                Element rsMeetingStart1 = new Element();
                rsMeetingStart1.DataScroll = true;
                rsMeetingStart1.DataCol = "start1";
                rsMeetingStart1.DataRow = i+1;
                rsMeetingStart1.DataSrcId = 999999999;
                rsMeetingStart1.DataStepSize = numberOfCells;
                rsMeetingStart1.ScrollDataWithPage = true;
                rsMeetingStart1.Name = "RsMeetingStart" + String.valueOf(i) + "_1";
                String meetingStartFirst = Datasource.GetDatasourceValue(rsMeetingStart1);

                // "HH:mm" parses onto 1 January 1970, so only the hours and minutes are copied
                // onto today's date. The display string is then redone in the device's time
                // format. If parsing fails, the raw text is shown and meetingStartTime stays null.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
                Date meetingStartTime = null;
                try{
                    meetingStartTime = simpleDateFormat.parse(meetingStartFirst);
                    Date meetingStartDateNew = new Date();
                    meetingStartDateNew.setSeconds(0);
                    meetingStartDateNew.setHours(meetingStartTime.getHours());
                    meetingStartDateNew.setMinutes(meetingStartTime.getMinutes());
                    meetingStartFirst = dateFormat.format(meetingStartTime);
                    meetingStartTime = meetingStartDateNew;
                } catch(ParseException ex) {}

                Element rsMeetingEnd1 = new Element();
                rsMeetingEnd1.DataScroll = true;
                rsMeetingEnd1.DataCol = "end1";
                rsMeetingEnd1.DataRow = i+1;
                rsMeetingEnd1.DataSrcId = 999999999;
                rsMeetingEnd1.DataStepSize = numberOfCells;
                rsMeetingEnd1.ScrollDataWithPage = true;
                rsMeetingEnd1.Name = "RsMeetingEnd" + String.valueOf(i) + "_1";
                String meetingEndFirst = Datasource.GetDatasourceValue(rsMeetingEnd1);

                Date meetingEndTime = null;
                try{
                    // The Date exists before parsing, so the catch must reset it to null.
                    // Otherwise a failed parse would leave the current time as the end, and the
                    // status logic below would treat the room as booked.
                    meetingEndTime = new Date();
                    meetingEndTime.setSeconds(0);
                    Date meetingEnd = simpleDateFormat.parse(meetingEndFirst);
                    meetingEndTime.setHours(meetingEnd.getHours());
                    meetingEndTime.setMinutes(meetingEnd.getMinutes());
                    meetingEndFirst = dateFormat.format(meetingEnd);
                } catch(ParseException ex) {
                    meetingEndTime = null;
                }

                Element rsMeetingSubject2 = new Element();
                rsMeetingSubject2.DataScroll = true;
                rsMeetingSubject2.DataCol = "subject2";
                rsMeetingSubject2.DataRow = i+1;
                rsMeetingSubject2.DataSrcId = 999999999;
                rsMeetingSubject2.DataStepSize = numberOfCells;
                rsMeetingSubject2.ScrollDataWithPage = true;
                rsMeetingSubject2.Name = "RsMeetingSubject" + String.valueOf(i) + "_2";
                String meetingSubjectSecond = Datasource.GetDatasourceValue(rsMeetingSubject2);

                Element rsMeetingStart2 = new Element();
                rsMeetingStart2.DataScroll = true;
                rsMeetingStart2.DataCol = "start2";
                rsMeetingStart2.DataRow = i+1;
                rsMeetingStart2.DataSrcId = 999999999;
                rsMeetingStart2.DataStepSize = numberOfCells;
                rsMeetingStart2.ScrollDataWithPage = true;
                rsMeetingStart2.Name = "RsMeetingStart" + String.valueOf(i) + "_2";
                String meetingStartSecond = Datasource.GetDatasourceValue(rsMeetingStart2);

                Date meetingStart2Time = null;
                try{
                    meetingStart2Time = new Date();
                    meetingStart2Time.setSeconds(0);
                    Date meetingStart2 = simpleDateFormat.parse(meetingStartSecond);
                    meetingStart2Time.setHours(meetingStart2.getHours());
                    meetingStart2Time.setMinutes(meetingStart2.getMinutes());
                    meetingStartSecond = dateFormat.format(meetingStart2);
                } catch(ParseException ex) {
                    meetingStart2Time = null;
                }

                Element rsMeetingEnd2 = new Element();
                rsMeetingEnd2.DataScroll = true;
                rsMeetingEnd2.DataCol = "end2";
                rsMeetingEnd2.DataRow = i+1;
                rsMeetingEnd2.DataSrcId = 999999999;
                rsMeetingEnd2.DataStepSize = numberOfCells;
                rsMeetingEnd2.ScrollDataWithPage = true;
                rsMeetingEnd2.Name = "RsMeetingEnd" + String.valueOf(i) + "_2";
                String meetingEndSecond = Datasource.GetDatasourceValue(rsMeetingEnd2);
                try{
                    // Only the display string is kept for the second meeting's end. The rebuilt
                    // Date is not used.
                    Date meetingEnd2Time = new Date();
                    meetingEnd2Time.setSeconds(0);
                    Date meetingEnd2 = simpleDateFormat.parse(meetingEndSecond);
                    meetingEnd2Time.setHours(meetingEnd2.getHours());
                    meetingEnd2Time.setMinutes(meetingEnd2.getMinutes());
                    meetingEndSecond = dateFormat.format(meetingEnd2);
                } catch(ParseException ex) {}

                if(!roomName.isEmpty()) {
                    RelativeLayout roomLayout = new RelativeLayout(context);
                    FrameLayout.LayoutParams roomLayoutParams = new FrameLayout.LayoutParams(Math.round((float) element.Width * Presentation.get().ScaleFactorX),
                            (int) Math.round( 185.0 * Presentation.get().ScaleFactorY));
                    // Rows are stacked 185 apart plus a 10 gap per preceding row, unscaled, even
                    // though the row height is scaled. Row 2 starts at 2*185 + 2*10 = 390.
                    roomLayoutParams.setMargins(0, (int) Math.round(i * 185.0) + (i > 0 ? Math.round(i * 10) : 0), 0, 0);
                    roomLayout.setLayoutParams(roomLayoutParams);

                    RelativeLayout roomMovement = new RelativeLayout(context);
                    roomMovement.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));

                    // The fixed pixel sizes from here on do not follow ScaleFactorX or
                    // ScaleFactorY. Only the row box above is scaled.
                    FrameLayout.LayoutParams roomMovementParams = new FrameLayout.LayoutParams(1040, 200);
                    roomMovementParams.setMargins(20, 0, 0, 0);
                    roomMovement.setLayoutParams(roomMovementParams);

                    try {
                        roomMovement.setBackgroundColor(Color.parseColor(element.MeetingsBackgroundColor.toUpperCase()));
                    }catch (Exception ex){}


                    ImageView roomImage = new ImageView(context);
                    roomImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams roomImageParams = new RelativeLayout.LayoutParams(266, 200);
                    roomImageParams.setMargins(0, 0, 0, 0);
                    roomImage.setLayoutParams(roomImageParams);
                    if(roomImageUrl.isEmpty()) {
                        roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                    } else {
                        String[] imageUrlArray = roomImageUrl.split("/");
                        // The cache file name is the URL's hashCode plus its extension, so the
                        // same URL maps to the same file on every refresh. A URL ending in
                        // room.png becomes the hash followed by .png.
                        String extension = roomImageUrl.substring(roomImageUrl.lastIndexOf("."));
                        String filename = String.valueOf(roomImageUrl.hashCode()) + extension;

                        DownloadFileParams downloadFileParams = new DownloadFileParams(roomImageUrl,
                                "files/tmp/" + filename, false, "", roomImage);
                        try {
                            // The download runs on the shared thread pool, so this call returns
                            // before the file is written. If the pool rejects the task, no
                            // download is started on this pass.
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                        }catch(RejectedExecutionException ex) {}

                        // check if image exists
                        File imgFile = new  File(FileManager.getFilePath() + "/files/tmp/" + filename);
                        // This check runs right after the download was started. On the first pass
                        // for a new URL the file may not exist yet and the image stays empty here.
                        // The ImageView is also handed to DownloadFileParams.
                        if (imgFile.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(imgFile.getAbsolutePath());
                                // decodeStream returns null for a partly written or undecodable
                                // file, which leaves the view without an image rather than showing
                                // the placeholder.
                                Bitmap myBitmap = BitmapFactory.decodeStream(fis);
                                fis.close();
                                roomImage.setImageBitmap(myBitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                            } catch (IOException e) {
                                e.printStackTrace();
                                roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                            }
                        }
                    }

                    ImageView locationMarker = new ImageView(context);
                    locationMarker.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams locationMarkerParams = new RelativeLayout.LayoutParams(19, 25);
                    locationMarkerParams.setMargins(286, 20, 10, 0);
                    locationMarker.setLayoutParams(locationMarkerParams);
                    locationMarker.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.location_marker));

                    EditText roomNameText = new EditText(context);
                    roomNameText.setBackgroundColor(Color.TRANSPARENT);
                    roomNameText.setTextColor(Color.WHITE);
                    roomNameText.setTextSize(15);
                    roomNameText.setSingleLine(false);
                    roomNameText.setHorizontallyScrolling(false);
                    roomNameText.setCursorVisible(false);
                    // A null key listener and a hidden cursor make this EditText read-only while
                    // keeping multi-line wrapping. Its text is placed by left and top padding
                    // inside roomMovement, not by margins.
                    roomNameText.setKeyListener(null);
                    roomNameText.setGravity(Gravity.TOP);
                    roomNameText.setText(roomName);
                    roomNameText.setPadding(320, 10, 0 ,0);

                    AppCompatTextView meetingTitle = new AppCompatTextView(context);

                    LinearLayout.LayoutParams meetingTitleParams = new LinearLayout.LayoutParams(480, 100);
                    meetingTitleParams.setMargins(286, 65, 0, 0);
                    meetingTitle.setLayoutParams(meetingTitleParams);
                    meetingTitle.setBackgroundColor(Color.TRANSPARENT);
                    meetingTitle.setTextColor(Color.WHITE);
                    meetingTitle.setTextSize(20);
                    meetingTitle.setMaxLines(2);
                    meetingTitle.setSingleLine(false);
                    meetingTitle.setHorizontallyScrolling(false);
                    meetingTitle.setCursorVisible(false);
                    meetingTitle.setKeyListener(null);
                    meetingTitle.setGravity(Gravity.TOP);
                    meetingTitle.setText(meetingSubjectFirst);
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(meetingTitle, 6, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

                    ImageView separator = new ImageView(context);
                    separator.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(2, 140);
                    separatorParams.setMargins( 766, 24, 0, 0);
                    separator.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.seperator));
                    separator.setLayoutParams(separatorParams);

                    ImageView participantIcon = new ImageView(context);
                    participantIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams participantIconParams = new LinearLayout.LayoutParams(18, 27);
                    participantIconParams.setMargins( 786, 44, 0, 0);
                    participantIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.participant_icon));
                    participantIcon.setLayoutParams(participantIconParams);

                    EditText meetingOrganizerFirstText = new EditText(context);
                    meetingOrganizerFirstText.setBackgroundColor(Color.TRANSPARENT);
                    meetingOrganizerFirstText.setTextColor(Color.WHITE);
                    meetingOrganizerFirstText.setTextSize(11);
                    meetingOrganizerFirstText.setSingleLine(false);
                    meetingOrganizerFirstText.setHorizontallyScrolling(false);
                    meetingOrganizerFirstText.setCursorVisible(false);
                    meetingOrganizerFirstText.setKeyListener(null);
                    meetingOrganizerFirstText.setGravity(Gravity.TOP);
                    meetingOrganizerFirstText.setText(meetingOrganizerFirst);
                    meetingOrganizerFirstText.setPadding(816, 42, 0 ,0);

                    // participantIcon and participantIcon2 sit at the same spot. participantIcon2
                    // and the capacity text are shown by default. They are swapped for
                    // participantIcon and the organizer only in the "starts in" state.
                    ImageView participantIcon2 = new ImageView(context);
                    participantIcon2.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams participantIcon2Params = new LinearLayout.LayoutParams(18, 27);
                    participantIcon2Params.setMargins( 786, 44, 0, 0);
                    participantIcon2.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.participant_icon));
                    participantIcon2.setLayoutParams(participantIcon2Params);

                    ImageView clockIcon = new ImageView(context);
                    clockIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams clockIconParams = new LinearLayout.LayoutParams(27, 27);
                    clockIconParams.setMargins( 786, 108, 0, 0);
                    clockIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.clock_icon));
                    clockIcon.setLayoutParams(clockIconParams);


                    EditText statusText = new EditText(context);
                    statusText.setBackgroundColor(Color.TRANSPARENT);
                    statusText.setTextColor(Color.WHITE);
                    statusText.setTextSize(11);
                    statusText.setSingleLine(false);
                    statusText.setHorizontallyScrolling(false);
                    statusText.setCursorVisible(false);
                    statusText.setKeyListener(null);
                    statusText.setGravity(Gravity.TOP);
                    statusText.setPadding(826, 92, 0 ,0);

                    EditText metListingCapacityText = new EditText(context);
                    metListingCapacityText.setBackgroundColor(Color.TRANSPARENT);
                    metListingCapacityText.setTextColor(Color.WHITE);
                    metListingCapacityText.setTextSize(11);
                    metListingCapacityText.setSingleLine(false);
                    metListingCapacityText.setHorizontallyScrolling(false);
                    metListingCapacityText.setCursorVisible(false);
                    metListingCapacityText.setKeyListener(null);
                    metListingCapacityText.setGravity(Gravity.TOP);
                    metListingCapacityText.setText(capacity + " " + Translator.GetTranslation("Seats"));
                    metListingCapacityText.setPadding(826, 43, 0 ,0);

                    // Only these views are attached up front. The organizer icon and text are
                    // added later, in one state only.
                    roomMovement.addView(roomImage);
                    roomMovement.addView(roomNameText);
                    roomMovement.addView(meetingTitle);
                    roomMovement.addView(locationMarker);
                    roomMovement.addView(separator);
                    roomMovement.addView(participantIcon2);
                    roomMovement.addView(clockIcon);
                    roomMovement.addView(statusText);
                    roomMovement.addView(metListingCapacityText);

                    if(!meetingSubjectFirst.isEmpty()) {
                        EditText firstMeeting = new EditText(context);
                        firstMeeting.setBackgroundColor(Color.TRANSPARENT);
                        firstMeeting.setSingleLine(false);
                        firstMeeting.setHorizontallyScrolling(false);
                        firstMeeting.setCursorVisible(false);
                        firstMeeting.setKeyListener(null);
                        firstMeeting.setGravity(Gravity.TOP);
                        if (Helper.IsRightToLeftLanguage()) {
                            firstMeeting.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                            firstMeeting.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        }

                        FrameLayout.LayoutParams firstMeetingParams = new FrameLayout.LayoutParams(
                                (int) Math.round(((double)element.Width - ((element.FontSize * 10.0) + 85.0)) * Presentation.get().ScaleFactorX),
                                (int) Math.round(((element.FontSize + 10.0)) * Presentation.get().ScaleFactorY));
                        firstMeetingParams.setMargins(0, Math.round(10.0f * Presentation.get().ScaleFactorY), 0, 0);
                        firstMeeting.setLayoutParams(firstMeetingParams);
                        firstMeeting.setText(meetingStartFirst + " - " + meetingEndFirst + "    " + meetingSubjectFirst);
                        firstMeeting.setPadding(0, 0, 0, 0);

                        if(!meetingSubjectSecond.isEmpty()) {
                            EditText secondMeeting = new EditText(context);
                            secondMeeting.setBackgroundColor(Color.TRANSPARENT);
                            secondMeeting.setSingleLine(false);
                            secondMeeting.setHorizontallyScrolling(false);
                            secondMeeting.setCursorVisible(false);
                            secondMeeting.setKeyListener(null);
                            secondMeeting.setGravity(Gravity.TOP);

                            FrameLayout.LayoutParams secondMeetingParams = new FrameLayout.LayoutParams(
                                    (int) Math.round(((double)element.Width - ((element.FontSize * 10.0) + 85.0)) * Presentation.get().ScaleFactorX),
                                    (int) Math.round(((element.FontSize + 10.0)) * Presentation.get().ScaleFactorY));
                            secondMeetingParams.setMargins(20, (int) Math.round(((element.FontSize + 10.0) + 15.0) * Presentation.get().ScaleFactorY), 0, 0);
                            secondMeeting.setLayoutParams(secondMeetingParams);
                            secondMeeting.setText(meetingStartSecond + " - " + meetingEndSecond + "    " + meetingSubjectSecond);
                            secondMeeting.setPadding(0, 0, 0, 0);
                        }
                    }

                    // A closed location takes precedence over any meeting data for the row.
                    if(!departmentOpen) {
                        roomMovement.setBackgroundColor(Color.parseColor("#A0A0A0"));
                        meetingTitle.setText(Translator.GetTranslation("This location is closed"));
                        statusText.setText(Translator.GetTranslation("This location is closed"));
                    }
                    else if(meetingStartTime != null && meetingEndTime != null)
                    {
                        // Both values are now minus the time, in whole minutes truncated toward
                        // zero, so a positive value means the time has passed. With now at 10:00
                        // and a start at 10:30, minutesUntilStart is -30.
                        int minutesUntilStart = Math.round((new Date().getTime() - meetingStartTime.getTime()) / 1000 / 60);
                        int minutesUntilEnd = Math.round((new Date().getTime() - meetingEndTime.getTime()) / 1000 / 60);

                        // A non-empty availableinminutes replaces the computed end, so
                        // -minutesUntilEnd becomes that value. It must be integer text, or
                        // parseInt throws out of this method.
                        if(!availableInMinutes.isEmpty()) {
                            minutesUntilEnd = -Integer.parseInt(availableInMinutes);
                        }
                        // A start already in the past means the room is taken: grey, with the
                        // remaining minutes split into hours and minutes, so 95 becomes "1h 35
                        // min".
                        if (minutesUntilStart > 0) {
                            roomMovement.setBackgroundColor(Color.parseColor("#A0A0A0"));
                            statusText.setText("available\nin " + ((-minutesUntilEnd)/60) + "h " + ((-minutesUntilEnd)%60) + " min");
                        } else if(minutesUntilStart <= -RoomsStatus.get().MinutesBeforeOrange || (minutesUntilStart > 0 && minutesUntilEnd < RoomsStatus.get().MinutesBeforeOrange)) {
                            roomMovement.setBackgroundColor(Color.parseColor("#97CA60"));
                            meetingTitle.setText(Translator.GetTranslation("Available"));
                            statusText.setText(Translator.GetTranslation("available for") + "\n" + (-minutesUntilStart)/60 + "h" + (-minutesUntilStart)%60 + " " + Translator.GetTranslation("min"));
                        } else {
                            // The row is orange when the meeting starts within MinutesBeforeOrange
                            // minutes. Only the minutes part of the wait is shown.
                            roomMovement.setBackgroundColor(Color.parseColor("#FFCA45"));
                            statusText.setText(Translator.GetTranslation("starts") + "\n" + Translator.GetTranslation("in") + " " +
                                    (-minutesUntilStart)%60 + " " + Translator.GetTranslation("min"));

                            // In this state the capacity pair is replaced by the organizer pair at
                            // the same positions.
                            roomMovement.removeView(participantIcon2);
                            roomMovement.removeView(metListingCapacityText);
                            roomMovement.addView(participantIcon);
                            roomMovement.addView(meetingOrganizerFirstText);

                            try {
                                int minutesUntilStart2 = Math.round((new Date().getTime() - meetingStart2Time.getTime()) / 1000 / 60);

                                if (minutesUntilStart > 0 && minutesUntilEnd < RoomsStatus.get().MinutesBeforeOrange && minutesUntilStart2 - minutesUntilEnd  < RoomsStatus.get().MinutesBeforeOrange) {
                                    roomMovement.setBackgroundColor(Color.parseColor("#A0A0A0"));
                                    statusText.setText(Translator.GetTranslation("available") + "\n" + Translator.GetTranslation("in") + " " + ((-minutesUntilEnd)/60) + "h" + (-((minutesUntilEnd)%60)) + " " + Translator.GetTranslation("min"));
                                }

                            } catch (Exception ex) {}
                        }
                    }
                    else {
                        // This branch is reached when the first start or end time is missing or
                        // unparsable, and the row shows the room free for the whole day.
                        roomMovement.setBackgroundColor(Color.parseColor("#97CA60"));
                        statusText.setText(Translator.GetTranslation("Available") + "\n" +  Translator.GetTranslation("entire day"));
                        meetingTitle.setText(Translator.GetTranslation("Available"));
                    }

                    roomLayout.addView(roomMovement);
                    rl.addView(roomLayout);
                }
            }
        }
        else if (element.ListType == 1) {

            // In grid mode each square cell is avatarSize wide plus a gutter on each side. With
            // both scale factors at 1 and a 1920x1080 element, currentStep is 480, giving 4
            // columns, 2 rows and 8 cells. rowCount here is still the list-mode row count and
            // feeds only locationIsOpen and the availableinminutes step size.
            int rowCount = (int) Math.floor(element.Height / 195.0);
            int gutter = Math.round(10.0f * Presentation.get().ScaleFactorY);
            int avatarSize = Math.round(460.0f * Presentation.get().ScaleFactorX);
            int finalWidth = Math.round((float) element.Width * Presentation.get().ScaleFactorX);
            int currentStep = avatarSize + gutter + gutter;
            int maxColumns = (int) Math.floor(finalWidth / currentStep);
            int maxRows = (int) Math.floor(Math.round(element.Height * Presentation.get().ScaleFactorY) / currentStep);
            int currentRow = 0;
            int currentColumn = 0;
            for (int i=0; i < (maxColumns * maxRows); i++) {
                Element rsMrName = new Element();
                rsMrName.DataScroll = true;
                rsMrName.DataCol = "name";
                rsMrName.DataRow = i+1;
                rsMrName.DataSrcId = 999999999;
                // DataStepSize is the number of grid cells, so every lookup for index i+1 treats
                // the whole grid as one step.
                rsMrName.DataStepSize = maxColumns * maxRows;
                rsMrName.ScrollDataWithPage = true;
                rsMrName.Name = "RsMrName" + String.valueOf(i);
                String roomName = Datasource.GetDatasourceValue(rsMrName);

                boolean departmentOpen = locationIsOpen(i, rowCount);

                Element rsMrCapacity = new Element();
                rsMrCapacity.DataScroll = true;
                rsMrCapacity.DataCol = "capacity";
                rsMrCapacity.DataRow = i+1;
                rsMrCapacity.DataSrcId = 999999999;
                rsMrCapacity.DataStepSize = maxColumns * maxRows;
                rsMrCapacity.ScrollDataWithPage = true;
                rsMrCapacity.Name = "RsMrCapacity" + String.valueOf(i);
                String capacity = Datasource.GetDatasourceValue(rsMrCapacity);

                Element rsMrAvailableInMinutes = new Element();
                rsMrAvailableInMinutes.DataScroll = true;
                rsMrAvailableInMinutes.DataCol = "availableinminutes";
                rsMrAvailableInMinutes.DataRow = i+1;
                rsMrAvailableInMinutes.DataSrcId = 999999999;
                rsMrAvailableInMinutes.DataStepSize = rowCount;
                rsMrAvailableInMinutes.ScrollDataWithPage = true;
                rsMrAvailableInMinutes.Name = "RsMrAvailableIn" + String.valueOf(i);
                String availableInMinutes = Datasource.GetDatasourceValue(rsMrAvailableInMinutes);

                Element rsMrAllowedCheckinTime = new Element();
                rsMrAllowedCheckinTime.DataScroll = true;
                rsMrAllowedCheckinTime.DataCol = "allowedCheckinTime";
                rsMrAllowedCheckinTime.DataRow = i+1;
                rsMrAllowedCheckinTime.DataSrcId = 999999999;
                rsMrAllowedCheckinTime.DataStepSize = maxColumns * maxRows;
                rsMrAllowedCheckinTime.ScrollDataWithPage = true;
                // One Element serves two lookups: it reads allowedCheckinTime, then its DataCol is
                // switched to autoCancelTime and it is read again. Empty values become 0, and
                // anything else must be integer text.
                rsMrAllowedCheckinTime.Name = "dummy";
                String allowedCheckinTime = Datasource.GetDatasourceValue(rsMrAllowedCheckinTime);
                int allowedCheckinTimeInt = 0;
                if(!allowedCheckinTime.equals("")) {
                    allowedCheckinTimeInt = Integer.parseInt(allowedCheckinTime);
                }
                rsMrAllowedCheckinTime.DataCol = "autoCancelTime";
                String autoCancelTime = Datasource.GetDatasourceValue(rsMrAllowedCheckinTime);
                int autoCancelTimeInt = 0;
                if(!autoCancelTime.equals("")) {
                    autoCancelTimeInt = Integer.parseInt(autoCancelTime);
                }

                Element rsMrImageUrl = new Element();
                rsMrImageUrl.DataScroll = true;
                rsMrImageUrl.DataCol = "imageurl";
                rsMrImageUrl.DataRow = i+1;
                rsMrImageUrl.DataSrcId = 999999999;
                rsMrImageUrl.DataStepSize = maxColumns * maxRows;
                rsMrImageUrl.ScrollDataWithPage = true;
                rsMrImageUrl.Name = "RsMrImage" + String.valueOf(i);
                String roomImageUrl = Datasource.GetDatasourceValue(rsMrImageUrl);

                Element rsMeetingSubject1 = new Element();
                rsMeetingSubject1.DataScroll = true;
                rsMeetingSubject1.DataCol = "subject1";
                rsMeetingSubject1.DataRow = i+1;
                rsMeetingSubject1.DataSrcId = 999999999;
                rsMeetingSubject1.DataStepSize = maxColumns * maxRows;
                rsMeetingSubject1.ScrollDataWithPage = true;
                rsMeetingSubject1.Name = "RsMeetingSubject" + String.valueOf(i) + "_1";
                String meetingSubject1 = Datasource.GetDatasourceValue(rsMeetingSubject1);

                Element rsMeetingOrganizer1 = new Element();
                rsMeetingOrganizer1.DataScroll = true;
                rsMeetingOrganizer1.DataCol = "organizer1";
                rsMeetingOrganizer1.DataRow = i+1;
                rsMeetingOrganizer1.DataSrcId = 999999999;
                rsMeetingOrganizer1.DataStepSize = maxColumns * maxRows;
                rsMeetingOrganizer1.ScrollDataWithPage = true;
                rsMeetingOrganizer1.Name = "RsMeetingOrganizer" + String.valueOf(i) + "_1";
                String meetingOrganizer1 = Datasource.GetDatasourceValue(rsMeetingOrganizer1);

                Element rsMeetingStart1 = new Element();
                rsMeetingStart1.DataScroll = true;
                rsMeetingStart1.DataCol = "start1";
                rsMeetingStart1.DataRow = i+1;
                rsMeetingStart1.DataSrcId = 999999999;
                rsMeetingStart1.DataStepSize = maxColumns * maxRows;
                rsMeetingStart1.ScrollDataWithPage = true;
                rsMeetingStart1.Name = "RsMeetingStart" + String.valueOf(i) + "_1";
                String meetingStart1 = Datasource.GetDatasourceValue(rsMeetingStart1);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
                Date meetingStart1Time = null;
                try{
                    meetingStart1Time = simpleDateFormat.parse(meetingStart1);
                    Date meetingStart1NewDate = new Date();
                    meetingStart1NewDate.setSeconds(0);
                    meetingStart1NewDate.setHours(meetingStart1Time.getHours());
                    meetingStart1NewDate.setMinutes(meetingStart1Time.getMinutes());
                    dateFormat.format(meetingStart1Time);
                    meetingStart1Time = meetingStart1NewDate;
                } catch(ParseException ex) {}

                Element rsMeetingStarted1 = new Element();
                rsMeetingStarted1.DataScroll = true;
                rsMeetingStarted1.DataCol = "started1";
                rsMeetingStarted1.DataRow = i+1;
                rsMeetingStarted1.DataSrcId = 999999999;
                rsMeetingStarted1.DataStepSize = maxColumns * maxRows;
                rsMeetingStarted1.ScrollDataWithPage = true;
                rsMeetingStarted1.Name = "RsMeetingStarted" + String.valueOf(i) + "_1";
                String meetingStarted1 = Datasource.GetDatasourceValue(rsMeetingStarted1);

                Element rsMeetingEnd1 = new Element();
                rsMeetingEnd1.DataScroll = true;
                rsMeetingEnd1.DataCol = "end1";
                rsMeetingEnd1.DataRow = i+1;
                rsMeetingEnd1.DataSrcId = 999999999;
                rsMeetingEnd1.DataStepSize = maxColumns * maxRows;
                rsMeetingEnd1.ScrollDataWithPage = true;
                rsMeetingEnd1.Name = "RsMeetingEnd" + String.valueOf(i) + "_1";
                String meetingEnd1 = Datasource.GetDatasourceValue(rsMeetingEnd1);
                Date meetingEnd1Time = null;
                try{
                    // As in list mode, this end, the second start and the second end are set to
                    // null when parsing fails. The null checks below then decide between a booked
                    // room and a free day.
                    meetingEnd1Time = new Date();
                    meetingEnd1Time.setSeconds(0);
                    Date meetingEnd1Date = simpleDateFormat.parse(meetingEnd1);
                    meetingEnd1Time.setHours(meetingEnd1Date.getHours());
                    meetingEnd1Time.setMinutes(meetingEnd1Date.getMinutes());
                    dateFormat.format(meetingEnd1Date);
                } catch(ParseException ex) {
                    meetingEnd1Time = null;
                }

                Element rsMeetingSubject2 = new Element();
                rsMeetingSubject2.DataScroll = true;
                rsMeetingSubject2.DataCol = "subject2";
                rsMeetingSubject2.DataRow = i+1;
                rsMeetingSubject2.DataSrcId = 999999999;
                rsMeetingSubject2.DataStepSize = maxColumns * maxRows;
                rsMeetingSubject2.ScrollDataWithPage = true;
                rsMeetingSubject2.Name = "RsMeetingSubject" + String.valueOf(i) + "_2";
                String meetingSubject2 = Datasource.GetDatasourceValue(rsMeetingSubject2);

                Element rsMeetingStart2 = new Element();
                rsMeetingStart2.DataScroll = true;
                rsMeetingStart2.DataCol = "start2";
                rsMeetingStart2.DataRow = i+1;
                rsMeetingStart2.DataSrcId = 999999999;
                rsMeetingStart2.DataStepSize = maxColumns * maxRows;
                rsMeetingStart2.ScrollDataWithPage = true;
                rsMeetingStart2.Name = "RsMeetingStart" + String.valueOf(i) + "_2";
                String meetingStart2 = Datasource.GetDatasourceValue(rsMeetingStart2);
                Date meetingStart2Time = null;
                try{
                    meetingStart2Time = new Date();
                    meetingStart2Time.setSeconds(0);
                    Date meetingStart2Date = simpleDateFormat.parse(meetingStart2);
                    meetingStart2Time.setHours(meetingStart2Date.getHours());
                    meetingStart2Time.setMinutes(meetingStart2Date.getMinutes());
                    dateFormat.format(meetingStart2Date);
                } catch(ParseException ex) {
                    meetingStart2Time = null;
                }

                Element rsMeetingEnd2 = new Element();
                rsMeetingEnd2.DataScroll = true;
                rsMeetingEnd2.DataCol = "end2";
                rsMeetingEnd2.DataRow = i+1;
                rsMeetingEnd2.DataSrcId = 999999999;
                rsMeetingEnd2.DataStepSize = maxColumns * maxRows;
                rsMeetingEnd2.ScrollDataWithPage = true;
                rsMeetingEnd2.Name = "RsMeetingEnd" + String.valueOf(i) + "_2";
                String meetingEnd2 = Datasource.GetDatasourceValue(rsMeetingEnd2);
                Date meetingEnd2Time = null;
                try{
                    meetingEnd2Time = new Date();
                    meetingEnd2Time.setSeconds(0);
                    Date meetingEnd2Date = simpleDateFormat.parse(meetingEnd2);
                    meetingEnd2Time.setHours(meetingEnd2Date.getHours());
                    meetingEnd2Time.setMinutes(meetingEnd2Date.getMinutes());
                    dateFormat.format(meetingEnd2Date);
                } catch(ParseException ex) {
                    meetingEnd2Time = null;
                }

                if(!roomName.isEmpty()) {

                    // Wrapping happens when the next named room is placed, so a full last row does
                    // not start an empty one.
                    if (currentColumn == maxColumns) {
                        currentRow++;
                        currentColumn = 0;
                    }
                    // This simplifies to gutter + currentColumn * currentStep. Column 2, with
                    // gutter 10 and avatarSize 460, starts at 10 + 2*480 = 970. margin_top follows
                    // the same rule by row.
                    int margin_left = ((currentColumn+1) * gutter) + (currentColumn * avatarSize) + (currentColumn > 0 ? (currentColumn * gutter) : 0);
                    int margin_top = ((currentRow+1) * gutter) + (currentRow * avatarSize) + (currentRow > 0 ? (currentRow * gutter) : 0);

                    RelativeLayout roomLayout = new RelativeLayout(context);
                    RelativeLayout.LayoutParams roomLayoutParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
                    roomLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    roomLayoutParams.setMargins(margin_left, margin_top, 0, 0);
                    roomLayout.setLayoutParams(roomLayoutParams);

                    // ROOM IMAGE
                    ImageView roomImage = new ImageView(context);
                    roomImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    RelativeLayout.LayoutParams roomImageParams = new RelativeLayout.LayoutParams(avatarSize, avatarSize);
                    roomImageParams.setMargins(0, 0, 0, 0);
                    roomImage.setLayoutParams(roomImageParams);
                    if(roomImageUrl.isEmpty()) {
                        roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                    } else {
                        String[] imageUrlArray = roomImageUrl.split("/");
                        String extension = roomImageUrl.substring(roomImageUrl.lastIndexOf("."));
                        String filename = String.valueOf(roomImageUrl.hashCode()) + extension;
                        DownloadFileParams downloadFileParams = new DownloadFileParams(roomImageUrl,
                                "files/tmp/" + filename, false, "", roomImage);
                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                        }catch(RejectedExecutionException ex) {}
                        // check if image exists
                        File imgFile = new  File(FileManager.getFilePath() + "/files/tmp/" + filename);
                        if (imgFile.exists()) {
                            FileInputStream fis = null;
                            try {
                                fis = new FileInputStream(imgFile.getAbsolutePath());
                                Bitmap myBitmap = BitmapFactory.decodeStream(fis);
                                fis.close();
                                roomImage.setImageBitmap(myBitmap);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                            } catch (IOException e) {
                                e.printStackTrace();
                                roomImage.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.meetingroom));
                            }
                        }
                    }
                    roomLayout.addView(roomImage);

                    LinearLayout infoLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(avatarSize, 230);
                    infoLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    infoLayoutParams.setMargins(0, 0, 0, 0);
                    infoLayout.setLayoutParams(infoLayoutParams);

                    LinearLayout imageLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(avatarSize, 134 );
                    imageLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    imageLayoutParams.setMargins(0, 50, 0, 0);
                    imageLayout.setLayoutParams(imageLayoutParams);

                    LinearLayout statusLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams statusLayoutParams = new LinearLayout.LayoutParams(avatarSize, 30 );
                    statusLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    statusLayoutParams.setMargins(0, 199, 0, 0);
                    statusLayout.setLayoutParams(statusLayoutParams);

                    LinearLayout bottomLayout = new LinearLayout(context);
                    LinearLayout.LayoutParams bottomLayoutParams = new LinearLayout.LayoutParams(avatarSize, avatarSize );
                    bottomLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    // The inner offsets 50, 199 and 415 are fixed pixels, while the cell size
                    // itself is scaled.
                    bottomLayoutParams.setMargins(0, 415, 0, 0);
                    bottomLayout.setLayoutParams(bottomLayoutParams);

                    // INFO LAYOUT
                    ImageView locationMarker = new ImageView(context);
                    locationMarker.setScaleType(ImageView.ScaleType.FIT_XY);
                    RelativeLayout.LayoutParams roomNameImageParams = new RelativeLayout.LayoutParams(19, 25);
                    roomNameImageParams.setMargins(0, 5, 10, 0);
                    locationMarker.setLayoutParams(roomNameImageParams);
                    locationMarker.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.location_marker));
                    infoLayout.addView(locationMarker);

                    TextView roomNameLabel = new TextView(context);
                    roomNameLabel.setY(10);
                    roomNameLabel.setTextSize(8);
                    roomNameLabel.setTextColor(Color.WHITE);
                    roomNameLabel.setText(roomName);
                    infoLayout.addView(roomNameLabel);

                    // IMAGE LAYOUT
                    ImageView availabilityIcon = new ImageView(context);
                    availabilityIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams availabilityIconParams = new LinearLayout.LayoutParams(260, 134);
                    availabilityIconParams.setMargins(0, 0, 0, 0);
                    availabilityIcon.setLayoutParams(availabilityIconParams);
                    imageLayout.addView(availabilityIcon);

                    // STATUS LAYOUT
                    ImageView statusIcon = new ImageView(context);
                    statusIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams statusIconParams = new LinearLayout.LayoutParams(19, 19);
                    statusIconParams.setMargins(0, 0, 10, 0);
                    statusIcon.setLayoutParams(statusIconParams);

                    TextView statusLabel = new TextView(context);
                    statusLabel.setTextSize(8);
                    statusLabel.setTextColor(Color.WHITE);

                    // BOTTOM LAYOUT
                    TextView meetingSubjectLabel = new TextView(context);
                    RelativeLayout.LayoutParams meetingSubjectLabelParams = new RelativeLayout.LayoutParams(avatarSize - 20, 80);
                    meetingSubjectLabelParams.setMargins(10, 95, 0, 0);
                    meetingSubjectLabel.setTextSize(15);
                    meetingSubjectLabel.setLayoutParams(meetingSubjectLabelParams);
                    meetingSubjectLabel.setTextColor(Color.WHITE);
                    meetingSubjectLabel.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    meetingSubjectLabel.setText(meetingSubject1);

                    TextView meetingOrganizer1Label = new TextView(context);
                    RelativeLayout.LayoutParams meetingOrganizer1LabelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 31);
                    meetingOrganizer1LabelParams.setMargins(5, 0, 15, 0);
                    meetingOrganizer1Label.setTextSize(8);
                    meetingOrganizer1Label.setLayoutParams(meetingOrganizer1LabelParams);
                    meetingOrganizer1Label.setTextColor(Color.WHITE);
                    meetingOrganizer1Label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    meetingOrganizer1Label.setText(meetingOrganizer1);

                    ImageView meetingOrganizer1Icon = new ImageView(context);
                    meetingOrganizer1Icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams meetingOrganizer1IconParams = new LinearLayout.LayoutParams(13, 17);
                    meetingOrganizer1IconParams.setMargins(15, 5, 0, 0);
                    meetingOrganizer1Icon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.participant_icon));
                    meetingOrganizer1Icon.setLayoutParams(meetingOrganizer1IconParams);

                    ImageView clockIcon = new ImageView(context);
                    clockIcon.setScaleType(ImageView.ScaleType.FIT_XY);
                    LinearLayout.LayoutParams clockIconParams = new LinearLayout.LayoutParams(17, 17);
                    clockIconParams.setMargins(10, 5, 0, 0);
                    clockIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.clock_icon));
                    clockIcon.setLayoutParams(clockIconParams);

                    LinearLayout listingTimeContainer = new LinearLayout(context);
                    listingTimeContainer.setOrientation(LinearLayout.HORIZONTAL);
                    listingTimeContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    // The background drawable is replaced in each state branch below. So
                    // setAlpha(128), about half opacity, is repeated after every replacement,
                    // because alpha set on an earlier drawable does not carry over.
                    listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#a0a0a0"), 50));
                    listingTimeContainer.getBackground().setAlpha(128);

                    TextView meetingListingTextView = new TextView(context);
                    RelativeLayout.LayoutParams meetingListingTextViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 31);
                    meetingListingTextViewParams.setMargins(5, 0, 5, 0);
                    meetingListingTextView.setTextSize(8);
                    meetingListingTextView.setLayoutParams(meetingListingTextViewParams);
                    meetingListingTextView.setTextColor(Color.WHITE);
                    meetingListingTextView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    TextView metListingCapacityText = new TextView(context);
                    RelativeLayout.LayoutParams metListingCapacityTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 31);
                    metListingCapacityTextParams.setMargins(5, 0, 15, 0);
                    metListingCapacityText.setTextSize(8);
                    metListingCapacityText.setLayoutParams(metListingCapacityTextParams);
                    metListingCapacityText.setTextColor(Color.WHITE);
                    metListingCapacityText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    statusLayout.addView(statusIcon);
                    statusLayout.addView(statusLabel);

                    roomLayout.addView(infoLayout);
                    roomLayout.addView(imageLayout);
                    roomLayout.addView(statusLayout);
                    roomLayout.addView(bottomLayout);

                    if(!departmentOpen) {
                        infoLayout.setBackgroundColor(Color.parseColor("#a0a0a0"));
                        listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#a0a0a0"), 50));
                        listingTimeContainer.getBackground().setAlpha(128);
                        meetingSubjectLabel.setText(Translator.GetTranslation("This location is closed"));
                        roomLayout.addView(meetingSubjectLabel);
                    }
                    else if(meetingStart1Time != null && meetingEnd1Time != null)
                    {
                        // Here the minute differences round up. Thirty seconds past the start
                        // gives 1, and 29.5 minutes before it gives -29.
                        int minutesUntilStart = (int) Math.ceil((new Date().getTime() - meetingStart1Time.getTime()) / 1000.0 / 60.0);
                        int minutesUntilEnd = (int) Math.ceil((new Date().getTime() - meetingEnd1Time.getTime()) / 1000.0 / 60.0);

                        // a second meeting starting within five minutes extends the occupied period
                        if (meetingStart2Time != null && meetingEnd2Time != null && meetingStart2Time.getTime() - meetingEnd1Time.getTime() < 300000L) {
                            minutesUntilEnd = (int) Math.ceil((new Date().getTime() - meetingEnd2Time.getTime()) / 1000.0 / 60.0);
                        }
                        if(!availableInMinutes.isEmpty()) {
                            minutesUntilEnd = -Integer.parseInt(availableInMinutes);
                        }

                        // Exactly at the start minute, minutesUntilStart is 0, and that counts as
                        // started.
                        boolean meetingNotStarted = minutesUntilStart < 0;
                        Meetings.meetingDataObject meetingData = new Meetings.meetingDataObject();
                        meetingData.organizer = meetingOrganizer1;
                        // The raw start text from the datasource is passed here, not the
                        // device-formatted time.
                        meetingData.starttime = meetingStart1;
                        // "true" in any letter case marks the meeting as started. Any other text,
                        // including empty, means it has not started.
                        meetingData.started = meetingStarted1.toLowerCase().equals("true");
                        Meetings.RoomState roomState = Meetings.DetermineRoomState(meetingNotStarted, meetingData, allowedCheckinTimeInt, autoCancelTimeInt);

                        // Occupied rows are grey. They show the seats and the time until the room
                        // frees, taken from the end time after any second-meeting extension or
                        // availableinminutes override.
                        if (roomState == Meetings.RoomState.Occupied) {
                            infoLayout.setBackgroundColor(Color.parseColor("#a0a0a0"));
                            listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#a0a0a0"), 50));
                            listingTimeContainer.getBackground().setAlpha(128);
                            roomLayout.addView(meetingSubjectLabel);
                            int minutesUntilAvailable = -minutesUntilEnd;
                            metListingCapacityText.setText(Translator.GetTranslation("Available") + " " + Translator.GetTranslation("in")
                                    + " " + (minutesUntilAvailable / 60) + "h " + (minutesUntilAvailable % 60) + " " + Translator.GetTranslation("min"));
                            meetingListingTextView.setText(capacity + " " + Translator.GetTranslation("seats"));
                            bottomLayout.addView(listingTimeContainer);
                            listingTimeContainer.addView(meetingOrganizer1Icon);
                            listingTimeContainer.addView(meetingListingTextView);
                            listingTimeContainer.addView(clockIcon);
                            listingTimeContainer.addView(metListingCapacityText);
                        } else if (roomState == Meetings.RoomState.Checkin) {
                            infoLayout.setBackgroundColor(Color.parseColor("#FFCA45"));
                            listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#FFCA45"), 50));
                            listingTimeContainer.getBackground().setAlpha(128);
                            statusIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.clock_icon));
                            roomLayout.addView(meetingSubjectLabel);
                            statusLabel.setText(Translator.GetTranslation("meeting") + " "
                                    + Translator.GetTranslation("starts") + " " + Translator.GetTranslation("in") + " "
                                    + ((-minutesUntilStart) % 60) + " " + Translator.GetTranslation("min"));
                            bottomLayout.addView(listingTimeContainer);
                            listingTimeContainer.addView(meetingOrganizer1Icon);
                            listingTimeContainer.addView(meetingOrganizer1Label);
                            listingTimeContainer.addView(meetingListingTextView);
                        } else {
                            infoLayout.setBackgroundColor(Color.parseColor("#97CA60"));
                            listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#97CA60"), 50));
                            listingTimeContainer.getBackground().setAlpha(128);
                            availabilityIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.availabecircle));
                            int minutesAvailable = -minutesUntilStart;
                            metListingCapacityText.setText(Translator.GetTranslation("available for") + " " + (minutesAvailable / 60) + "h" + (minutesAvailable % 60) + " "
                                    + Translator.GetTranslation("min"));
                            meetingListingTextView.setText(capacity + " " + Translator.GetTranslation("seats"));
                            bottomLayout.addView(listingTimeContainer);
                            listingTimeContainer.addView(meetingOrganizer1Icon);
                            listingTimeContainer.addView(meetingListingTextView);
                            listingTimeContainer.addView(clockIcon);
                            listingTimeContainer.addView(metListingCapacityText);
                        }
                    }
                    else {
                        //Not booked
                        infoLayout.setBackgroundColor(Color.parseColor("#97CA60"));
                        listingTimeContainer.setBackground(new RoundedRectangle().draw(Color.parseColor("#97CA60"), 50));
                        listingTimeContainer.getBackground().setAlpha(128);
                        availabilityIcon.setImageDrawable(context.getDrawable(com.galletor.galletor.R.drawable.availabecircle));
                        statusLabel.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                        meetingListingTextView.setText(capacity + " " + Translator.GetTranslation("seats"));
                        metListingCapacityText.setText(Translator.GetTranslation("available") + " "
                                + Translator.GetTranslation("entire day"));
                        bottomLayout.addView(listingTimeContainer);
                        listingTimeContainer.addView(meetingOrganizer1Icon);
                        listingTimeContainer.addView(meetingListingTextView);
                        listingTimeContainer.addView(clockIcon);
                        listingTimeContainer.addView(metListingCapacityText);
                    }

                    rl.addView(roomLayout);
                }

                // The column advances for every index, including rooms with an empty name.
                currentColumn++;
            }
        }

        // The local rl declared above shadows the field. this.rl is the page captured when this
        // object was built, so the whole rooms container is attached to that page even if another
        // page is shown by now.
        this.rl.addView(rl);
    }
}
