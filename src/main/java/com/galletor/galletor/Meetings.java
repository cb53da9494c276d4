/*
 * Holds the meeting-room panel's shared state and the server calls that act on it. A scanned tag
 * is looked up by GetNfcUser, which fills the static user fields. nfcScanned then opens an unlock
 * window that lockTimerTick counts down, and setUILockStatus enables or greys out tagged views
 * according to actionAllowed. Meeting details come from the XML document of the primary or
 * secondary meetingroom datasource through meetingData. DetermineRoomState turns those details
 * plus the availability flag into a room state, which showStatus draws as a coloured rectangle, a
 * text block and optionally LEDs. Action requests build their URL from CreateElementUrl by
 * swapping the meetings page for an action page, and a successful start, stop or extend launches
 * RefreshNextMeetingroomPage to reload and redraw.
 */
package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.galletor.galletor.models.DisableableElements;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.models.Player;
import com.galletor.galletor.roombookinginput.RoomBookingInput;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.RejectedExecutionException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Every field and nested type is static, so the scanned user, the interaction countdown, the lock
 * flag and the meeting state form one shared set for the whole process; background tasks, UI
 * callbacks and timers all read and write the same values directly.
 */
public class Meetings {

    /**
     * Length of the unlock window, counted in calls to lockTimerTick rather than in seconds; it is
     * also the denominator of the progress-bar value, so with 15 ticks left the bar shows 15 *
     * 100.0 / 30 = 50.
     */
    private static final int INTERACTION_TIME_AFTER_NFC_UNLOCK = 30;
    /**
     * Room type value that lets every user type book; userIsAllowedToBookThisRoom checks
     * MeetingRoomSolution's MeetingRoomType against it first.
     */
    public static final int ROOM_TYPE_NONE = 0;
    /**
     * Filled from the TimeZone element by GetMeetingRoomData and sent URL-encoded as the timezone
     * parameter of the full create request and of the start, stop, extend and status requests; it
     * stays empty until that task has parsed a document containing the element.
     */
    public static String TeosRoomTimeZone = "";
    /**
     * The user fields from here to UserCalendarToken describe the person whose tag was last
     * scanned: GetNfcUser.onPostExecute fills them, resetUserDetails empties all of them ten
     * seconds after the last ResetUserDetails call, and lockTimerTick empties only UserName and
     * UserEmail when the window runs out.
     */
    public static String TeosUserId = "";
    public static String UserEmail = "";
    public static String UserAlternateEmail = "";
    public static String UserName = "";
    /**
     * The two token fields are sent only when the meeting URL contains the text "office365", and
     * the request logs replace every value after "token=" with *** before printing.
     */
    public static String Office365AccessToken = "";
    public static String Office365RefreshToken = "";
    public static String UserCalendarToken = "";
    /**
     * Compared with the room's MeetingRoomType in userIsAllowedToBookThisRoom; lockTimerTick sets
     * it back to 0 when the window expires, while resetUserDetails leaves it unchanged.
     */
    public static int UserType;
    /**
     * Written as a side effect by DetermineRoomState, so each status text or colour lookup updates
     * it, by StartMeeting on a "successfully started" reply and by StopMeeting on an empty title;
     * StartMeeting's result is read from it.
     */
    public static MeetingState meetingState = MeetingState.None;
    /**
     * Filled by GetTenantData from the JSON Logo value, or set to empty when the reply has no
     * Logo; a failing request leaves the previous value in place.
     */
    public static String tenantLogo = "";
    // Meetings URLs of the rooms listed by "find another room", by datasource id
    public static final HashMap<String, String> OtherRoomUrls = new HashMap<>();
    /**
     * Copied from the status document's interactable element by processStatus, and set back to
     * true when that element is absent; while false, actionAllowed refuses every
     * MeetingActionType, but disableElementActionAllowed does not consult it.
     */
    public static boolean meetingInteractable = true;
    /**
     * Bound to the main looper, so resetUserDetails runs on the UI thread even when
     * ResetUserDetails is called from a task's doInBackground; removeCallbacks matches the
     * identical Runnable instance, which is why one static Runnable is reused.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ticks of the unlock window still remaining; above zero a scanned user may act, zero means
     * locked. nfcScanned and userInteracted raise it, lockTimerTick lowers it by one per call, and
     * resetUserDetails caps it at ten.
     */
    private static int interactionTimeLeft = 0;
    /**
     * Remembers whether the lock has already been applied, so lockTimerTick re-runs
     * setUILockStatus only on a change between locked and unlocked rather than on every tick.
     */
    private static boolean uiLocked = false;
    /**
     * Values are stored as view tags under R.id.meeting_room_element_tag; setUILockStatus reads
     * them and asks actionAllowed whether each tagged view should be enabled.
     */
    public enum MeetingActionType
    {
        Create,
        Start,
        Stop,
        Extend,
        FindAnotherRoom
    }
    // if a user scans and swipes, his name and email is available. If the 
    // user then does not do anything within a certain time the
    // user details are cleared.
    public static void ResetUserDetails() {
        // Restarts a ten-second countdown to resetUserDetails: the pending run is removed before a
        // new one is posted, so only the last call counts; calls at 0 s and 4 s clear the user at
        // 14 s, not at 10 s.
        handler.removeCallbacks(resetUserDetails);
        handler.postDelayed(resetUserDetails, 10 * 1000);
    }

