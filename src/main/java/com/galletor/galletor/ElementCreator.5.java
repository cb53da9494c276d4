package com.galletor.galletor;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.models.MeetingRoomSolution;
import com.galletor.galletor.utilities.security.AES128;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Builds the views for page elements and adds them to the page layout rl. The layout is read once,
 * when the object is created.
 */
public class ElementCreator implements Player.EventListener {

    // ID given to the placed views.
    private int elementId = 0;

    // Whether the page being built is the next page; web content then loads after the current page duration.
    private boolean isNextPage = false;

    // Page layout that the placed views are added to.
    FrameLayout rl = PageCreator.get().CurrentShownPage;

    /**
     * Views are built with this context, so it must be set before any create or place method runs.
     */
    Context context;

    // Place textual elements on layout
    private AppCompatTextView createTextElement(Element e, PlaylistElement playlistElement, boolean next) {
        AppCompatTextView tv = new AppCompatTextView(context);
        // If ButtonType == 8, put the element text in the textview
        if (e.ButtonType == 8) {
            tv.setText(e.Text);

            if (!e.Visible || e.Text == "") {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        // If ButtonType == 9, Get value inside  NextMeetingTime and put this value in the textview
        else if (e.ButtonType == 9) {
            Calendar nextMeetingTime = Meetings.NextMeetingTime("starttime");
            if(nextMeetingTime != null && e.Visible) {
                tv.setText(DateFormat.getTimeFormat(context).format(nextMeetingTime.getTime()));
            } else {
                tv.setVisibility(View.INVISIBLE);
            }
        }
        // If ButtonType == 10, show the organizer of the meeting
        else if (e.ButtonType == 10) {
            tv.setText(Meetings.meetingData(next).organizer);
        }
        // If ButtonType == 11, show the start time of the meeting
        else if (e.ButtonType == 11) {
            // "00:00" is treated as no time and shows empty text.
            if (Meetings.meetingData(next).starttime.equals("00:00")){
                tv.setText("");
            } else {
                tv.setText(Meetings.meetingData(next).starttime);
            }
        }
        // If ButtonType == 12, show the end time of the meeting
        else if (e.ButtonType == 12) {
            if (Meetings.meetingData(next).endtime.equals("00:00")) {
                tv.setText("");
            } else {
                tv.setText(Meetings.meetingData(next).endtime);
            }
        }
        // If ButtonType == 13, show the subject of the meeting
        else if (e.ButtonType == 13) {
            tv.setText(Meetings.meetingData(next).subject);
        }
        // If ButtonType == 14, show the description of the meeting
        else if (e.ButtonType == 14) {
            tv.setText(Meetings.meetingData(next).description);
        }
        // If ButtonType == 15, see if there is a next meeting and check the time until this meeting starts
        else if (e.ButtonType == 15) {
            // With no next meeting the text view stays empty but visible, unlike ButtonType 9.
            Calendar nextMeetingTime = Meetings.NextMeetingTime("starttime");
            if(nextMeetingTime != null) {
                Date currentDate = new Date();
                // The time until the next meeting is formatted as a clock time. For example, 90
                // minutes gives 5,400,000 ms, and Date(5400000) in GMT shows "01:30". A wait of 24
                // hours or more wraps round, so 25 hours shows "01:00". A past start is clamped to
                // 0, and 0 leaves the text empty.
                long diff = nextMeetingTime.getTime().getTime() - currentDate.getTime();
                if (diff < 0)
                {
                    diff = 0;
                }

                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
                dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

                if (diff != 0) {
                    Date myDate = new Date(diff);
                    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
                    // GMT keeps the local zone offset out of the formatted duration.
                    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                    tv.setText(fmt.format(myDate));
                }
            }
        }
        // If ButtonType == 17, show the temperature from the meeting room data
        else if (e.ButtonType == 17) {
            if (MeetingRoomSolution.get().MeetingRoomData != null)
            {
                // Shows the text of the first Temperature tag. The room data must contain that
                // tag.
                tv.setText(MeetingRoomSolution.get().MeetingRoomData.getElementsByTagName("Temperature").item(0).getTextContent());
            }
        }
        // If ButtonType == 18, show the humidity from the meeting room data
        else if (e.ButtonType == 18) {
            if (MeetingRoomSolution.get().MeetingRoomData != null)
            {
                tv.setText(MeetingRoomSolution.get().MeetingRoomData.getElementsByTagName("Humidity").item(0).getTextContent());
            }
        }
        // If ButtonType == 19, show the CO2 value from the meeting room data
        else if (e.ButtonType == 19) {
            if (MeetingRoomSolution.get().MeetingRoomData != null)
            {
                tv.setText(MeetingRoomSolution.get().MeetingRoomData.getElementsByTagName("CO2").item(0).getTextContent());
            }
        }
        // If ButtonType == 20, show the capacity from the meeting room data
        else if (e.ButtonType == 20) {
            if (MeetingRoomSolution.get().MeetingRoomData != null)
            {
                tv.setText(MeetingRoomSolution.get().MeetingRoomData.getElementsByTagName("Capacity").item(0).getTextContent());
            }
        }

        // If presentation has a Mirroring text, show this text in the element with mirroringtype
        if (Presentation.get().MirroringInfo != "") {
            // Get Mirroringtext and split this text into an array where we have the different texts in differrent parts in array.
            // Comma is the devider in the text
            String[] MirroringtextArray = Presentation.get().MirroringInfo.split(",");

            // Mirroringtype 0 shows the text at array index 2
            if (e.MirroringType == 0 && (MirroringtextArray.length >= 4 && !MirroringtextArray[2].equals("null") && !MirroringtextArray[3].equals("null"))) {
                // If the meeting display is active and the connect information should not be shown, clear the text
                if (MeetingDisplay.get().active == true && MeetingDisplay.get().showTeosConnectInformation == false) {
                    tv.setText("");
                } else {
                    // Mirroring text replaces any text set by the ButtonType branches above,
                    // because this block runs after them.
                    tv.setText(MirroringtextArray[2]);
                }
            }
            // Mirroringtype 1 shows the text at array index 1
            if (e.MirroringType == 1 && ((MirroringtextArray.length == 4) || (MirroringtextArray.length >= 5 && !MirroringtextArray[4].equals("null") && !MirroringtextArray[1].equals("null")))) {
                // If the meeting display is active and the connect information should not be shown, clear the text
                if (MeetingDisplay.get().active == true && MeetingDisplay.get().showTeosConnectInformation == false) {
                    tv.setText("");
                } else {
                    tv.setText(MirroringtextArray[1]);
                }
            }
            // Mirroringtype 2 shows the text at array index 3
            if (e.MirroringType == 2 && (MirroringtextArray.length >= 4 && !MirroringtextArray[2].equals("null") && !MirroringtextArray[3].equals("null"))) {
                // If the meeting display is active and the connect information should not be shown, clear the text
                if (MeetingDisplay.get().active == true && MeetingDisplay.get().showTeosConnectInformation == false) {
                    tv.setText("");
                } else {
                    tv.setText(MirroringtextArray[3]);
                }
            }
            // Mirroringtype 3 shows the text at array index 4
            if (e.MirroringType == 3 && ((MirroringtextArray.length == 4 ) || (MirroringtextArray.length >= 5 && !MirroringtextArray[4].equals("null") && !MirroringtextArray[1].equals("null")))) {
                // If the meeting display is active and the connect information should not be shown, clear the text
                if (MeetingDisplay.get().active == true && MeetingDisplay.get().showTeosConnectInformation == false) {
                    tv.setText("");
                } else {
                    tv.setText(MirroringtextArray[4]);
                }
            }
        }

        tv.setSingleLine(false);
        tv.setHorizontallyScrolling(false);
        // A non-blank Background must be a color Color.parseColor accepts. Unlike Foreground, it
        // gets no "#" prefix and nothing catches a parse failure.
        if (!e.Background.trim().isEmpty()) {
            tv.setBackgroundColor(Color.parseColor(e.Background));
        }
        else{
            tv.setBackgroundColor(Color.TRANSPARENT);
        }
        tv.setCursorVisible(false);
        // With no key listener the view cannot be edited.
        tv.setKeyListener(null);
        tv.setId(elementId);
        // The map holds one view per element Id. A later view with the same Id replaces this
        // entry.
        PageCreator.get().elementVisibilityHashMap.put(e.Id, tv);
        tv.setGravity(Gravity.TOP);
        // ZIndex becomes translationZ, so higher values draw above their siblings in the
        // FrameLayout.
        tv.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));

        if (Helper.IsRightToLeftLanguage()) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        // Center and right alignment override the right-to-left start alignment set above. The
        // match ignores case.
        if (e.TextAlignment.toLowerCase().equals("center")) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        if(e.TextAlignment.toLowerCase().equals("right")) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setGravity(Gravity.TOP | Gravity.RIGHT);
        }

