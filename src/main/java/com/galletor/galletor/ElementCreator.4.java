package com.galletor.galletor;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.models.MeetingRoomSolution;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;

public class ElementCreator implements Player.EventListener  {
    Context context;
    private int elementId = 0;
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    private boolean isNextPage = false;

    private void placeTextBlock(final Element element, final PlaylistElement plElement) {
        final String newLine = System.getProperty("line.separator");

        if (!element.DataSrc.isEmpty() && !element.DataSrc.toLowerCase().equals("messages")) {
            if (element.DataSrc.toLowerCase().equals("systemdatetime")){
                placeDateTimeText(element, plElement);
                return;
            }
        }
        // Meeting-room displays redirect text bound to a data column to the room's datasource,
        // unless the element already points at a real datasource.
        if(!"".equals(element.DataCol) && Presentation.get().IsMeetingRoom && !Presentation.get().IsRemoteControl) {
           if (MeetingRoomSolution.get().MeetingRoomDatasourceId1 > 0) {

               int meetingDSId = MeetingRoomSolution.get().MeetingRoomDatasourceId1;
              // In a dual room, elements in the right half (landscape) or bottom half (portrait)
              // use the second room. For example, with width 1920, Left >= 960 selects room 2.
              // That room is added to UsedDatasources once, without duplicates.
              if(MeetingRoomSolution.get().IsDualRoom) {
                 if(MeetingRoomSolution.get().DualRoomLandscape) {
                     if(element.Left >= (Presentation.get().Width / 2)) {
                         meetingDSId = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                         if(!Presentation.get().UsedDatasources.contains(MeetingRoomSolution.get().MeetingRoomDatasourceId2)) {
                             Presentation.get().UsedDatasources.add(MeetingRoomSolution.get().MeetingRoomDatasourceId2);
                         }
                     }
                 } else {
                     if(element.Top >= (Presentation.get().Height / 2)) {
                         meetingDSId = MeetingRoomSolution.get().MeetingRoomDatasourceId2;
                         if(!Presentation.get().UsedDatasources.contains(MeetingRoomSolution.get().MeetingRoomDatasourceId2)) {
                             Presentation.get().UsedDatasources.add(MeetingRoomSolution.get().MeetingRoomDatasourceId2);
                         }
                     }
                 }
              }
               Boolean set = false;

               // The element keeps its own datasource only if it matches a presentation datasource
               // with a positive Id whose name is neither "messages" nor contains the calendar
               // placeholder name.
               if(Presentation.get().Datasources != null) {
                   for(Datasource ds : Presentation.get().Datasources) {
                       if(ds.Id > 0) {
                           if(ds.Id == element.DataSrcId) {
                               if(!ds.Name.toLowerCase().equals("messages")) {
                                   if(!ds.Name.toLowerCase().contains("placeholder teos calendar")) {
                                       set = true;
                                   }
                               }
                           }
                       }
                   }
               }

               if(!set) {
                  element.DataSrcId = meetingDSId;
               }
            }
        }
        AppCompatTextView tv = new AppCompatTextView(context);
        tv.setSingleLine(false);
        tv.setHorizontallyScrolling(false);

        if (!element.Background.trim().isEmpty()) {
            // An invalid Background colour is not caught here.
            tv.setBackgroundColor(Color.parseColor(element.Background));
        } else {
            tv.setBackgroundColor(Color.TRANSPARENT);
        }

        tv.setCursorVisible(false);
        tv.setKeyListener(null);
        tv.setId(elementId);
        // Help elements are tracked in helpElementList. They start visible only if help is
        // enabled, and a click hides them only when removal by touch is on.
        if (element.Name.startsWith("e_Help")) {
            if (PageCreator.get().helpElementsVisible)
                tv.setVisibility(View.VISIBLE);
            else
                tv.setVisibility(View.GONE);

            PageCreator.get().helpElementList.add(tv);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PageCreator.get().removeHelpElementsByTouch) {
                        view.setVisibility(View.GONE);
                        view.invalidate();
                    }
                }
            });
        }

        // Keyed by element Id. A later view with the same Id replaces the earlier one.
        PageCreator.get().elementVisibilityHashMap.put(element.Id, tv);

        tv.setGravity(Gravity.TOP);
        // Z-index becomes elevation, so higher values draw above their siblings.
        tv.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));//we want each view on top of other

        if (Helper.IsRightToLeftLanguage()) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        // Center or right alignment overrides the RTL start alignment set above.
        if (element.TextAlignment.toLowerCase().equals("center")) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setGravity(Gravity.TOP | Gravity.CENTER);
        }
        if (element.TextAlignment.toLowerCase().equals("right")) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            tv.setGravity(Gravity.TOP | Gravity.RIGHT);
        }
        // Only positive rotations are applied.
        if(element.Rotation > 0) {
            tv.setRotation(element.Rotation);
        }

        FrameLayout.LayoutParams params = GetLayoutParams(element, plElement);
        tv.setLayoutParams(params);

        String elText = element.Text;

        // Rich text skips the datasource lookup, emoji, date and translation handling.
        if (element.UseRichText) {
            tv.setText(SpannedFromHtml.fromHtml(elText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            if (element.DataSrcId > 0) {
                Log.i("DEBUGMEETING", "Getting datasource value");
                // Overwrites element.Text with the datasource value, so the element object carries
                // this value afterwards.
                element.Text = Datasource.GetDatasourceValue(element);
            }

            // reset elText
            elText = element.Text;

            // Text like "U+00E9" or "0xE9" is read as a hex code point, here 233, and shown as
            // that character. The stripped hex also replaces element.Text.
            if (elText.startsWith("U+") || elText.startsWith("0x")) {
                elText = elText.substring(2, elText.length());
                element.Text = elText;
                tv.setText(getEmoticon(Integer.parseInt(elText, 16)));
            } else {
                //check if given format is a dateformat
                if (!element.FormatString.isEmpty()) {
                    // Formatting applies only when the text parses as a date. If it does not
                    // parse, or the pattern throws, the view's text is left unset.
                    Date GivenDate = IsValidDate(element.Text);
                    if (GivenDate != null) {
                        try {
                            SimpleDateFormat parsedDate;
                            // "dddd" and "ddd" are day-name tokens mapped to Java's EEEE and EE.
                            // Any other format is passed to SimpleDateFormat unchanged.
                            if (element.FormatString.equals("dddd")) {
                                parsedDate = new SimpleDateFormat("EEEE", Locale.getDefault()); //we use this to print the weekday
                            } else {
                                if (element.FormatString.equals("ddd")) {
                                    parsedDate = new SimpleDateFormat("EE", Locale.getDefault()); //we use this to print the weekday abbrevation
                                } else {
                                    //standard format for given country
                                    parsedDate = new SimpleDateFormat(element.FormatString, Locale.getDefault());
                                }
                            }

                            parsedDate.setLenient(false);
                            tv.setText(parsedDate.format(GivenDate));
                        } catch (Exception oops) {
                        }
                    }
                } else if (Presentation.get().IsMeetingRoom || Presentation.get().IsMeetingDisplay) {
                    tv.setText(Translator.GetTranslation(elText));
                } else {
                    tv.setText(elText);
                }
            }

            elText = tv.getText().toString();
            // Tags are replaced before unescaping. An escaped "&lt;br&gt;" therefore stays a
            // literal "<br>" rather than becoming a line break. For example, "A<br>B &amp; C"
            // becomes "A", newline, "B & C".
            elText = elText.replaceAll("<br />", newLine).replaceAll("<br>", newLine);
            elText = StringEscapeUtils.unescapeHtml4(elText);
            tv.setText(elText);
        }

        Boolean IsBold = (element.FontWeight.toLowerCase().equals("bold"));

        System.gc();

        boolean IsSet = false;
        for (Fonts.CustomerFont f : Presentation.get().CustomerFonts) {
            if (f.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                try {
                    // Style 1 is bold and 0 is normal. Names match case-insensitively and the
                    // first match wins. A load failure stops the search.
                    tv.setTypeface(FontCache.get(f.FontFileName, context), (IsBold) ? 1 : 0);
                    IsSet = true;
                    break;
                } catch (Exception oops) {
                    // stop searching and fall back to the default font
                    break;
                }
            }
        }

        if (!IsSet) {
            //default font from Android
            tv.setTypeface(null, (IsBold) ? 1 : 0);
        }

        // Adds a leading '#' so a bare "FF0000" parses. This mutates element.Foreground. A parse
        // failure is logged and the default colour stays.
        if (!element.Foreground.startsWith("#")) {
            element.Foreground = "#" + element.Foreground;
        }

        try {
            tv.setTextColor(Color.parseColor(element.Foreground.toUpperCase()));
        } catch (Exception oops) {
            Log.e("TEOSLOGGING", "Could net set text color " + element.Foreground.toUpperCase());
        }

        double fontSize = element.FontSize;

        if (plElement == null || plElement.PlaylistWidth <= 0 || plElement.PlaylistHeight <= 0) {

            //**  device real text size for fonts ***/
            float textSize = (float) Math.floor(Presentation.get().ScaleFactorY * fontSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int correction = tv.getPaint().getFontMetricsInt(null);

            // Top padding is set to the negative of textSize + ascent (ascent is negative), which
            // pulls the first line up. For example, size 36 with ascent -33 gives 3, so the
            // padding is -3.
            int descent = Math.round(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent);

            // Gives a line height of roughly textSize + 5. For example, size 36 with a recommended
            // line spacing of 42 gives an add of -1, so each line is 41 px.
            float lineSpacingAdd = (float) (5) + (((float) textSize) - ((float) correction));

            try {
                // Bold text uses ceil minus 2 instead. The catch covers a paint with no typeface,
                // which happens when the default font was set with style 0.
                if (tv.getPaint().getTypeface().isBold()) {
                    descent = (int) Math.ceil(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent) - 2;
                }
            } catch (Exception oops) {
            }

            tv.setPadding(0, -descent, 0, 0);
            tv.setLineSpacing(lineSpacingAdd, 1f);

        } else {
            //**   ignores device real font size, object is resized correspondingly of playlist ****/
            float textSize = (float) Math.floor(((float) plElement.ElementWidth / (float) plElement.PlaylistWidth) * fontSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            tv.setLineSpacing(0, 1f);
        }


        if (element.Opacity < 1) {
            tv.setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
        }

        if (!element.Visible) {
            tv.setVisibility(View.INVISIBLE);
        }

        // Name-prefix overrides run after styling, so they replace any text set earlier.
        if (Presentation.get().IsRemoteControl) {
            if (element.Name.startsWith("eRoomName")) {
                tv.setText(RemoteControl.RoomName);
            }
            if (element.Name.startsWith("eLabelDeviceName")) {
                tv.setText(RemoteControl.SelectedDeviceName);
            }
        }

        // Appointment fields are filled only when an appointment exists. The room name is filled
        // regardless.
        if (Presentation.get().IsCheckin) {
            if (Presentation.get().CurrentClassAppointment != null) {
                if (element.Name.startsWith("eclasscourse")) {
                    tv.setText(Presentation.get().CurrentClassAppointment.Course);
                }
                if (element.Name.startsWith("eclasssubject")) {
                    tv.setText(Presentation.get().CurrentClassAppointment.Subject);
                }
                if (element.Name.startsWith("eclassdescription")) {
                    tv.setText(Presentation.get().CurrentClassAppointment.Description);
                }
                if (element.Name.startsWith("eclassnfctitle1")) {
                    tv.setText(Presentation.get().CheckinTitle1);
                }
                if (element.Name.startsWith("eclassnfctitle2")) {
                    tv.setText(Presentation.get().CheckinTitle2);
                }
                if (element.Name.startsWith("eclassnextstart")) {
                    tv.setText(android.text.format.DateFormat.format("HH:mm", Presentation.get().CurrentClassAppointment.StartTime).toString());

                }
                if (element.Name.startsWith("eclassnextend")) {
                    tv.setText(android.text.format.DateFormat.format("HH:mm", Presentation.get().CurrentClassAppointment.EndTime).toString());
                }
            }

            if (element.Name.startsWith("eclassroomname")) {
                tv.setText(Presentation.get().Name);
            }

        }

        if (Presentation.get().IsCheckin) {
            // The exit-control element gets only this listener. Returning false lets the touch
            // continue to other handlers.
            if (element.Name.startsWith("eexitcontrolwebpage")) {
                tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        Presentation.get().CurrentCheckinStatus = "";
                        CheckIn.ProcessAppointmentList(context);
                        return false;
                    }
                });
            } else {
                PlaceElementTouch(tv, element, context);
            }
        } else {
            //placing touch for non-checkin pages
            PlaceElementTouch(tv, element, context);
        }
        // Rich text drops font padding and resets the spacing set above.
        if (element.UseRichText) {
            tv.setIncludeFontPadding(false);
            tv.setLineSpacing(0, 1f);
        }

        boolean TextEllipsize = false;
        boolean TextAutoSizeUniform = false;

        if(element.TextTransform.equals("Ellipsis")) {
            TextEllipsize = true;
        }

        if(element.TextTransform.equals("AutoSizeText")) {
            TextAutoSizeUniform = true;
        }

        final boolean ellipsize = TextEllipsize;
        final boolean autoSizeUniform = TextAutoSizeUniform;

        if(ellipsize) {
            tv.getViewTreeObserver().addOnPreDrawListener(() -> {
                // Recomputed before every draw. Usable height is divided by line height with
                // integer division, so 200 / 41 gives 4 lines. Returning true lets the draw
                // proceed.
                tv.setMaxLines((tv.getMeasuredHeight() - tv.getPaddingTop() - tv.getPaddingBottom()) / tv.getLineHeight());
                tv.setEllipsize(TextUtils.TruncateAt.END);
                return true;
            });
        }

        if(autoSizeUniform) {
            // Auto-size ranges from 10 px up to the scaled font size in 1 px steps. It uses
            // ScaleFactorY even in playlist mode.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 10, Math.round((float) Math.floor(fontSize * Presentation.get().ScaleFactorY)), 1, TypedValue.COMPLEX_UNIT_PX);
        }

        rl.addView(tv);

        // Self-refreshing needs DataScroll, plus either a positive step or a sync partner, and
        // must not be scrolled with the page.
        if (element.DataScroll &&
            (element.DataStepDuration > 0 || !element.DataScrollInSyncWith.isEmpty())
            && !element.ScrollDataWithPage) {

            // When building the next page, the first refresh waits the current page's duration, so
            // that refreshing starts when the page appears.
            long startDelay = (isNextPage) ? Timers.CurrentPageDuration : 0;

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The refreshed value is set raw. No date formatting, translation, <br>
                    // conversion or unescaping is applied, unlike the first render.
                    String newText = Datasource.GetDatasourceValue(element);
                    tv.setText(newText);

                    // DataStepDuration is in seconds. For example, 2.5 reschedules every 2500 ms.
                    handler.postDelayed(this, (long) (element.DataStepDuration * 1000));
                }
            }, startDelay);

            if (rl == PageCreator.get().CurrentShownPage) {
                PageCreator.get().CurrentElementHandlers.add(handler);
            } else {
                PageCreator.get().NextElementHandlers.add(handler);
            }
        }
    }

    /**
     * Tries the default locale first, then UK. Returns the first date found, or null.
     */
    public static Date IsValidDate(String dateToValidate)
    {
        Date ret = IsValidDate(dateToValidate, Locale.getDefault());
        if (ret == null) {
            ret = IsValidDate(dateToValidate, Locale.UK);
        }
        return ret;
    }

    public static Date IsValidDate(String dateToValidate, Locale locale)
    {
        if (dateToValidate.isEmpty()) {
            return null;
        }
        Date date;

        // Patterns are tried in order and the first strict match wins. parse may accept a string
        // whose prefix matches. Strict mode rejects out-of-range fields, so "32-01-2020" fails
        // dd-MM-yyyy.
        String[] roughPatterns = {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy.MM.dd G 'at' HH:mm:ss z", "EEE, MMM d, ''yy", "h:mm a",
                "hh 'o''clock' a, zzzz", "K:mm a, z", "yyyyy.MMMMM.dd GGG hh:mm aaa",
                "EEE, d MMM yyyy HH:mm:ss Z", "yyMMddHHmmssZ", "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "YYYY-'W'ww-u", "dd-MM-yyyy"};

        for (String pattern : roughPatterns) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
                sdf.setLenient(false);
                try {
                    date = sdf.parse(dateToValidate);
                    return date;
                } catch (ParseException pe) {
                    continue;
                }
            } catch (Exception L) {
            }
        }
        return null;
    }
    private String getEmoticon(int unicode) {
        return new String(Character.toChars(unicode));
    }

    private void placeTickertape(final Element element, final PlaylistElement plElement) {

        // Creation is posted to this thread's looper. The layout and id are captured now, so later
        // changes do not affect the posted view.
        Handler test = new Handler();
        final FrameLayout rLayout = rl;
        final int elId = elementId;

        test.post(new Runnable() {
            public void run() {
                // "SlideUp" builds a vertical ticker. Any other effect builds a horizontal one.
                if (element.TransitionEffect.equals("SlideUp")) {
                    VerticalTickertape vt = new VerticalTickertape(context, element);
                    vt.setId(elId);

                    PageCreator.get().elementVisibilityHashMap.put(element.Id, vt);

                    FrameLayout.LayoutParams params = GetLayoutParams(element, plElement);
                    vt.setLayoutParams(params);

                    vt.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));//we want each view on top of other
                    rLayout.addView(vt);

                } else {
                    Tickertape tt = new Tickertape(context, element);
                    tt.setId(elId);

                    PageCreator.get().elementVisibilityHashMap.put(element.Id, tt);

                    FrameLayout.LayoutParams params = GetLayoutParams(element, plElement);
                    tt.setLayoutParams(params);

                    tt.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));//we want each view on top of other
                    rLayout.addView(tt);
                }
            }
        });
    }

    private void placeDateTimeText(final Element element, final PlaylistElement plElement) {

        final String newLine = System.getProperty("line.separator");

        DateTimeView txt = new DateTimeView(context);

        txt.Format = element.FormatString;

        // Maps day-name "dddd" to EEEE, an exact "ddd" to EE, and "tt" to the am/pm marker "a".
        if (element.FormatString.contains("dddd")) {
            txt.Format = element.FormatString.replace("dddd", "EEEE");
        }

        if (element.FormatString.equals("ddd")) {
            txt.Format = "EE";
        }

        if (element.FormatString.contains("tt")) {
            txt.Format = element.FormatString.replace("tt", "a");
        }

        if (!element.Background.trim().isEmpty()) {
            txt.setBackgroundColor(Color.parseColor(element.Background));
        } else {
            txt.setBackgroundColor(Color.TRANSPARENT);
        }
        txt.setCursorVisible(false);
        txt.setKeyListener(null);
        txt.setId(elementId);

        PageCreator.get().elementVisibilityHashMap.put(element.Id, txt);

        txt.setGravity(Gravity.TOP | Gravity.LEFT);
        txt.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));//we want each view on top of other

        if (element.TextAlignment.toLowerCase().equals("center")) {
            txt.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txt.setGravity(Gravity.TOP | Gravity.CENTER);
        }
        if (element.TextAlignment.toLowerCase().equals("right")) {
            txt.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txt.setGravity(Gravity.TOP | Gravity.RIGHT);
        }

        FrameLayout.LayoutParams params = GetLayoutParams(element, plElement);
        txt.setLayoutParams(params);

        Boolean IsBold = (element.FontWeight.toLowerCase().equals("bold"));

        boolean IsSet = false;
        for (Fonts.CustomerFont f : Presentation.get().CustomerFonts) {
            if (f.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                try {
                    txt.setTypeface(FontCache.get(f.FontFileName, context), (IsBold) ? 1 : 0);
                    IsSet = true;
                    break;
                } catch (Exception oops) {
                    // stop searching and fall back to the default font
                    break;
                }
            }
        }

        if (!IsSet) {
            //default font from Android
            txt.setTypeface(null, (IsBold) ? 1 : 0);
        }

        if (!element.Foreground.startsWith("#")) {
            element.Foreground = "#" + element.Foreground;
        }
        try {
            txt.setTextColor(Color.parseColor(element.Foreground.toUpperCase()));
        } catch (Exception oops) {
            Log.e("TEOSLOGGING", "Could net set text color " + element.Foreground.toUpperCase());
        }
        double fontSize = element.FontSize;

        if (plElement == null || plElement.PlaylistWidth <= 0 || plElement.PlaylistHeight <= 0) {

            //**  device real text size for fonts ***/
            float textSize = (float) Math.floor(Presentation.get().ScaleFactorY * fontSize);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            int correction = txt.getPaint().getFontMetricsInt(null);

            int descent = Math.round(txt.getPaint().getTextSize() + txt.getPaint().getFontMetricsInt().ascent);

            float lineSpacingAdd = (float) (5) + (((float) textSize) - ((float) correction));

            try {
                if (txt.getPaint().getTypeface().isBold()) {
                    descent = (int) Math.ceil(txt.getPaint().getTextSize() + txt.getPaint().getFontMetricsInt().ascent) - 2;
                }
            } catch (Exception oops) {
            }

            txt.setPadding(0, -descent, 0, 0);
            txt.setLineSpacing(lineSpacingAdd, 1f);

        } else {
            //**   ignores device real font size, object is resized correspondingly of playlist ****/
            float textSize = (float) Math.floor(((float) plElement.ElementWidth / (float) plElement.PlaylistWidth) * fontSize);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) textSize);
            txt.setLineSpacing(0, 1f);
        }

        if (element.Opacity < 1) {
            txt.setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
        }

        if (!element.Visible) {
            txt.setVisibility(View.INVISIBLE);
        }

        PlaceElementTouch(txt, element, context);
        rl.addView(txt);
        System.gc();
    }


}
