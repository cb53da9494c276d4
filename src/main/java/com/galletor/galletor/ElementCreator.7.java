package com.galletor.galletor;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.GlobalVars;
import java.io.File;
import java.util.concurrent.RejectedExecutionException;

/*
 * Builds page elements and adds them to the current page.
 */
public class ElementCreator implements Player.EventListener {

    Context context;

    /**
     * Captured when this creator is built, so every element placed later goes onto the page that
     * was current at that moment, even if another page is shown afterwards.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    private int elementId = 0;


    /**
     * Starts fetching mirroring data in the background, then places the mirroring text. Any error
     * is logged and the element is skipped.
     */
    private void placeMirroringElement(Element element, PlaylistElement playlistElement) {
        try
        {
            new Mirroring.GetMirroringData().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            AppCompatTextView textView = createTextElement(element, playlistElement, true);
            textView.setId(elementId);
            // Registers the view under the element's Id so its visibility can be switched later.
            PageCreator.get().elementVisibilityHashMap.put(element.Id, textView);
            rl.addView(textView);
        }
        catch (Exception ex) {
            Log.e("TEOSLOGGING", "Error while placing mirroring text: " + ex.getMessage());
        }

    }

    /**
     * Chooses the widget by RemoteControlType: 0 is a command button, 2 is a button that opens
     * room control, 1 is a grid of room devices, and 3 with ButtonType 0 is a slider. Types 0 and
     * 2 with ButtonCommand 2 become a source-select spinner instead of a button.
     */
    private void placeRemoteControlElement(Element element, PlaylistElement playlistElement) {

        if (element.RemoteControlType == 0 || element.RemoteControlType == 2) {
            try {
                if(element.ButtonCommand != 2)
                {
                    ImageView buttonImageView = new ImageView(this.context);
                    buttonImageView.setId(elementId);
                    PageCreator.get().elementVisibilityHashMap.put(element.Id, buttonImageView);
                    if (element.Stretch.toLowerCase().equals("uniform")) {
                        buttonImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    }
                    buttonImageView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                    buttonImageView.setLayoutParams(GetLayoutParams(element, playlistElement));
                    buttonImageView.setBackground(this.context.getDrawable(R.drawable.ripple_round));

                    String source = element.Source;
                    // An empty source, or one containing "://", is never downloaded or loaded from
                    // the local files folder.
                    if (!source.isEmpty() && !source.contains("://")) {
                        // The contains check keeps each file name in the in-use list only once.
                        if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(element.Source)) com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(element.Source);

                        // Uri.encode escapes the file name for the URL only. For example, "my
                        // logo.png" is requested as "my%20logo.png" but stored as "files/my
                        // logo.png".
                        DownloadFileParams p = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.Source), "files/" + element.Source, false, "", buttonImageView);
                        try {
                            // If the thread pool rejects the task, the download is skipped and any
                            // copy already on disk is still shown below.
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
                        } catch (RejectedExecutionException rej) {
                        }

                        // A copy already on disk is shown now, without waiting for the download to
                        // finish.
                        File f = new File(FileManager.getFilePath() + "/files/" + element.Source);
                        if (f.exists()) {
                            try {
                                // decodeFile returns null for a file it cannot decode, which
                                // leaves the view without an image.
                                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                                buttonImageView.setImageBitmap(bitmap);
                            } catch (Exception ex) {
                                Log.e("TEOSLOGGING", "Error placing image:" + ex.getMessage());
                            }
                        }
                    }

                    if (element.RemoteControlType == 0) {
                        buttonImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //remote control
                                Log.d("TEOSLOGGING", "Remote control button pushed: " + element.ButtonCommand);
                                new RemoteControl.ExecuteCommand(context, String.valueOf(element.ButtonCommand)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }

                    if (element.RemoteControlType == 2) {
                        buttonImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Clears any earlier device selection so the room control page
                                // opens with no device chosen.
                                RemoteControl.SelectedDeviceId = "";
                                RemoteControl.SelectedDeviceName = "";
                                RemoteControl.SelectedDeviceType = "";
                                RemoteControl.SelectedDevice = null;
                                PageCreator.ShowTriggeredPage(context, 0, "", "roomcontrol", "", "");
                            }
                        });
                    }

                    if (element.Opacity < 1) {
                        buttonImageView.getDrawable().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                    }

                    // When a selected device is not "LightsDim", the buttons for commands 19 and
                    // 20 are hidden. These are the raise and lower commands the slider sends.
                    if (RemoteControl.SelectedDevice != null) {
                        if (!RemoteControl.SelectedDeviceType.equals("LightsDim")) {
                            if (element.ButtonCommand == 19 || element.ButtonCommand == 20) buttonImageView.setVisibility(View.INVISIBLE);
                        }
                    }

                    if (!element.Visible) buttonImageView.setVisibility(View.INVISIBLE);

                    //text label
                    TextView buttonLabelTextView = new TextView(this.context);
                    // Uses the same geometry as the image, so the label covers the button exactly.
                    FrameLayout.LayoutParams fLayoutParams = GetLayoutParams(element, playlistElement);
                    // The label sits one z-level above its button so it draws on top. For example,
                    // ZIndex 5 gives the label 6.
                    float textZIndex = Float.parseFloat(String.valueOf(element.ZIndex)) + 1;

                    buttonLabelTextView.setLayoutParams(fLayoutParams);
                    buttonLabelTextView.setTextColor(Color.BLACK);
                    buttonLabelTextView.setText(Translator.GetTranslation(element.Text));
                    buttonLabelTextView.setBackground(this.context.getDrawable(R.drawable.ripple_round));

                    buttonLabelTextView.setTranslationZ(textZIndex);

                    if (Helper.IsRightToLeftLanguage()) {
                        buttonLabelTextView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                        buttonLabelTextView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

                    }
                    // This runs for every language, so the alignment ends up centred by gravity.
                    // Right-to-left text only keeps its layout direction.
                    buttonLabelTextView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
                    buttonLabelTextView.setGravity(Gravity.CENTER);

                    int fontStyle = Typeface.NORMAL;
                    if (element.FontWeight.toLowerCase().equals("bold")) fontStyle = Typeface.BOLD;

                    boolean fontFound = false;
                    System.gc();
                    // Font names match without regard to case, and the first match wins. If
                    // loading throws, the search stops and the default typeface with the same
                    // style is used.
                    for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
                        if (font.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                            try {
                                buttonLabelTextView.setTypeface(FontCache.get(font.FontFileName, context), fontStyle);
                                fontFound = true;
                                break;
                            } catch (Exception ex) {
                                break;
                            }
                        }
                    }
                    if (!fontFound)  buttonLabelTextView.setTypeface(null, fontStyle);

                    // Adds the missing '#' to the element's own Foreground value. If parsing
                    // fails, the label stays black from the earlier setTextColor.
                    if (!element.Foreground.startsWith("#")) element.Foreground = "#" + element.Foreground;
                    try {
                        buttonLabelTextView.setTextColor(Color.parseColor(element.Foreground.toUpperCase()));
                    } catch (Exception ex) {
                        Log.e("TEOSLOGGING", "Could net set text color " + element.Foreground.toUpperCase());
                    }

                    // The size is in pixels, scaled by the vertical factor and rounded down. For
                    // example, 40 at a factor of 0.75 gives 30 px.
                    buttonLabelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));

                    //visibility checks
                    if (element.Opacity < 1.0f) buttonLabelTextView.setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                    if (!element.Visible) buttonLabelTextView.setVisibility(View.INVISIBLE);

                    // The image is added before the label, so the label is also drawn later.
                    rl.addView(buttonImageView);
                    rl.addView(buttonLabelTextView);

                }
                else
                {
                    Spinner spinner = new SpinnerWithReselect(this.context);
                    spinner.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                    spinner.setLayoutParams(GetLayoutParams(element, playlistElement));

                    String filePath = new File(FileManager.getFilePath() + "/files/" + element.Source).getAbsolutePath();
                    // The background comes from the cached file. createFromPath returns null when
                    // the file is absent, which leaves no background.
                    spinner.setBackground(Drawable.createFromPath(filePath));

                    // Application of the Array to the Spinner
                    ArrayAdapter<CharSequence> spinnerArrayAdapter = ArrayAdapter.createFromResource(this.context, R.array.source_options, R.layout.sourceselectitem);
                    // 20 px scaled horizontally. For example, a factor of 1.5 gives 30 px of left
                    // padding.
                    int padding_in_dp = (int) Math.floor((float)20 * Presentation.get().ScaleFactorX);
                    spinner.setPadding(padding_in_dp, 0, 0, 0);
                    spinner.setAdapter(spinnerArrayAdapter);

                    SpinnerListener spinnerListener = new SpinnerListener(element);

                    spinner.setOnItemSelectedListener(spinnerListener);
                    // One listener handles both touch and selection events.
                    spinner.setOnTouchListener(spinnerListener);
                    rl.addView(spinner);
                }

            } catch (Exception ex) {
                Log.e("TEOSLOGGING", "Error while placing remote control button image: " + ex.getMessage());
            }
        }

        if (element.RemoteControlType == 1) { //room control
            // The margin and all icon sizes scale with ScaleFactorY. Size 0 uses 100, or 90 at a
            // factor of 0.9 or less. Size 1 uses 200, and any other size uses 300.
            int margin = Math.round((float) 10 * Presentation.get().ScaleFactorY);
            int iconWidth = Math.round((float) 300 * Presentation.get().ScaleFactorY);
            if (element.DeviceIconSize == 0) {
                iconWidth = Math.round((float) 100 * Presentation.get().ScaleFactorY);
                if (Presentation.get().ScaleFactorY <= 0.9) {
                    iconWidth = Math.round((float) 90 * Presentation.get().ScaleFactorY);
                }
            }

            if (element.DeviceIconSize == 1) {
                iconWidth = Math.round((float) 200 * Presentation.get().ScaleFactorY);
            }

            int columnsAmount = (int) Math.floor((float)(Math.round(element.Width * Presentation.get().ScaleFactorY ) / (iconWidth + margin + margin) - margin));
            // With zero columns, the wrap check would start a new row for every device, including
            // the first.
            if (columnsAmount == 0) columnsAmount = 1;

            RelativeLayout relLayout = new RelativeLayout(this.context);
            relLayout.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
            relLayout.setLayoutParams(GetLayoutParams(element, playlistElement));

            // Without room devices, an empty container is still added to the page.
            if (RemoteControl.RoomDevices != null)
            {
                int i = 0;
                int y = 0;

                for (RemoteControl.RemoteControlDevice device : RemoteControl.RoomDevices) {

                    // Starts a new row once the column count is reached.
                    if (i == columnsAmount) {
                        i = 0;
                        y = y + 1;
                    }

                    // Cells step by iconWidth plus two margins. For example, with margin 10 and
                    // icon 100, columns 0, 1 and 2 start at 10, 130 and 250.
                    int leftMargin = (i+1)*margin + i*iconWidth + ((i > 0 ? i*margin : 0));
                    int topMargin = (y+1)*margin + y*iconWidth + ((y > 0 ? y*margin : 0));

                    RelativeLayout deviceLayout = new RelativeLayout(this.context);
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.parseColor("#141414")); // Changes this drawbale to use a single color instead of a gradient
                    gd.setCornerRadius(10);
                    gd.setStroke(2, Color.parseColor("#141414"));

                    deviceLayout.setBackground(gd);
                    RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(iconWidth, iconWidth);

                    rparams.setMargins(leftMargin, topMargin, 0, 0);
                    deviceLayout.setLayoutParams(rparams);

                    // The click stores the device captured for this cell as the selection, then
                    // opens the page for its DeviceType.
                    deviceLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            RemoteControl.SelectedDevice = device;
                            RemoteControl.SelectedDeviceId = String.valueOf(device.Id);
                            RemoteControl.SelectedDeviceName = device.Name;
                            RemoteControl.SelectedDeviceType = device.Type;

                            PageCreator.ShowTriggeredPage(context, 0, "", device.DeviceType, "", "");
                        }
                    });

                    TextView deviceName = new TextView(this.context);
                    RelativeLayout.LayoutParams params = null;

                    // The offsets here are fixed pixels, not scaled. Above a factor of 0.9 the
                    // name sits two thirds of the way down the cell; otherwise it fills the cell
                    // with a 10 px inset.
                    if (Presentation.get().ScaleFactorX > 0.9) {
                        params = new RelativeLayout.LayoutParams(iconWidth - 40, iconWidth - iconWidth/3);
                        params.setMargins(20, iconWidth - iconWidth/3, 0, 0);
                    } else {
                        params = new RelativeLayout.LayoutParams(iconWidth - 20, iconWidth - 20);
                        params.setMargins(10, 10,0, 0);
                    }

                    deviceName.setLayoutParams(params);
                    deviceName.setTextColor(Color.parseColor("#ffffff"));
                    deviceName.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                    deviceName.setText(device.Name);
                    deviceLayout.addView(deviceName);

                    relLayout.addView(deviceLayout);
                    i++;
                }
            }
            rl.addView(relLayout);

        }

        //SeekBar
        if (element.RemoteControlType == 3 && element.ButtonType == 0) {

            LinearLayout seekbarLayout = new LinearLayout(this.context);

            LayoutInflater inflater = LayoutInflater.from(seekbarLayout.getContext());
            View seekbarView = inflater.inflate(R.layout.seekbar, seekbarLayout, false);

            seekbarLayout.addView(seekbarView);

            seekbarLayout.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
            seekbarLayout.setLayoutParams(GetLayoutParams(element, playlistElement));

            SeekBar seekBar = seekbarLayout.findViewById(R.id.seekBarElement);
            // The slider runs from 0 to ValueMax - ValueMin, and the casts drop any fraction. For
            // example, with min 10, max 110 and current 60, max becomes 100 and progress becomes
            // 50.
            seekBar.setMax((int)(RemoteControl.SelectedDevice.ValueMax - RemoteControl.SelectedDevice.ValueMin));
            seekBar.setProgress((int)(RemoteControl.SelectedDevice.ValueCurrent - RemoteControl.SelectedDevice.ValueMin));

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    Log.i("TEOSLOGGING", "SEEKBAR onProgressChanged: Slider was moved to " + seekBar.getProgress());
                    for (RemoteControl.RemoteControlDevice device : RemoteControl.RoomDevices) {

                        if (device.Id == Integer.parseInt(RemoteControl.SelectedDeviceId) && device.DeviceType.equals("actuatorcontrol")) {
                            double OldValueCurrent = device.ValueCurrent;
                            // Converts slider progress back to the device scale by adding
                            // ValueMin.
                            device.ValueCurrent = seekBar.getProgress() + device.ValueMin;

                            // An unchanged value is skipped only when it is above zero. A value of
                            // 0 or below is always sent again.
                            if (device.ValueCurrent > 0) {
                                if (device.ValueCurrent == OldValueCurrent) break;
                            }

                            double NewValueCurrent = device.ValueCurrent;
                            String command;

                            // 20 lowers the value and 19 raises it. An equal value at or below
                            // zero is sent as 19.
                            if (NewValueCurrent < OldValueCurrent) command = "20";
                            else command = "19";

                            new RemoteControl.ExecuteCommand(context, command, String.valueOf(device.ValueCurrent)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            break;
                        }
                    }
                }
            });

            // The slider is still added when hidden, so it keeps its place in the layout.
            if (RemoteControl.SelectedDeviceType.equals("LightsDim")) seekbarLayout.setVisibility(View.VISIBLE);
            else seekbarLayout.setVisibility(View.INVISIBLE);
            rl.addView(seekbarLayout);
        }
    }

    /**
     * Places an image button that sends a survey answer and then shows the survey response page.
     */
    private void placeSurveyElement(Element element, PlaylistElement playlistElement) {
        ImageView buttonImageView = new ImageView(this.context);
        buttonImageView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id, buttonImageView);
        if (element.Stretch.toLowerCase().equals("uniform")) {
            buttonImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        buttonImageView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        buttonImageView.setLayoutParams(GetLayoutParams(element, playlistElement));
        Drawable ripple = this.context.getDrawable(R.drawable.ripple_round);

        // View.setForeground needs API 23, so older versions draw the ripple as the background
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            buttonImageView.setForeground(ripple);
            buttonImageView.setClickable(true);
            buttonImageView.setFocusable(true);
            buttonImageView.setForegroundGravity(Gravity.CENTER);

        } else {
            buttonImageView.setBackground(ripple);
        }

        String source = element.Source;
        if (!source.isEmpty() && !source.contains("://")) {
            if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(element.Source)) com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(element.Source);

            DownloadFileParams p = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.Source), "files/" + element.Source, false, "", buttonImageView);
            try {
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, p);
            } catch (RejectedExecutionException rej) { }

            File f = new File(FileManager.getFilePath() + "/files/" + element.Source);
            if (f.exists()) {

                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    buttonImageView.setImageBitmap(bitmap);
                } catch (Exception ex) {
                    Log.e("TEOSLOGGING", "Error placing image:" + ex.getMessage());
                }

            }
        }

        buttonImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Survey answer
                Log.d("TEOSLOGGING", "Survey button pushed: " + element.ButtonCommand);
                // Sends AnswerType as the answer; ButtonCommand is only logged.
                new Survey.SendSurveyInformation(context, String.valueOf(element.AnswerType)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                PageCreator.ShowTriggeredPage(context, 0, "", "", "surveyresponse", "");

             }
        });

        if (element.Opacity < 1) {
            buttonImageView.getDrawable().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
        }

        if (!element.Visible) buttonImageView.setVisibility(View.INVISIBLE);

        rl.addView(buttonImageView);
    }

}