        tv.setLayoutParams(GetLayoutParams(e, playlistElement));

        boolean bold = e.FontWeight.toLowerCase().equals("bold");
        boolean bcustomer = false;
        // Uses the first customer font whose name matches FontFamily, ignoring case. If loading
        // that font fails, the search stops and the default typeface is used.
        for (Fonts.CustomerFont cf:Presentation.get().CustomerFonts ) {
            if (cf.FontName.toLowerCase().equals(e.FontFamily.toLowerCase())){
                try {
                    tv.setTypeface(FontCache.get(cf.FontFileName, context), bold ? Typeface.BOLD : Typeface.NORMAL);
                    bcustomer = true;
                    break;
                } catch (Exception error) {
                    break;
                }
            }
        }

        if(!bcustomer){
            tv.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        }

        // Changes the element itself, so "FF0000" becomes "#FF0000" and a later rebuild does not
        // add a second "#". A bad color is only logged and the default text color stays.
        if (!e.Foreground.startsWith("#")){
            e.Foreground = "#" + e.Foreground;
        }
        try {
            tv.setTextColor(Color.parseColor(e.Foreground.toUpperCase()));
        } catch (Exception error) {
            Log.e("TEOSLOGGING", "Could net set text color " + e.Foreground.toUpperCase());
        }

