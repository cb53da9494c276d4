package com.galletor.galletor.roombookinginput;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galletor.galletor.CustomToast;
import com.galletor.galletor.Datasource;
import com.galletor.galletor.FindOtherRoomsBg;
import com.galletor.galletor.Helper;
import com.galletor.galletor.Meetings;
import com.galletor.galletor.PageCreator;
import com.galletor.galletor.Presentation;
import com.galletor.galletor.R;
import com.galletor.galletor.Translator;
import com.galletor.galletor.models.MeetingRoomSolution;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The booking form of a meeting room: room name, start time, organizer search, subject and
 * duration. Submit books through Meetings.CreateMeeting with the room's datasource id. One form is
 * open at a time; page rotation stays paused until it closes.
 */
public class RoomBookingInput {
    private static final int[] DURATIONS = {15, 30, 45, 60, 90, 120, 180};
    private static final int CLOSE_AFTER_INACTIVITY_MS = 30000;
    private static RoomBookingInput openInput = null;

    private final Activity activity;
    private final RelativeLayout parent;
    private final Handler autoCloseHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoCloseRunnable = this::close;
    private RelativeLayout overlay;
    private EditText organizerEditText;
    private RecyclerView userList;
    private NameSearchListAdapter adapter;
    private TeosUser selectedUser = null;
    private Calendar startTime;
    private int maxMinutes;

    public RoomBookingInput(Activity activity, RelativeLayout parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public static boolean isOpen() {
        return openInput != null;
    }

    public static Calendar getSelectedStartTime() {
        return openInput != null ? openInput.startTime : null;
    }

    public static int getSelectedMaxMinutes() {
        return openInput != null ? openInput.maxMinutes : 0;
    }

    /**
     * Builds the form and puts it over the page. maxMinutes above 0 limits the durations offered
     * (the minutes to the next meeting); isDynamic books at the first available time.
     */
    public void create(final String roomName, final String datasourceId, String userName, final boolean isDynamic, Calendar start, int maxMinutes) {
        // A form that is already open is replaced by this one.
        if (openInput != null) {
            openInput.autoCloseHandler.removeCallbacks(openInput.autoCloseRunnable);
            openInput.parent.removeView(openInput.overlay);
        }
        openInput = this;
        this.startTime = start;
        this.maxMinutes = maxMinutes;

        overlay = new RelativeLayout(activity);
        overlay.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlay.setBackgroundColor(activity.getResources().getColor(R.color.black0_3));
        overlay.setTranslationZ(12000);
        // Consumes the touches so nothing underneath reacts.
        overlay.setOnTouchListener((v, event) -> {
            userInteracted();
            return true;
        });

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#F0202020"));
        panel.setPadding(30, 20, 30, 30);
        RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        panel.setLayoutParams(panelParams);

        ImageView closeButton = new ImageView(activity);
        closeButton.setImageDrawable(activity.getDrawable(R.drawable.button_close));
        closeButton.setBackground(activity.getDrawable(R.drawable.ripple_rectangle));
        closeButton.setPadding(25, 25, 25, 25);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(80, 80);
        closeParams.gravity = Gravity.END;
        closeButton.setLayoutParams(closeParams);
        closeButton.setOnClickListener(v -> close());
        panel.addView(closeButton);

        panel.addView(createTextView(roomName, 32));
        panel.addView(createTextView(Translator.GetTranslation("Start time") + ": " + new SimpleDateFormat("HH:mm").format(start.getTime()), 22));

        organizerEditText = createEditText(Translator.GetTranslation("Organizer"));
        panel.addView(organizerEditText);
        adapter = new NameSearchListAdapter(this);
        userList = new RecyclerView(activity);
        userList.setLayoutManager(new LinearLayoutManager(activity));
        userList.setAdapter(adapter);
        userList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 250));
        userList.setVisibility(View.GONE);
        panel.addView(userList);

