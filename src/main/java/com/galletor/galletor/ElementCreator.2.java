package com.galletor.galletor;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.incidents.IncidentManagement;
import com.galletor.galletor.models.DisableableElements;
import com.galletor.galletor.models.GlobalVars;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.RejectedExecutionException;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;

public class ElementCreator implements Player.EventListener {
    FrameLayout rl = PageCreator.get().CurrentShownPage;
    private int elementId = 0;
    Context context;
    private boolean isNextPage = false;
    private Activity mainActivity;

    private void placeIncidentReportElement(Element element, PlaylistElement playlistElement) {
        //An ImageView and a TextView are used together as the button
        TextView et = new TextView(context);
        ImageView iView = new ImageView(context);
        et.setTag(R.id.disableable_element_tag, DisableableElements.INCIDENT_REPORT);
        iView.setTag(R.id.disableable_element_tag, DisableableElements.INCIDENT_REPORT);
        iView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id, iView);
        try {
            //set style
            if (element.Stretch.toLowerCase().equals("uniform")) {
                iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            iView.setLayoutParams(GetLayoutParams(element, playlistElement));
            for (int i = 0; i < new View[]{iView, et}.length; i++) {
                View view2 = new View[]{iView, et}[i];
                view2.setStateListAnimator(null);
                view2.setElevation(0f);
                view2.setOutlineProvider(null);
                //ensure proper zindex
                view2.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex + i)));
            }

            //parse background, foreground and separator colors
            String[] colorValues = {element.Background, element.Foreground, element.SeparatorColor};
            int[] colors = new int[colorValues.length];
            for (int i = 0; i < colorValues.length; i++) {
                try {
                    if (!colorValues[i].trim().isEmpty()) {
                        colors[i] = Color.parseColor(colorValues[i]);
                    } else {
                        colors[i] = 0;
                    }
                } catch (Exception e) {
                    colors[i] = 0;
                    android.util.Log.e("TEOSLOGGING", "Could not set color: " + colorValues[i]);
                }
            }

            //set background
            String fileName = "";
            //If exists in presentation.xml as external resource, get background from local cache
            if (!element.Source.isEmpty() && !element.Source.contains("://") && isInsideFilesFolder(element.Source)) {
                fileName = element.Source;

                if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(fileName)) {
                    com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(fileName);
                }
                //download file to get the latest version of the picture
                DownloadFileParams downloadFileParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(fileName), "files/" + fileName, false, "", iView);
                try {
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                } catch (RejectedExecutionException ex) {
                }

                //Source (uploaded by designer) is set always over "BackgroundColor"
                File file = new File(FileManager.getFilePath() + "/files/" + fileName);
                if (file.exists()) {
                    try {
                        iView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    } catch (Exception ex) {
                        android.util.Log.e("TEOSLOGGING", "Error placing incident image:" + ex.getMessage());
                    }
                }
            } else {
                //If no Source attribute set, use the background color
                iView.setBackgroundColor(colors[0]);
            }
            iView.setBackground(context.getDrawable(R.drawable.ripple_round));
            et.setTextColor(colors[1]);
            et.setText(element.ButtonLabel);
            et.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));
            if (Helper.IsRightToLeftLanguage()) {
                et.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                et.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            et.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            et.setGravity(Gravity.CENTER);
            et.setLayoutParams(GetLayoutParams(element, playlistElement));

            //set font style etc
            boolean fontSet = false;
            int fontWeight = element.FontWeight.toLowerCase().equals("bold") ? Typeface.BOLD : Typeface.NORMAL;
            //Load the customer font
            System.gc();
            for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
                if (font.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                    //If the font cannot be set, the default font is used
                    try {
                        et.setTypeface(FontCache.get(font.FontFileName, context), fontWeight);
                        fontSet = true;
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
            if (!fontSet) {
                et.setTypeface(null, fontWeight);
            }
            if (element.Opacity < 1) {
                iView.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
            }
            if (!element.Visible) {
                iView.setVisibility(View.INVISIBLE);
            }
            if (element.Rotation > 0) {
                iView.setRotation(element.Rotation);
            }

            //Add the button click event
            incidentListViewButtonClick(et, colors[2], element);

            rl.addView(iView);
            et.setBackground(context.getDrawable(R.drawable.ripple_round));
            rl.addView(et);
            rl.invalidate();
        } catch (Exception e) {
            android.util.Log.e("TEOSLOGGING", "Error while placing incident report element: " + e.getMessage());
        }
    }

    private void incidentListViewButtonClick(TextView et, int textColor, Element element) {
        //After clicking on the button an overlay with the incident list will be created
        et.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("TEOSLOGGING", "Incident list button has been pushed: " + element.Name);
                if (v.getTag(R.id.button_disabled) != null && v.getTag(R.id.button_disabled) instanceof Boolean && (Boolean) v.getTag(R.id.button_disabled)) {
                    if (Meetings.hasAuthenticatedUser() && !Meetings.userIsAllowedToBookThisRoom()) {
                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("You are not allowed to book this room."));
                    } else {
                        CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to take this action."));
                    }
                    return;
                }
                PageCreator.get().IncidentOverlayIsShown = true;

                RelativeLayout alreadyShownOverlay = (RelativeLayout) ((MainActivity) MainActivity.GetCtx()).findViewById(R.id.IncidentOverlay);
                if (alreadyShownOverlay != null) {
                    alreadyShownOverlay.removeAllViews();
                    ((FrameLayout)alreadyShownOverlay.getParent()).removeView(alreadyShownOverlay);
                }
                Timers.StopShowPageTimer();

                LinearLayout cancelButtonLayout = new LinearLayout(v.getContext());
                LinearLayout listviewLayout = new LinearLayout(v.getContext());
                LinearLayout reportButtonLayout = new LinearLayout(v.getContext());
                LinearLayout searchBarLayout = new LinearLayout(v.getContext());
                LinearLayout allItemsLayout = new LinearLayout(v.getContext());
                LinearLayout.LayoutParams layoutSizeAllItems = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                try {
                    reportButtonLayout.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    cancelButtonLayout.setGravity(Gravity.TOP | Gravity.RIGHT);
                    reportButtonLayout.setZ(1);
                    searchBarLayout.setZ(1);

                    //Set size and orientation of each layout
                    for (LinearLayout linearLayout : new LinearLayout[]{cancelButtonLayout, listviewLayout, searchBarLayout, reportButtonLayout, allItemsLayout}) {
                        linearLayout.setLayoutParams(layoutSizeAllItems);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                    }
                    listviewLayout.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            return true;
                        }
                    });

                    //Set size of overlay
                    double maxWidth = Presentation.get().WindowWidth;
                    int listviewWidth = (int) Math.round((maxWidth / 100) * element.OverlayWidth);
                    double remainingWidth = maxWidth - listviewWidth;
                    int marginLeft = (int) Math.round(remainingWidth);
                    int marginRight;
                    //Check alignment
                    if (element.OverlayAlignment.equals("Left")) {
                        marginRight = (int) Math.round(remainingWidth);
                        marginLeft = 0;
                    } else {
                        marginRight = 0;
                    }
                    if (element.OverlayAlignment.equals("Center")) {
                        marginLeft = (int) Math.round(remainingWidth) / 2;
                        marginRight = (int) Math.round(remainingWidth) / 2;
                    }

                    RelativeLayout overlay = new RelativeLayout(context);
                    overlay.setId(R.id.IncidentOverlay);
                    //Set the overlay background
                    String fileName = "";
                    if (!element.OverlayBgImage.isEmpty() && isInsideFilesFolder(element.OverlayBgImage)) {
                        // Source (uploaded by designer) is set always over "OverlayBackgroundColor"
                        fileName = element.OverlayBgImage;
                        //download file to get the latest version of the picture
                        DownloadFileParams downloadFileParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(fileName), "files/" + fileName, false, "", overlay);
                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadFileParams);
                        } catch (RejectedExecutionException ex) {
                        }

                        File file = new File(FileManager.getFilePath() + "/files/" + fileName);
                        if (file.exists()) {
                            try {
                                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                BitmapDrawable ob = new BitmapDrawable(myBitmap);
                                overlay.setBackground(ob);
                            } catch (Exception ex) {
                                android.util.Log.e("TEOSLOGGING", "Error placing incident image:" + ex.getMessage());
                            }
                        } else {
                            try {
                                overlay.setBackgroundColor(Color.parseColor(element.OverlayBgColor));
                            } catch (Exception ex) {
                                overlay.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
                            }
                        }
                    } else {
                        //If no OverlayBgImage attribute set, use the background color
                        try {
                            overlay.setBackgroundColor(Color.parseColor(element.OverlayBgColor));
                        } catch (Exception ex) {
                            overlay.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
                        }
                    }
                    if (element.OverlayTransparency < 1) {
                        overlay.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.OverlayTransparency));
                    }

                    //Create the helper that fills the overlay
                    IncidentManagement incidentManagement = new IncidentManagement(listviewLayout, textColor, element, overlay, reportButtonLayout, searchBarLayout);

                    //Generate cancel button
                    cancelButtonLayout.addView(incidentManagement.generateCancelButton(cancelButtonLayout));

                    //Generate searchField and search button
                    searchBarLayout.addView(incidentManagement.generateSearchField(searchBarLayout, textColor));

                    //Fill list view
                    listviewLayout.addView(incidentManagement.fillIncidentList(listviewLayout, listviewWidth - 40));

                    //Generate the report button
                    reportButtonLayout.addView(incidentManagement.generateReportButton(reportButtonLayout));

                    //Add a scroll indicator image
                    ImageView scrollImage = new ImageView(context);
                    scrollImage.setId(View.generateViewId());
                    LinearLayout.LayoutParams scrollImageParams = new LinearLayout.LayoutParams(30, 60);
                    scrollImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    scrollImageParams.setMargins(listviewWidth - 120, 208, 0, 0);
                    scrollImage.setLayoutParams(scrollImageParams);
                    scrollImage.setBackgroundDrawable(context.getDrawable(R.drawable.scroll_right));
                    allItemsLayout.addView(scrollImage);

                    //Create the overlay with given width
                    FrameLayout.LayoutParams layoutSize = new FrameLayout.LayoutParams(listviewWidth, FrameLayout.LayoutParams.MATCH_PARENT);
                    layoutSize.setMargins(marginLeft, 0, marginRight, 0);
                    overlay.setLayoutParams(layoutSize);
                    overlay.addView(searchBarLayout);
                    overlay.addView(listviewLayout);
                    overlay.addView(allItemsLayout);
                    overlay.addView(reportButtonLayout);
                    overlay.addView(cancelButtonLayout);
                    overlay.setPadding(20, 20, 20, 20);

                    mainActivity.addContentView(overlay, overlay.getLayoutParams());

                    overlay.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean isInsideFilesFolder(String fileName) {
        try {
            File base = new File(FileManager.getFilePath() + "/files").getCanonicalFile();
            File target = new File(FileManager.getFilePath() + "/files/" + fileName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private String generateHtmlTable(Element element) {
        String css_border;
        String css_table = "width:100%;border-collapse:collapse;height:" + (element.Height - element.BorderSize) + "px;";
        //Set border
        if (element.BorderType > 0) {
            String borderSize = element.BorderSize + "px";
            css_border = "max-width:0;border:" + borderSize + " solid " + element.BorderColor + ";";
        } else {
            css_border = "max-width:0;";
        }
        //set foreground color
        css_table = css_table + "color:" + element.Foreground + ";";
        //set fontsize
        if (element.FontSize > 0) {
            css_table = css_table + "font-size:" + element.FontSize + "px;";
            css_table = css_table + "line-height:" + element.FontSize + "px;";
        }
        if (!element.TextAlignment.equals("")) {
            css_border = css_border + "text-align:" + element.TextAlignment + ";";
        }
        if (!element.Background.equals(" ")) {
            css_table = css_table + "background-color:" + element.Background + ";";
        }
        if (!element.FontWeight.equals("")) {
            css_table = css_table + "font-weight:" + element.FontWeight + ";";
        }
        if (!element.FontFamily.equals("")) {
            css_table = css_table + "font-family:" + element.FontFamily + ";";
        }
        //If table data width is set, pick individual data
        String[] widthList = null;
        if (element.ColumnWidths != null) {
            widthList = element.ColumnWidths.split(",");
        }

        String css_ellepsis = css_border + "overflow:hidden;text-overflow:ellipsis;white-space:nowrap;";

        StringBuilder html_table = new StringBuilder("<html style='margin:0;padding:0;'><body style='margin:0;padding:0;'><div><table style='" + css_table + "'>");

        if (!element.DataSrc.isEmpty() && !element.DataSrc.toLowerCase().equals("messages")) {
            element.TableData = Datasource.GetDatasourceValue(element);
        }
        try {
            if (!element.TableData.equals("")) {
                JSONArray j = new JSONArray(element.TableData);
                JSONArray j_row = new JSONArray();

                for (int row = 0; row < element.TableRows; row++) {
                    html_table.append("<tr>");
                    if (j.length() > row) {
                        j_row = j.getJSONArray(row);
                    }
                    for (int col = 0; col < element.TableColumns; col++) {
                        String css = css_ellepsis;
                        //if width is set, set it, but only if all widths are entered and we dont want to set auto width for last column
                        if (row == 0 && widthList != null) {
                            if (widthList.length >= element.TableColumns - 1 && col < element.TableColumns - 1) {
                                css = css_ellepsis + "width:" + widthList[col] + "%;";
                            }
                        } else {
                            //otherwise set a default width in the first row, except for the last column
                            if (row == 0 && col < element.TableColumns - 1) {
                                css = css_ellepsis + "width:" + (100 / element.TableRows) + "%;";
                            }
                        }
                        if (j_row.length() > col) {
                            String j_col = j_row.getString(col);
                            //prevent empty tds
                            if (j_col == null || j_col.isEmpty()) j_col = "&nbsp;";

                            html_table.append("<td style='").append(css).append("'>").append(Html.fromHtml(j_col).toString().replaceAll("\n", "").trim()).append("</td>");
                        } else {
                            //fill white space with td
                            html_table.append("<td style='").append(css).append("'>&nbsp;</td>");
                        }
                    }
                    html_table.append("</tr>");
                }
            }
        } catch (Exception ex) {
            android.util.Log.e("TEOSLOGGING", "TableData Error: " + ex.getMessage());
        }
        html_table.append("</table></div></body></html>");
        android.util.Log.i("TEOSLOGGING", "TableData generated " + elementId);

        return html_table.toString();
    }
    private void placePowerbiElement(final Element element, PlaylistElement parentPage) {
        android.util.Log.i("TEOSLOGGING", "PowerbiElement - Generating powerbi element " + elementId);
        PageCreator.hasPowerBiPage = true;

        Date curDate = Calendar.getInstance().getTime();
        WebView webView = PageCreator.PowerBIWebViews.containsKey(element.Name) ? PageCreator.PowerBIWebViews.get(element.Name) : null;
        Date refreshDate = PageCreator.PowerBiWebViewRefreshTimes.containsKey(element.Name) ? PageCreator.PowerBiWebViewRefreshTimes.get(element.Name) : curDate;

        if (webView == null || Calendar.getInstance().getTime().after(refreshDate)) {
            PageCreator.PowerBiWebViewRefreshTimes.put(element.Name, DateUtils.addMinutes(Calendar.getInstance().getTime(), 60));
            webView = new WebView(context);
            PageCreator.PowerBIWebViews.put(element.Name, webView);
            //The webview gets a generated id
            webView.setId(View.generateViewId());
            PageCreator.get().elementVisibilityHashMap.put(element.Id, webView);

            webView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
            webView.setLayoutParams(GetLayoutParams(element, parentPage));
            webView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowContentAccess(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setMediaPlaybackRequiresUserGesture(false);
            settings.setLoadsImagesAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setTextZoom(100);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            webView.setPadding(0, 0, 0, 0);
            webView.setInitialScale(100);

            // enable javascript output
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    android.util.Log.i("TEOSLOGGING", "JS - " + consoleMessage.lineNumber() + ":" + consoleMessage.message());
                    return false;
                }
            });
            final Handler handler = new Handler();
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    view.clearCache(true);
                }
            });

            //Load the powerbi.html template and fill in the placeholders
            StringBuilder buf = new StringBuilder();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(context.getAssets().open("powerbi.html")));
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str);
                }
            } catch (IOException e) {
                // the template read so far is used
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            String embedType = element.PbiEmbedType == 1 ? "report" : "dashboard";
            embedType = element.PbiEmbedType == 2 ? "tile" : embedType;
            String accessToken = Datasource.GetAccessToken(element);
            String resultHtml = buf.toString().replaceAll("#designerUrl#", GlobalVars.GetUrl("designer") + "/");
            resultHtml = resultHtml.replaceAll("#elementName#", "#" + element.Name);
            resultHtml = resultHtml.replaceAll("#element#", element.Name);
            resultHtml = resultHtml.replaceAll("#embedType#", embedType);
            resultHtml = resultHtml.replaceAll("#elementId#", element.PbiElementId);
            resultHtml = resultHtml.replaceAll("#embedUrl#", element.PbiEmbedUrl);
            resultHtml = resultHtml.replaceAll("#accessToken#", accessToken);
            resultHtml = resultHtml.replaceAll("#dataSrc#", element.DataSrc);
            resultHtml = resultHtml.replaceAll("#dashboardId#", element.PbiDashboardId);
            resultHtml = resultHtml.replaceAll("#customerId#", com.galletor.galletor.models.Player.get().CustomerId);
            final String finalResultHtml = resultHtml;
            final WebView finalWebView = webView;
            if (isNextPage) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.util.Log.i("TEOSLOGGING", "PowerbiElement - loadData1 " + elementId);
                        finalWebView.loadDataWithBaseURL(null, finalResultHtml, "text/html", "UTF-8", null);
                    }
                }, Timers.CurrentPageDuration);
            } else {
                webView.loadDataWithBaseURL(null, resultHtml, "text/html", "UTF-8", null);
            }

            if (!element.Visible) {
                webView.setVisibility(View.INVISIBLE);
            }
        }
        if (webView.getParent() == null) {
            rl.addView(webView);
        }
        webView.forceLayout();

        android.util.Log.w("TEOSLOGGING", "Placing PowerbiElement");
    }

    private void placePlaylistElement(Element element, PlaylistElement parentPage) {
        PlaylistElement playlist = new PlaylistElement(context, element, mainActivity);
        playlist.setLayoutParams(GetLayoutParams(element, parentPage));
        playlist.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));

        rl.addView(playlist);
    }

    private void placeSlideshow(Element element, PlaylistElement parentPage) {
        if (element.SlideShowImages.size() > 0) {
            RelativeLayout slideshow = new RelativeLayout(context);
            slideshow.setLayoutParams(GetLayoutParams(element, parentPage));
            slideshow.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
            final Handler handler = new Handler();
            if (!isNextPage) {
                //show first slide on this page
                handler.post(showSlide(context, 0, element, slideshow, handler));
            } else {
                //When pre-playing the next page, start the slideshow when the page is shown
                handler.postDelayed(showSlide(context, 0, element, slideshow, handler), Timers.CurrentPageDuration);
            }
            PlaceElementTouch(slideshow, element, context);
            rl.addView(slideshow);
        }
    }
}