        // Use a default font size of 30 when none is set, scaled to the screen
        double fontsize = e.FontSize == 0d ? 30d : e.FontSize;
        // For example, FontSize 0 with ScaleFactorY 1.5 gives 45 px, and FontSize 13 with 1.5
        // gives floor(19.5) = 19 px.
        float tvfontSize = (float)Math.floor(fontsize * Presentation.get().ScaleFactorY);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvfontSize);

        // With a null argument this returns the font's recommended line spacing in pixels.
        float fontHeight = tv.getPaint().getFontMetricsInt(null);//find out the height of the font
        // Ascent is negative, so text size plus ascent is the empty gap above the glyphs. For
        // example, 45 + (-42) = 3.
        int paddingTop = Math.round(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent);//useful to know how much you're going to move the text

        //set line height to the font height and start the spacing from there when building multiple lines of text
        tv.setLineSpacing(tvfontSize - fontHeight + 5, 1 );

        try {
            if (tv.getPaint().getTypeface().isBold()) {
                // Bold text rounds the gap up and then removes 2 px. Any failure here keeps the
                // regular padding.
                paddingTop = (int) (Math.ceil(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent) - 2);
            }
        } catch (Exception error) {
        }

        // Move the text up so it starts at the top of the element
        tv.setPadding(0, -paddingTop, 0, 0);

        // Only opacity below 1 changes alpha. Values of 1 or more keep full opacity.
        if (e.Opacity < 1) {
            tv.setAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
        }

        // Check if there is any textTransform setting as "Ellipsis" and if it is true, use Ellipsis as a more simple way instead of AutoSizing the textview which can cause problems.
        boolean autoEllipsisText = e.TextTransform.equals("Ellipsis");
        boolean autoSizeText = e.TextTransform.equals("AutoSizeText");

        // Ellipsis: will show ... when text is too long
        if (autoEllipsisText) {
            // Runs before every draw and recomputes the line limit from the measured height. For
            // example, 200 px of height with 48 px lines allows 4 lines. A view shorter than one
            // line gets 0 lines. Returning true lets the draw go ahead.
            tv.getViewTreeObserver().addOnPreDrawListener(() -> {
                int availableHeight = tv.getMeasuredHeight() - tv.getPaddingTop() - tv.getPaddingBottom();
                int lineCount = availableHeight / tv.getLineHeight();
                tv.setMaxLines(lineCount);
                tv.setEllipsize(TextUtils.TruncateAt.END);
                return true;
            });
        }

        if (autoSizeText)
        {
            // Shrink the text uniformly so it fits in the text view, from the scaled font size down to 10px.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 10, Math.round((float)Math.floor(fontsize * Presentation.get().ScaleFactorY)), 1,TypedValue.COMPLEX_UNIT_PX);
        }

        return tv;
    }

    // Place rectangle on layout
    private void placeRectangle(Element e, PlaylistElement playlistElement) {
        // Any failure, such as a Fill that is not a valid color, is logged and the rectangle is
        // not placed.
        try {
            View rect = new View(context);
            // A null outline provider means translationZ casts no shadow.
            rect.setStateListAnimator(null);
            rect.setElevation(0);
            rect.setOutlineProvider(null);
            RoundedRectangle r = new RoundedRectangle();
            Drawable drawable = r.draw(Color.parseColor(e.Fill.toUpperCase()), (int) e.RadiusX);
            rect.setBackground(drawable);
            rect.setId(elementId);
            PageCreator.get().elementVisibilityHashMap.put(e.Id, rect);
            rect.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));
            FrameLayout.LayoutParams layoutParams = GetLayoutParams(e, playlistElement);
            rect.setLayoutParams(layoutParams);

            if(e.Opacity < 1)
            {
                // Only the background drawable gets the alpha. The view's own alpha is unchanged.
                rect.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
            }

            if (!e.Visible) {
                rect.setVisibility(View.INVISIBLE);
            }

            // Only positive angles are applied. Negative rotations are ignored.
            if (e.Rotation > 0) {
                rect.setRotation(e.Rotation);
            }

            // On a check-in page, touching the exit control shows the page again. Returning false
            // leaves the touch unconsumed.
            if (Presentation.get().IsCheckin && e.Name.startsWith("eexitcontrolwebpage")){
                rect.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        PageCreator.ShowPage(context);
                        return false;
                    }
                });
            } else {
                PlaceElementTouch(rect, e, context);
            }

            rl.addView(rect);

            PageCreator.get().elementVisibilityHashMap.put(e.Id, rect);
            rect.setStateListAnimator(null);
            rect.setElevation(0);
            rect.setOutlineProvider(null);
            rl.invalidate();
        } catch (Exception error) {
            Log.e("TEOSLOGGING", "Error while placing rectangle: " + error.getMessage());
        }

    }

    // Place webbrowser (e.g. for websites / our multifeed server) on layout
    private void placeWebbrowser(Element e, PlaylistElement playlistElement) {

        // When the activity is not in the foreground, no web view is created and the element is
        // missing from the page.
        if(MainActivity.isInForeground) {
            WebView wv = new WebView(context);
            wv.setId(elementId);
            PageCreator.get().elementVisibilityHashMap.put(e.Id, wv);

            wv.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));
            FrameLayout.LayoutParams layoutParams = GetLayoutParams(e, playlistElement);
            wv.setLayoutParams(layoutParams);

            wv.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));
            WebSettings webSettings = wv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowContentAccess(true);
            // File URLs cannot reach other origins, while content and file access stay on.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setMediaPlaybackRequiresUserGesture(false);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setTextZoom(100);
            wv.setPadding(0, 0, 0, 0);
            wv.setInitialScale(100);
            // With credentials set, this branch answers HTTP auth but skips the Vimeo embed and
            // the check-in source swap below. If decryption fails, the handler proceeds with a
            // null password.
            if (e.WebBrowserUsername != null && e.WebBrowserPassword != null) {
                Element finalE = e;
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        AES128 aes128 = new AES128();
                        String password = null;
                        try {
                            password = aes128.decrypt(finalE.WebBrowserPassword, "AES_KEY_PLACEHOLDER");
                        } catch (GeneralSecurityException generalSecurityException) {
                            generalSecurityException.printStackTrace();
                            Log.e("TEOSLOGGING", "Something went wrong with the decryption of the WebBrowserPassword.");
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            Log.e("TEOSLOGGING", "Something went wrong with the Input and output of the WebBrowserPassword.");
                        }
                        handler.proceed(finalE.WebBrowserUsername, password);
                    }

                });
                // A reloading element on the next page loads only after the current page's
                // duration, so its content starts when that page is shown. The check-in control
                // page always loads at once.
                if (isNextPage && e.Reload && !e.Name.toLowerCase().contains("echeckincontrolwebpage")) {
                    Element finalE2 = e;
                    // new Handler() binds to the calling thread's looper, so this must run on a
                    // looper thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            wv.loadUrl(finalE2.Source);
                        }
                    }, Timers.CurrentPageDuration);
                } else {
                    wv.loadUrl(e.Source);
                }
            } else {
                // Swallow console messages of the webpage
                wv.setWebChromeClient(new WebChromeClient() {
                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        return true;
                    }
                });

                // bool to work with vimeo
                boolean vimeo = (!e.Source.isEmpty() && e.Source.contains("vimeo."));
                if (vimeo){
                    wv.setBackgroundColor(Color.BLACK);
                    String embed = "<html><body style=\"padding:0;margin:0\"><iframe id= \"myVideoFrame\" width=\"100%\" height=\"100%\" src=\"" + e.Source + "\" frameborder=\"0\" allowfullscreen></iframe><script src=\"https://player.vimeo.com/api/player.js\"></script></body></html>";
                    wv.loadData(embed, "text/html", "utf-8");

                }

                // A one-shot source override: it is used once and then cleared, so later builds go
                // back to the element's own Source. For Vimeo the embed has already loaded, so the
                // swap does not affect what is shown.
                if (e.Name.toLowerCase().contains("echeckincontrolwebpage") && !Presentation.get().CheckInControlWebpage.isEmpty()){
                    e.Source = Presentation.get().CheckInControlWebpage;
                    Presentation.get().CheckInControlWebpage = "";
                }

                if (!vimeo) {
                    Element finalE1 = e;
                    wv.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                            // clearCache applies to every WebView in the application, not just
                            // this one.
                            view.clearCache(true);
                        }

                        // Pages whose certificate fails verification are not loaded.
                        @Override
                        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                            // Do not load pages whose certificate cannot be verified
                            handler.cancel();
                        }

                    });

                    if (isNextPage && e.Reload && !e.Name.toLowerCase().contains("echeckincontrolwebpage")) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                wv.loadUrl(finalE1.Source);
                            }
                        }, Timers.CurrentPageDuration);
                    } else {
                        wv.loadUrl(e.Source);
                    }
                }

                // The client is set after loadData. Playback is started from onPageFinished, and
                // on a next page it is held back by the current page duration.
                if (vimeo) {
                    if (isNextPage) {
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        view.loadUrl("javascript:(function() { new Vimeo.Player(document.getElementById('myVideoFrame')).play(); })()");
                                        view.clearCache(true);
                                    }
                                }, Timers.CurrentPageDuration);
                            }
                        });
                    } else {
                        wv.setWebViewClient(new WebViewClient() {
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                view.loadUrl("javascript:(function() { new Vimeo.Player(document.getElementById('myVideoFrame')).play(); })()");
                                view.clearCache(true);
                            }
                        });
                    }
                }
            }

            // An invisible web view keeps its place in the layout and still loads its page.
            if (!e.Visible) {
                wv.setVisibility(View.INVISIBLE);
            }

            rl.addView(wv);
            wv.forceLayout();

        }

    }

}