        // The user who identified himself (NFC) is the organizer unless another one is chosen.
        if (userName != null && !userName.isEmpty()) {
            selectedUser = new TeosUser(userName, Meetings.UserEmail, Meetings.UserCalendarToken, Meetings.Office365AccessToken, Meetings.Office365RefreshToken, Meetings.TeosUserId);
            organizerEditText.setText(userName);
        }
        organizerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                userInteracted();
                // Setting the name of the chosen user does not search again.
                if (selectedUser != null && s.toString().equals(selectedUser.name))
                    return;
                selectedUser = null;
                adapter.getFilter().filter(s);
                userList.setVisibility(s.length() >= 3 ? View.VISIBLE : View.GONE);
            }
        });

        final EditText subjectEditText = createEditText(Translator.GetTranslation("Subject"));
        subjectEditText.setOnFocusChangeListener((v, hasFocus) -> userInteracted());
        panel.addView(subjectEditText);

        panel.addView(createTextView(Translator.GetTranslation("Duration"), 22));
        final RadioGroup durationGroup = new RadioGroup(activity);
        durationGroup.setOrientation(LinearLayout.HORIZONTAL);
        for (int minutes : durationChoices(maxMinutes)) {
            RadioButton radioButton = new RadioButton(activity);
            radioButton.setId(View.generateViewId());
            radioButton.setTag(minutes);
            radioButton.setText(minutes + " " + Translator.GetTranslation("min"));
            radioButton.setTextColor(Color.WHITE);
            radioButton.setTextSize(20);
            durationGroup.addView(radioButton);
            if (durationGroup.getCheckedRadioButtonId() == View.NO_ID)
                durationGroup.check(radioButton.getId());
        }
        durationGroup.setOnCheckedChangeListener((group, checkedId) -> userInteracted());
        HorizontalScrollView durationScroll = new HorizontalScrollView(activity);
        durationScroll.addView(durationGroup);
        panel.addView(durationScroll);

        final Button submitButton = new Button(activity);
        submitButton.setText(Translator.GetTranslation("Book"));
        submitButton.setTextSize(22);
        submitButton.setOnClickListener(v -> submit(submitButton, subjectEditText, durationGroup, roomName, datasourceId, isDynamic));
        panel.addView(submitButton);

        overlay.addView(panel);
        parent.addView(overlay);

        autoCloseHandler.postDelayed(autoCloseRunnable, CLOSE_AFTER_INACTIVITY_MS);
        adapter.addAll(knownUsers());
    }

    /**
     * Called by NameSearchListViewHolder when a user in the search list is tapped.
     */
    public void itemSelected(TeosUser user) {
        if (user == null)
            return;
        userInteracted();
        selectedUser = user;
        organizerEditText.setText(user.name);
        organizerEditText.setSelection(user.name.length());
        userList.setVisibility(View.GONE);
    }

    private void submit(final Button submitButton, EditText subjectEditText, RadioGroup durationGroup, final String roomName, final String datasourceId, boolean isDynamic) {
        userInteracted();
        String organizer = organizerEditText.getText().toString().trim();
        if (organizer.isEmpty() || (MeetingRoomSolution.get().TeosUsersOnly && selectedUser == null)) {
            CustomToast.ShowShortToast(activity, Translator.GetTranslation("Please select an organizer"));
            return;
        }
        TeosUser user = selectedUser != null ? selectedUser : new TeosUser(organizer, "", "", "", "", "");
        String subject = subjectEditText.getText().toString().trim();
        int duration = (int) durationGroup.findViewById(durationGroup.getCheckedRadioButtonId()).getTag();
        Calendar endTime = (Calendar) startTime.clone();
        endTime.add(Calendar.MINUTE, duration);
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

        submitButton.setEnabled(false);
        new Meetings.CreateMeeting(activity, user.name, user.email, user.calendarToken, user.office365AccessToken, user.office365RefreshToken, user.teosUserId, subject.isEmpty() ? roomName : subject, duration, isDynamic, timeFormat.format(startTime.getTime()), timeFormat.format(endTime.getTime())) {
            @Override
            protected Document doInBackground(String... datasourceIds) {
                Document result = super.doInBackground(datasourceIds);
                // Reload the room's meetings here, so the page shown on close has the new booking.
                if (isConfirmed(result))
                    Datasource.RefreshDatasourceById(activity, Integer.parseInt(datasourceId), false, 6000);
                return result;
            }

            @Override
            protected void onPostExecute(Document result) {
                activity.findViewById(R.id.progressBar1).setVisibility(View.GONE);
                if (isConfirmed(result)) {
                    CustomToast.ShowToast(activity, Translator.GetTranslation("Booking confirmed for") + " \"" + roomName + "\"");
                    close();
                } else {
                    CustomToast.ShowToast(activity, Translator.GetTranslation("Could not confirm booking"));
                    submitButton.setEnabled(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, datasourceId);
    }

    private static boolean isConfirmed(Document result) {
        return result != null && result.getElementsByTagName("success").item(0) != null
                && result.getElementsByTagName("success").item(0).getTextContent().equals("true");
    }

    /**
     * The standard durations up to maxMinutes, plus maxMinutes itself; all of them without a maximum.
     */
    private static ArrayList<Integer> durationChoices(int maxMinutes) {
        ArrayList<Integer> choices = new ArrayList<>();
        for (int minutes : DURATIONS) {
            if (maxMinutes <= 0 || minutes <= maxMinutes)
                choices.add(minutes);
        }
        if (maxMinutes > 0 && !choices.contains(maxMinutes))
            choices.add(maxMinutes);
        return choices;
    }

    private void userInteracted() {
        Meetings.userInteracted();
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        autoCloseHandler.postDelayed(autoCloseRunnable, CLOSE_AFTER_INACTIVITY_MS);
    }

    /**
     * Removes the form, hides the find-other-rooms backgrounds again and lets the pages rotate.
     */
    private void close() {
        autoCloseHandler.removeCallbacks(autoCloseRunnable);
        if (openInput != this)
            return;
        openInput = null;
        parent.removeView(overlay);
        for (int i = 0; i < PageCreator.get().CurrentShownPage.getChildCount(); i++) {
            View view = PageCreator.get().CurrentShownPage.getChildAt(i);
            if (view instanceof FindOtherRoomsBg)
                view.setVisibility(View.INVISIBLE);
        }
        PageCreator.get().MeetingRoomOverlayIsShown = false;
        Helper.hideKeyboardSetActivityFullscreen(activity);
        PageCreator.ShowPage(activity);
    }

    private TextView createTextView(String text, int textSize) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(textSize);
        textView.setPadding(0, 10, 0, 10);
        return textView;
    }

    private EditText createEditText(String hint) {
        EditText editText = new EditText(activity);
        editText.setHint(hint);
        editText.setSingleLine(true);
        editText.setTextSize(22);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);
        editText.setBackgroundColor(Color.WHITE);
        editText.setPadding(15, 10, 15, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 10);
        editText.setLayoutParams(params);
        return editText;
    }

    /*
     The organizers that can be chosen: the user who identified himself (NFC) and the organizers of
     the meetings in the loaded meeting-room datasources. The TEOS server offers the player no list
     of users.
     */
    private static ArrayList<TeosUser> knownUsers() {
        ArrayList<TeosUser> users = new ArrayList<>();
        ArrayList<String> seen = new ArrayList<>();
        if (Meetings.hasAuthenticatedUser()) {
            users.add(new TeosUser(Meetings.UserName, Meetings.UserEmail, Meetings.UserCalendarToken, Meetings.Office365AccessToken, Meetings.Office365RefreshToken, Meetings.TeosUserId));
            seen.add(Meetings.UserName + "\n" + Meetings.UserEmail);
        }
        for (Datasource datasource : new ArrayList<>(Presentation.get().Datasources)) {
            if (datasource.DatasourceDocument == null)
                continue;
            NodeList appointments = datasource.DatasourceDocument.getElementsByTagName("appointment");
            for (int i = 0; i < appointments.getLength(); i++) {
                String name = childText((org.w3c.dom.Element) appointments.item(i), "organizer");
                String email = childText((org.w3c.dom.Element) appointments.item(i), "organizeremail");
                if (!name.isEmpty() && !seen.contains(name + "\n" + email)) {
                    seen.add(name + "\n" + email);
                    users.add(new TeosUser(name, email, "", "", "", ""));
                }
            }
        }
        return users;
    }

    private static String childText(org.w3c.dom.Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
