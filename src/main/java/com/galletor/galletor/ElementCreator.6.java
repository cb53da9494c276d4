package com.galletor.galletor;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.models.MeetingRoomSolution;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import org.w3c.dom.Document;

public class ElementCreator implements Player.EventListener {
    private Activity mainActivity;
    private int elementId = 0;

    Context context;

    /**
     * This is read once, when the object is built. Elements are added to whichever page was
     * current at that moment, even if PageCreator switches pages later.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;


    private void placeMeetingRoomElement(Element element, PlaylistElement playlistElement) {
        // Every element defaults to the first room; only the second half of a dual-room screen
        // switches it.
        element.DataSrcId = MeetingRoomSolution.get().MeetingRoomDatasourceId1;
        element.MeetingroomDatasource = MeetingRoomSolution.get().MeetingRoomDatasourceId1;
        boolean isPrimaryRoom = true;

        if (MeetingRoomSolution.get().IsDualRoom) {

            if (MeetingRoomSolution.get().DualRoomLandscape) {

                // In landscape, dual-room screens are split at half the presentation width;
                // otherwise at half the height. An element exactly on the midpoint belongs to the
                // second room.
                if (element.Left < Presentation.get().Width / 2) {
                    isPrimaryRoom = true;
                } else {
                    element.DataSrcId = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                    element.MeetingroomDatasource = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                    isPrimaryRoom = false;

                    // The second room's datasource is added only once to the presentation's used
                    // list.
                    if(!Presentation.get().UsedDatasources.contains(MeetingRoomSolution.get().MeetingRoomDatasourceId2)){
                        Presentation.get().UsedDatasources.add(MeetingRoomSolution.get().MeetingRoomDatasourceId2);
                    }

                }

            } else {
                if (element.Top < Presentation.get().Height / 2) {
                    isPrimaryRoom = true;
                } else {
                    element.DataSrcId = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                    element.MeetingroomDatasource = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                    isPrimaryRoom = false;

                    if(!Presentation.get().UsedDatasources.contains(MeetingRoomSolution.get().MeetingRoomDatasourceId2)){
                        Presentation.get().UsedDatasources.add(MeetingRoomSolution.get().MeetingRoomDatasourceId2);
                    }

                }
            }
        }

        // Button is Meetingroom Roomname
        if (element.ButtonType == 8) {
            try {

                // Room data is fetched in the background. The name shown now comes from the values
                // already held in MeetingRoomSolution.
                Meetings.GetMeetingRoomData gMRD = new Meetings.GetMeetingRoomData();
                gMRD.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


                if (isPrimaryRoom) {
                    element.Text = MeetingRoomSolution.get().MeetingRoomName1;
                } else {
                    element.Text = MeetingRoomSolution.get().MeetingRoomName2;
                }

                AppCompatTextView meetingroomNameTextView = createTextElement(element, playlistElement, isPrimaryRoom);

                rl.addView(meetingroomNameTextView);

            } catch (Exception ex) {
                Log.e("TEOSLOGGING", "Error while placing roomname text: " + ex.getMessage());
            }
        }

        else {

            // Text based meetingroom elements
            if(element.ButtonType >= 9 && element.ButtonType <= 15 || element.ButtonType >= 17 && element.ButtonType <= 20){

                try {

                    AppCompatTextView meetingroomNameTextView = createTextElement(element, playlistElement, isPrimaryRoom);
                    rl.addView(meetingroomNameTextView);

                } catch (Exception ex) {
                    Log.e("TEOSLOGGING", "Error while placing meetingroom element type: " + element.ButtonType + " Error: " + ex.getMessage());
                }

            }

            // Timeline of today's bookings
            else if(element.ButtonType == 16){

                ArrayList<Meetings.meetingDataObject> result = Meetings.GetAllMeetingsForToday();

                int metersTimelineShowsBack = 0; // Indicates how much the timeline has to scroll back when it is first shown.

                int timelinePeriodMinutes = 1440;
                int blockWidth = 78;
                int timlineRealIntervalMinutes = 15;
                // Integer division: 1440 / 15 = 96 slots. Each slot is blockWidth (78) px wide, so
                // the timeline is 96 * 78 = 7488 px long.
                int timeslots = Math.round(timelinePeriodMinutes / timlineRealIntervalMinutes);

                HorizontalScrollView scrollView = new HorizontalScrollView(context);
                scrollView.setId(elementId);


                PageCreator.get().elementVisibilityHashMap.put(element.Id, scrollView);

                // ZIndex is converted to a float by way of its string form; the same is done for
                // every element here.
                scrollView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                // Any touch pauses automatic page rotation and records the time. Returning false
                // lets the scroll view still handle the drag.
                scrollView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent motionEvent) {
                        Timers.StopShowPageTimer();
                        PageCreator.get().LastTimeLineTouch = new Date();
                        PageCreator.get().TimeLinePausedShowingPage = true;

                        return false;
                    }
                });

                scrollView.setLayoutParams(GetLayoutParams(element, playlistElement));
                scrollView.setVerticalScrollBarEnabled(false);
                scrollView.setHorizontalScrollBarEnabled(false);

                RelativeLayout timeline = new RelativeLayout(context);
                timeline.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

                java.text.DateFormat tf = DateFormat.getTimeFormat(context);

                for (int i = 0; i < timeslots; i++) {
                    // With a null list no slot is ever marked bookable. Every slot then takes the
                    // non-bookable branch: available colour, occupied transparency, and no click
                    // handler.
                    int paintBackgroundGreen = result != null ? 1 : 0;
                    int bgColor = Color.parseColor(element.TimelineAvailableColor.toUpperCase());

                    // The slot time is midnight today plus i * 15 minutes. For example, i = 37
                    // gives 09:15.
                    Calendar _dateNow = Calendar.getInstance();
                    _dateNow.set(Calendar.HOUR_OF_DAY, 0);
                    _dateNow.set(Calendar.SECOND, 0);
                    _dateNow.set(Calendar.MILLISECOND, 0);
                    _dateNow.set(Calendar.MINUTE, 0);
                    _dateNow.add(Calendar.MINUTE, i * timlineRealIntervalMinutes);


                    String meetingOrganizer = "";

                    if(result != null) {

                        for (int index = 0; index < result.size(); index++) {

                            int startHourParsed = 0;
                            int startMinutesParsed = 0;

                            try {
                                startHourParsed = Integer.parseInt(result.get(index).starttime.substring(0, result.get(index).starttime.indexOf(':')));
                                startMinutesParsed = Integer.parseInt(result.get(index).starttime.substring(result.get(index).starttime.indexOf(':') + 1));

                            } catch (Exception ex) {
                                startHourParsed = 0;
                            }

                            Calendar b_start = Calendar.getInstance();
                            b_start.set(Calendar.HOUR_OF_DAY, startHourParsed);
                            b_start.set(Calendar.MINUTE, startMinutesParsed);
                            b_start.set(Calendar.SECOND, 0);
                            b_start.set(Calendar.MILLISECOND, 0);


                            int endHourParsed = 0;
                            int endMinutesParsed = 0;

                            try {
                                endHourParsed = Integer.parseInt(result.get(index).endtime.substring(0, result.get(index).endtime.indexOf(':')));
                                endMinutesParsed = Integer.parseInt(result.get(index).endtime.substring(result.get(index).endtime.indexOf(':') + 1));

                            } catch (Exception ex) {
                                endMinutesParsed = 0;
                                endHourParsed = 0;
                            }

                            Calendar b_end = Calendar.getInstance();
                            b_end.set(Calendar.HOUR_OF_DAY, endHourParsed);
                            b_end.set(Calendar.MINUTE, endMinutesParsed);
                            b_end.set(Calendar.SECOND, 0);
                            b_end.set(Calendar.MILLISECOND, 0);

                            // Booking ranges are half-open: start <= slot < end. A 09:00–09:30
                            // meeting marks the 09:00 and 09:15 slots but not 09:30. When bookings
                            // overlap, the last match in the list sets the organizer.
                            if (_dateNow.compareTo(b_start) >= 0 && _dateNow.compareTo(b_end) < 0) {

                                paintBackgroundGreen = 0;
                                bgColor = Color.parseColor(element.TimelineOccupiedColor.toUpperCase());
                                meetingOrganizer = result.get(index).organizer;

                            }

                        }

                    }

                    String bookedUserName = meetingOrganizer;

                    // Keeps the x offset of the last slot that started before now. At 10:07 that
                    // is slot 40 (10:00), giving 40 * 78 = 3120. The view scrolls to this offset
                    // and the now line is placed from it.
                    if(_dateNow.before(Calendar.getInstance())){
                        metersTimelineShowsBack = i * blockWidth;
                    }

                    // Setting MINUTE to a negative value is normalised by the lenient Calendar, so
                    // 10:07 becomes 09:52. Slots that started more than 15 minutes ago are painted
                    // occupied and cannot be booked. The slot that is currently running stays
                    // bookable.
                    Calendar calendarWithMinus = Calendar.getInstance();
                    calendarWithMinus.set(Calendar.MINUTE, calendarWithMinus.get(Calendar.MINUTE) - 15);

                    if(_dateNow.before(calendarWithMinus)){
                        bgColor = Color.parseColor(element.TimelineOccupiedColor.toUpperCase());
                        paintBackgroundGreen = 0;
                    }

                    // TEXTVIEW
                    TextView textView = new TextView(context);
                    RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(blockWidth, 32);
                    textViewParams.setMargins(i * blockWidth, 0, 0, 0);
                    textView.setGravity(Gravity.CENTER);
                    textView.setLayoutParams(textViewParams);

                    int fontSize = 16;
                    textView.setTextSize(fontSize);
                    System.gc();

                    // Only a font named "sst light" (any case) is used for timestamps. Otherwise
                    // the default typeface stays.
                    for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
                        if(font.FontName.toLowerCase().equals("sst light")){

                            try {
                                textView.setTypeface(FontCache.get(font.FontFileName, context), Typeface.NORMAL);
                            } catch (Exception e) {
                            }
                            break;
                        }
                    }

                    textView.setTextColor(Color.parseColor(element.TimelineTimestampsColor.toUpperCase()));
                    textView.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);

                    textView.setText(tf.format(_dateNow.getTime()));

                    // BACKGROUND COLOR FOR NEW SLOT
                    View contentView = new View(context);

                    RelativeLayout.LayoutParams layoutParams =
                            new RelativeLayout.LayoutParams(76, 96);
                    // Each block is 76 px wide and starts 41 px into its 78 px column, leaving a 2
                    // px gap between blocks. The 78 px timestamp label is centred at i*78+39, so
                    // it sits over the block's left edge.
                    layoutParams.setMargins(i * blockWidth + 39 + 2, 36, 0, 26);
                    contentView.setLayoutParams(layoutParams);

                    contentView.setBackgroundColor(bgColor);
                    if (paintBackgroundGreen == 1) {

                        contentView.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.TimelineAvailableTransparency));

                        // Minutes until the next meeting, capped at 180
                        int duration = 180;

                        if(result != null){

                            for (int index = 0; index < result.size(); index++) {

                                int startHourParsed = Integer.parseInt(result.get(index).starttime.substring(0, result.get(index).starttime.indexOf(':')));
                                int startMinutesParsed = Integer.parseInt(result.get(index).starttime.substring(result.get(index).starttime.indexOf(':') + 1));

                                Calendar b_start = Calendar.getInstance();
                                b_start.set(Calendar.HOUR_OF_DAY, startHourParsed);
                                b_start.set(Calendar.MINUTE, startMinutesParsed);
                                b_start.set(Calendar.SECOND, 0);
                                b_start.set(Calendar.MILLISECOND, 0);

                                if(_dateNow.compareTo(b_start) < 0) {

                                    // Both calendars have zero seconds and milliseconds, so the
                                    // difference is a whole number of minutes. For example, slot
                                    // 09:15 and a meeting at 10:00 give 45.
                                    int minutes = (int) Math.ceil(((b_start.getTimeInMillis() - _dateNow.getTimeInMillis()) / 1000) / 60);

                                    if (minutes < duration) {

                                        duration = minutes;

                                    }

                                }

                            }

                        }

                        // isPrimaryRoom and duration are reassigned above, so they cannot be
                        // captured directly. These copies are effectively final for the listener.
                        boolean isPrimaryMeetingroom = isPrimaryRoom;
                        int maxMinutes = duration;

                        contentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Meetings.userInteracted();

                                // If button has been disabled, check which condition is not met.
                                if (scrollView.getTag(R.id.button_disabled) != null && scrollView.getTag(R.id.button_disabled) instanceof Boolean && (boolean) scrollView.getTag(R.id.button_disabled)) {

                                    if (Meetings.hasAuthenticatedUser() && !Meetings.userIsAllowedToBookThisRoom()) {

                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("You are not allowed to book this room."));
                                    }
                                    // Otherwise the user has to scan the RFID tag first.
                                    else {
                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to take this action."));

                                    }

                                    return;
                                }

                                // Half alpha (128 of 255) gives visual feedback on the tapped
                                // slot.
                                view.getBackground().setAlpha(128);

                                // Booking goes ahead when organizer-only mode is off, or when a
                                // user email is known. The check below is the exact complement, so
                                // exactly one of the two branches runs per click.
                                if ((MeetingRoomSolution.get().InteractionByOrganizerOnly && !Meetings.UserEmail.isEmpty()) || (!MeetingRoomSolution.get().InteractionByOrganizerOnly)) {
                                    // Passes the slot's start and the minutes to the next meeting,
                                    // so the booking form starts at that slot.
                                    CreateRoomBookingInput(isPrimaryMeetingroom ? MeetingRoomSolution.get().MeetingRoomName1 : MeetingRoomSolution.get().MeetingRoomName2, String.valueOf(isPrimaryMeetingroom ? MeetingRoomSolution.get().MeetingRoomDatasourceId1 : MeetingRoomSolution.get().MeetingRoomDatasourceId2), Meetings.UserName, false, _dateNow, maxMinutes);

                                }

                                // Show message if user can only use room by using RFID when rfidtag has not been scanned yet.
                                if (MeetingRoomSolution.get().InteractionByOrganizerOnly && Meetings.UserEmail.isEmpty()) {

                                    CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to take this action."));

                                }
                            }
                        });

                    } else {

                        contentView.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.TimelineOccupiedTransparency));

                        // Occupied slots get a click handler only when an organizer name is known.
                        // Past slots and unknown bookings stay silent.
                        if(!bookedUserName.isEmpty()) {

                            contentView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Your selected timeslot is booked by " + bookedUserName));
                                }
                            });

                        }

                    }

                    // Labels go on even slots only, one every 30 minutes: 00:00, 00:30, ...
                    if(i % 2 == 0) {
                        timeline.addView(textView);
                    }

                    timeline.addView(contentView);
                }

                // These copies are final so the posted Runnable can capture them.
                HorizontalScrollView _scrollView = scrollView;
                View nowIndicator = new View(context);
                Calendar cal = Calendar.getInstance();
                // Places the now line inside the current slot at (78-2)/15 ≈ 5.07 px per minute.
                // At 10:07: 3120 + 40 + round(7 * 5.07) = 3195. At minute 0 the line sits 1 px
                // left of the block's edge.
                int minutes = cal.get(Calendar.MINUTE) % 15;

                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(2, 106);
                double currentDateTimeBlockWidth = (78 - 2.0) / 15;

                params.setMargins((int) (metersTimelineShowsBack + 40 + Math.round(minutes * currentDateTimeBlockWidth)), 30, 0, 20);
                nowIndicator.setLayoutParams(params);
                nowIndicator.setBackgroundColor(Color.parseColor(element.TimelineTimeIndicatorColor.toUpperCase()));

                timeline.addView(nowIndicator);

                scrollView.addView(timeline);

                int posXToScroll = metersTimelineShowsBack;

                scrollView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Create);

                rl.addView(scrollView);
                // Posted so it runs after layout. Before the timeline has been measured the scroll
                // range is zero, and scrollTo would be clamped to 0.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        _scrollView.scrollTo(posXToScroll, 0);
                    }
                });



            }

            else {

                try {

                    if (element.ButtonType == 7) {

                        Meetings.GetTenantData gtd = new Meetings.GetTenantData();
                        gtd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }

                    //If button is room status
                    if (element.ButtonType == 4 || element.ButtonType == 22) {

                        Log.i("TEOSLOGGING", "Element element.TextAvailable = " + element.TextAvailable);

                        if (element.StatusIsVisible || element.UseLeds || !element.TextAvailable.isEmpty() || !element.TextOccupied.isEmpty() || !element.TextCheckin.isEmpty()) {
                            // A status task is started only if the element would show something:
                            // status, LEDs, or one of the three texts.
                            Meetings.GetMeetingStatus gms = new Meetings.GetMeetingStatus(rl, element, context, mainActivity, elementId, isPrimaryRoom);
                            gms.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource));
                        }

                    } else if (element.ButtonType == 6 && !element.FindOtherRoomsBg.isEmpty()) {

                        // This local rl shadows the field. From here on, plain rl is the overlay
                        // and this.rl is the page it is added to.
                        FindOtherRoomsBg rl = new FindOtherRoomsBg(context);
                        rl.setStateListAnimator(null);
                        rl.setElevation(0);
                        rl.setOutlineProvider(null);
                        rl.setBackgroundColor(Color.parseColor(element.FindOtherRoomsBg.toUpperCase()));
                        rl.setId(elementId);

                        PageCreator.get().elementVisibilityHashMap.put(element.Id, rl);

                        rl.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                        rl.setLayoutParams(GetLayoutParams(element, playlistElement));

                        if (element.Opacity < 1) {
                            rl.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                        }

                        // The overlay starts hidden. Its touch listener consumes every touch, so
                        // nothing underneath it reacts once it is shown.
                        rl.setVisibility(View.INVISIBLE);
                        this.rl.addView(rl);
                        rl.setStateListAnimator(null);
                        rl.setElevation(0);
                        rl.setOutlineProvider(null);
                        rl.setClickable(true);
                        rl.setOnTouchListener(new View.OnTouchListener() {

                            public boolean onTouch(View view, MotionEvent event) {
                                return true;
                            }
                        });

                        this.rl.invalidate();
                    }
                    // Start only during check-in (or while active when it stays visible), extend and stop only while active, instant booking only while not active
                    else if ((element.ButtonType != 0 || Meetings.meetingState == Meetings.MeetingState.CheckIn || Meetings.meetingState == Meetings.MeetingState.Active && element.VisibleAfterCheckIn)
                            &&
                            (element.ButtonType != 1 && element.ButtonType != 3 || Meetings.meetingState == Meetings.MeetingState.Active)
                            &&
                            (element.ButtonType != 21 || Meetings.meetingState != Meetings.MeetingState.Active)
                    ) {

                        ImageView button = new ImageView(context);
                        button.setId(elementId);
                        PageCreator.get().elementVisibilityHashMap.put(element.Id, button);
                        if (element.Stretch.toLowerCase().equals("uniform")) {
                            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }
                        button.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                        button.setLayoutParams(GetLayoutParams(element, playlistElement));

                        TextView textView = new TextView(context);
                        textView.setLayoutParams(GetLayoutParams(element, playlistElement));
                        textView.setTextColor(Color.BLACK);
                        textView.setText(Translator.GetTranslation(element.Text));
                        textView.setBackground(context.getDrawable(R.drawable.ripple_round));
                        // One level above the image, so the label is drawn over the button.
                        textView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)) + 1);

                        //Setting text direction right to left
                        if (Helper.IsRightToLeftLanguage()) {
                            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_TEXT_START);
                            textView.setLayoutDirection(android.util.LayoutDirection.RTL);
                        }

                        //if textalignment of text is set to center. Set the text to center.
                        if (element.TextAlignment.toLowerCase().equals("center")) {
                            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                            textView.setGravity(Gravity.CENTER);
                        }
                        if (element.TextAlignment.toLowerCase().equals("right")) {
                            textView.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
                            textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                        }

                        boolean isFontBold;
                        isFontBold = element.FontWeight.toLowerCase().equals("bold");


                        boolean fontSettedCorrectly = false;
                        System.gc();
                        for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
                            // Font names are matched case-insensitively. If nothing matches, or
                            // loading fails, the default typeface is used with the requested
                            // weight.
                            if (font.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {

                                fontSettedCorrectly = true;
                                try {


                                    textView.setTypeface(FontCache.get(font.FontFileName, context), isFontBold ? Typeface.BOLD : Typeface.NORMAL);
                                } catch (Exception e) {
                                    fontSettedCorrectly = false;
                                }
                                break;
                            }
                        }

                        if (!fontSettedCorrectly) {
                            textView.setTypeface(null, isFontBold ? Typeface.BOLD : Typeface.NORMAL);
                        }

                        // This changes the element itself, so the '#' stays on it for later
                        // placements. If parsing fails the text keeps the black set above.
                        if (!element.Foreground.startsWith("#")) {
                            element.Foreground = "#" + element.Foreground;
                        }

                        try {
                            textView.setTextColor(Color.parseColor(element.Foreground.toUpperCase()));
                        } catch (Exception e) {
                            Log.e("TEOSLOGGING", "Could net set text color " + element.Foreground.toUpperCase());
                        }

                        double fontSize = element.FontSize;

                        // Inside a playlist the font scales with element width over playlist
                        // width. For example, FontSize 40, element 960 px, playlist 1920 px gives
                        // 20 px.
                        if (playlistElement != null && playlistElement.PlaylistWidth > 0 && playlistElement.PlaylistHeight > 0) {
                            float textSize = (float) Math.floor(fontSize * (playlistElement.ElementWidth / (float) playlistElement.PlaylistWidth));
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            textView.setLineSpacing(0, 1);
                        } else {

                            // Outside a playlist the font scales by the presentation's vertical
                            // factor. The text is then pulled up by the gap between text size and
                            // ascent.
                            float textSize = (float) Math.floor(fontSize * Presentation.get().ScaleFactorY);

                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                            int lineHeight = textView.getPaint().getFontMetricsInt(null);
                            // ascent is negative, so this is size minus the ascent height. For
                            // example, size 40 and ascent -37 give 3, and the top padding becomes
                            // -3.
                            int ascenderHeight = Math.round(textView.getPaint().getTextSize() + textView.getPaint().getFontMetricsInt().ascent);
                            // This is extra line spacing. For example, size 40 with a 47 px line
                            // height gives 40 - 47 + 5 = -2.
                            float layoutMargin = textSize - lineHeight + 5;

                            textView.setLineSpacing(layoutMargin, 1);

                            try {
                                // Bold faces use the ceiling of the gap minus 2. A null typeface
                                // or paint error leaves the earlier value.
                                if (textView.getPaint().getTypeface().isBold()) {
                                    ascenderHeight = (int) (Math.ceil(textView.getPaint().getTextSize() + textView.getPaint().getFontMetricsInt().ascent) - 2);
                                }
                            } catch (Exception ex) {

                            }

                            textView.setPadding(0, -ascenderHeight, 0, 0);

                        }

                        if (element.Opacity < 1) {
                            textView.setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                        }

                        if (!element.Visible) {
                            textView.setVisibility(View.INVISIBLE);
                        }

                        // Only type 7 uses the tenant logo. The outer test below also enters when
                        // a tenant logo exists, for any type.
                        boolean placeTenantLogo = element.ButtonType == 7 && !Meetings.tenantLogo.isEmpty();

                        // Show the tenant logo on the welcome tenant button, otherwise the element's own image
                        if (!Meetings.tenantLogo.isEmpty() || (!element.Source.isEmpty() && !element.Source.contains("://"))) {

                            // Registers the file name as in use; each name is added only once.
                            if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(element.Source)) {
                                com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(element.Source);
                            }

                            DownloadFileParams dParams;

                            if (placeTenantLogo) {
                                dParams = new DownloadFileParams(com.galletor.galletor.models.Player.get().UrlProtocol + "://" + com.galletor.galletor.models.Player.get().DomainName + "/upload/" + Meetings.tenantLogo, "files/" + Meetings.tenantLogo, false, "", button);

                            } else {
                                dParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.Source), "files/" + element.Source, false, "", button);
                            }

                            // The download runs in the background, and a full executor is silently
                            // ignored. A copy already on disk is shown straight away below.
                            try {
                                DownloadFile dFile = new DownloadFile();
                                dFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dParams);
                            } catch (RejectedExecutionException refx) {

                            }

                            File imageFile = new File(FileManager.getFilePath() + "/files/" + (placeTenantLogo ? Meetings.tenantLogo : element.Source));

                            if (imageFile.exists()) {
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                                    button.setImageBitmap(bitmap);
                                } catch (Exception e) {
                                    Log.e("TEOSLOGGING", "Error placing image:" + e.getMessage());
                                }
                            }

                        }

                        boolean isPrimaryMeetingroom = isPrimaryRoom;

                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {

                                Log.i("BUTTONPRESS", "Ja");
                                ((ImageView) v).setAlpha((float) (element.Opacity / 2));
                                v.setEnabled(false);

                                Meetings.userInteracted();

                                // If button has been disabled, check which condition is not met.
                                if (v.getTag(R.id.button_disabled) != null && v.getTag(R.id.button_disabled) instanceof Boolean && (boolean) v.getTag(R.id.button_disabled)) {

                                    if (element.ButtonType == 2 && Meetings.hasAuthenticatedUser() && !Meetings.userIsAllowedToBookThisRoom()) {

                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("You are not allowed to book this room."));
                                    }
                                    // Start, extend and stop are reserved for the organizer of the current meeting.
                                    else if ((element.ButtonType == 0 || element.ButtonType == 1 || element.ButtonType == 3) && Meetings.hasAuthenticatedUser() && !Meetings.userIsOrganizerOfCurrentMeeting()) {

                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Only the organizer is allowed to interact with this meeting."));

                                    } else {

                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to take this action."));

                                    }

                                    return;
                                }

                                // Moves the progress bar over the pressed button by copying the
                                // button's layout params.
                                mainActivity.findViewById(R.id.progressBar1).setLayoutParams(new LinearLayout.LayoutParams(v.getLayoutParams()));

                                Log.d("TEOSLOGGING", "Meetingroom button clicked");

                                if (element.ButtonType == 0 || element.ButtonType == 1 || element.ButtonType == 2 || element.ButtonType == 3 || element.ButtonType == 21 || element.ButtonType == 23) {

                                    if (Meetings.meetingInteractable) {

                                        // If button is start
                                        if (element.ButtonType == 0) {

                                            // If interaction is alloweed by organizer only. Dont execute the function.
                                            if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to start this meeting."));
                                                    }
                                                });
                                            } else {

                                                // Registered in meetingRoomButtons before the start
                                                // task is launched.
                                                PageCreator.get().meetingRoomButtons.put("start", v);

                                                Meetings.StartMeeting sM = new Meetings.StartMeeting(mainActivity, "");
                                                sM.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource));

                                                // The view may sit on either the current or the next
                                                // page. It is removed from both so it cannot
                                                // reappear after a page swap.
                                                if (!element.VisibleAfterCheckIn) {
                                                    v.setVisibility(View.GONE);

                                                    View viewToRemove = PageCreator.get().elementVisibilityHashMap.get(element.Id);
                                                    PageCreator.get().CurrentShownPage.removeView(viewToRemove);
                                                    PageCreator.get().NextPageToShow.removeView(viewToRemove);

                                                }
                                            }

                                        }
                                        // Else if button is extend
                                        if (element.ButtonType == 1) {

                                            // If interaction is alloweed by organizer only. Dont execute the function.
                                            if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to extend this meeting."));
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            } else {

                                                PageCreator.get().meetingRoomButtons.put("extend", v);

                                                Meetings.ExtendMeeting em = new Meetings.ExtendMeeting(mainActivity);
                                                em.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource)
                                                );
                                            }
                                        }
                                        // Else if button is new meeting
                                        if (element.ButtonType == 2) {

                                            // If interaction is alloweed by organizer only. Dont execute the function.
                                            if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to create a meeting"));
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            } else {
                                                // Unlike the timeline, no slot start is given and
                                                // the maximum is 0.
                                                CreateRoomBookingInput(isPrimaryMeetingroom ? MeetingRoomSolution.get().MeetingRoomName1 : MeetingRoomSolution.get().MeetingRoomName2, String.valueOf(element.MeetingroomDatasource), Meetings.UserName, false, null, 0);
                                            }
                                        }
                                        // Else if button is stop
                                        if (element.ButtonType == 3) {

                                            // If interaction is alloweed by organizer only. Dont execute the function.
                                            if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to stop this meeting"));
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            } else {

                                                PageCreator.get().meetingRoomButtons.put("stop", v);

                                                Meetings.StopMeeting stopMeeting = new Meetings.StopMeeting(mainActivity);
                                                stopMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource)
                                                );
                                            }
                                        } else if (element.ButtonType == 21) {

                                            // If interaction is alloweed by organizer only. Dont execute the function.
                                            if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                                mainActivity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to create a meeting"));
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            } else {

                                                // Only HH:mm is sent. A booking that crosses
                                                // midnight has an end earlier than its start, e.g.
                                                // 23:50 + 30 gives 00:20.
                                                Calendar now = Calendar.getInstance();
                                                String strDate = new SimpleDateFormat("HH:mm").format(now.getTime());
                                                now.add(Calendar.MINUTE, element.DefaultMeetingDuration);
                                                String endDate = new SimpleDateFormat("HH:mm").format(now.getTime());
                                                String currentMeetingroom = "";

                                                if (isPrimaryMeetingroom) {
                                                    currentMeetingroom = MeetingRoomSolution.get().MeetingRoomName1;
                                                } else {
                                                    currentMeetingroom = MeetingRoomSolution.get().MeetingRoomName2;
                                                }

                                                Meetings.CreateMeeting createMeeting = new Meetings.CreateMeeting((Activity) MainActivity.GetCtx(), Meetings.UserName, Meetings.UserEmail, Meetings.UserCalendarToken, Meetings.Office365AccessToken, Meetings.Office365RefreshToken, Meetings.TeosUserId, currentMeetingroom, element.DefaultMeetingDuration, false, strDate, endDate);
                                                try {
                                                    // get() waits on the calling thread until the create
                                                    // task finishes. The toasts below therefore show
                                                    // only after the server has answered.
                                                    Document meetingResult = createMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource)
                                                    ).get();

                                                    if (meetingResult != null) {
                                                        try {
                                                            // A booking counts as confirmed only if the first
                                                            // <success> element's text is exactly "true". A null
                                                            // result shows no message at all.
                                                            if (meetingResult.getElementsByTagName("success").item(0) != null) {
                                                                if (meetingResult.getElementsByTagName("success").item(0).getTextContent().equals("true")) {
                                                                    Datasource.RefreshDatasourceById(context, element.MeetingroomDatasource, false, 6000);
                                                                    CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Booking confirmed for") + " \"" + currentMeetingroom + "\"");
                                                                    // Marks the room active, so the visibility rules
                                                                    // above treat the meeting as running, e.g. they hide
                                                                    // instant booking (type 21).
                                                                    Meetings.meetingState = Meetings.MeetingState.Active;
                                                                } else {
                                                                    CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking"));
                                                                }
                                                            } else {
                                                                CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking"));
                                                            }
                                                        } catch (Exception ex) {
                                                            CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking"));
                                                        }
                                                    }
                                                } catch (InterruptedException | ExecutionException e) {
                                                    CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking"));
                                                }

                                            }

                                        }
                                    } else {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CustomToast.ShowToast(mainActivity, Translator.GetTranslation("This room is unavailable because of a booking in another room"));
                                                v.setEnabled(true);
                                            }
                                        });
                                    }

                                    // Type 23 runs whether or not meetingInteractable is set. It
                                    // clears both pages, opens the reservation view and schedules
                                    // the return after 60 * 1000 ms.
                                    if(element.ButtonType == 23) {

                                        MainActivity.activityRef.get().runOnUiThread(() -> {
                                            Timers.StopAllTimers();
                                            PageCreator.RemoveElementsFromCurrentPage();
                                            PageCreator.RemoveElementsFromNextPage();
                                            TeosReservation.CreateTeosReservation(true);
                                            MainActivity.ReturnToMeetingroomFromReservation(60 * 1000);
                                        });

                                        MainActivity.activityRef.get().setTheme(R.style.ReservationTheme);

                                    }

                                }
                                // Else if button is Find another room
                                if (element.ButtonType == 5) {

                                    // If interaction is alloweed by organizer only. Dont execute the function.
                                    if (MeetingRoomSolution.get().InteractionByOrganizerOnly && (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.UserEmail.isEmpty())) {
                                        mainActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag"));
                                                v.setEnabled(true);
                                            }
                                        });
                                    } else {

                                        CreateFindOtherRoomsOverlay(element);
                                    }
                                }
                            }
                        });

                        if (element.Opacity < 1) {
                            button.getDrawable().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                        }

                        if (!element.Visible) {
                            button.setVisibility(View.INVISIBLE);
                        }

                        if (element.ButtonType == 0) {
                            button.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Start);
                            textView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Start);
                        } else if (element.ButtonType == 1) {
                            button.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Extend);
                            textView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Extend);
                        } else if (element.ButtonType == 2 || element.ButtonType == 16) {
                            button.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Create);
                            textView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Create);
                        } else if (element.ButtonType == 3) {
                            button.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Stop);
                            textView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Stop);
                        } else if (element.ButtonType == 5) {
                            button.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.FindAnotherRoom);
                            textView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.FindAnotherRoom);
                        }

                        // The button is added before its label, so the label is also later in draw
                        // order.
                        rl.addView(button);
                        rl.addView(textView);

                    }
                } catch (Exception e) {

                    Log.e("TEOSLOGGING", "Error while placing image: " + e.getMessage());
                }
            }
        }
    }
}
