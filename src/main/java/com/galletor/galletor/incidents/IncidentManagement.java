/*
 * Builds and runs an incident reporting overlay: a horizontally scrolling row of incident tiles, a
 * report button that swaps the overlay to a form with priority choices and a description, and a
 * submit path that sends the report through SendIncidents. A single Handler-posted runnable closes
 * everything after the element's inactivity time, and every touch, scroll, click and keystroke in
 * the overlay reposts it through restartAutoCloseOverlayTimer. The chosen tile's text is shared in
 * currentSelectedIncidentName by the tile click handlers, the report button and the submit
 * handler. closeOverlay hides the views, empties the overlay and hands control back to the page
 * timer.
 */
package com.galletor.galletor.incidents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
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

import com.galletor.galletor.BasicArrayAdapter;
import com.galletor.galletor.CustomToast;
import com.galletor.galletor.DownloadFile;
import com.galletor.galletor.DownloadFileParams;
import com.galletor.galletor.Element;
import com.galletor.galletor.FileManager;
import com.galletor.galletor.Helper;
import com.galletor.galletor.MainActivity;
import com.galletor.galletor.PageCreator;
import com.galletor.galletor.R;
import com.galletor.galletor.Timers;
import com.galletor.galletor.Translator;
import com.galletor.galletor.models.Player;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

public class IncidentManagement {
    private final BasicArrayAdapter basicArrayAdapter;
    /**
     * Translated names of the incidents that pass the element's category filter; filled once by
     * filterArrayAdapter and shown through basicArrayAdapter.
     */
    private final ArrayList<String> spinnerItems;
    /**
     * Views hidden by closeOverlay: the caller's extra views plus the main view passed to the
     * constructor.
     */
    private final ArrayList<View> arrayListViews;
    private final Handler autoCloseIncidentHandler;
    /**
     * Removing the pending close depends on this being the same instance each time, so it is
     * created once and reused by every restart.
     */
    private final Runnable autoCloseIncidentRunnable;
    private final Element element;
    private RelativeLayout overlay;
    private AlertDialog dialog;
    /**
     * Translated label of the last clicked tile; while it is empty the report button ignores
     * clicks.
     */
    private String currentSelectedIncidentName = "";

    /**
     * Must run on a thread with a Looper, because new Handler() binds to the current thread's
     * Looper, and the close runnable later touches views on that thread.
     */
    public IncidentManagement(final View view, final int borderColor, final Element element, final RelativeLayout overlay, final View... otherViewsToHide) {
        this.element = element;
        this.overlay = overlay;
        // element is assigned first because filterArrayAdapter reads its category filter, and
        // spinnerItems must be set before generateAdapter, since the adapter is built on that
        // field.
        spinnerItems = filterArrayAdapter();

        basicArrayAdapter = generateAdapter(view, borderColor);

        arrayListViews = new ArrayList<>(Arrays.asList(otherViewsToHide));
        arrayListViews.add(view);

        autoCloseIncidentHandler = new Handler();
        autoCloseIncidentRunnable = new Runnable() {
            @Override
            public void run() {
                Log.v("TEOSLOGGING", String.format("Closing overlay due to set inactivity time out of %d second(s).", element.IncidentCloseAfterInactivitySeconds));
                closeOverlay();
            }
        };
        // The inactivity countdown starts here, before any tile is shown; the delay is in
        // milliseconds, e.g. 30 seconds gives 30000 ms.
        autoCloseIncidentHandler.postDelayed(autoCloseIncidentRunnable, element.IncidentCloseAfterInactivitySeconds * 1000);
    }

