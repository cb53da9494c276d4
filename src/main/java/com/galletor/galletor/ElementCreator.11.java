package com.galletor.galletor;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.roombookinginput.RoomBookingInput;
import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ElementCreator implements Player.EventListener {
    private Activity mainActivity;
    /**
     * Captured when this object is created, so it refers to the page shown at that moment.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    Context context;
    public static boolean findOtherRoomsIsOpen;


    /**
     * Builds the overlay listing other meeting rooms and adds it to rl. The calling thread waits
     * up to 20 s for the room list and then up to 2 s per room. Page rotation stays stopped until
     * the overlay is closed.
     */
    private void CreateFindOtherRoomsOverlay(Element el) {
        // OverlayWidth is a percentage. For example, 60 gives 0.6, and on a 1920 px screen w =
        // 1152.
        float fp = (float) (el.OverlayWidth * 0.01);   //Fraction of the screen width to use
        // Used directly as a pixel offset; it is not converted from dp.
        int dp = 27; //outer margin in dp
        Point p = getScreenScale(context);
        int vw = p.x; //viewport width
        int vh = p.y; //viewport height
        int w = (int) (vw * fp);
        int h = vh;
        // Width inside the left and right margins: 1152 - 2*27 = 1098.
        int ua = w - 2 * dp;

        int uh = h - 2 * dp;

        int x = 0;
        if (el.OverlayAlignment.equals("Center")) {
            // Centers the overlay: (1920 - 1152) / 2 = 384. Any alignment other than Center or
            // Right stays at x = 0.
            x = (int) ((p.x - w) / 2);
        } else if (el.OverlayAlignment.equals("Right")) {
            x = (int) (p.x - w);
        }
        // Puts the 80 px close button against the inner right margin: 27 + 1098 - 80 = 1045.
        int closeX = dp + ua - 80;
        int closeY = dp;
        // The list starts one sixth down and leaves a quarter at the bottom. With uh = 1026:
        // scrollY = 171, scrollH = 1026 - 171 - 256 = 599.
        int scrollY = uh / 6;
        int scrollH = uh - scrollY - uh / 4;

        //Pause showing page
        Timers.StopShowPageTimer();

        //Create background of Find otherRooms
        final RelativeLayout findRoomBg = new RelativeLayout(context);
        RelativeLayout.LayoutParams findRoomBgParams = new RelativeLayout.LayoutParams(w, h);
        findRoomBg.setTranslationX(x);
        findRoomBg.setLayoutParams(findRoomBgParams);
        // Z values order the layers: background 12000, list 12002, close button 12003.
        findRoomBg.setTranslationZ(12000);

        //If there's an image for the background
        if (!el.OverlayBgImage.isEmpty()) {
            // Load the image just like at other elements
            String url = GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(el.OverlayBgImage);
            DownloadFileParams params = new DownloadFileParams(url, "files/" + el.OverlayBgImage, false, "", findRoomBg);
            // Start downloading the background image
            try {
                // Downloads in the background. A rejected task is ignored, so the overlay still
                // builds from a cached file or the color.
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (RejectedExecutionException e) {
            }
            // Check here if the file is already available locally
            File file = new File(FileManager.getFilePath() + "/files/" + el.OverlayBgImage);
            // Only a file already on disk is used now; the download just started will not have
            // finished yet.
            if (file.exists()) {
                try {
                    // Create a bitmap and use it as background
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    Drawable d = new BitmapDrawable(bitmap);
                    findRoomBg.setBackground(d);
                } catch (Exception e) {
                    Log.e("TEOSLOGGING", "Error placing product image:" + e.getMessage());
                }
            } else {
                //If no file is found, set the background to the set color
                try {
                    // Falls back to a semi-transparent black when the color string cannot be
                    // parsed.
                    findRoomBg.setBackgroundColor(Color.parseColor(el.OverlayBgColor));
                } catch (Exception e) {
                    //Fallback to black transparant when color code is invalid
                    findRoomBg.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
                }
            }
        } else {
            //If no image, set the background to the set color
            findRoomBg.setBackgroundColor(Color.parseColor(el.OverlayBgColor));
        }
        //Set transparency
        findRoomBg.getBackground().setAlpha((int) (el.OverlayTransparency * 255.0));

        //Add close button
        int btnWidth = 80;
        ImageView CloseBtn = new ImageView(context);
        CloseBtn.setImageDrawable(context.getDrawable(R.drawable.button_close));
        CloseBtn.setBackground(context.getDrawable(R.drawable.ripple_rectangle));
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(btnWidth, btnWidth);
        closeParams.setMargins(closeX, closeY, 0, 0);
        CloseBtn.setLayoutParams(closeParams);
        CloseBtn.setPadding(25, 25, 25, 25);
        CloseBtn.setTranslationZ(12003);

        //Set autoclose after 30 seconds
        final Handler handlerTimingOut = new Handler();
        final Runnable runnableTimingOut = new Runnable(){
            public void run(){
                // Auto-close reuses the close button's handler so both paths tear down the same
                // way.
                CloseBtn.callOnClick();
            }
        };
        // The first auto-close is fixed at 30 s. After any touch, the delay becomes
        // CloseAfterInactivitySeconds (for example 45 gives 45000 ms).
        handlerTimingOut.postDelayed(runnableTimingOut, 30000);

        //Add onTouchEvent that resets the timer to close when the user has selected something
        findRoomBg.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Removing before re-posting keeps at most one pending auto-close.
                handlerTimingOut.removeCallbacks(runnableTimingOut);
                //CloseAfterInactivitySeconds has the unit seconds, the handler uses milliseconds
                handlerTimingOut.postDelayed(runnableTimingOut, (el.CloseAfterInactivitySeconds * 1000));
                // Consumes the touch so it does not reach the page underneath.
                return true;
            }
        });

        //Add onclick for close button
        CloseBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                findOtherRoomsIsOpen = false;
                // Check which view currently has focus, so we can hide the keyboard when one 'button' has focus.
                View vFocus = ((Activity) MainActivity.GetCtx()).getCurrentFocus();
                if (vFocus != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vFocus.getWindowToken(), 0);
                }
                Helper.SetActivityFullscreen(mainActivity);
                rl.removeView(findRoomBg);
                // Restarts the page display that was stopped when the overlay opened.
                PageCreator.ShowPage(context);
                // Cancels the pending auto-close so a manual close is not followed by a second
                // one.
                handlerTimingOut.removeCallbacks(runnableTimingOut);
            }
        });

        findRoomBg.addView(CloseBtn);
        String[] params = new String[1];
        params[0] = GlobalVars.GetUrl("designer") + "/pages/ajax/getothermeetingrooms.aspx?elid=" + el.TemplateRecordId + "&deviceid=" + com.galletor.galletor.models.Player.get().TeosDeviceId;

        Document xml = null;
        try {
            // Blocks for at most 20000 ms. On interruption, failure or timeout, xml stays null,
            // and the overlay shows only its background and close button.
            xml = new Meetings.GetOtherMeetingRooms(mainActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params).get(20000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        if (xml != null) {
            NodeList MeetingRooms = xml.getElementsByTagName("meetingroom");

            if (MeetingRooms != null) {
                //Make the rooms scrollable, so we need a ScrollView
                ScrollView sv = new ScrollView(context);
                sv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Forwards the event so the ScrollView still scrolls. Returning true stops
                        // further dispatch, and each touch restarts the inactivity timer.
                        view.onTouchEvent(motionEvent);

                        handlerTimingOut.removeCallbacks(runnableTimingOut);
                        handlerTimingOut.postDelayed(runnableTimingOut, (el.CloseAfterInactivitySeconds * 1000));

                        return true;
                    }
                });
                RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(ua, scrollH);
                scrollParams.setMargins(dp, scrollY, 0, 0);
                sv.setLayoutParams(scrollParams);
                sv.setTranslationZ(12002);
                //Inflate the .xml
                LayoutInflater inflater = mainActivity.getLayoutInflater();

                View LinFindRoom = inflater.inflate(R.layout.find_room, sv, false);
                RelativeLayout linearFindRoom = LinFindRoom.findViewById(R.id.FindRoom);

                RelativeLayout.LayoutParams linearFindRoomParams = new RelativeLayout.LayoutParams(ua, ViewGroup.LayoutParams.WRAP_CONTENT);
                linearFindRoomParams.setMargins(0, 0, 0, 0);
                linearFindRoom.setLayoutParams(linearFindRoomParams);

                TableLayout frt = LinFindRoom.findViewById(R.id.findRoomTable);

                //-----Set header first
                //Add to header
                LayoutInflater infaterHeaderRow = mainActivity.getLayoutInflater();
                View view = infaterHeaderRow.inflate(R.layout.find_room_header, frt, false);//find_room_header
                TableRow trh = view.findViewById(R.id.findRoomHeader);
                AppCompatTextView hRoomName = trh.findViewById(R.id.findRoomHeaderRoomName);
                hRoomName.setText(Translator.GetTranslation("Room"));
                AppCompatTextView hCapacity = trh.findViewById(R.id.findRoomHeaderCapacity);
                hCapacity.setText(Translator.GetTranslation("Capacity"));
                AppCompatTextView hFirstAvailability = trh.findViewById(R.id.findRoomHeaderFirstAvailability);
                hFirstAvailability.setText(Translator.GetTranslation("First availability"));
                AppCompatTextView hAvailableUntil = trh.findViewById(R.id.findRoomHeaderAvailableUntil);
                hAvailableUntil.setText(Translator.GetTranslation("Available until"));
                AppCompatTextView hStatus = trh.findViewById(R.id.findRoomHeaderStatus);
                hStatus.setText(Translator.GetTranslation("Status"));
                AppCompatTextView hTravelTime = trh.findViewById(R.id.findRoomHeaderTravelTime);
                AppCompatTextView hTravelDistance = trh.findViewById(R.id.findRoomHeaderTravelDistance);

                boolean hasTraveldistance = false;
                boolean hasTraveltime = false;
                //Check if there is a travel time or travel distance
                for (int j = 0; j < MeetingRooms.getLength(); j++) {
                    org.w3c.dom.Element MeetingRoom = (org.w3c.dom.Element) MeetingRooms.item(j);
                    // A room without a traveltime tag throws here, while a missing traveldistance
                    // just stays "0".
                    String traveltime = MeetingRoom.getElementsByTagName("traveltime").item(0).getTextContent();
                    String traveldistance = "0";
                    try {
                        traveldistance = MeetingRoom.getElementsByTagName("traveldistance").item(0).getTextContent();
                    } catch (Exception e) {

                    }
                    if (!traveltime.equals("0") && !traveltime.equals("")) {
                        hasTraveltime = true;
                    }
                    if (!traveldistance.equals("0") && !traveldistance.equals("")) {
                        hasTraveldistance = true;
                    }
                }

                //Correct header

                //First show distance
                if (hasTraveldistance) {
                    hTravelDistance.setText(Translator.GetTranslation("Distance"));
                    hTravelDistance.setVisibility(View.VISIBLE);
                    hTravelTime.setVisibility(View.GONE);
                } else //Else show traveltime
                if (hasTraveltime) {
                    hTravelTime.setText(Translator.GetTranslation("Travel time"));
                    hTravelDistance.setVisibility(View.GONE);
                    hTravelTime.setVisibility(View.VISIBLE);
                } else { //Else no time nor distance
                    hTravelTime.setVisibility(View.GONE);
                    hTravelDistance.setVisibility(View.GONE);
                }

                // Added before the rows so the header is the table's first row.
                frt.addView(trh);

                //Loop through all rows and insert
                for (int j = 0; j < MeetingRooms.getLength(); j++) {
                    LayoutInflater infater = mainActivity.getLayoutInflater();
                    View frtrv = infater.inflate(R.layout.find_room_row, frt, false);//find_room_row
                    TableRow tr = frtrv.findViewById(R.id.findRoomRow);

                    //Get all information from the xml
                    org.w3c.dom.Element MeetingRoom = (org.w3c.dom.Element) MeetingRooms.item(j);
                    final String aRoomName = MeetingRoom.getElementsByTagName("name").item(0).getTextContent();
                    final String traveltime = MeetingRoom.getElementsByTagName("traveltime").item(0).getTextContent();
                    String traveldistance = "0";
                    try {
                        traveldistance = MeetingRoom.getElementsByTagName("traveldistance").item(0).getTextContent();
                    } catch (Exception e) {

                    }
                    String capacity = MeetingRoom.getElementsByTagName("capacity").item(0).getTextContent();
                    final String datasource = MeetingRoom.getElementsByTagName("url").item(0).getTextContent();
                    final String datasourceId = ((org.w3c.dom.Element) MeetingRoom.getElementsByTagName("url").item(0)).getAttribute("id");

                    //Put all information in the tablerow
                    final AppCompatTextView cellRoomName = tr.findViewById(R.id.findRoomRoomName);
                    cellRoomName.setText(aRoomName);

                    final AppCompatTextView cellCapacity = tr.findViewById(R.id.findRoomCapacity);
                    cellCapacity.setText(capacity);

                    final AppCompatTextView cellFirstAvailable = tr.findViewById(R.id.findRoomFirstAvailability);
                    cellFirstAvailable.setText("");

                    final AppCompatTextView cellAvailableUntil = tr.findViewById(R.id.findRoomAvailableUntil);
                    cellAvailableUntil.setText("");

                    final RelativeLayout statusRl = tr.findViewById(R.id.findRoomStatus);
                    statusRl.setGravity(Gravity.TOP);

                    final AppCompatTextView cellTraveltime = tr.findViewById(R.id.findRoomTravelTime);
                    final AppCompatTextView cellTraveldistance = tr.findViewById(R.id.findRoomTravelDistance);
                    //Set correct
                    if (hasTraveldistance) {
                        // Distances are shown in metres and travel times in minutes.
                        cellTraveldistance.setText(traveldistance + " m");
                        cellTraveldistance.setVisibility(View.VISIBLE);
                        cellTraveltime.setVisibility(View.GONE);
                    } else if (hasTraveltime) {
                        cellTraveltime.setVisibility(View.VISIBLE);
                        cellTraveltime.setText(traveltime + " min.");
                        cellTraveldistance.setVisibility(View.GONE);
                    } else {
                        cellTraveltime.setVisibility(View.GONE);
                        cellTraveldistance.setVisibility(View.GONE);
                    }

                    //Add 'Book now' button
                    View BookButton = mainActivity.getLayoutInflater().inflate(R.layout.book_button, tr, false);
                    // INVISIBLE keeps the cell's space. The button is shown only once availability
                    // has loaded and the click listener is set, so a room whose lookup fails
                    // cannot be booked.
                    BookButton.setVisibility(View.INVISIBLE);
                    RelativeLayout bookRl = tr.findViewById(R.id.findRoomBookNow);
                    bookRl.addView(BookButton);

                    final Handler handler = new Handler();


                    // Posted to the current thread's looper, so each room's lookup runs after this
                    // method has returned. Each get() can hold that thread for up to 2 s, so 10
                    // slow rooms add up to about 20 s.
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                //Execute another webservice to get the availability of the room
                                Meetings.GetRoomAvailability availabilityWebService = new Meetings.GetRoomAvailability(mainActivity);
                                // Rewrites the room's meetings URL into its availability URL. A
                                // URL containing "/element/" gets "/availability.aspx"; otherwise
                                // "/element/" is inserted. The timezone is appended with "&", so
                                // datasource must already carry a query string.
                                String url = datasource.replace("/meetings.aspx", datasource.contains("/element/") ? "/availability.aspx" : "/element/availability.aspx");
                                url += "&timezone=" + URLEncoder.encode(Meetings.TeosRoomTimeZone);
                                Document availabilityXML = availabilityWebService.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get(2000, TimeUnit.MILLISECONDS);

                                try {
                                    //Fill in the start and endtime

                                    String startTime =  availabilityXML.getElementsByTagName("starttime").item(0).getTextContent();
                                    String endTime = availabilityXML.getElementsByTagName("endtime").item(0).getTextContent();
                                    String status =  availabilityXML.getElementsByTagName("statusnow").item(0).getTextContent();

                                    cellFirstAvailable.setText(startTime);
                                    cellAvailableUntil.setText(endTime);

                                    // Any status other than "occupied" shows green.
                                    if(status.equals("occupied"))
                                        statusRl.setBackground(context.getDrawable(R.drawable.status_red));
                                    else
                                        statusRl.setBackground(context.getDrawable(R.drawable.status_green));

                                    final Calendar calStartTime = Calendar.getInstance();
                                    try{
                                        // Only hours and minutes are parsed, so the date part
                                        // comes from the formatter's epoch default, not today. If
                                        // parsing fails, the calendar keeps the current time.
                                        calStartTime.setTime(new SimpleDateFormat("HH:mm").parse(startTime));
                                    }catch(Exception e){

                                    }

                                    //Add onCLickListener
                                    // the book button
                                    BookButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Closes this overlay before opening the booking
                                            // input, so only one overlay is on screen.
                                            handlerTimingOut.removeCallbacks(runnableTimingOut);
                                            CloseBtn.callOnClick();

                                            // No duration is preselected (timeBlocks 0).
                                            CreateRoomBookingInput(aRoomName, datasourceId, Meetings.UserName, false, calStartTime, 0);
                                        }
                                    });

                                    BookButton.setVisibility(View.VISIBLE);

                                } catch (Exception e) {
                                    //No starttime/endtime in the xml, leave the cells empty
                                }
                            } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    //Add to table
                    frt.addView(tr);

                }

                sv.addView(linearFindRoom);

                //Add scrollview with all meetingrooms to findRoomBg
                findRoomBg.addView(sv);
            }
        }

        //Add the background to the page
        rl.addView(findRoomBg);
        // Set only after the overlay is attached; the close handler resets it.
        findOtherRoomsIsOpen = true;
    }


    /**
     * Besides reporting whether a FindOtherRoomsBg is on the current page, this makes every such
     * view visible.
     */
    public static boolean hasBackgroundColor(){
        boolean hasBackground = false;
        for (int i = 0; i < PageCreator.get().CurrentShownPage.getChildCount(); i++) {
            View view = PageCreator.get().CurrentShownPage.getChildAt(i);
            if( view instanceof FindOtherRoomsBg){
                ((FindOtherRoomsBg) view).setVisibility(View.VISIBLE);
                hasBackground = true;
            }
        }
        return hasBackground;
    }

    /**
     * Opens the booking input for one room. Product and incident overlays are removed first so
     * they cannot stack with it.
     */
    public void CreateRoomBookingInput(String roomName, String webserviceURL, String userName, boolean isDynamic, Calendar calendar, int timeBlocks){

        RelativeLayout productOverlay = ((MainActivity) MainActivity.GetCtx()).findViewById(R.id.ProductOverlay);
        if(productOverlay != null){
            productOverlay.removeAllViews();
            FrameLayout parentPO = (FrameLayout)productOverlay.getParent();
            parentPO.removeView(productOverlay);
        }
        RelativeLayout incidentOverlay = ((MainActivity) MainActivity.GetCtx()).findViewById(R.id.IncidentOverlay);
        if(incidentOverlay != null){
            incidentOverlay.removeAllViews();
            FrameLayout parentIO = (FrameLayout)incidentOverlay.getParent();
            parentIO.removeView(incidentOverlay);
        }
        PageCreator.get().MeetingRoomOverlayIsShown = true;

        hasBackgroundColor();

        //Pause showing page
        Timers.StopShowPageTimer();

        PageCreator.get().TimeLinePausedShowingPage = false;

        // A null start time reuses the selection of an already open booking input, and a null with
        // nothing open falls back to now.
        if (calendar == null && RoomBookingInput.isOpen()) {
            calendar = RoomBookingInput.getSelectedStartTime();
            timeBlocks = RoomBookingInput.getSelectedMaxMinutes();
        }
        if(calendar == null){
            calendar = Calendar.getInstance();
        }
        // Attached to the parent of rl, not to the page itself.
        RoomBookingInput meetingInputOverlay = new RoomBookingInput((Activity) mainActivity, (RelativeLayout) rl.getParent());
        meetingInputOverlay.create(roomName, webserviceURL, userName, isDynamic, calendar, timeBlocks);

    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if(error.type == ExoPlaybackException.TYPE_RENDERER) {
            error.getRendererException();
        }
        Log.e("TEOSLOGGING", "Error playing videofile: " + error.getMessage());
    }


    //#region REMOTE CONTROL
    private class SpinnerListener implements AdapterView.OnItemSelectedListener, View.OnTouchListener{
        private Element element;
        /**
         * onItemSelected also fires when the spinner is set up. Only a selection preceded by a
         * touch sends a command.
         */
        private boolean interactedByUser = false;

        public SpinnerListener(Element e)
        {
            element = e; 
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            interactedByUser = true;
            Helper.SetActivityFullscreen((Activity) mainActivity);
            // Returning false lets the spinner handle the touch and open normally.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            if (interactedByUser) {
                interactedByUser = false;
                Log.d("TEOSLOGGING", "Remote control button pushed: " + element.ButtonCommand);
                // The command is the shown text without spaces, in lower case. For example,
                // "Volume Up" becomes "volumeup".
                String command = ((TextView) view).getText().toString().replace(" ", "").toLowerCase();

                Helper.SetActivityFullscreen((Activity) mainActivity);
                RemoteControl.ExecuteCommand re = new RemoteControl.ExecuteCommand(context, command);
                re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }
    //#endregion
}