    /**
     * Clears every scanned-user field and shortens the unlock window; the try block only guards
     * these assignments and the log call.
     */
    private static Runnable resetUserDetails = new Runnable() {

        @Override
        public void run() {
            try {
                UserEmail = "";
                UserAlternateEmail = "";
                UserName = "";
                Office365AccessToken = "";
                Office365RefreshToken = "";
                UserCalendarToken = "";
                TeosUserId = "";
                Log.i("TEOSLOGGING", "Meetings: Resetting user details");

                // If the interaction was not reset before the reset then we should allow the user
                // to interact again for only 10 seconds
                if(interactionTimeLeft > 10)
                {
                    // A capped, not reset, window: with 25 ticks left the countdown drops to 10,
                    // with 6 left it stays at 6. Because UserEmail is now empty, actionAllowed
                    // already refuses actions in organizer-only mode while these remaining ticks
                    // run down.
                    interactionTimeLeft = 10;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Value holder for one meeting read from a datasource document. The defaults (empty strings,
     * "00:00", not started, no document) are what meetingData returns when no matching datasource
     * or usable document is found, so callers always receive an object with readable fields.
     */
    public static class meetingDataObject {
        String subject = "";
        String organizer = "";
        String organizeremail = "";
        String starttime = "00:00";
        String endtime = "00:00";
        String description = "";
        boolean started = false;
        /**
         * The whole datasource document the values came from; GetMeetingStatus checks it for a
         * status element before deciding whether to ask the server.
         */
        Document doc = null;
    }

    /**
     * Current phase of the room's meeting, kept in the static meetingState; CheckIn is set only by
     * DetermineRoomState while a meeting waits for check-in.
     */
    public enum MeetingState {
        None, Active, CheckIn
    }

    /**
     * Unknown has no colour and no text mapping: DetermineStatusColor returns 0 and
     * DetermineStatusText returns "" for it, and showStatus then draws neither rectangle nor text.
     */
    public enum RoomState {Unknown, Available, Checkin, Occupied}

    public static class Meeting {
        public Date EndDate;
        public Date StartDate;
        public String Name = "";
    }

    /**
     * Carries the values parsed from the user lookup reply from the background thread to
     * onPostExecute, which copies them into the static user fields; alternativeemail stays null
     * when the reply lacks it.
     */
    public static class NFCData {

        public String name;
        public int userType;
        public String email;
        public String alternativeemail;
        public String Office365AccessToken;
        public String Office365RefreshToken;
        public String UserCalendarToken;
        public String teosUserId;
    }

    /**
     * Called after every user lookup, successful or not. A user counts as identified only when
     * both UserEmail and UserName are non-empty; then the window is refilled, one tick runs at
     * once so the pages unlock and the bar updates, both pages are re-evaluated for this user, and
     * a welcome toast appears. Otherwise only a not-found toast appears and the lock state is left
     * as it was.
     */
    public static void nfcScanned() {
            Log.e("TEOSLOGGING", "NFC scanned: " + UserName + ", " + UserEmail);
            if (UserEmail != null && UserName != null && !UserEmail.isEmpty() && !UserName.isEmpty()) {
                Log.e("TEOSLOGGING", "NFC scanned (not null): " + UserName + ", " + UserEmail);
                interactionTimeLeft = INTERACTION_TIME_AFTER_NFC_UNLOCK;
                // This immediate tick already counts: 30 becomes 29 unless the booking input or
                // the other-rooms overview is open, so the bar shows (int)(29 * 100.0 / 30) = 96.
                lockTimerTick();
                // Needed even after the tick above, because that tick re-evaluates the pages only
                // when uiLocked was set; if a previous user's window was still open, this call is
                // what checks each tagged view against the new user's email and type.
                setUILockStatus();
                // The toasts need a live Activity; with no activity reference, or one whose
                // activity is gone, the toast is skipped without any message.
                if (MainActivity.activityRef != null) {
                    Activity ctx = MainActivity.activityRef.get();
                    if (ctx != null) {

                        Log.e("TEOSLOGGING", "NFC scanned (showing toast): " + UserName + ", " + UserEmail);
                        CustomToast.ShowShortToast(ctx, Translator.GetTranslation("Welcome, ") + UserName);
                    }
                }
            } else {
                if (MainActivity.activityRef != null) {
                    Activity ctx = MainActivity.activityRef.get();
                    if (ctx != null) {
                        CustomToast.ShowShortToast(ctx, Translator.GetTranslation("Could not find a user associated with this RFID tag") + UserName);
                    }
                }
            }
    }

    /*
     Enable or disable the interactive elements of the page depending on the current user
     */
    public static void setUILockStatus(ViewGroup viewGroup) {
        // Enables or greys out each direct child of the group that carries a MeetingActionType or
        // DisableableElements tag; nested children and untagged views are not touched. The pass is
        // posted to the main looper so the view changes happen on the UI thread whichever thread
        // calls this. The context comes from MainActivity.activityRef, which must hold a live
        // activity at this point.
        if (viewGroup == null)
            return;
        Context ctx = MainActivity.activityRef != null ? MainActivity.activityRef.get() : null;
        new Handler(ctx.getMainLooper()).post(() -> {
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                // A child tagged under meeting_room_element_tag is judged by that tag only; the
                // disableable tag is read just when the meeting tag is absent.
                int tagKey = R.id.meeting_room_element_tag;
                if (child.getTag(R.id.meeting_room_element_tag) == null)
                    tagKey = R.id.disableable_element_tag;
                Object tag = child.getTag(tagKey);
                boolean isMeetingAction = tag instanceof MeetingActionType;
                if (isMeetingAction || tag instanceof DisableableElements) {
                    boolean allowed;
                    if (isMeetingAction)
                        allowed = actionAllowed((MeetingActionType) tag);
                    else if (tag instanceof DisableableElements)
                        allowed = disableElementActionAllowed((DisableableElements) tag);
                    else
                        allowed = false;
                    // The disabled state is also stored on the view itself as a tag, holding the
                    // opposite of allowed, next to the visual change below.
                    child.setTag(R.id.button_disabled, !allowed);
                    if (allowed) {
                        // Re-enabling an image view undoes whichever greying was applied: a
                        // ColorDrawable is taken as the grey placeholder set below for an empty
                        // image and removed, any other drawable just loses its colour filter.
                        if (child instanceof ImageView) {
                            ImageView imageView = (ImageView) child;
                            if (imageView.getDrawable() != null) {
                                if (imageView.getDrawable() instanceof ColorDrawable)
                                    imageView.setImageDrawable(null);
                                else
                                    imageView.clearColorFilter();
                            }
                        }
                        child.setAlpha(1.0f);
                    } else if (child instanceof ImageView) {
                        // Disabled image views get a translucent grey, either drawn over the
                        // existing image with SRC_ATOP or set as a ColorDrawable when the view has
                        // no image; that ColorDrawable is what the enabled branch above recognises
                        // and removes.
                        ImageView imageView = (ImageView) child;
                        if (imageView.getDrawable() != null)
                            imageView.setColorFilter(Color.argb(200, 200, 200, 200), PorterDuff.Mode.SRC_ATOP);
                        else
                            imageView.setImageDrawable(new ColorDrawable(Color.argb(200, 200, 200, 200)));
                    } else {
                        // Views that are not images are dimmed to 60 % opacity instead; the
                        // enabled branch restores alpha 1.0 for every view type.
                        child.setAlpha(0.6f);
                    }
                }
            }
        });
    }

    /**
     * One step of the unlock countdown. While time is left it first unlocks the pages if they were
     * locked, then counts down unless the booking input or the other-rooms overview is open. It
     * always updates the progress bar, and when the count is zero and the lock is not yet applied
     * it clears the user's name, email and type and locks both pages once.
     * MainActivity.activityRef and its activity must be non-null here.
     */
    public static void lockTimerTick() {
        if (interactionTimeLeft > 0) {
            if (uiLocked) {
                setUILockStatus();
                uiLocked = false;
            }
            // the interaction time does not run out while the booking input or the other rooms overview is open
            if (!RoomBookingInput.isOpen() && !ElementCreator.findOtherRoomsIsOpen)
                interactionTimeLeft--;
        }
        // Percentage of the window left, truncated to int: 15 ticks give 50, 1 tick gives
        // (int)3.33 = 3, 0 gives 0.
        MainActivity.activityRef.get().updateNfcTimeLeftBar((int) (interactionTimeLeft * 100.0 / INTERACTION_TIME_AFTER_NFC_UNLOCK));
        // The uiLocked flag makes this branch run once per expiry; later ticks at zero only redraw
        // the bar at 0.
        if (interactionTimeLeft == 0 && !uiLocked) {
            // Only these three are cleared here; the tokens, alternate email and user id stay
            // until resetUserDetails runs.
            UserName = "";
            UserEmail = "";
            UserType = 0;
            setUILockStatus();
            uiLocked = true;
        }
    }

    /**
     * Applies the lock state to both the page on screen and the page prepared next, so a page swap
     * does not show stale enabled or disabled controls; a null page is skipped by the overload.
     */
    private static void setUILockStatus() {
        setUILockStatus(MainActivity.CurrentPage);
        setUILockStatus(MainActivity.NextPage);
    }

    /**
     * Refills the window to the full 30 ticks on any interaction, but only while it is still open;
     * at zero it does nothing, so a locked panel needs a new scan.
     */
    public static void userInteracted() {
        if (interactionTimeLeft > 0)
            interactionTimeLeft = INTERACTION_TIME_AFTER_NFC_UNLOCK;
    }

    /**
     * Decides in this order: a non-interactable meeting blocks everything; outside organizer-only
     * mode every action is allowed; in organizer-only mode a scanned email and time left are
     * required, then Create depends on the room type, Start, Stop and Extend on being an
     * organizer, and FindAnotherRoom is always allowed. Example: an organizer-only room of type 2
     * and an unlocked user of type 1 give Create false but FindAnotherRoom true.
     */
    public static boolean actionAllowed(MeetingActionType actionType) {
        if (!meetingInteractable)
            return false;
        if (MeetingRoomSolution.get().InteractionByOrganizerOnly) {
            if (UserEmail != null && !UserEmail.equals("")) {
                if (interactionTimeLeft <= 0)
                    return false;
                switch (actionType) {
                    case Create:
                        return userIsAllowedToBookThisRoom();
                    case Start:
                    case Extend:
                    case Stop:
                        return userIsOrganizerOfCurrentMeeting();
                    case FindAnotherRoom:
                        return true;
                    default:
                        // Reached only by an enum value without a case above; adding a
                        // MeetingActionType without handling it here makes this throw while a user
                        // is unlocked in organizer-only mode.
                        throw new IllegalStateException("Unexpected value: " + actionType);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Same gating as actionAllowed except that meetingInteractable is not checked: outside
     * organizer-only mode every element is allowed, and in that mode incident reporting and
     * service and catering need an unlocked organizer. Any other DisableableElements value reaches
     * the default branch and throws.
     */
    public static boolean disableElementActionAllowed(DisableableElements element) {
        if (MeetingRoomSolution.get().InteractionByOrganizerOnly) {
            if (UserEmail != null && !UserEmail.equals("")) {
                if (interactionTimeLeft <= 0)
                    return false;
                switch (element) {
                    case INCIDENT_REPORT:
                    case SERVICE_AND_CATERING:
                        return userIsOrganizerOfCurrentMeeting();
                    default:
                        throw new IllegalStateException("Unexpected value: " + element);
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A user counts as organizer when the name equals the organizer text, or the email equals
     * either the organizer text or the organizer email, of the first meeting in the primary or the
     * secondary datasource. Each meetingData call rescans the datasource list and document, so
     * this method does four scans. A name is required: an email alone returns false.
     */
    public static boolean userIsOrganizerOfCurrentMeeting() {
        String primaryOrganizer = meetingData(true).organizer;
        String secondaryOrganizer = meetingData(false).organizer;
        String primaryOrganizerEmail = meetingData(true).organizeremail;
        String secondaryOrganizerEmail = meetingData(false).organizeremail;
        if (UserName == null || UserName.isEmpty())
            return false;
        // A meeting with both organizer fields empty has no one to match against. Example: with no
        // secondary datasource, meetingData(false) returns the default object with both fields
        // empty, so isSecondaryOrganizer is false and only the primary meeting decides.
        boolean primaryHasOrganizer = (primaryOrganizer != null && !primaryOrganizer.equals(""))
                || (primaryOrganizerEmail != null && !primaryOrganizerEmail.equals(""));
        boolean secondaryHasOrganizer = (secondaryOrganizer != null && !secondaryOrganizer.equals(""))
                || (secondaryOrganizerEmail != null && !secondaryOrganizerEmail.equals(""));
        // Matching uses exact, case-sensitive equality, so an email that differs from the
        // organizer email only in letter case does not match.
        boolean isPrimaryOrganizer = primaryHasOrganizer && (Objects.equals(UserName, primaryOrganizer)
                || Objects.equals(UserEmail, primaryOrganizer) || Objects.equals(UserEmail, primaryOrganizerEmail));
        boolean isSecondaryOrganizer = secondaryHasOrganizer && (Objects.equals(UserName, secondaryOrganizer)
                || Objects.equals(UserEmail, secondaryOrganizer) || Objects.equals(UserEmail, secondaryOrganizerEmail));
        // without an organizer on the primary meeting every authenticated user is allowed
        return !primaryHasOrganizer || isPrimaryOrganizer || isSecondaryOrganizer;
    }

    /**
     * The same test nfcScanned uses to accept a scan, both email and name non-empty; it does not
     * look at the remaining unlock time.
     */
    public static boolean hasAuthenticatedUser() {
        return UserEmail != null && UserName != null && !UserEmail.isEmpty() && !UserName.isEmpty();
    }

    /**
     * Rooms of type ROOM_TYPE_NONE accept every user; otherwise the user's type must equal the
     * room's exactly. Example: a room of type 3 accepts user type 3 only, and after expiry
     * UserType is 0, which matches no typed room.
     */
    public static boolean userIsAllowedToBookThisRoom() {
        int roomType = MeetingRoomSolution.get().MeetingRoomType;
        return roomType == ROOM_TYPE_NONE || UserType == roomType;
    }

    /*
     Get user details from TEOS web server
     */
    public static class GetNfcUser extends AsyncTask<Void, Void, Meetings.NFCData> {

        private String nfcId;

        public GetNfcUser(String nfcId) {
            this.nfcId = nfcId;
        }

        /**
         * Looks the scanned tag up on the server only when Helper.TestDNS passes, with 500 ms
         * connect and read limits. The whole body is parsed as JSON; name, user_type, email, both
         * token keys, user_id and user_calendartoken must all be present, otherwise the
         * JSONException is printed and null is returned. Timeouts, I/O errors, a bad URL and a
         * failed DNS test also yield null.
         */
        @Override
        protected Meetings.NFCData doInBackground(Void... params) {
            if (Helper.TestDNS()) {
                // The tag id is encoded with the one-argument URLEncoder.encode, which uses the
                // platform default charset.
                String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/User/GetNfcUser?nfcid=" + URLEncoder.encode(this.nfcId);
                Log.i("TEOSLOGGING", "Getting user name from NFC ID: " + url);
                URL uurl = null;
                try {
                    uurl = new URL(url);
                    try {
                        // Clears the process-wide http.agent property; the User-Agent header is
                        // then set explicitly on this connection.
                        System.setProperty("http.agent", "");
                        URLConnection connection = uurl.openConnection();
                        connection.setConnectTimeout(500);
                        connection.setReadTimeout(500);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        try {
                            InputStream inStream = connection.getInputStream();
                            String line = "";
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line).append("\n");
                            }
                            JSONObject json = new JSONObject(stringBuilder.toString());
                            NFCData data = new NFCData();
                            data.name = json.getString("name");
                            data.userType = json.getInt("user_type");
                            data.email = json.getString("email");
                            // alternativeemail is optional: a missing key leaves the field null
                            // instead of failing the lookup.
                            try {
                                data.alternativeemail = json.getString("alternativeemail");
                            } catch (Exception ex) {
                            }
                            data.Office365AccessToken = json.getString("user_officeaccesstoken");
                            data.Office365RefreshToken = json.getString("user_officerefreshtoken");
                            data.teosUserId = json.getString("user_id");
                            data.UserCalendarToken = json.getString("user_calendartoken");

                            return data;
                        } catch (SocketTimeoutException ex) {
                            Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                            return null;
                        } catch (IOException ex) {
                            Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                            return null;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                    }

                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. A successful lookup replaces the user fields; a null result
         * leaves them as they were, and nfcScanned then picks welcome or not-found from whatever
         * they hold. Afterwards, if the booking input is closed, the last primary status is
         * anything but the exact text "true" and the first primary meeting has not started,
         * StartMeeting is launched for the primary datasource, in organizer-only mode only for an
         * organizer.
         */
        protected void onPostExecute(Meetings.NFCData nfcData) {
            if(nfcData != null){
                Meetings.UserName = nfcData.name;
                Meetings.UserEmail = nfcData.email;
                try
                {
                    Meetings.UserAlternateEmail = nfcData.alternativeemail;
                }catch(Exception ex){}
                Meetings.UserType = nfcData.userType;
                Meetings.UserCalendarToken = nfcData.UserCalendarToken;
                Meetings.TeosUserId = nfcData.teosUserId;
                Meetings.Office365AccessToken = nfcData.Office365AccessToken;
                Meetings.Office365RefreshToken = nfcData.Office365RefreshToken;
            }

            Meetings.nfcScanned();

            // if the meetingroom is not available and the meeting has not started yet, then automatically start the meeting
            if (!RoomBookingInput.isOpen()
                    && !MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1.equals("true")
                    && Meetings.meetingData(true).started == false) {
                if (!MeetingRoomSolution.get().InteractionByOrganizerOnly || Meetings.userIsOrganizerOfCurrentMeeting()) {
                    // The primary datasource id goes in as the task's first argument; StartMeeting
                    // builds its URL from it and, on success, refreshes that same datasource.
                    new Meetings.StartMeeting((Activity) MainActivity.GetCtx(), Meetings.UserName).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(MeetingRoomSolution.get().MeetingRoomDatasourceId1));
                }
            }
        }
    }

    /*
     Get the user name belonging to an NFC id from TEOS web server
     */
    public static class GetNameFromNfcId extends AsyncTask<String, Void, String> {

        private String nfcId;

        public GetNameFromNfcId(String nfcId) {
            this.nfcId = nfcId;
        }

        /**
         * Returns the raw reply body, each line followed by a newline, or an empty string on a
         * failed DNS test, timeout, I/O error or bad URL, so callers get no separate failure
         * signal. Limits here are 5000 ms, ten times those of GetNfcUser.
         */
        @Override
        protected String doInBackground(String... params) {
            if (Helper.TestDNS()) {
                String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/User/GetNameFromNfcId?nfcid=" + URLEncoder.encode(this.nfcId);
                Log.i("TEOSLOGGING", "Getting user name from NFC ID: " + url);
                try {
                    URL uurl = new URL(url);
                    try {
                        System.setProperty("http.agent", "");
                        URLConnection connection = uurl.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        try {
                            InputStream inStream = connection.getInputStream();
                            String line;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line).append("\n");
                            }
                            return stringBuilder.toString();
                        } catch (SocketTimeoutException ex) {
                            Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                            return "";
                        } catch (IOException ex) {
                            Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                            return "";
                        }
                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "Getting NFC name failure: " + ex.getMessage());
                }
            }
            return "";
        }
    }

    /*
     Get the auto cancel time and the allowed checkin time from TEOS web server
     */
    public static class GetAutoCancelTime extends AsyncTask<String, Void, String> {

        /**
         * Fetches the device group's auto-cancel value and, when present, the allowed check-in
         * value; DetermineRoomState later uses both as minutes. The reply lines are joined without
         * separators, an empty reply or any failure keeps the previous values, and the task
         * schedules its own next run.
         */
        @Override
        protected String doInBackground(String... params) {
            if (Helper.TestDNS()) {
                String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/DeviceGroup/GetAutoCancelTime?id=" + Player.get().TeosDeviceId + "&checkin=1";
                Log.i("TEOSLOGGING", "Getting autocancel time for meetings: " + url);
                try {
                    URL uurl = new URL(url);
                    try {
                        System.setProperty("http.agent", "");
                        URLConnection connection = uurl.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        try {
                            InputStream inStream = connection.getInputStream();
                            String line;
                            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
                            StringBuilder stringBuilder = new StringBuilder();
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line);
                            }
                            Log.i("TEOSLOGGING", "Getting autocancel time for meetings, result = " + stringBuilder);
                            String result = stringBuilder.toString();
                            if (!result.isEmpty()) {
                                // the result is either "autocanceltime" or "autocanceltime##allowedcheckintime"
                                if (result.contains("##")) {
                                    // Each part is parsed under its own guard, so a bad second
                                    // value still stores the first. Example: "15##10" stores 15
                                    // and 10; "15##" splits into one part because trailing empty
                                    // strings are dropped, so parts[1] throws and
                                    // AllowedCheckinTime keeps its old value.
                                    String[] parts = result.split("##");
                                    try {
                                        Presentation.get().AutoCancelTime = Integer.parseInt(parts[0]);
                                    } catch (Exception ex) {
                                    }
                                    try {
                                        Presentation.get().AllowedCheckinTime = Integer.parseInt(parts[1]);
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    try {
                                        Presentation.get().AutoCancelTime = Integer.parseInt(result);
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        } catch (SocketTimeoutException ex) {
                            Log.e("TEOSLOGGING", "Getting autocancel time for meetings failure: " + ex.getMessage());
                        } catch (IOException ex) {
                            Log.e("TEOSLOGGING", "Getting autocancel time for meetings failure: " + ex.getMessage());
                        } catch (Exception ex) {
                            Log.e("TEOSLOGGING", "Getting autocancel time for meetings failure: " + ex.getMessage());
                        }
                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "Getting autocancel time for meetings failure: " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "Getting autocancel time for meetings failure: " + ex.getMessage());
                }
            }

            // check the auto cancel time again after 15 minutes
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Posted after every attempt, successful or not and also after a failed DNS
                    // test, so one execution keeps a 900000 ms (15 minute) polling chain going;
                    // each execution started from outside begins its own chain.
                    new GetAutoCancelTime().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, 900000);
            return "";
        }
    }

    /*
     Reload the meetingroom datasource and show the refreshed page
     */
    public static class RefreshNextMeetingroomPage extends AsyncTask<String, Void, Boolean> {

        private Activity mainActivity;
        private int datasourceId;

        public RefreshNextMeetingroomPage(Activity mainActivity, int datasourceId) {
            this.mainActivity = mainActivity;
            this.datasourceId = datasourceId;
        }

        /**
         * Finds the datasource with the given id, reloads it synchronously through
         * DatasourceQueuedLoader, calls Datasource.RefreshDatasourceById with the arguments shown,
         * and only then rebuilds the next page on the UI thread. It returns true once that UI work
         * is queued, not when it has run; false means no datasource list, no matching id, a
         * rejected load or an interrupt.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            if (Presentation.get().Datasources != null) {
                for (Datasource datasource : Presentation.get().Datasources) {
                    if (datasource.Id == datasourceId) {
                        try {
                            DatasourceQueuedLoader.getInstance().loadSynchronously(datasource, 3000);
                            Datasource.RefreshDatasourceById(mainActivity, 999999999, false, 6000);
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PageCreator.RemoveElementsFromNextPage();
                                    PageCreator.PrepareNextPage(mainActivity);
                                    PageCreator.ShowPage(mainActivity);
                                    // Resuming here matters for StopMeeting and ExtendMeeting,
                                    // which on success return before their own resume call and
                                    // leave the show-page timer stopped until this redraw has been
                                    // queued and run.
                                    Timers.ResumeShowPageTimer(mainActivity);
                                }
                            });
                            return true;
                        } catch (RejectedExecutionException ex) {
                            Log.e("TEOSLOGGING", "Datasource: could not execute task to reload datasource");
                            break;
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            break;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Books a meeting through the createmeeting page. The constructor used decides the request: a
     * non-null creatorEmail selects the full request with duration, times, time zone and calendar
     * token, a null one selects the short request.
     */
    public static class CreateMeeting extends AsyncTask<String, Void, Document> {

        private Activity mainActivity;
        private String creatorName;
        private String creatorEmail;
        private String meetingName;
        private String endTime;
        private String startTime;
        /**
         * With the short constructor durationMinutes stays 0 and both times stay null.
         */
        private int durationMinutes;
        private boolean firstAvailable;
        private String userCalendarToken;
        private String userOffice365AccessToken;
        private String userOffice365RefreshToken;
        private String teosUserId;

        /**
         * Full form: every string here is URL-encoded in doInBackground, and URLEncoder.encode
         * throws NullPointerException for null, which is not caught, so all of them must be
         * non-null, including both times, the calendar token and, when the URL contains
         * "office365", the other token and id values.
         */
        public CreateMeeting(Activity mainActivity, String creatorName, String creatorEmail, String userCalendarToken,  String userOffice365AccessToken, String userOffice365RefreshToken, String teosUserId, String meetingName, int durationMinutes, boolean firstAvailable, String startTime, String endTime) {
            this.mainActivity = mainActivity;
            this.creatorName = creatorName;
            this.creatorEmail = creatorEmail;
            this.meetingName = meetingName;
            this.durationMinutes = durationMinutes;
            this.firstAvailable = firstAvailable;
            this.endTime = endTime;
            this.startTime = startTime;
            this.userCalendarToken = userCalendarToken;
            this.userOffice365AccessToken = userOffice365AccessToken;
            this.userOffice365RefreshToken = userOffice365RefreshToken;
            this.teosUserId = teosUserId;
        }


        /**
         * Short form: creatorEmail is set to null to select the short request; times and duration
         * keep their defaults, so no time parameters are sent.
         */
        public CreateMeeting(Activity mainActivity, String creatorName, String meetingName, String userCalendarToken,  String userOffice365AccessToken, String userOffice365RefreshToken, String teosUserId, boolean firstAvailable) {
            creatorEmail = null;
            this.firstAvailable = firstAvailable;
            this.mainActivity = mainActivity;
            this.creatorName = creatorName;
            this.meetingName = meetingName;
            this.userCalendarToken = userCalendarToken;
            this.userOffice365AccessToken = userOffice365AccessToken;
            this.userOffice365RefreshToken = userOffice365RefreshToken;
            this.teosUserId = teosUserId;
        }

        /*
         Create a meeting on the TEOS web server
         */
        @Override
        protected Document doInBackground(String... datasourceIds) {
            // reset user details if they are not used before
            Meetings.ResetUserDetails();

            // Stays empty if encoding fails, and new URL("") then throws MalformedURLException,
            // which is logged and ends in a null result.
            String extendedUrl = "";

            if (Helper.TestDNS()) {
                // Used only by the short request and built from the scanned user's static
                // UserEmail, not from creatorEmail; the one-argument encode here also throws for a
                // null UserEmail.
                String useraddon = MeetingRoomSolution.get().InteractionByOrganizerOnly ? "&email=" + URLEncoder.encode(UserEmail) : "";
                URL url = null;
                if(creatorEmail != null)
                {
                    try {
                        // The datasource page URL becomes the create page by replacing
                        // /meetings.aspx with /createmeeting.aspx; all parameters are appended
                        // with & and so rely on the datasource URL already having a query string.
                        extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/createmeeting.aspx") + "&customerid=" + Player.get().CustomerId + "&cname=" + URLEncoder.encode(creatorName, "UTF-8") +  "&email=" + URLEncoder.encode(creatorEmail,"UTF-8") + "&duration=" + durationMinutes + "&mname=" + URLEncoder.encode(meetingName, "UTF-8") + "&endtime=" + URLEncoder.encode(endTime, "UTF-8") + "&starttime=" + URLEncoder.encode(startTime, "UTF-8") + "&timezone=" + URLEncoder.encode(TeosRoomTimeZone,"UTF-8") + (firstAvailable ? "&firstavailable=1" : "") + "&usercalendartoken=" + URLEncoder.encode(userCalendarToken,"UTF-8") + "&lang=" + Locale.getDefault().toString();
                        // The three extra identity values are added only when the URL text
                        // contains "office365" anywhere.
                        if(extendedUrl.contains("office365"))
                        {
                            extendedUrl += "&teosuserid=" + URLEncoder.encode(teosUserId, "UTF-8");
                            extendedUrl += "&accesstoken=" + URLEncoder.encode(userOffice365AccessToken, "UTF-8");
                            extendedUrl += "&refreshtoken=" + URLEncoder.encode(userOffice365RefreshToken, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                    }
                }
                else {
                    try {
                        // Start and end time are sent together, keyed on endTime alone, so a
                        // non-null endTime needs a non-null startTime.
                        extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/createmeeting.aspx") + "&customerid=" + Player.get().CustomerId + "&cname=" + URLEncoder.encode(creatorName, "UTF-8") +  "&mname=" + URLEncoder.encode(meetingName, "UTF-8") + (endTime != null ? "&endtime=" + URLEncoder.encode(endTime, "UTF-8") + "&starttime=" + URLEncoder.encode(startTime, "UTF-8") : "") + (firstAvailable ? "&firstavailable=1" : "") + useraddon;
                    } catch (UnsupportedEncodingException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                    }
                }

                // Every parameter whose name ends in "token" has its value masked up to the next
                // &: "&accesstoken=abc&x=1" logs as "&accesstoken=***&x=1", and usercalendartoken
                // and refreshtoken are masked the same way.
                Log.i("TEOSLOGGING", "MEETINGS (createmeeting): calling url " + extendedUrl.replaceAll("token=[^&]*", "token=***"));

                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            parser = factory.newDocumentBuilder();
                            try {
                                // The parsed XML reply is the task's result; timeouts, parse
                                // errors and I/O errors are logged and the method falls through to
                                // return null.
                                return parser.parse(connection.getInputStream());
                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "MEETINGS (createmeeting): " + ex.getMessage());
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread before doInBackground and shows the shared progress bar.
         */
        protected void onPreExecute() {
            mainActivity.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    /*
     * Determine the state of the room from its availability and the current meeting, and update the meeting state.
     */
    public static RoomState DetermineRoomState(boolean meetingroomIsAvailable, meetingDataObject meetingData, int allowedCheckinTime, int autoCancelTime) {
        // Also sets the static meetingState as a side effect. When the first meeting has an
        // organizer, its HH:mm start is placed on today's date and the check-in case is tried; an
        // empty organizer skips it. That case needs the room free or the start passed, the meeting
        // not started, and now later than allowedCheckinTime minutes before the start. Example
        // with start 10:00, check-in 10, auto-cancel 15 and a free room: 09:45 gives Available,
        // 09:55 Checkin, 10:20 falls through to Available.
        if (!meetingData.organizer.equals("")) {
            // If this event has not started, and the room is unoccupied check the time difference with checkin time.
            long currenttime = new java.util.Date().getTime();
            String[] timeparts = meetingData.starttime.split(":");


            java.util.Date meetingStartTime = new java.util.Date();
            // A start time that is not two colon-separated integers throws NumberFormatException
            // here, which is not caught and reaches the caller.
            meetingStartTime.setHours(Integer.parseInt(timeparts[0]));
            meetingStartTime.setMinutes(Integer.parseInt(timeparts[1]));
            meetingStartTime.setSeconds(0);


            // Example with auto-cancel 0 and the same 10:00 meeting and 10-minute check-in: from
            // 09:50 on, while not started, the room is reported Occupied even though it is free.
            if ((meetingroomIsAvailable || currenttime > meetingStartTime.getTime()) && !meetingData.started && (currenttime > (meetingStartTime.getTime() - (allowedCheckinTime * 60 * 1000)))) {
                // the necessary time to checkin has started
                if (autoCancelTime == 0) {
                    // without an auto cancel time the meeting counts as active
                    Meetings.meetingState = MeetingState.Active;
                    return RoomState.Occupied;
                } else if (currenttime < (meetingStartTime.getTime() + (autoCancelTime * 60 * 1000))) {
                    // the autocancel time has not passed, so show checkin time
                    Meetings.meetingState = MeetingState.CheckIn;
                    return RoomState.Checkin;
                }
            }
        }
        // Outside the check-in cases, a free room with an unstarted first meeting is Available; a
        // room reported not free, or a started meeting, is Occupied.
        if (meetingroomIsAvailable && meetingData.started == false) {
            // no meeting active
            Meetings.meetingState = MeetingState.None;
            return RoomState.Available;
        } else if(meetingroomIsAvailable && meetingData.started == false){
            return RoomState.Unknown;
        }
        else {
            // meeting active
            Meetings.meetingState = MeetingState.Active;
            return RoomState.Occupied;
        }
    }

    /**
     * Builds one object per appointment element in the primary datasource document. The i-th
     * subject, organizer, starttime and endtime elements are taken by position across the whole
     * document, not from inside the i-th appointment, and a missing one leaves that field's
     * default. Returns an empty list when no datasource has the id and null when it has no
     * document; no filtering by date happens here.
     */
    static ArrayList<meetingDataObject> GetAllMeetingsForToday() {
        ArrayList<meetingDataObject> appointments = new ArrayList<meetingDataObject>();
        int datasourceId = MeetingRoomSolution.get().MeetingRoomDatasourceId1;

        for (Datasource datasource : Presentation.get().Datasources) {
            if (datasource.Id == datasourceId) {
                if (datasource.DatasourceDocument != null) {
                    try {
                        int nodelen = datasource.DatasourceDocument.getElementsByTagName("appointment").getLength();
                        for (int i = 0; i < nodelen; i++) {
                            meetingDataObject meeting = new meetingDataObject();
                            meeting.doc = datasource.DatasourceDocument;

                            try {
                                meeting.subject = datasource.DatasourceDocument.getElementsByTagName("subject").item(i).getFirstChild().getTextContent();
                            } catch (Exception ex) {
                            }
                            try {
                                meeting.organizer = datasource.DatasourceDocument.getElementsByTagName("organizer").item(i).getFirstChild().getTextContent();
                            } catch (Exception ex) {
                            }
                            try {
                                meeting.starttime = datasource.DatasourceDocument.getElementsByTagName("starttime").item(i).getFirstChild().getTextContent();
                            } catch (Exception ex) {
                            }
                            try {
                                meeting.endtime = datasource.DatasourceDocument.getElementsByTagName("endtime").item(i).getFirstChild().getTextContent();
                            } catch (Exception ex) {
                            }
                            appointments.add(meeting);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    appointments = null;
                }
                break;
            }
        }
        return appointments;
    }

    public static meetingDataObject meetingData(boolean primary) {
        // Reads only the first subject, organizer, start, end and similar elements in the
        // document, so the first meeting listed is the one used. Subject, organizer, description
        // and started tolerate missing elements; starttime and endtime do not, and that exception
        // is swallowed, so the default object is returned even if other fields were found. The
        // datasource list must be non-null, since the loop is outside the try.
        int datasourceId = MeetingRoomSolution.get().MeetingRoomDatasourceId1;
        if (!primary)
            datasourceId = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
        // get the next meetingroom setting
        for (Datasource datasource : Presentation.get().Datasources) {
            if (datasource.Id == datasourceId) {
                if (datasource.DatasourceDocument != null) {
                    try {
                        meetingDataObject meeting = new meetingDataObject();
                        meeting.doc = datasource.DatasourceDocument;
                        NodeList nodes = datasource.DatasourceDocument.getElementsByTagName("subject");
                        if (nodes.getLength() > 0 && nodes.item(0).hasChildNodes())
                            meeting.subject = nodes.item(0).getFirstChild().getTextContent();
                        nodes = datasource.DatasourceDocument.getElementsByTagName("organizer");
                        if (nodes.getLength() > 0 && nodes.item(0).hasChildNodes())
                            meeting.organizer = nodes.item(0).getFirstChild().getTextContent();
                        try {
                            meeting.organizeremail = datasource.DatasourceDocument.getElementsByTagName("organizeremail").item(0).getFirstChild().getTextContent();
                        } catch (Exception ex) {
                        }
                        meeting.starttime = datasource.DatasourceDocument.getElementsByTagName("starttime").item(0).getFirstChild().getTextContent();
                        meeting.endtime = datasource.DatasourceDocument.getElementsByTagName("endtime").item(0).getFirstChild().getTextContent();
                        nodes = datasource.DatasourceDocument.getElementsByTagName("description");
                        if (nodes.getLength() > 0 && nodes.item(0).hasChildNodes())
                            meeting.description = nodes.item(0).getFirstChild().getTextContent();
                        nodes = datasource.DatasourceDocument.getElementsByTagName("started");
                        // started is true only for the exact text "true"; "True" counts as false.
                        if (nodes.getLength() > 0 && nodes.item(0).hasChildNodes())
                            meeting.started = nodes.item(0).getFirstChild().getTextContent().equals("true");
                        return meeting;
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return new meetingDataObject();
    }

    /**
     * Turns "HH:mm" into a Calendar for today at that time with seconds and milliseconds zeroed.
     * Example: "14:30" gives today 14:30:00.000; null, "", "1430" and ":30" give null, and
     * "14:30:15" gives null because "30:15" is not an integer. Hours above 23 are not rejected:
     * Calendar's lenient default rolls "25:00" into 01:00 the next day.
     */
    private static Calendar ParseTimeStr(String timeStr) {
        try {
            if (timeStr == null || timeStr.indexOf(':') <= 0)
                return null;
            int hour = Integer.parseInt(timeStr.substring(0, timeStr.indexOf(':')));
            int minute = Integer.parseInt(timeStr.substring(timeStr.indexOf(':') + 1));
            Calendar meetingEnd = Calendar.getInstance();
            meetingEnd.set(Calendar.HOUR_OF_DAY, hour);
            meetingEnd.set(Calendar.MINUTE, minute);
            meetingEnd.set(Calendar.SECOND, 0);
            meetingEnd.set(Calendar.MILLISECOND, 0);
            return meetingEnd;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Same lookup as NextMeetingTimeStr, parsed by ParseTimeStr; null covers both a missing
     * element and an unparseable time.
     */
    public static Calendar NextMeetingTime(String extratime) {
        String timeStr = NextMeetingTimeStr(extratime);
        return ParseTimeStr(timeStr);
    }

    /**
     * The caller passes the tag name to read from the primary datasource document, such as
     * starttime. Three outcomes are distinct: the first matching element's text, "" when that
     * element is empty, and null when there is no datasource, no document or no such element, in
     * which case item(0) is null and the exception is swallowed.
     */
    public static String NextMeetingTimeStr(String extratime) {
        int datasourceId = MeetingRoomSolution.get().MeetingRoomDatasourceId1;
        // get the next meetingroom setting
        for (Datasource datasource : Presentation.get().Datasources) {
            if (datasource.Id == datasourceId) {
                if (datasource.DatasourceDocument != null) {
                    try {
                        Node node = datasource.DatasourceDocument.getElementsByTagName(extratime).item(0);
                        if (!node.hasChildNodes())
                            return "";
                        return node.getFirstChild().getTextContent();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Seconds from now until the time stored under the given tag; SecondsToThisTime explains the
     * three kinds of result.
     */
    public static Double TimeToMeetingInSeconds(String extratime) {
        return SecondsToThisTime(NextMeetingTimeStr(extratime));
    }

    /**
     * A null input gives null, a string ParseTimeStr rejects (including "") gives
     * Integer.MAX_VALUE as a large sentinel, and a valid time gives the signed difference in
     * seconds, negative once the time has passed. Example at 13:45:30.250 with "14:30":
     * (14:30:00.000 − 13:45:30.250) / 1000 = 2669.75.
     */
    public static Double SecondsToThisTime(String timeStr) {
        Calendar endCalendar = ParseTimeStr(timeStr);
        Calendar calendar = GregorianCalendar.getInstance(); // creates a new calendar instance
        java.util.Date now = new java.util.Date();
        calendar.setTime(now);   // assigns calendar to given date
        if (timeStr == null)
            return null;
        else if (endCalendar == null)
            return new Double(Integer.MAX_VALUE);
        else
            return (endCalendar.getTimeInMillis() - calendar.getTimeInMillis()) / 1000.0;
    }

    public static String CreateElementUrl(String datasourceIdStr) {
        String url = OtherRoomUrls.getOrDefault(datasourceIdStr, "");
        try {
            int datasourceId = Integer.parseInt(datasourceIdStr);
            if (Presentation.get().Datasources != null) {
                for (Datasource datasource : Presentation.get().Datasources) {
                    if (datasource.Id == datasourceId) {
                        url = datasource.Url;
                        break;
                    }
                }
            }
            if (url.startsWith("https://"))
                url = Player.get().UrlProtocol + "://" + url.replaceFirst("https://", "");
            else if (url.startsWith("http://"))
                url = Player.get().UrlProtocol + "://" + url.replaceFirst("http://", "");
            if (url.contains("/meetings.aspx") && !url.contains("/element/meetings.aspx"))
                url = url.replace("/meetings.aspx", "/element/meetings.aspx");
            return url;
        } catch (Exception ex) {
            Log.i("TEOSLOGGING", "MEETINGS (CreateElementUrl): " + ex.getMessage());
        }
        return url;
    }

    /*
     Show message connected to startmeeting, stopmeeting, extendmeeting calls from TEOS web server
     */
    private static void showMessage(Document resultDocument, final Activity mainActivity) {
        // Does nothing for a null reply. Otherwise the first description element's text is
        // translated and shown as a toast on the UI thread; a reply without description, where
        // item(0) is null, shows the generic retry message instead. The start, stop and extend
        // tasks call this from their background threads, hence runOnUiThread.
        if (resultDocument != null) {

            try {
                final String description = resultDocument.getElementsByTagName("description").item(0).getTextContent();
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.ShowToast(mainActivity, Translator.GetTranslation(description));

                    }
                });

            } catch (Exception ex) {

                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not process the request, please try again."));
                    }
                });
            }
        }
    }

    /*
     Stop the running meeting on the TEOS web server
     */
    public static class StopMeeting extends AsyncTask<String, Void, String> {

        private Activity mainActivity;

        public StopMeeting(Activity mainActivity) {
            this.mainActivity = mainActivity;
        }

        /**
         * Pauses page rotation while the stop request runs. A reply containing "successfully
         * closed" returns "true" and leaves resuming to RefreshNextMeetingroomPage; every other
         * path resumes the timer here and returns "". ResetUserDetails schedules the scanned
         * user's details to be cleared ten seconds later unless it is called again.
         */
        protected String doInBackground(String... datasourceIds) {
            Timers.StopShowPageTimer();
            // reset user details if they are not used before
            Meetings.ResetUserDetails();

            String extendedUrl = "";
            String useraddon = "";

            // In organizer-only mode the server is told so and gets the scanned email; a check-in
            // time above zero is sent as well, e.g. AllowedCheckinTime 10 adds "&checkin=10".
            if (MeetingRoomSolution.get().InteractionByOrganizerOnly)
                useraddon = "&interactionbyorganizer=1&email=" + URLEncoder.encode(UserEmail);


            if (Presentation.get().AllowedCheckinTime > 0) {
                useraddon += "&checkin=" + String.valueOf(Presentation.get().AllowedCheckinTime);
            }

            if (Helper.TestDNS()) {
                URL url = null;
                extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/stopmeeting.aspx") + "&customerid=" + Player.get().CustomerId + "&timezone=" + URLEncoder.encode(TeosRoomTimeZone) + "&lang=" + Locale.getDefault().toString() + useraddon;

                try {
                    // The calendar token is always sent, an alternate email only when non-empty,
                    // and the identity values only for URLs containing "office365";
                    // UserCalendarToken must be non-null, since encode throws NullPointerException
                    // for null.
                    extendedUrl += "&usercalendartoken=" + URLEncoder.encode(UserCalendarToken, "UTF-8");
                    if(UserAlternateEmail != null && !UserAlternateEmail.isEmpty())
                    {
                        extendedUrl += "&alternativeemail=" + URLEncoder.encode(UserAlternateEmail, "UTF-8");
                    }
                    if(extendedUrl.contains("office365"))
                    {
                        extendedUrl += "&teosuserid=" + URLEncoder.encode(TeosUserId, "UTF-8");
                        extendedUrl += "&accesstoken=" + URLEncoder.encode(Office365AccessToken, "UTF-8");
                        extendedUrl += "&refreshtoken=" + URLEncoder.encode(Office365RefreshToken, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("TEOSLOGGING", "MEETINGS (stopmeeting): calling url " + extendedUrl.replaceAll("token=[^&]*", "token=***"));

                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            parser = factory.newDocumentBuilder();
                            try {
                                Document document = parser.parse(connection.getInputStream());

                                // The toast is shown for any parsed reply, so failure descriptions
                                // from the server reach the user as well.
                                showMessage(document, mainActivity);

                                // Execute the stopRoomCommand call
                                String roomCommandUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/DeviceGroup/ExecuteGroupCommand?deviceid=" + Player.get().TeosDeviceId + "&commandid=19&commandvalue=";
                                Log.i("TEOSLOGGING", "Executing command: " + roomCommandUrl);
                                try {
                                    URL urll = new URL(roomCommandUrl);
                                    try {

                                        System.setProperty("http.agent", "");
                                        URLConnection connectionCommand = urll.openConnection();
                                        connectionCommand.setConnectTimeout(3000);
                                        connectionCommand.setReadTimeout(3000);
                                        connectionCommand.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                                        connectionCommand.getInputStream();
                                    } catch (IOException ex) {
                                        Log.e("TEOSLOGGING", "MEETINGS (stopmeeting, call room command url): " + ex.getMessage());
                                    }
                                } catch (MalformedURLException ex) {
                                    Log.e("TEOSLOGGING", "MEETINGS (stopmeeting, call room command url): " + ex.getMessage());
                                }

                                // Reset to 0 after every parsed stop reply.
                                Screensaver.get().secondsSinceLastMeeting = 0;

                                // An empty title switches the state to None; a reply without a
                                // title makes item(0) null, and the NullPointerException is
                                // ignored, leaving the state unchanged.
                                try {
                                    String title = document.getElementsByTagName("title").item(0).getTextContent();
                                    if (title.isEmpty())
                                        meetingState = MeetingState.None;
                                } catch (NullPointerException ex) {

                                }

                                try {
                                    // if stop meeting is successful execute a refresh on the meetingroom data so any changes in status is shown.
                                    String status = document.getElementsByTagName("description").item(0).getTextContent();
                                    // Success is recognised by a case-insensitive substring of the
                                    // description, so the server's wording is part of the
                                    // contract; the datasource id argument must parse as an
                                    // integer, or the exception is swallowed and no refresh
                                    // starts.
                                    if (status.toLowerCase().contains("successfully closed")) {
                                        new RefreshNextMeetingroomPage(mainActivity, Integer.parseInt(datasourceIds[0])).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        return "true";
                                    }

                                } catch (Exception ex) {

                                }

                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "MEETINGS (stopmeeting): " + ex.getMessage());
                }
            }

            Timers.ResumeShowPageTimer(mainActivity);
            return "";
        }

        protected void onPreExecute() {
            mainActivity.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    /*
     Execute the StartRoomCommand
     */
    public static class StartMeeting extends AsyncTask<String, Void, Boolean> {

        private Activity mainActivity;
        private String userName;

        /**
         * userName is sent as startedby and must be non-null, since the one-argument encode throws
         * for null; GetNfcUser passes the scanned UserName.
         */
        public StartMeeting(Activity mainActivity, String userName) {
            this.mainActivity = mainActivity;
            this.userName = userName;
        }


        /*
         Start the meeting on the TEOS web server
         */
        protected Boolean doInBackground(String... datasourceIds) {
            // Same frame as StopMeeting: rotation is paused, the scanned user is scheduled for
            // clearing, and the URL is built from the startmeeting page with the same user,
            // check-in and identity parameters. Unlike stop and extend it always resumes the timer
            // itself, and it returns whether meetingState is Active at the end, which is also true
            // if it was Active before this call.
            Timers.StopShowPageTimer();
            // reset user details if they are not used before
            Meetings.ResetUserDetails();

            String extendedUrl = "";
            String useraddon = "";

            if (MeetingRoomSolution.get().InteractionByOrganizerOnly) {
                useraddon = "&interactionbyorganizer=1&email=" + URLEncoder.encode(UserEmail);
            }

            if (Presentation.get().AllowedCheckinTime > 0) {
                useraddon += "&checkin=" + String.valueOf(Presentation.get().AllowedCheckinTime);
            }

            if (Helper.TestDNS()) {
                extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/startmeeting.aspx") + "&customerid=" + Player.get().CustomerId + "&startedby=" + URLEncoder.encode(userName) + "&timezone=" + URLEncoder.encode(TeosRoomTimeZone) + "&lang=" + Locale.getDefault().toString() + useraddon;

                try {
                    extendedUrl += "&usercalendartoken=" + URLEncoder.encode(UserCalendarToken, "UTF-8");
                    if(UserAlternateEmail != null && !UserAlternateEmail.isEmpty())
                    {
                        extendedUrl += "&alternativeemail=" + URLEncoder.encode(UserAlternateEmail, "UTF-8");
                    }
                    if(extendedUrl.contains("office365"))
                    {
                        extendedUrl += "&teosuserid=" + URLEncoder.encode(TeosUserId, "UTF-8");
                        extendedUrl += "&accesstoken=" + URLEncoder.encode(Office365AccessToken, "UTF-8");
                        extendedUrl += "&refreshtoken=" + URLEncoder.encode(Office365RefreshToken, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Log.i("TEOSLOGGING", "MEETINGS (startmeeting): calling url " + extendedUrl.replaceAll("token=[^&]*", "token=***"));

                URL url = null;
                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            parser = factory.newDocumentBuilder();
                            try {
                                Document document = parser.parse(connection.getInputStream());

                                showMessage(document, mainActivity);

                                // Execute the runRoomCommand call
                                String roomCommandUrl = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/DeviceGroup/ExecuteGroupCommand?deviceid=" + Player.get().TeosDeviceId + "&commandid=20&commandvalue=";
                                Log.i("TEOSLOGGING", "Executing command: " + roomCommandUrl);
                                try {
                                    URL urll = new URL(roomCommandUrl);
                                    try {

                                        System.setProperty("http.agent", "");
                                        URLConnection connectionCommand = urll.openConnection();
                                        connectionCommand.setConnectTimeout(3000);
                                        connectionCommand.setReadTimeout(3000);
                                        connectionCommand.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                                        // The success check sits inside this command's try, so if
                                        // the command request fails with an I/O error,
                                        // meetingState is not set and no refresh starts even when
                                        // the start itself succeeded.
                                        connectionCommand.getInputStream();

                                        // if start meeting is successful execute a refresh on the meetingroom data so any changes in status is shown.
                                        String status = document.getElementsByTagName("description").item(0).getTextContent();
                                        // Only a description containing "successfully started", in
                                        // any letter case, marks the meeting Active and triggers
                                        // the reload.
                                        if (status.toLowerCase().contains("successfully started")) {
                                            meetingState = MeetingState.Active;
                                            new RefreshNextMeetingroomPage(mainActivity, Integer.parseInt(datasourceIds[0])).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        }

                                    } catch (IOException ex) {
                                        Log.e("TEOSLOGGING", "MEETINGS (startmeeting, call room command url): " + ex.getMessage());
                                    }
                                } catch (MalformedURLException ex) {
                                    Log.e("TEOSLOGGING", "MEETINGS (startmeeting, call room command url): " + ex.getMessage());
                                }
                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "MEETINGS (startmeeting): " + ex.getMessage());
                }
            }

            Timers.ResumeShowPageTimer(mainActivity);

            return (Meetings.meetingState == MeetingState.Active);
        }

        protected void onPreExecute() {
            mainActivity.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }

    /*
     Extend the running meeting on the TEOS web server
     */
    public static class ExtendMeeting extends AsyncTask<String, Void, String> {

        private Activity mainActivity;

        public ExtendMeeting(Activity mainActivity) {
            this.mainActivity = mainActivity;
        }


        /**
         * Same sequence as StopMeeting with the extendmeeting page, except that no check-in time
         * and no group command are sent; "successfully extended" returns "true" and leaves the
         * timer to the refresh, every other outcome resumes it and returns "".
         */
        protected String doInBackground(String... datasourceIds) {
            Timers.StopShowPageTimer();
            // reset user details if they are not used before
            Meetings.ResetUserDetails();

            String extendedUrl = "";
            String useraddon = "";

            if (MeetingRoomSolution.get().InteractionByOrganizerOnly) {
                useraddon = "&interactionbyorganizer=1&email=" + URLEncoder.encode(UserEmail);
            }

            if (Helper.TestDNS()) {
                extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/extendmeeting.aspx") + "&customerid=" + Player.get().CustomerId + "&timezone=" + URLEncoder.encode(TeosRoomTimeZone) + "&lang=" + Locale.getDefault().toString() + useraddon;

                try {
                    extendedUrl += "&usercalendartoken=" + URLEncoder.encode(UserCalendarToken, "UTF-8");
                    if(UserAlternateEmail != null && !UserAlternateEmail.isEmpty())
                    {
                        extendedUrl += "&alternativeemail=" + URLEncoder.encode(UserAlternateEmail, "UTF-8");
                    }
                    if(extendedUrl.contains("office365"))
                    {
                        extendedUrl += "&teosuserid=" + URLEncoder.encode(TeosUserId, "UTF-8");
                        extendedUrl += "&accesstoken=" + URLEncoder.encode(Office365AccessToken, "UTF-8");
                        extendedUrl += "&refreshtoken=" + URLEncoder.encode(Office365RefreshToken, "UTF-8");
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                Log.i("TEOSLOGGING", "MEETINGS (extendmeeting): calling url " + extendedUrl.replaceAll("token=[^&]*", "token=***"));

                URL url = null;
                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {
                            parser = factory.newDocumentBuilder();
                            try {
                                Document document = parser.parse(connection.getInputStream());

                                showMessage(document, mainActivity);

                                // See if we need to execute a refresh

                                try {
                                    // if extend meeting is successful execute a refresh on the meetingroom data so any changes in status is shown.
                                    String status = document.getElementsByTagName("description").item(0).getTextContent();
                                    if (status.toLowerCase().contains("successfully extended")) {
                                        new RefreshNextMeetingroomPage(mainActivity, Integer.parseInt(datasourceIds[0])).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                        return "true";
                                    }
                                } catch (Exception ex) {
                                }
                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "MEETINGS (extendmeeting): " + ex.getMessage());
                }
            }

            Timers.ResumeShowPageTimer(mainActivity);

            return "";
        }

        protected void onPreExecute() {
            mainActivity.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
        }
    }


    /*
         Get the availability of other meetingrooms from TEOS web server
     */
    public static class GetOtherMeetingRooms extends AsyncTask<String, Void, Document> {

        private Activity mainActivity;

        public GetOtherMeetingRooms(Activity mainActivity) {
            this.mainActivity = mainActivity;
        }


        /**
         * Fetches and parses the XML at the URL passed as the first argument, with 3000 ms connect
         * and read limits; it returns null on a failed DNS test or any logged error, so callers
         * must handle a null document.
         */
        protected Document doInBackground(String... aurl) {

            if (Helper.TestDNS()) {
                URL url = null;

                String extendedUrl = aurl[0];
                Log.i("TEOSLOGGING", "Getting other room availability: " + extendedUrl);

                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();

                        connection.setConnectTimeout(3000);
                        connection.setReadTimeout(3000);

                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {

                            parser = factory.newDocumentBuilder();
                            try {
                                return parser.parse(connection.getInputStream());
                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "GetOtherMeetingRooms: " + ex.getMessage());
                }
            }
            return null;
        }
    }

    /*
     Get the room availability from TEOS web server
     */
    public static class GetRoomAvailability extends AsyncTask<String, Void, Document> {

        private Activity mainActivity;

        public GetRoomAvailability(Activity mainActivity) {
            this.mainActivity = mainActivity;
        }


        /**
         * Same as GetOtherMeetingRooms with 1000 ms limits; any other exception from the parse is
         * caught too, so every failure ends in null.
         */
        protected Document doInBackground(String... aurl) {

            if (Helper.TestDNS()) {
                URL url = null;

                String extendedUrl = aurl[0];
                Log.i("TEOSLOGGING", "Getting room availability: " + extendedUrl);

                try {
                    url = new URL(extendedUrl);
                    try {

                        System.setProperty("http.agent", "");
                        URLConnection connection = url.openConnection();

                        connection.setConnectTimeout(1000);
                        connection.setReadTimeout(1000);

                        connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                        DocumentBuilder parser;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        try {

                            parser = factory.newDocumentBuilder();
                            try {
                                return parser.parse(connection.getInputStream());
                            } catch (SocketTimeoutException ex) {
                                Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                            } catch (SAXException ex) {
                                Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                            } catch (IOException ex) {
                                Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                            } catch (Exception ex) {
                                Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                            }
                        } catch (ParserConfigurationException ex) {
                            Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                        }

                    } catch (IOException ex) {
                        Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                    }
                } catch (MalformedURLException ex) {
                    Log.e("TEOSLOGGING", "GetRoomAvailability: " + ex.getMessage());
                }
            }
            return null;
        }
    }

    public static class GetMeetingStatus extends AsyncTask<String, Void, String> {
        private FrameLayout rl;
        private Element element;
        private Context ctx;
        private Activity mainactivity;
        private int elementId;
        private boolean isPrimaryMeetingroom;

        /**
         * elementId identifies the rectangle and text placed in rl, and isPrimaryMeetingroom
         * selects datasource and last-status slot 1 or 2.
         */
        public GetMeetingStatus(FrameLayout rl, Element element, Context ctx, Activity mainactivity, int elementId, boolean isPrimaryMeetingroom) {
            this.rl = rl;
            this.element = element;
            this.ctx = ctx;
            this.mainactivity = mainactivity;
            this.elementId = elementId;
            this.isPrimaryMeetingroom = isPrimaryMeetingroom;
        }

        /**
         * Shows the last known status at once when one is stored, then refreshes it: if the
         * datasource document already holds a status element, that is used without a request,
         * otherwise the getstatus page is fetched. The display can thus be drawn twice in one run,
         * and failures are only logged and leave the earlier display.
         */
        @Override
        protected String doInBackground(String... datasourceIds) {
            // If last status has value then first show the availability field in last known state.
            String lastKnownstatus = MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1;
            if (!isPrimaryMeetingroom)
                lastKnownstatus = MeetingRoomSolution.get().MeetingRoomAvailableLastStatus2;
            if (!lastKnownstatus.isEmpty()) {
                Log.i("TEOSLOGGING", "Last known meetingroomstatus for " + element.Name + " = " + lastKnownstatus);
                showStatus(ctx, rl, element, mainactivity, elementId, lastKnownstatus, isPrimaryMeetingroom);
            }

            // meetingData is called up to three times here, each call a fresh scan of the
            // datasource document.
            if (meetingData(isPrimaryMeetingroom).doc != null && meetingData(isPrimaryMeetingroom).doc.getElementsByTagName("status").getLength() > 0) {
                // Get info from loaded meetingDataObject
                processStatus(meetingData(isPrimaryMeetingroom).doc, ctx, rl, element, mainactivity, elementId, isPrimaryMeetingroom);
            } else {

                if (Helper.TestDNS()) {
                    URL url = null;
                    // Built from the datasource's meetings page by swapping in getstatus.aspx; a
                    // parsed reply goes straight to processStatus, which stores it as the new last
                    // known status.
                    String extendedUrl = CreateElementUrl(datasourceIds[0]).replace("/meetings.aspx", "/getstatus.aspx") + "&customerid=" + Player.get().CustomerId + "&timezone=" + URLEncoder.encode(TeosRoomTimeZone);

                    Log.i("TEOSLOGGING", "MEETINGS (getstatus): calling url " + extendedUrl);

                    try {
                        url = new URL(extendedUrl);
                        try {
                            System.setProperty("http.agent", "");
                            URLConnection connection = url.openConnection();
                            connection.setConnectTimeout(5000);
                            connection.setReadTimeout(5000);
                            connection.setRequestProperty("User-Agent", "GalleTorNativeAndroidPlayer");
                            DocumentBuilder parser;
                            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                            try {
                                parser = factory.newDocumentBuilder();
                                try {
                                    org.w3c.dom.Document document = parser.parse(connection.getInputStream());
                                    processStatus(document, ctx, rl, element, mainactivity, elementId, isPrimaryMeetingroom);
                                } catch (SocketTimeoutException ex) {
                                    Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                                } catch (SAXException ex) {
                                    Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                                } catch (IOException ex) {
                                    Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                                }
                            } catch (ParserConfigurationException ex) {
                                Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                            }
                        } catch (IOException ex) {
                            Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                        }
                    } catch (MalformedURLException ex) {
                        Log.e("TEOSLOGGING", "MEETINGS (getstatus): " + ex.getMessage());
                    }
                }
            }
            return "";
        }

        /**
         * Hides the shared progress bar after every run, whatever the outcome.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mainactivity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
        }
    }

    /*
     Store the received meetingroom status and show it
     */
    private static void processStatus(Document document, Context ctx, FrameLayout rl, Element element, Activity mainActivity, int elementId, boolean isPrimaryMeetingroom) {
        // A null document is treated as a free room: "true" is stored in the slot and shown.
        // Otherwise the first status text is stored in the primary or secondary slot and shown,
        // and meetingInteractable comes from the interactable element, true when absent. A
        // document without a status element throws, is logged, and nothing is stored.
        try {
            if (document != null) {
                String status = document.getElementsByTagName("status").item(0).getTextContent();
                if (isPrimaryMeetingroom)
                    MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1 = status;
                else
                    MeetingRoomSolution.get().MeetingRoomAvailableLastStatus2 = status;

                if (document.getElementsByTagName("interactable").getLength() > 0) {
                    meetingInteractable = document.getElementsByTagName("interactable").item(0).getTextContent().equals("true");
                } else {
                    meetingInteractable = true;
                }

                showStatus(ctx, rl, element, mainActivity, elementId, status, isPrimaryMeetingroom);
            } else {
                if (isPrimaryMeetingroom)
                    MeetingRoomSolution.get().MeetingRoomAvailableLastStatus1 = "true";
                else
                    MeetingRoomSolution.get().MeetingRoomAvailableLastStatus2 = "true";

                showStatus(ctx, rl, element, mainActivity, elementId, "true", isPrimaryMeetingroom);
                Log.e("TEOSLOGGING", "Meetingroom status document is empty");
            }
        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "Unable to process status: " + ex.getMessage());
        }
    }

    /**
     * These defaults hold until showStatus reads the element's colours; each colour is a 24-bit
     * RGB value, so 0xE600 is the RGB value 00E600.
     */
    public static boolean UseLEDs = false;
    public static int ColorAvailable = 0xE600;
    public static int ColorOccupied = 0xE60000;
    public static int ColorCheckin = 0xE6E600;

    /**
     * status is the last reported availability, and only "true" in any letter case counts as free.
     * The RoomState from DetermineRoomState is mapped to the element's matching text, and Unknown
     * to "". Calling this also updates meetingState.
     */
    public static String DetermineStatusText(String status, boolean isPrimaryMeetingroom, Element element) {
        boolean roomAvailable = status.toLowerCase().equals("true");
        meetingDataObject meetingData = meetingData(isPrimaryMeetingroom);
        RoomState roomState = DetermineRoomState(roomAvailable, meetingData, Presentation.get().AllowedCheckinTime, Presentation.get().AutoCancelTime);
        switch (roomState) {
            case Available:
                return element.TextAvailable;
            case Occupied:
                return element.TextOccupied;
            case Checkin:
                return element.TextCheckin;
        }
        return "";
    }

    /**
     * Same decision as DetermineStatusText mapped to the configured colours; 0 for Unknown tells
     * showStatus to draw no rectangle, and a configured colour of 000000 also yields 0 and so also
     * suppresses it.
     */
    public static int DetermineStatusColor(String status, boolean isPrimaryMeetingroom) {
        boolean roomAvailable = status.toLowerCase().equals("true");
        meetingDataObject meetingData = meetingData(isPrimaryMeetingroom);
        RoomState roomState = DetermineRoomState(roomAvailable, meetingData, Presentation.get().AllowedCheckinTime, Presentation.get().AutoCancelTime);
        switch (roomState) {
            case Available:
                return ColorAvailable;
            case Occupied:
                return ColorOccupied;
            case Checkin:
                return ColorCheckin;
        }
        return 0;
    }

    private static void showStatus(final Context ctx, final FrameLayout rl, final Element el, Activity mainActivity, final int elementId, String status, boolean isPrimaryMeetingroom) {
        // Runs from GetMeetingStatus's background work, directly or through processStatus. The
        // shared LED flag and colours are overwritten from this element first, because
        // DetermineStatusColor reads those statics. Each colour string must have one leading
        // character before the hex digits, e.g. "#00E600" parses to 0xE600; an eight-digit value
        // of 80000000 or more overflows int and throws.
        UseLEDs = el.UseLeds;

        ColorAvailable = Integer.parseInt(el.ColorAvailable.substring(1), 16);
        ColorCheckin = Integer.parseInt(el.ColorCheckin.substring(1), 16);
        ColorOccupied = Integer.parseInt(el.ColorOccupied.substring(1), 16);

        // Colour and text each run DetermineRoomState once on the same inputs, so they agree
        // unless the clock crosses a window boundary between the two calls.
        int roomColor = DetermineStatusColor(status, isPrimaryMeetingroom);
        String roomText = DetermineStatusText(status, isPrimaryMeetingroom, el);

        if (el.UseLeds)
            LEDController.ShowStatus(roomColor);

        if (el.StatusIsVisible && roomColor != 0) {
            try {
                Log.w("TEOSLOGGING", "Placing meetingroomstatus");
                final View _rect = new View(ctx);
                // Remove some of the styling
                _rect.setStateListAnimator(null);
                _rect.setElevation(0);
                _rect.setOutlineProvider(null);
                _rect.setTranslationZ(Float.parseFloat(String.valueOf(el.ZIndex)));
                // The colour is reduced to RGB and written as "#RRGGBB", which parseColor reads as
                // fully opaque; e.g. 0xE600 becomes "#00E600". Transparency then comes only from
                // the element's Opacity below.
                int rgbColor = roomColor & 0xffffff;
                String colorHex = String.format("#%06X", (0xFFFFFF & rgbColor));
                _rect.setBackgroundColor(Color.parseColor(colorHex));
                Log.d("TEOSLOGGING", "Meetingroomstatus is " + status + ". Determined color (hex) is " + Integer.toHexString(roomColor));
                _rect.setTranslationZ(Float.parseFloat(String.valueOf(el.ZIndex)));
                _rect.setId(elementId);
                _rect.setLayoutParams(ElementCreator.GetLayoutParams(el, null));

                // An Opacity of 1 or more leaves the background opaque; below 1 Helper converts it
                // to a 0–255 alpha applied to the background only.
                if (el.Opacity < 1)
                    _rect.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(el.Opacity));


                if (!el.Visible)
                    _rect.setVisibility(View.INVISIBLE);
                // Views may be changed only on the UI thread, so the swap is posted: a previous
                // view with this id is removed before the new rectangle is added and registered in
                // elementVisibilityHashMap under the element's id.
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        android.view.View curRect = rl.findViewById(_rect.getId());
                        if (curRect != null)
                            rl.removeView(curRect);
                        rl.addView(_rect);
                        PageCreator.get().elementVisibilityHashMap.put(el.Id, _rect);
                        // Remove some of the styling
                        _rect.setStateListAnimator(null);
                        _rect.setElevation(0);
                        _rect.setOutlineProvider(null);
                        rl.invalidate();
                    }
                });

            } catch (Exception ex) {
                Log.e("TEOSLOGGING", "Error while placing meetingroomstatus: " + ex.getMessage());
            }
        }

        if (!roomText.isEmpty()) {
            // The text is placed on the UI thread after any earlier TextView with this id is
            // removed; that removal walks children from the end so removeViewAt does not shift
            // children still to be visited. el itself is changed: its Text becomes the status text
            // and its Type TEXTBLOCK, so PlaceElement renders it as a text block.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // the text shares the rectangle's id: remove the previous text, not the rectangle
                    for (int i = rl.getChildCount() - 1; i >= 0; i--)
                        if (rl.getChildAt(i).getId() == elementId && rl.getChildAt(i) instanceof android.widget.TextView)
                            rl.removeViewAt(i);
                    ElementCreator elementCreator = new ElementCreator(ctx, (MainActivity) MainActivity.GetCtx());
                    el.Text = roomText;
                    el.Type = Element.ElementType.TEXTBLOCK;
                    elementCreator.PlaceElement(el, elementId, false, rl, null);
                }
            });
        }
    }

    public static class GetMeetingRoomData extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... aurl) {
            // Fetches the device's meeting-room settings XML and stores the whole document plus
            // selected values in MeetingRoomSolution and TeosRoomTimeZone. Missing elements keep
            // earlier values, except the two travel flags, which become false unless the text is
            // "true" in any letter case. A non-numeric SecondaryDatasourceId or MeetingRoomType
            // throws; the exception is logged and every assignment after it is skipped. Unlike the
            // other requests this one sets no User-Agent.
            if (Helper.TestDNS()) {
                try {
                    URL url = new URL(Player.get().UrlProtocol + "://" + Player.get().DomainName + "/Device/GetMeetingRoomData?deviceid=" + Player.get().TeosDeviceId);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setConnectTimeout(5000);
                    urlConnection.setReadTimeout(5000);
                    InputStream in = urlConnection.getInputStream();
                    String line;
                    StringBuilder sb = new StringBuilder();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // Lines are joined without separators before parsing; a null from
                    // GetDocumentFromString leaves all settings unchanged.
                    Document document = Helper.GetDocumentFromString(sb.toString());
                    if (document != null) {
                        MeetingRoomSolution.get().MeetingRoomData = document;
                        if (document.getElementsByTagName("Name").getLength() > 0)
                            MeetingRoomSolution.get().MeetingRoomName1 = document.getElementsByTagName("Name").item(0).getTextContent();
                        if (document.getElementsByTagName("SecondaryRoomName").getLength() > 0)
                            MeetingRoomSolution.get().MeetingRoomName2 = document.getElementsByTagName("SecondaryRoomName").item(0).getTextContent();
                        // An empty SecondaryDatasourceId text keeps the previous secondary id
                        // rather than clearing it.
                        if (document.getElementsByTagName("SecondaryDatasourceId").getLength() > 0 && document.getElementsByTagName("SecondaryDatasourceId").item(0).getTextContent().length() > 0)
                            MeetingRoomSolution.get().MeetingRoomDatasourceId2 = Integer.parseInt(document.getElementsByTagName("SecondaryDatasourceId").item(0).getTextContent());
                        if (document.getElementsByTagName("MeetingRoomType").getLength() > 0 && document.getElementsByTagName("MeetingRoomType").item(0).getTextContent().length() > 0)
                            MeetingRoomSolution.get().MeetingRoomType = Integer.parseInt(document.getElementsByTagName("MeetingRoomType").item(0).getTextContent());
                        if (document.getElementsByTagName("TimeZone").getLength() > 0)
                            TeosRoomTimeZone = document.getElementsByTagName("TimeZone").item(0).getTextContent();
                        MeetingRoomSolution.get().HasTravelTimes = document.getElementsByTagName("HasTravelTimes").getLength() > 0 && document.getElementsByTagName("HasTravelTimes").item(0).getTextContent().toLowerCase().equals("true");
                        MeetingRoomSolution.get().HasTravelDistances = document.getElementsByTagName("HasTravelDistances").getLength() > 0 && document.getElementsByTagName("HasTravelDistances").item(0).getTextContent().toLowerCase().equals("true");
                    }
                } catch (Exception ex) {
                    Log.e("TEOSLOGGING", "GetMeetingRoomData: " + ex.getMessage());
                }
            }
            return null;
        }
    }

    public static class GetTenantData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... aurl) {
            // Sends the first primary meeting's subject, organizer and times as query values;
            // without meeting data these are the defaults, empty strings and "00:00", which encode
            // as "" and "00%3A00".
            meetingDataObject meetingData = meetingData(true);
            if (meetingData == null)
                return null;

            try {
                String tempSubject = URLEncoder.encode(meetingData.subject, "UTF-8");
                String tempOrganizer = URLEncoder.encode(meetingData.organizer, "UTF-8");
                String tempStartTime = URLEncoder.encode(meetingData.starttime, "UTF-8");
                String tempEndTime = URLEncoder.encode(meetingData.endtime, "UTF-8");
                String url = Player.get().UrlProtocol + "://" + Player.get().DomainName + "/tenant/GetTenantData";
                url += "?subject=" + tempSubject;
                url += "&organizer=" + tempOrganizer;
                url += "&starttime=" + tempStartTime;
                url += "&endtime=" + tempEndTime;

                Log.i("TEOSLOGGING", "MEETINGS (GetTenantData) URL: " + url);
                URL uurl = new URL(url);
                URLConnection urlConnection = uurl.openConnection();
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                InputStream in = urlConnection.getInputStream();
                String line;
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                // The reply must be a JSON object; any failure in the request or the parsing is
                // logged and leaves tenantLogo unchanged, and a Logo shorter than seven characters
                // throws in substring and is handled the same way.
                JSONObject json = new JSONObject(sb.toString());
                if (json.has("Logo")) {
                    String logo = json.getString("Logo");
                    Meetings.tenantLogo = logo.substring(7); // Remove the 7 character prefix from the image string
                } else {
                    Meetings.tenantLogo = "";
                }

            } catch (Exception ex) {
                Log.e("TEOSLOGGING", "MEETINGS (GetTenantData): " + ex.getMessage());
            }
            return null;
        }
    }

}