    /**
     * Places tiles by absolute left margins inside one RelativeLayout wrapped in a horizontal
     * scroll view. Tile count and order follow Player.get().incidentArrayList as a whole; the
     * category filter is not applied here.
     */
    public HorizontalScrollView fillIncidentList(View view, int width) {
        final HorizontalScrollView horizontalScrollView = new HorizontalScrollView(view.getContext());
        // The scroll view is 120 pixels narrower than the width passed in and fills the parent's
        // height.
        final LinearLayout.LayoutParams scrollViewParams = new LinearLayout.LayoutParams(width - 120, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollViewParams.setMargins(20, 78, 0, 0);
        horizontalScrollView.setLayoutParams(scrollViewParams);
        setScrollViewTimeExtension(horizontalScrollView);

        RelativeLayout relativeLayout1 = new RelativeLayout(view.getContext());
        // The row is 280 pixels high, enough for the 40 pixel top margin plus a 230 pixel tile.
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 280);
        relativeLayout1.setLayoutParams(relativeLayoutParams);

        int i = 0;

        for (Incident incident : Player.get().incidentArrayList) {
            final RelativeLayout relativeLayout2 = new RelativeLayout(view.getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(230, 230);
            // Tiles are 230 wide on a 240 step, leaving a 10 pixel gap; the tile with i = 2 starts
            // at x = 480.
            params.setMargins(240 * i, 40, 10, 0);
            relativeLayout2.setLayoutParams(params);
            relativeLayout2.setPadding(2, 2, 2, 2);

            RelativeLayout relativeLayout3 = new RelativeLayout(view.getContext());
            RelativeLayout.LayoutParams relativeLayout3Params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            relativeLayout3.setLayoutParams(relativeLayout3Params);

            ImageView imageView = new ImageView(view.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image takes the upper 160 pixels of the tile, leaving room below for the name.
            LinearLayout.LayoutParams imageViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160);
            imageView.setLayoutParams(imageViewParams);

            // The image is looked up in the files folder under the name from the server.
            File imgFile = new File(FileManager.getFilePath() + "/files/" + incident.getImageName());
            // Only names that resolve inside the files folder are downloaded or read, so a name
            // such as ../x.png is logged and the tile gets no image.
            boolean imageInFilesFolder = isInsideFilesFolder(imgFile);
            if (imageInFilesFolder) {
                final DownloadFileParams downloadFileParams = new DownloadFileParams(Player.get().UrlProtocol + "://" + Player.get().DomainName + "/upload/incident_image/" + Uri.encode(incident.getImageName()), "files/" + incident.getImageName(), false, "", imageView);
                try {
                    // The download runs on the shared thread pool and may finish after this method
                    // returns; if the pool rejects the task, the tile keeps whatever copy already
                    // exists on disk.
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                } catch (RejectedExecutionException ignored) {
                }
            } else {
                Log.e("TEOSLOGGING", "Incident image name points outside the files folder: " + incident.getImageName());
            }

            // Shows the copy already on disk right away; on a first run the file may not exist
            // yet, and this step is skipped.
            if (imageInFilesFolder && imgFile.exists()) {
                try {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    imageView.setImageBitmap(myBitmap);
                } catch (Exception e) {
                    Log.e("TEOSLOGGING", "Error placing image:" + e.getMessage());
                }
            }

            relativeLayout3.setPadding(10, 10, 10, 10);
            relativeLayout3.addView(imageView);

            TextView textView = new TextView(view.getContext());
            RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            textViewParams.setMargins(0, 0, 0, 10);
            textView.setLayoutParams(textViewParams);
            textView.setTextColor(Color.WHITE);
            textView.setTextSize(20);
            // The shown text is the translated name, and the click handler below reads it back as
            // the selection.
            textView.setText(Translator.tryTranslate(incident.getName()));
            textView.setGravity(Gravity.BOTTOM);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            relativeLayout3.addView(textView);

            relativeLayout3.setBackground(view.getContext().getDrawable(R.drawable.background_border));
            relativeLayout2.addView(relativeLayout3);
            // Selecting a tile clears the background of every tile in the row, highlights the
            // clicked one and stores its label as currentSelectedIncidentName.
            relativeLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (int i = 0; i < ((RelativeLayout) view.getParent()).getChildCount(); i++) {
                        ((RelativeLayout) view.getParent()).getChildAt(i).setBackgroundColor(Color.TRANSPARENT);


                        for (int c = 0; c < ((RelativeLayout) ((RelativeLayout) view).getChildAt(0)).getChildCount(); c++) {
                            final View currentChild = ((RelativeLayout) ((RelativeLayout) view).getChildAt(0)).getChildAt(c);

                            if (currentChild instanceof TextView) {
                                // Because the label is the translated name, the submit handler
                                // passes it through Translator.tryUntranslate before sending.
                                currentSelectedIncidentName = ((TextView) currentChild).getText().toString();
                            }
                        }
                    }

                    view.setBackgroundColor(Color.parseColor("#33FFFFFF"));
                    // Picking a tile counts as activity and pushes the auto-close back by the full
                    // timeout.
                    restartAutoCloseOverlayTimer();
                    Log.v("TEOSLOGGING", "Restarted inactivity timer for incident report via filter click.");
                }
            });
            relativeLayout1.addView(relativeLayout2);
            i++;
        }
        horizontalScrollView.addView(relativeLayout1);

        return horizontalScrollView;
    }

    /**
     * Compares canonical paths against the base plus a separator, so the base folder itself and
     * sibling folders whose names merely start the same, such as files2, are rejected; an
     * IOException also counts as outside.
     */
    private static boolean isInsideFilesFolder(File file) {
        try {
            String base = new File(FileManager.getFilePath() + "/files").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * OnScrollChangeListener needs API 23 (M); older devices fall back to a touch listener, which
     * returns false so the scroll view still handles the gesture.
     */
    private void setScrollViewTimeExtension(final HorizontalScrollView horizontalScrollView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            horizontalScrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    restartAutoCloseOverlayTimer();
                    Log.v("TEOSLOGGING", "Incident scroll inactivity time extension.");
                }
            });
        else
            horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    restartAutoCloseOverlayTimer();
                    Log.v("TEOSLOGGING", "Incident scroll inactivity time extension.");
                    return false;
                }
            });
    }

    /**
     * A category id of 0 means no filter and every incident is kept; otherwise only incidents
     * whose Id equals the element's category id are kept, e.g. an id of 3 keeps those parsed with
     * CategoryID 3.
     */
    private ArrayList<String> filterArrayAdapter() {
        ArrayList<String> incidentNamesWithFilter = new ArrayList<>();

        for (final Incident incident : Player.get().incidentArrayList) {
            if (element.IncidentCategoryId == 0)
                incidentNamesWithFilter.add(Translator.tryTranslate(incident.getName()));
            else if (incident.getId() == element.IncidentCategoryId) {
                incidentNamesWithFilter.add(Translator.tryTranslate(incident.getName()));
            }
        }

        return incidentNamesWithFilter;
    }

    /**
     * Returns a fixed prompt label, not an input field; touching it only restarts the inactivity
     * timer, and returning false leaves the touch unconsumed.
     */
    public TextView generateSearchField(final View context, final int width) {
        final TextView textViewSearchIncidents = new TextView(context.getContext());
        textViewSearchIncidents.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                restartAutoCloseOverlayTimer();
                return false;
            }
        });

        final LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(20, 60, 0, 0);
        textViewSearchIncidents.setLayoutParams(textViewParams);
        textViewSearchIncidents.setTextColor(Color.WHITE);
        textViewSearchIncidents.setText(Translator.GetTranslation("What is your incident about?"));
        textViewSearchIncidents.setTextSize(28);

        return textViewSearchIncidents;
    }

    /**
     * Each row gets a translucent fill with a 2 pixel stroke in borderColor and centred 25 dip
     * text.
     */
    private BasicArrayAdapter generateAdapter(final View context, final int borderColor) {
        return new BasicArrayAdapter(context.getContext(), android.R.layout.simple_list_item_1, spinnerItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = super.getView(position, convertView, parent);
                TextView textView = itemView.findViewById(android.R.id.text1);

                //Create border
                GradientDrawable borderDrawable = new GradientDrawable();
                borderDrawable.setShape(GradientDrawable.RECTANGLE);
                borderDrawable.setColor(Color.parseColor("#55ffffff"));
                borderDrawable.setStroke(2, borderColor); // Set border

                //Set border
                InsetDrawable borderInsetDrawable;
                // Rows after the first are inset -2 at the top, so each row's top stroke is drawn
                // over the previous row's bottom stroke and neighbours share one 2 pixel line
                // instead of a 4 pixel one.
                if (position == 0)
                    borderInsetDrawable = new InsetDrawable(borderDrawable, 0, 0, 0, 0);
                else
                    borderInsetDrawable = new InsetDrawable(borderDrawable, 0, -2, 0, 0);
                textView.setBackground(borderInsetDrawable);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);

                //Set text position
                textView.setGravity(Gravity.CENTER);

                return itemView;
            }
        };
    }

    /**
     * Clicks do nothing until a tile has been selected.
     */
    public Button generateReportButton(final View context) {
        Button button = new Button(context.getContext());
        button.setId(View.generateViewId());
        button.setText(Translator.GetTranslation("Report"));

        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        button.setPadding(40, 10, 40, 10);
        button.setLayoutParams(buttonParams);
        button.setBackgroundColor(Color.WHITE);
        button.setTextColor(Color.parseColor("#8a8a8a"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the overlay and puts the report form from generateDialogOptions in its
                // place. After the first pass the form is the overlay's only child, so the loop
                // ends; if the overlay had no children, nothing happens.
                if (!currentSelectedIncidentName.isEmpty())
                    for (int i = 0; i < overlay.getChildCount(); i++) {
                        overlay.removeAllViews();
                        overlay.addView(generateDialogOptions(overlay, ""));
                    }
            }
        });

        return button;
    }

    public ImageView generateCancelButton(View context) {
        final ImageView cancelButton = new ImageView(context.getContext());
        cancelButton.setId(View.generateViewId());
        cancelButton.setLayoutParams(new ViewGroup.LayoutParams(50, 50));
        // Clicking the icon goes through closeOverlay, the same path the inactivity timeout takes.
        cancelButton.setBackgroundDrawable(context.getContext().getDrawable(R.drawable.ic_baseline_close));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeOverlay();
            }
        });

        return cancelButton;
    }

    /**
     * Cancels the pending auto-close first, so the runnable cannot fire again after a manual close
     * or a submit.
     */
    private void closeOverlay() {
        autoCloseIncidentHandler.removeCallbacks(autoCloseIncidentRunnable);
        for (View view : arrayListViews) {
            view.setVisibility(View.GONE);
            view.invalidate();
        }

        // Emptying the overlay drops the tiles or the report form, so a later open has to build
        // its content again.
        overlay.removeAllViews();
        overlay.setVisibility(View.GONE);
        overlay.invalidate();

        if (dialog != null) {
            // The reference is cleared after dismissing, so a later close does not dismiss the
            // same dialog again.
            dialog.dismiss();
            dialog = null;
        }

        // The page timer resumes only when no product overlay is also open, so closing this
        // overlay does not restart paging under that one.
        if (!PageCreator.get().ProductOverlayIsShown)
            Timers.ResumeShowPageTimer(MainActivity.GetCtx());

        PageCreator.get().IncidentOverlayIsShown = false;

        // The cast requires MainActivity.GetCtx() to return an Activity.
        Helper.hideKeyboardSetActivityFullscreen((Activity) MainActivity.GetCtx());
    }

    /**
     * Builds the report form from top to bottom: a cancel icon row, a Priority heading, the radio
     * group, the description box and a Submit button.
     */
    public LinearLayout generateDialogOptions(View context, String incidentCategory) {
        LinearLayout grid = new LinearLayout(context.getContext());
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout layoutButtonCancel = new LinearLayout(context.getContext());
        layoutButtonCancel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutButtonCancel.setGravity(Gravity.TOP | Gravity.RIGHT);

        ImageView cancelButton = generateCancelButton(layoutButtonCancel);
        layoutButtonCancel.addView(cancelButton);

        final EditText incidentReportEditText = new EditText(context.getContext());
        // Touching the description box restarts the timer; returning false lets the EditText still
        // take focus and place the cursor.
        incidentReportEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                restartAutoCloseOverlayTimer();
                return false;
            }
        });

        incidentReportEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke pushes the auto-close back, so a user who is still typing is not
                // cut off.
                restartAutoCloseOverlayTimer();
                Log.v("TEOSLOGGING", "Restarted inactivity timer for incident report via generate dialog typing.");
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        //Generate stuff for the list of priorities
        final RadioGroup priorityGroup = new RadioGroup(context.getContext()); //create the RadioGroup

        // The values are translated labels; the enum keys only fix the order and the mapping used
        // on submit.
        final Map<Priority, String> priorityList = new HashMap<Priority, String>() {{
            put(Priority.URGENT, Translator.GetTranslation("Urgent"));
            put(Priority.HIGH, Translator.GetTranslation("High"));
            put(Priority.MEDIUM, Translator.GetTranslation("Medium"));
            put(Priority.LOW, Translator.GetTranslation("Low"));
        }};

        // HashMap iteration order is unspecified, so the keys are sorted by enum ordinal, giving
        // URGENT, HIGH, MEDIUM, LOW.
        Priority[] arrayPriorities = priorityList.keySet().toArray(new Priority[4]);
        Arrays.sort(arrayPriorities);

        priorityGroup.setOrientation(RadioGroup.HORIZONTAL);
        for (int i = 0, cnt = priorityList.size(); i < cnt; i++) {
            final Priority priority = arrayPriorities[i];
            RadioButton radioButton = new RadioButton(context.getContext());

            radioButton.setTextSize(20);
            radioButton.setTextColor(Color.WHITE);
            ColorStateList colorStateList = ColorStateList.valueOf(Color.parseColor("#ffffff"));
            radioButton.setButtonTintList(colorStateList);
            radioButton.setText(priorityList.get(priority));
            radioButton.setPadding(0, 0, 35, 0);
            // The loop index becomes the radio id; the submit switch reads ids 0 to 3 in this
            // sorted order, so reordering Priority changes which label each id maps to.
            radioButton.setId(i);
            radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restartAutoCloseOverlayTimer();
                    Log.v("TEOSLOGGING", "Restarted inactivity timer for incident report via radiobutton.");
                }
            });
            priorityGroup.addView(radioButton);

            // MEDIUM starts checked, so a report sent without touching the group carries the
            // Medium label.
            if (priority.equals(Priority.MEDIUM))
                radioButton.setChecked(true);
        }

        incidentReportEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        priorityGroup.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        priorityGroup.setPadding(0, 15, 0, 15);

        incidentReportEditText.setHintTextColor(Color.WHITE);
        incidentReportEditText.setTextColor(Color.WHITE);
        // Equal minimum and maximum line counts keep the box at five lines; longer text scrolls
        // inside it.
        incidentReportEditText.setMinLines(5);
        incidentReportEditText.setMaxLines(5);
        incidentReportEditText.setBackgroundResource(R.drawable.background_border);
        incidentReportEditText.setVerticalScrollBarEnabled(true);
        incidentReportEditText.setGravity(Gravity.TOP);
        incidentReportEditText.setHint(Translator.GetTranslation("Description"));
        incidentReportEditText.setPadding(10, 4, 10, 11);

        // For right-to-left languages the text starts at the right edge and the layout is
        // mirrored.
        if (Helper.IsRightToLeftLanguage()) {
            incidentReportEditText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            incidentReportEditText.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        Button button = new Button(context.getContext());
        button.setId(View.generateViewId());
        button.setText(Translator.GetTranslation("Submit"));

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.setMargins(0, 10, 0, 0);
        button.setLayoutParams(buttonParams);
        button.setPadding(40, 10, 40, 10);
        button.setBackgroundColor(Color.WHITE);
        button.setTextColor(Color.parseColor("#8a8a8a"));
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String priority;
                // Ids 0, 1 and 2 map to Urgent, High and Medium; 3, or -1 when nothing is checked,
                // falls to Low. The translated label, not the enum, is what is sent.
                switch (priorityGroup.getCheckedRadioButtonId()) {
                    case 0:
                        priority = priorityList.get(Priority.URGENT);
                        break;
                    case 1:
                        priority = priorityList.get(Priority.HIGH);
                        break;
                    case 2:
                        priority = priorityList.get(Priority.MEDIUM);
                        break;
                    default:
                        priority = priorityList.get(Priority.LOW);
                        break;
                }

                String description = incidentReportEditText.getText().toString();
                // Sends the untranslated incident name, the priority label and the description on
                // the thread pool.
                new SendIncidents.SendIncident(Translator.tryUntranslate(currentSelectedIncidentName),priority,description).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                // The overlay closes and the thank-you toast shows at once, without waiting for
                // the send to finish.
                closeOverlay();
                CustomToast.ShowToast((Activity) MainActivity.GetCtx(), element.ThankYouText);
            }
        });

        TextView textViewPriorities = new TextView(context.getContext());
        textViewPriorities.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textViewPriorities.setTextColor(Color.WHITE);
        textViewPriorities.setText(Translator.GetTranslation("Priority"));
        textViewPriorities.setTextSize(28);

        grid.addView(layoutButtonCancel);
        grid.addView(textViewPriorities);
        grid.addView(priorityGroup);
        grid.addView(incidentReportEditText);
        grid.addView(button);

        return grid;
    }

    /**
     * Removing before posting keeps at most one close pending; without it, each interaction would
     * add another close that still fires on the earlier schedule.
     */
    private void restartAutoCloseOverlayTimer() {
        autoCloseIncidentHandler.removeCallbacks(autoCloseIncidentRunnable);
        autoCloseIncidentHandler.postDelayed(autoCloseIncidentRunnable, element.IncidentCloseAfterInactivitySeconds * 1000);
    }

    /**
     * Computes weighted luma from the RGB bytes, scaled to 0..1; above 0.5 gives black, otherwise
     * white. Example: grey 0x808080 gives 128/255 ≈ 0.502, so black; pure red gives 0.299, so
     * white. The alpha byte is masked out and ignored.
     */
    public int contrastColor(int color) {
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = (color >> 0) & 0xFF;

        double y = (red * 0.299 + green * 0.587 + blue * 0.114) / 255.0;

        return Color.parseColor(y > 0.5 ? "#000000" : "#FFFFFF"); //bright colors - black font
    }
}
