package com.galletor.galletor;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.android.exoplayer2.Player;
import com.galletor.galletor.help.Help;
import com.galletor.galletor.models.DisableableElements;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.products.ProductList;
import java.io.File;
import java.util.Iterator;
import java.util.concurrent.RejectedExecutionException;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.galletor.galletor.incidents.IncidentManagement;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.TextureView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.extractor.ts.TsExtractor;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.UdpDataSource;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.galletor.galletor.models.Videowall;
import android.text.TextUtils;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import com.galletor.galletor.models.MeetingRoomSolution;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.apache.commons.lang3.StringEscapeUtils;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.text.format.DateFormat;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import com.galletor.galletor.models.MeetingDisplay;
import com.galletor.galletor.utilities.security.AES128;
import java.security.GeneralSecurityException;
import java.util.TimeZone;
import android.widget.HorizontalScrollView;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import org.w3c.dom.Document;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;
import java.io.FileInputStream;
import android.widget.EditText;
import com.galletor.galletor.models.RoomsStatus;
import java.io.FileNotFoundException;
import android.graphics.Point;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.sprylab.android.widget.TextureVideoView;
import com.galletor.galletor.products.ProductListItem;
import com.galletor.galletor.products.ProductListRecyclerViewAdapter;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.galletor.galletor.roombookinginput.RoomBookingInput;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.w3c.dom.NodeList;

public class ElementCreator implements Player.EventListener {

    FrameLayout rl;
    Context context;
    private Activity mainActivity;

    private int elementId = 0;
    public static int pageId = 0;
    private boolean isNextPage = false;

    public static boolean findOtherRoomsIsOpen;
    /**
     * These flags outlive a single page. PlaceElement reads all three and is where
     * loopingVideoStored gets set.
     */
    public static boolean loopingVideoPlaced = false;
    public static boolean loopVideoEndlessly = false;
    public static boolean loopingVideoStored = false;

    /**
     * The target layout is the page shown at construction time; PlaceElement may replace it.
     */
    public ElementCreator(Context context, Activity mainActivity) {
        this.rl = PageCreator.get().CurrentShownPage;
        this.context = context;
        this.mainActivity = mainActivity;
    }

    public void PlaceElement(Element elem, int elementId, boolean isNextPage, FrameLayout rl, PlaylistElement plElem) {

        var dependsOnVisibility = elem.VisibilityDependsOnElemId;
        // A VisibilityDependsOnElemId of 0 means there is no dependency. An id with no entry in
        // elementVisibilityHashMap also places the element unconditionally.
        if (dependsOnVisibility != 0) {

            var controlledElement = PageCreator.get().elementVisibilityHashMap.get(dependsOnVisibility);

            if (controlledElement != null) {

                // This matches the exact runtime class name. A subclass that is not listed falls
                // to default, and the element is then always placed.
                switch (controlledElement.getClass().getName())
                {
                    case "android.widget.TextView":
                    case "android.widget.EditText":
                    case "androidx.appcompat.widget.AppCompatTextView":

                        // A null VisibilityCondition throws inside this try. The exception is
                        // swallowed and the element is placed.
                        try {

                            TextView tv = (TextView) controlledElement;

                            // For text, VisibilityCondition "1" places the element only while the
                            // controlling text is empty. Any other value places it only while the
                            // text is not empty.
                            if (!tv.getText().toString().isEmpty() && elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                            if (tv.getText().toString().isEmpty() && !elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                        } catch (NullPointerException ignored) {
                        }
                        break;

                    case "android.widget.ImageView":

                        try {

                            ImageView iv = (ImageView) controlledElement;

                            // This is the same rule as for text: "1" places the element only while
                            // no drawable is set.
                            if (iv.getDrawable() != null) { //If -not- empty
                                if (elem.VisibilityCondition.equals("1")) {
                                    return;
                                }
                            } else {
                                if (iv.getDrawable() == null && !elem.VisibilityCondition.equals("1")) {
                                    return;
                                }
                            }

                        } catch (NullPointerException ignored) {
                        }
                        break;

                    case "android.view.View":

                        try {

                            View v = controlledElement;

                            if (v.getBackground() == null && elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                            if (v.getBackground() != null && !elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                        } catch (NullPointerException ignored) {
                        }
                        break;

                    case "android.view.SurfaceView":

                        SurfaceView sv;

                        try {

                            sv = (SurfaceView) controlledElement;

                            // Here the sense is reversed: "1" places the element only while a
                            // surface exists, and any other value only while it does not.
                            if (!sv.getHolder().getSurface().isValid() && elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                            if (sv.getHolder().getSurface().isValid() && !elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                        } catch (NullPointerException ignored) {
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // The element starts at the From value of its Left and Top animations. When one property
        // has several entries, the last one wins.
        if (elem.TransitionEffect.equals("Move")) {
            for (int i = 0; i < elem.AnimationProperties.size(); ++i) {
                if (elem.AnimationProperties.get(i).TargetProperty.equals("Left")) {
                    elem.Left = elem.AnimationProperties.get(i).From;
                }
                if (elem.AnimationProperties.get(i).TargetProperty.equals("Top")) {
                    elem.Top = elem.AnimationProperties.get(i).From;
                }
            }
        }
        if (elem.TransitionEffect.equals("FadeIn")) {
            // The shown place methods turn Visible false into INVISIBLE.
            elem.Visible = false;
        }

        elem.CurrentPlacedId = elementId;

        // this.rl starts at the next or the current page and may be replaced by the branches below.
        this.isNextPage = isNextPage;
        if (isNextPage) {
            this.rl = PageCreator.get().NextPageToShow;
        } else {
            this.rl = PageCreator.get().CurrentShownPage;
        }

        // Order matters here. The masterpage layouts override the next-page layout, and a non-null
        // rl argument overrides all of them. A ZIndex of exactly 5000 goes on the foreground
        // masterpage yet still falls in the stored range of 0 to 5000 below.
        if (elem.ZIndex >= 5000) {
            this.rl = MainActivity.MasterpageForeground;
        }
        if (elem.ZIndex <= -1) {
            this.rl = MainActivity.MasterpageBackground;
        }
        if (rl != null) {
            this.rl = rl;
        }

        // The place methods use this as the view id.
        this.elementId = elementId;

        //Keep the original values, they are restored after the element is placed.
        String tempSource = elem.Source;
        String tempText = elem.Text;
        int tempDataSrcId = elem.DataSrcId;
        String tempDataSrc = elem.DataSrc;

        //If there is some translation, replace the text in the elementsettings.
        //this text will be replaced back AFTER the element is placed so it still contains the translatable text when navigating back (to other pages)
        elem.Text = Translator.tryTranslate(elem.Text);
        elem.Source = Translator.tryReplaceMedia(elem.Source);
        elem.DataSrcId = Translator.tryReplaceDatasourceId(elem.DataSrcId);

        // #########################################################
        // DATASOURCES
        if (!elem.DataSrc.equals("SystemDateTime")) {
            // The lookup uses the possibly translated DataSrcId. The first datasource with that id
            // supplies the name; with no match, DataSrc keeps its value.
            for (Datasource datasource : Presentation.get().Datasources) {
                if (datasource.Id == elem.DataSrcId) {
                    elem.DataSrc = datasource.Name;
                    break;
                }
            }
        }
        //#########################################################

        switch (elem.Type) {
            case RECTANGLE:
                placeRectangle(elem, plElem);
                break;
            case IMAGE:
                placeImage(elem, plElem);
                break;
            case WEBBROWSER:
                placeWebbrowser(elem, plElem);
                break;
            case TEXTBLOCK:
                placeTextBlock(elem, plElem);
                break;
            case MEDIAELEMENT:
                placeMediaElement(elem, plElem);
                break;
            case SLIDESHOW:
                placeSlideshow(elem, plElem);
                break;
            case TICKERTAPE:
                placeTickertape(elem, plElem);
                break;
            case PLAYLISTELEMENT:
                placePlaylistElement(elem, plElem);
                break;
            case MEETINGROOM:
                placeMeetingRoomElement(elem, plElem);
                break;
            case REMOTECONTROL:
                placeRemoteControlElement(elem, plElem);
                break;
            case SURVEY:
                placeSurveyElement(elem, plElem);
                break;
            case LANGUAGESELECTOR:
                placeMultilanguageElement(elem, plElem);
                break;
            case MIRRORING:
                placeMirroringElement(elem, plElem);
                break;
            case ROOMSSTATUS:
                placeRoomsStatusElement(elem, plElem);
                break;
            case POWERBI:
                placePowerbiElement(elem, plElem);
                break;
            case TABLE:
                placeTableElement(elem, plElem);
                break;
            case PRODUCTLIST:
                placeProductListElement(elem, plElem);
                break;
            case INCIDENTREPORT:
                placeIncidentReportElement(elem, plElem);
                break;
            case HELP:
                placeHelpElement(elem, plElem);
                break;
            default:
                break;
        }


        // These restores run only when the place method returns normally. An exception escaping
        // it, for example from placeTableElement, which has no catch, leaves elem holding the
        // translated values.
        elem.Text = tempText;
        elem.Source = tempSource;
        elem.DataSrcId = tempDataSrcId;
        elem.DataSrc = tempDataSrc;

        //Store this element, but only if it is in the range 0 to 5000 (-1 and > 5000 is used for masterpage)
        if ((elem.ZIndex >= 0) && (elem.ZIndex <= 5000)) {

            //A looping video element that is already stored is not stored again.
            if(loopingVideoStored && elem.Type.equals(Element.ElementType.MEDIAELEMENT)) {
                // Once loopingVideoStored is set, every media element is kept out of both
                // placed-element lists, on the next page as well as the current one, and not only
                // the looping video itself.
                return;
            }

            if (isNextPage) {
                PageCreator.get().NextPlacedElements.add(elem);
            }
            else if (!isNextPage) {


                //A looping video is stored only once in the placed elements.
                if (elem.Type.equals(Element.ElementType.MEDIAELEMENT) && (loopVideoEndlessly || loopingVideoPlaced || loopingVideoStored)) {

                    // The looping video is stored only when it is set to loop endlessly and has
                    // already been placed, and only the first time. From then on
                    // loopingVideoStored blocks later media elements.
                    if(!loopingVideoStored && loopVideoEndlessly && loopingVideoPlaced) {
                        PageCreator.get().CurrentPlacedElements.add(elem);
                        loopingVideoStored = true; // so no more elements will be added.
                    }
                    // While any looping flag is set, other media elements on the current page are
                    // still shown but are never stored.
                    return;
                }


                PageCreator.get().CurrentPlacedElements.add(elem);
            }
        }
    }


    /**
     * This builds three views: a hidden touch-blocking background, an image button that opens the
     * product list overlay, and a text label.
     */
    private void placeProductListElement(Element elem, PlaylistElement plElem) {

        try {

            //Create new container for the Image
            ImageView imgContainer = new ImageView(context);
            imgContainer.setId(elementId);
            PageCreator.get().elementVisibilityHashMap.put(elem.Id, imgContainer);
            imgContainer.setTag(R.id.disableable_element_tag, DisableableElements.SERVICE_AND_CATERING);

            // Set the ScaleType of the ImageView
            if (elem.Stretch.toLowerCase().equals("uniform")) {
                imgContainer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // Set the ZIndex of the image
            imgContainer.setTranslationZ(Float.parseFloat(String.valueOf(elem.ZIndex)));

            //Set the right layout parameters for the new ImageView
            imgContainer.setLayoutParams(GetLayoutParams(elem, plElem));

            /// ##################################################################################
            // LOAD AND DISPLAY THE IMAGE

            imgContainer.setBackground(ContextCompat.getDrawable(context, R.drawable.ripple_round));

            if (!elem.Source.isEmpty()) {

                if (!elem.Source.contains("://")) // Check if the imageSource is not a URL and is therefore locally stored
                {
                    // This keeps FilesCurrentlyUsed free of duplicates.
                    if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(elem.Source))
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(elem.Source);

                    // The download runs in the background while a copy already on disk is shown at
                    // once. Sources containing "://" get neither a download nor an image.
                    DownloadFileParams settings = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(elem.Source), "files/" + elem.Source, false, "", imgContainer);

                    try {
                        DownloadFile downloadFile = new DownloadFile();
                        // A rejected task is dropped; the local copy, if any, is still shown.
                        downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settings);
                    } catch (RejectedExecutionException ignored) {
                    }

                    File imgFile = new File(FileManager.getFilePath() + "/files/" + elem.Source);

                    if (imgFile.exists()) {
                        try {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            imgContainer.setImageBitmap(myBitmap);
                        } catch (Exception ex) {
                            Log.e("TEOSLOGGING", "Error placing image:" + ex.getMessage());
                        }
                    }
                }
            }

            FindOtherRoomsBg findOtherRoomsBg = new FindOtherRoomsBg(context);

            findOtherRoomsBg.setStateListAnimator(null);
            findOtherRoomsBg.setElevation(0);
            findOtherRoomsBg.setOutlineProvider(null);

            //If there is no image to show, then show the background color.
            if ((elem.Source == null) || elem.Source.equals("")) {
                try {
                    // An unparsable color leaves the button transparent.
                    imgContainer.setBackgroundColor(Color.parseColor(elem.Background));
                } catch (Exception e) {
                    imgContainer.setBackgroundColor(0);
                }
            }

            try {
                findOtherRoomsBg.setBackgroundColor(Color.parseColor(elem.Background));
            } catch (Exception e) {
                findOtherRoomsBg.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
            }

            // This replaces the imgContainer entry stored for elem.Id, so elements that depend on
            // this id test the blocking background, not the button.
            PageCreator.get().elementVisibilityHashMap.put(elem.Id, findOtherRoomsBg);
            findOtherRoomsBg.setTranslationZ(Float.parseFloat(String.valueOf(elem.ZIndex)));
            findOtherRoomsBg.setLayoutParams(GetLayoutParams(elem, plElem));
            findOtherRoomsBg.setVisibility(View.INVISIBLE);
            // The background is added before the button and label at the same ZIndex as the
            // button, so it draws under them. Once made visible, it consumes every touch on its
            // area.
            rl.addView(findOtherRoomsBg);

            findOtherRoomsBg.setStateListAnimator(null);
            findOtherRoomsBg.setElevation(0);
            findOtherRoomsBg.setOutlineProvider(null);
            findOtherRoomsBg.setClickable(true);
            findOtherRoomsBg.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return true; //consume the touch
                }
            });

            rl.invalidate();

            // Open the product list overlay once the button is clicked
            imgContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Log.d("TEOSLOGGING", "ProductList button pushed: " + elem.Name);

                    var buttonDisabled = view.getTag(R.id.button_disabled);
                    // A true button_disabled tag blocks the overlay and only shows a toast. The
                    // message depends on whether an authenticated user who is not the organizer is
                    // present.
                    if (buttonDisabled != null && buttonDisabled instanceof Boolean && (Boolean) view.getTag(R.id.button_disabled)) {

                        if (Meetings.hasAuthenticatedUser() && !Meetings.userIsOrganizerOfCurrentMeeting()) {
                            CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Only the organizer is allowed to interact with this meeting."));
                        } else {
                            CustomToast.ShowShortToast(mainActivity, Translator.GetTranslation("Please scan your RFID tag to take this action."));
                        }

                        return;
                    }

                    // If either list is empty, both are requested again in the background. The
                    // overlay still opens at once with whatever lists are loaded now.
                    if (com.galletor.galletor.models.Player.get().ServiceProducts.Products.size() == 0 || com.galletor.galletor.models.Player.get().CateringProducts.Products.size() == 0) {
                        ProductList.GetProductLists getProductLists = new ProductList.GetProductLists();
                        getProductLists.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    com.galletor.galletor.models.Player.get().ServiceProducts.UpdateTranslations();
                    com.galletor.galletor.models.Player.get().CateringProducts.UpdateTranslations();
                    createProductListOverlay(elem);

                }
            });

            TextView productListText = new TextView(context);
            productListText.setLayoutParams(GetLayoutParams(elem, plElem));
            productListText.setTag(R.id.disableable_element_tag, DisableableElements.SERVICE_AND_CATERING);

            productListText.setTextColor(Color.BLACK);

            productListText.setText(Translator.GetTranslation(elem.Text));
            productListText.setBackground(context.getDrawable(R.drawable.ripple_round));
            // The label sits one above the button so it draws over it.
            productListText.setTranslationZ(Float.parseFloat(String.valueOf(elem.ZIndex)) + 1);

            if (Helper.IsRightToLeftLanguage()) {
                productListText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                productListText.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            productListText.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY); //TO ALIGN THE BUTTON TEXT TO THE CENTER
            productListText.setGravity(Gravity.CENTER);

            int typeface;
            // Only "bold", in any letter case, gives bold; every other weight is normal.
            if (elem.FontWeight.toLowerCase().equals("bold"))
                typeface = Typeface.BOLD;
            else
                typeface = Typeface.NORMAL;

            System.gc(); //TO DO THIS CALL ONLY EVERY X TIME

            boolean fontFound = false;

            // Font names match case-insensitively, and the first match ends the search. If its
            // file fails to load, the default typeface with the chosen style is used.
            for (Fonts.CustomerFont customerFont : Presentation.get().CustomerFonts) {
                if (customerFont.FontName.toLowerCase().equals(elem.FontFamily.toLowerCase())) {
                    try {

                        Typeface tf = FontCache.get(customerFont.FontFileName, context);
                        productListText.setTypeface(tf, typeface);
                        fontFound = true;
                        break;
                    } catch (Exception e) {
                        fontFound = false;
                        break;
                    }
                }
            }

            if (!fontFound) {
                productListText.setTypeface(null, typeface);
            }

            // The prefix is written back into elem.Foreground, and PlaceElement does not restore
            // that field, so it persists for later placements. For example, "FF0000" becomes
            // "#FF0000".
            if (!elem.Foreground.startsWith("#")) {
                elem.Foreground = "#" + elem.Foreground;
            }

            try {
                // On failure the label keeps the black set earlier.
                productListText.setTextColor(Color.parseColor(elem.Foreground.toUpperCase()));
            } catch (Exception ignored) {
                Log.e("TEOSLOGGING", "Could not set text color " + elem.Foreground.toUpperCase());
            }

            // Font size is scaled by ScaleFactorY and floored to whole pixels. For example,
            // FontSize 24 at 0.7 gives 16.8, drawn as 16 px.
            productListText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(elem.FontSize * Presentation.get().ScaleFactorY));


            if (!elem.Visible) {
                imgContainer.setVisibility(View.INVISIBLE);
                productListText.setVisibility(View.INVISIBLE);
            }

            // On the button the alpha goes on the background drawable only, while the label gets
            // whole-view alpha.
            if (elem.Opacity < 1.0) {
                imgContainer.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(elem.Opacity));
                productListText.setAlpha((float) elem.Opacity);
            }

            // The label is added after the button so it draws on top.
            rl.addView(imgContainer);
            rl.addView(productListText);

        } catch (Exception ex) {
            // A failure after the background was added leaves that background in rl without the
            // button or label.
            Log.e("TEOSLOGGING", "Error while placing productlist button image: " + ex.getMessage());
        }
    }

    /**
     * Unlike the other place methods, this one has no catch, so any exception reaches
     * PlaceElement.
     */
    private void placeTableElement(Element elem, PlaylistElement plElem) {

        Log.i("TEOSLOGGING", "TableElement - Generating table element " + elementId);
        String html = generateHtmlTable(elem);

        WebView htmlElement = new WebView(context);
        htmlElement.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(elem.Id, htmlElement);

        htmlElement.setTranslationZ(Float.parseFloat(String.valueOf(elem.ZIndex)));

        htmlElement.setLayoutParams(GetLayoutParams(elem, plElem));
        htmlElement.setTranslationZ(Float.parseFloat(String.valueOf(elem.ZIndex)));

        WebSettings webSettings = htmlElement.getSettings();
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        // Text zoom here and initial scale below are both 100, so the table keeps its designed
        // size regardless of the system font scale.
        webSettings.setTextZoom(100);


        htmlElement.setPadding(0, 0, 0, 0);
        htmlElement.setInitialScale(100);

        // Returning true marks console messages as handled, so page console output is not logged.
        htmlElement.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cmsg) {

                return true;
            }
        });


        //To load data in the next page, wait until we go to next page (handler executed with delay)
        final Handler handler = new Handler();

        htmlElement.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView cache is per application, so this clears it for every WebView, not
                // only this one.
                view.clearCache(true);
            }
        });

        // A next-page table gets its content only after CurrentPageDuration milliseconds, and
        // stays empty until then. The handler runs on the thread that called PlaceElement.
        if (isNextPage) {
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            Log.i("TEOSLOGGING", "TableElement - loadData1 " + elementId);
                            htmlElement.setBackgroundColor(Color.TRANSPARENT);
                            htmlElement.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            // Base64 keeps loadData from treating '#' and '%' in the HTML as URL
                            // syntax. getBytes uses the platform default charset, which on Android
                            // is UTF-8, matching the declared charset.
                            String encodedstring = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
                            htmlElement.loadData(encodedstring, "text/html; charset=UTF-8", "base64");
                        }
                    }, Timers.CurrentPageDuration
            );
        } else {
            htmlElement.setBackgroundColor(Color.TRANSPARENT);
            htmlElement.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            //The html is passed to the webview base64 encoded
            String encodedstring = Base64.encodeToString(html.getBytes(), Base64.DEFAULT);
            htmlElement.loadData(encodedstring, "text/html; charset=UTF-8", "base64");
        }

        if (elem.Opacity < 1.0) {
            htmlElement.setAlpha((float) elem.Opacity);
        }

        if (!elem.Visible)
            htmlElement.setVisibility(View.INVISIBLE);

        rl.addView(htmlElement);
        htmlElement.forceLayout();
        Log.w("TEOSLOGGING", "Placing tableElement");
    }

    /**
     * This builds an image button with a text label over it. A click on the image hands this
     * element to Help.
     */
    private void placeHelpElement(Element e, PlaylistElement plElem) {
        ImageView imgContainer = new ImageView(context);
        TextView tv = new TextView(context);

        //Store source + id
        PageCreator.get().elementVisibilityHashMap.put(e.Id, imgContainer);
        imgContainer.setId(elementId);
        imgContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Help.getInstance(e);

            }
        });

        try {
            // Set the ScaleType of the ImageView
            if (e.Stretch.toLowerCase().equals("uniform")) {
                imgContainer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            //Set the right layout parameters for the new ImageView
            imgContainer.setLayoutParams(GetLayoutParams(e, plElem));

            View[] viewArray = new View[]{imgContainer, tv};
            for (int i = 0; i < viewArray.length; i++) {
                var view = viewArray[i];
                view.setStateListAnimator(null);
                view.setElevation(0);
                view.setOutlineProvider(null);
                // The label sits one Z above the image; for example, ZIndex 10 gives 10 and 11.
                view.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex + i)));
            }

            String[] colors = {e.Background, e.Foreground};
            int[] parsedColors = new int[2];

            // An empty or unparsable color becomes 0, fully transparent. A Foreground without its
            // leading "#" therefore gives invisible text here.
            for (int i = 0; i < colors.length; i++) {
                var color = colors[i];
                try {
                    if (!color.trim().isEmpty())
                        parsedColors[i] = Color.parseColor(colors[i]);
                    else
                        parsedColors[i] = 0;
                } catch (Exception ex) {
                    parsedColors[i] = 0;
                    Log.e("TEOSLOGGING", "Could not set color: " + colors[i]);
                }
            }

            /// ##################################################################################
            // LOAD AND DISPLAY THE IMAGE
            if (!e.Source.isEmpty() && !e.Source.contains("://")) // Check if the imageSource is not a URL and is therefore locally stored
            {

                // Only local sources load an image. URL and empty sources get the background color
                // instead.
                if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(e.Source))
                    com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(e.Source);

                DownloadFileParams settings = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(e.Source), "files/" + e.Source, false, "", imgContainer);

                try {
                    DownloadFile downloadFile = new DownloadFile();
                    downloadFile.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, settings);
                } catch (RejectedExecutionException ignored) {
                }

                File imgFile = new File(FileManager.getFilePath() + "/files/" + e.Source);

                if (imgFile.exists()) {
                    try {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        imgContainer.setImageBitmap(myBitmap);
                    } catch (Exception ex) {
                        Log.e("TEOSLOGGING", "Error placing help image:" + ex.getMessage());
                    }
                }
            } else {
                //Otherwise show the background color.
                imgContainer.setBackgroundColor(parsedColors[0]);
            }


            tv.setTextColor(parsedColors[1]);
            tv.setText(e.Text);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(e.FontSize * Presentation.get().ScaleFactorY));

            if (Helper.IsRightToLeftLanguage()) {
                tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }

            tv.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY); //TO ALIGN THE BUTTON TEXT TO THE CENTER
            tv.setGravity(Gravity.CENTER);

            tv.setLayoutParams(GetLayoutParams(e, plElem));

            int typeface;
            if (e.FontWeight.toLowerCase().equals("bold"))
                typeface = Typeface.BOLD;
            else
                typeface = Typeface.NORMAL;


            System.gc(); //TO DO THIS CALL ONLY EVERY X TIME

            boolean fontFound = false;
            for (Fonts.CustomerFont customerFont : Presentation.get().CustomerFonts) {
                if (customerFont.FontName.toLowerCase().equals(e.FontFamily.toLowerCase())) {
                    try {

                        Typeface tf = FontCache.get(customerFont.FontFileName, context);
                        tv.setTypeface(tf, typeface);
                        fontFound = true;
                    } catch (Exception ignored) {
                    }
                    // The first name match ends the search even when its font fails to load.
                    break;
                }
            }

            if (!fontFound) {
                tv.setTypeface(null, typeface);
            }

            if (e.Opacity < 1.0) {
                // With an image source the alpha goes on the image, also on one its download sets
                // later; else on the background color.
                if (imgContainer.getBackground() == null) imgContainer.setImageAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
                else imgContainer.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
            }

            if (!e.Visible)
                imgContainer.setVisibility(View.INVISIBLE);
            // Only positive angles are applied, and only to the image.
            if (e.Rotation > 0) {
                imgContainer.setRotation((float) e.Rotation);
            }


            //Global flag: the help elements are removed by touch.
            if(e.IsRemovableByTouch){
                // The flag is only ever set here, never cleared, and it covers all help elements
                // at once.
                PageCreator.get().removeHelpElementsByTouch = true;
            }

            rl.addView(imgContainer);
            rl.addView(tv);

        } catch (Exception ex) {
            Log.e("TEOSLOGGING", "Error placing help element:" + ex.getMessage());
        }


    }

    private void placeIncidentReportElement(Element element, PlaylistElement playlistElement) {
        //An ImageView and a TextView are used together as the button
        TextView buttonLabel = new TextView(context);
        ImageView iView = new ImageView(context);
        buttonLabel.setTag(R.id.disableable_element_tag, DisableableElements.INCIDENT_REPORT);
        iView.setTag(R.id.disableable_element_tag, DisableableElements.INCIDENT_REPORT);
        iView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id, iView);
        try {
            //set style
            if (element.Stretch.toLowerCase().equals("uniform")) {
                iView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            iView.setLayoutParams(GetLayoutParams(element, playlistElement));
            for (int i = 0; i < new View[]{iView, buttonLabel}.length; i++) {
                View view = new View[]{iView, buttonLabel}[i];
                view.setStateListAnimator(null);
                view.setElevation(0f);
                view.setOutlineProvider(null);
                //ensure proper zindex
                view.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex + i)));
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
            iView.setBackground(context.getDrawable(R.drawable.ripple_round));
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
            buttonLabel.setTextColor(colors[1]);
            buttonLabel.setText(element.ButtonLabel);
            buttonLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));
            if (Helper.IsRightToLeftLanguage()) {
                buttonLabel.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                buttonLabel.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            buttonLabel.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            buttonLabel.setGravity(Gravity.CENTER);
            buttonLabel.setLayoutParams(GetLayoutParams(element, playlistElement));

            //set font style etc
            boolean fontSet = false;
            int fontWeight = element.FontWeight.toLowerCase().equals("bold") ? Typeface.BOLD : Typeface.NORMAL;
            //Load the customer font
            System.gc();
            for (Fonts.CustomerFont font : Presentation.get().CustomerFonts) {
                if (font.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                    //If the font cannot be set, the default font is used
                    try {
                        buttonLabel.setTypeface(FontCache.get(font.FontFileName, context), fontWeight);
                        fontSet = true;
                    } catch (Exception ignored) {
                    }
                    break;
                }
            }
            if (!fontSet) {
                buttonLabel.setTypeface(null, fontWeight);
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
            incidentListViewButtonClick(buttonLabel, colors[2], element);

            rl.addView(iView);
            buttonLabel.setBackground(context.getDrawable(R.drawable.ripple_round));
            rl.addView(buttonLabel);
            rl.invalidate();
        } catch (Exception e) {
            android.util.Log.e("TEOSLOGGING", "Error while placing incident report element: " + e.getMessage());
        }
    }

    private void incidentListViewButtonClick(TextView buttonLabel, int textColor, Element element) {
        //After clicking on the button an overlay with the incident list will be created
        buttonLabel.setOnClickListener(new View.OnClickListener() {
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
                    } else {
                        j_row = new JSONArray();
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
                                css = css_ellepsis + "width:" + (100 / element.TableColumns) + "%;";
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
        if (isNextPage) {
            //When pre-playing the next page, start the playlist when the page is shown
            playlist.StartDelay = Timers.CurrentPageDuration;
        }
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

    private Runnable showSlide(Context context, int nrImage, Element element, RelativeLayout slideshow, Handler h) {
        return new Runnable() {
            @Override
            public void run() {
                if (nrImage < element.SlideShowImages.size()) {
                    ImageView currentImage = new ImageView(context);
                    currentImage.setId(2000 + nrImage);
                    currentImage.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    currentImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                    if(!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(element.SlideShowImages.get(nrImage).Source))
                    {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(element.SlideShowImages.get(nrImage).Source);
                    }

                    if (isInsideFilesFolder(element.SlideShowImages.get(nrImage).Source)) {
                        final DownloadFileParams params = new DownloadFileParams
                                (GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.SlideShowImages.get(nrImage).Source),
                                        "files/" + element.SlideShowImages.get(nrImage).Source, false, "",
                                        currentImage);


                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        } catch (RejectedExecutionException ignored) {
                        }

                        File file = new File(FileManager.getFilePath() + "/files/" + element.SlideShowImages.get(nrImage).Source);
                        if (file.exists()) {
                            currentImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                        }
                    }

                    if (nrImage > 0) {
                        currentImage.setTranslationZ(1.0f);

                        final ImageView prevImage = slideshow.findViewById(2000 + nrImage - 1);
                        if (prevImage != null) {
                            // Cross-fade from the previous image to the current one
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(prevImage, "alpha", 1.0f, 0.0f);
                            fadeOut.setDuration(750);
                            currentImage.setAlpha(0f);
                            slideshow.addView(currentImage);
                            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(currentImage, "alpha", 0.0f, 1.0f);
                            fadeIn.setDuration(750);

                            final AnimatorSet fadeOutSet = new AnimatorSet();
                            final AnimatorSet fadeInSet = new AnimatorSet();

                            fadeOutSet.play(fadeOut);
                            fadeInSet.play(fadeIn);

                            fadeOutSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                }
                            });
                            fadeOutSet.start();
                            fadeInSet.start();

                            fadeInSet.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    prevImage.setImageBitmap(null);
                                    prevImage.setImageDrawable(null);
                                    slideshow.removeView(prevImage);

                                    currentImage.setTranslationZ(2.0f);

                                    h.postDelayed(showSlide(context, nrImage + 1, element, slideshow, h), Double.valueOf(element.ImageDuration * 1000.0).intValue());
                                }
                            });
                        }

                    } else {
                        currentImage.setTranslationZ(2.0f);
                        slideshow.addView(currentImage);
                        h.postDelayed(showSlide(context, nrImage + 1, element, slideshow, h), Double.valueOf(element.ImageDuration * 1000.0).intValue());
                    }


                }

            }
        };
    }

    private void placeYoutubeElement(Element element,PlaylistElement pllElement){
        Log.i("TEOSLOGGING","Placing youtube element");
        if(!MainActivity.isInForeground)
            return;
        final  WebView _webview = new WebView(this.context);
        _webview.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id,_webview);
        _webview.setBackgroundColor(Color.BLACK);
        _webview.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        _webview.setLayoutParams(GetLayoutParams(element,pllElement));
        _webview.addJavascriptInterface(new JSInterface(this.mainActivity), "AndroidInterface");
        _webview.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));


        WebSettings settings = _webview.getSettings();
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
        _webview.setPadding(0, 0, 0, 0);
        _webview.setInitialScale(100);

        _webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("TEOSLOGGING","Youtube - "  +consoleMessage.lineNumber() + ":" + consoleMessage.message());
                return false;
            }
        });

        if (!element.Source.contains("videoseries")) {
            String data = "<html><body style=\"padding:0;margin:0\"><iframe width=\"100%\" height=\"100%\" src=\"" + element.Source + "\" frameborder=\"0\" allow=\"autoplay\" allowfullscreen></iframe></body></html>";
            _webview.loadData(data, "text/html", "utf-8");
        } else {
            // Playlists are played through the presentation service page
            _webview.setTag("youtubeplaylistelement");
            Uri uri = Uri.parse(element.Source);
            String playlistId = uri.getQueryParameter("list");
            String muted = uri.getQueryParameter("mute");
            element.Source = GlobalVars.GetUrl("presentationservice") + "/youtube.aspx?id=" + playlistId + "&mute=" + muted;
        }
        final  String src = element.Source;
        if(!element.Visible)
            _webview.setVisibility(View.INVISIBLE);

        rl.addView(_webview);

        if(isNextPage){

            if(!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")){
                // Load the video only once the current page has finished showing
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.isInForeground){
                            _webview.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    if (!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")) {
                                        Log.e("Youtube logging", "trying to autostart video");
                                        view.loadUrl("javascript:(function(){" +
                                                "setInterval(function () {" +
                                                "var promise=document.querySelector('video').play();" +
                                                "if(promise!==undefined){" +
                                                "promise.then(_=>{console.log('autoplay started');}).catch(error=>{console.log('autoplay did not start');document.querySelector('.paused-mode .ytp-large-play-button').click();});" +
                                                "}" +
                                                "}, 1000);" +
                                                "})();");
                                    }
                                }
                            });
                            Log.i("TEOSLOGGING","Youtube - loading url: " + element.Source);
                            _webview.loadUrl(element.Source);
                        }

                    }
                }, Timers.CurrentPageDuration);
            }else{
                _webview.loadUrl(src);
            }



        }else{
            if(!element.Source.contains(GlobalVars.GetUrl("presentationservice")+ "/youtube.aspx")){
                _webview.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.e("Youtube logging", "trying to autostart youtube");
                        view.loadUrl("javascript:(function(){" +
                                "setInterval(function () {" +
                                "var promise=document.querySelector('video').play();" +
                                "if(promise!==undefined){" +
                                "promise.then(_=>{console.log('autoplay started');}).catch(error=>{console.log('autoplay did not start');document.querySelector('.paused-mode .ytp-large-play-button').click();});" +
                                "}" +
                                "}, 1000);" +
                                "})();");
                    }
                });
                _webview.loadUrl(element.Source);
            }else{
                Log.i("TEOSLOGGING","Youtube - loading url: " + src);
                _webview.loadUrl(src + "&start=1");
            }

        }

        _webview.forceLayout();
    }

    private void placeMediaElement(Element element, PlaylistElement pllElement) {
        Log.i("TEOSLOGGING","Is in foreground: " + String.valueOf(MainActivity.isInForeground));
        if(!MainActivity.isInForeground){
            return;
        }
        if (element.Source.startsWith("udp:") || element.Source.startsWith("rtp:") || element.Source.startsWith("rtsp:") || element.Source.startsWith("rtmp:")
                || element.Source.endsWith(".m3u8")) {
            placeIPTVVideoView(element, pllElement);
        } else {
            PageCreator.get().startSecond = element.StartSecond;
            PageCreator.get().endSecond = element.EndSecond;
            PageCreator.get().pllElement = pllElement;
            String fileName;
            if (!element.Source.isEmpty() && element.Source.contains("youtube.")) {
                placeYoutubeElement(element,pllElement);
            } else {
                Log.i("TEOSLOGGING","Placing mediaelement: " + element.Source);
                File mediaFile = null;
                // Rotated or cut videowall content needs a TextureView
                android.view.View mediaElement = com.galletor.galletor.models.Player.get().ScreenOrientation ==0 && (!Videowall.get().CutContentPerDisplay && Videowall.get().RotationAngle == 0f) ? new SurfaceView(this.context) : new TextureView(this.context);
                mediaElement.setId(elementId);
                PageCreator.get().elementVisibilityHashMap.put(element.Id,mediaElement);

                fileName = element.Source;
                File file = new File(FileManager.getFilePath() + "/files/" + fileName);
                if (!element.Source.isEmpty() && !element.Source.contains("://") && !element.Source.startsWith("get_nu24") && isInsideFilesFolder(fileName)) {
                    if(!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(fileName))
                    {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(fileName);
                    }
                    if (!file.exists()) {
                        Log.i("TEOSLOGGING","Placing mediaelement: file does not exist so downloading: " + fileName);
                        final DownloadFileParams diParams = new DownloadFileParams(GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.Source), "/files/" + element.Source, false, "", mediaElement);

                        try {
                            // Waits for the download to finish
                            mediaFile = new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, diParams).get().File;
                        }
                        catch (Exception exe){
                            exe.printStackTrace();
                        }
                    }
                }

                DataSource.Factory dataSourceFactory;
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(this.context).build();
                if (element.Source.startsWith("rtmp")) {
                    dataSourceFactory = new RtmpDataSourceFactory();
                } else {
                    dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(this.context, "MainActivity"), bandwidthMeter);
                }

                BaseMediaSource newFileSource;
                boolean fileIsUrl = false;
                if(!element.Source.isEmpty() && element.Source.contains("://") && !element.Source.contains("youtube.") && !element.Source.startsWith("get_nu24"))
                {
                    Uri uri = Uri.parse(element.Source);
                    MediaItem mediaItem = new MediaItem.Builder().setUri(uri).build();

                    if(element.Source.endsWith(".m3u8")){
                        newFileSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }else{
                        newFileSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }


                    fileIsUrl = true;
                    fileName = "";
                }
                else{
                    newFileSource = null;
                }

                PageCreator.get().mpIsStream = fileIsUrl;
                if (!fileName.isEmpty() && isInsideFilesFolder(fileName)) {

                    if (! com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(fileName)) {
                        com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(fileName);
                    }
                    if(mediaFile==null){
                        mediaFile = new File(FileManager.getFilePath() + "/files/" + fileName);
                    }

                    if(mediaFile.exists()){

                        Log.i("TEOSLOGGING","File " + mediaFile.getName() + " exists");


                        MediaItem mediaItem = new MediaItem.Builder().setUri(Uri.parse(mediaFile.getAbsolutePath())).build();
                        newFileSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    }
                }

                mediaElement.requestFocus();
                mediaElement.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                mediaElement.setLayoutParams(GetLayoutParams(element,pllElement));
                if(!element.Visible)
                    mediaElement.setVisibility(View.INVISIBLE);

                if(newFileSource!=null){
                    if(PageCreator.get().NextExoPlayerView == null && PageCreator.get().NextExoplayerSource == null ) {
                        PageCreator.get().NextExoPlayerView = mediaElement;
                        PageCreator.get().NextExoplayerSource = newFileSource;
                    }
                }




                PlaceElementTouch(mediaElement, element, this.context);

                if(PageCreator.get().ExoPlayer !=null && PageCreator.get().ExoPlayer.getPlaybackState() == Player.STATE_IDLE){
                    loopingVideoPlaced = false;
                }


                if(loopVideoEndlessly && !loopingVideoPlaced && PageCreator.get().NextExoplayerSource != null)
                {
                    PageCreator.CreateExoPlayerIfNeeded();

                    if(mediaElement instanceof  SurfaceView)
                        PageCreator.get().ExoPlayer.setVideoSurfaceView((SurfaceView)mediaElement);
                    else
                        PageCreator.get().ExoPlayer.setVideoTextureView((TextureView)mediaElement);

                    PageCreator.get().ExoPlayer.setMediaSource(PageCreator.get().NextExoplayerSource);
                    PageCreator.get().ExoPlayer.prepare();
                    PageCreator.get().ExoPlayer.setPlayWhenReady(true);
                    PageCreator.get().ExoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
                    loopingVideoPlaced = true;

                    if(!Presentation.get().MuteIptv && MainActivity.isInForeground){
                        PageCreator.get().ExoPlayer.setVolume(1.0f);
                    }else{
                        PageCreator.get().ExoPlayer.setVolume(0.0f);
                    }

                    if (element.IsMasterPage) {
                        if (element.ZIndex >= 5000)
                            MainActivity.MasterpageForeground.addView(mediaElement);
                        else
                            MainActivity.MasterpageBackground.addView(mediaElement);
                    }
                    else{
                        rl.addView(mediaElement);
                    }


                }
                else if(loopVideoEndlessly )
                {
                    PageCreator.get().NextExoPlayerView = null;
                    PageCreator.get().NextExoPlayerSecondView = null;
                }
                else {
                    rl.addView(mediaElement);
                }

            }
        }
    }

    private void placeIPTVVideoView(Element element, PlaylistElement pllElement)
    {
        final SurfaceView videoView = new SurfaceView(context);
        videoView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(element.Id,videoView);
        if(element.isSecondIptvElement)
            PageCreator.NextExoPlayerSecondView = videoView;
        else
            PageCreator.NextExoPlayerView = videoView;


        videoView.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        videoView.setLayoutParams(GetLayoutParams(element,pllElement));
        if(!element.Visible)
            videoView.setVisibility(View.INVISIBLE);

        ExtractorsFactory extractorsFactory =
                () ->
                        new TsExtractor[] {
                                new TsExtractor(
                                        TsExtractor.MODE_SINGLE_PMT,
                                        new TimestampAdjuster(/* firstSampleTimestampUs= */ 0),
                                        new DefaultTsPayloadReaderFactory())
                        };
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        final Uri uri = Uri.parse(element.Source);
        MediaItem.fromUri(uri);

        DataSource.Factory dataSourceFactory;
        if (element.Source.startsWith("rtmp")) {
            dataSourceFactory = new RtmpDataSourceFactory();
        } else if(element.Source.endsWith(".m3u8")){
            dataSourceFactory =
                    new DefaultDataSourceFactory(context, Util.getUserAgent(context, "MainActivity"), bandwidthMeter);
        }
        else {
            dataSourceFactory =
                    () -> {
                        return new UdpDataSource(100 * 1000,100 * 1000);
                    };
        }

        final BaseMediaSource source;
        if (element.Source.endsWith(".m3u8")) {
            source = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            source = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
        }

        videoView.setZOrderOnTop(false);
        if(!element.isSecondIptvElement)
            PageCreator.get().NextExoplayerSource = source;
        else
        {
            PageCreator.get().NextExoplayerSecondSource = source;
            videoView.setZOrderMediaOverlay(true);
        }

        rl.addView(videoView);
    }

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
                    tv.setTypeface(FontCache.get(f.FontFileName, context), (IsBold) ? Typeface.BOLD : Typeface.NORMAL);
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
            tv.setTypeface(null, (IsBold) ? Typeface.BOLD : Typeface.NORMAL);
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
            int paddingTop = Math.round(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent);

            // Gives a line height of roughly textSize + 5. For example, size 36 with a recommended
            // line spacing of 42 gives an add of -1, so each line is 41 px.
            float lineSpacingAdd = (float) (5) + (((float) textSize) - ((float) correction));

            try {
                // Bold text uses ceil minus 2 instead. The catch covers a paint with no typeface,
                // which happens when the default font was set with style 0.
                if (tv.getPaint().getTypeface().isBold()) {
                    paddingTop = (int) Math.ceil(tv.getPaint().getTextSize() + tv.getPaint().getFontMetricsInt().ascent) - 2;
                }
            } catch (Exception oops) {
            }

            tv.setPadding(0, -paddingTop, 0, 0);
            tv.setLineSpacing(lineSpacingAdd, 1f);

        } else {
            //**   ignores device real font size, object is resized correspondingly of playlist ****/
            float textSize = (float) Math.floor(((float) plElement.ElementWidth / (float) plElement.PlaylistWidth) * fontSize);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            tv.setLineSpacing(0, 1f);
        }


        if (element.Opacity < 1) {
            tv.setAlpha((float) element.Opacity);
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

        // A scaled font size of 10 px or less leaves no range to auto-size in: it keeps that size.
        if(autoSizeUniform && Math.floor(fontSize * Presentation.get().ScaleFactorY) > 10) {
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
                    // A sync partner with no step of its own refreshes once.
                    if (element.DataStepDuration > 0) handler.postDelayed(this, (long) (element.DataStepDuration * 1000));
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

    private void placeTickertape(final Element placed, final PlaylistElement plElement) {

        // Creation is posted to this thread's looper. The layout, id and a copy of the element are
        // captured now, since placeElement restores DataSrc and Text before the post runs.
        final Element element = (Element) placed.clone();
        Handler handler = new Handler();
        final FrameLayout rLayout = rl;
        final int elId = elementId;

        handler.post(new Runnable() {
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
            txt.Format = txt.Format.replace("tt", "a");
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
                    txt.setTypeface(FontCache.get(f.FontFileName, context), (IsBold) ? Typeface.BOLD : Typeface.NORMAL);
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
            txt.setTypeface(null, (IsBold) ? Typeface.BOLD : Typeface.NORMAL);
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

            int paddingTop = Math.round(txt.getPaint().getTextSize() + txt.getPaint().getFontMetricsInt().ascent);

            float lineSpacingAdd = (float) (5) + (((float) textSize) - ((float) correction));

            try {
                if (txt.getPaint().getTypeface().isBold()) {
                    paddingTop = (int) Math.ceil(txt.getPaint().getTextSize() + txt.getPaint().getFontMetricsInt().ascent) - 2;
                }
            } catch (Exception oops) {
            }

            txt.setPadding(0, -paddingTop, 0, 0);
            txt.setLineSpacing(lineSpacingAdd, 1f);

        } else {
            //**   ignores device real font size, object is resized correspondingly of playlist ****/
            float textSize = (float) Math.floor(((float) plElement.ElementWidth / (float) plElement.PlaylistWidth) * fontSize);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            txt.setLineSpacing(0, 1f);
        }

        if (element.Opacity < 1) {
            txt.setAlpha((float) element.Opacity);
        }

        if (!element.Visible) {
            txt.setVisibility(View.INVISIBLE);
        }

        PlaceElementTouch(txt, element, context);
        rl.addView(txt);
        System.gc();
    }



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
            if (e.MirroringType == 3 && (MirroringtextArray.length >= 5 && !MirroringtextArray[4].equals("null") && !MirroringtextArray[1].equals("null"))) {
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
            tv.setAlpha((float) e.Opacity);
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
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                        AES128 aes128 = new AES128();
                        String password = null;
                        try {
                            password = aes128.decrypt(e.WebBrowserPassword, "AES_KEY_PLACEHOLDER");
                        } catch (GeneralSecurityException generalSecurityException) {
                            generalSecurityException.printStackTrace();
                            Log.e("TEOSLOGGING", "Something went wrong with the decryption of the WebBrowserPassword.");
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                            Log.e("TEOSLOGGING", "Something went wrong with the Input and output of the WebBrowserPassword.");
                        }
                        handler.proceed(e.WebBrowserUsername, password);
                    }

                });
                // A reloading element on the next page loads only after the current page's
                // duration, so its content starts when that page is shown. The check-in control
                // page always loads at once.
                if (isNextPage && e.Reload && !e.Name.toLowerCase().contains("echeckincontrolwebpage")) {
                    // new Handler() binds to the calling thread's looper, so this must run on a
                    // looper thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            wv.loadUrl(e.Source);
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
                                wv.loadUrl(e.Source);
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
                    Calendar slotTime = Calendar.getInstance();
                    slotTime.set(Calendar.HOUR_OF_DAY, 0);
                    slotTime.set(Calendar.SECOND, 0);
                    slotTime.set(Calendar.MILLISECOND, 0);
                    slotTime.set(Calendar.MINUTE, 0);
                    slotTime.add(Calendar.MINUTE, i * timlineRealIntervalMinutes);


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
                            if (slotTime.compareTo(b_start) >= 0 && slotTime.compareTo(b_end) < 0) {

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
                    if(slotTime.before(Calendar.getInstance())){
                        metersTimelineShowsBack = i * blockWidth;
                    }

                    // Setting MINUTE to a negative value is normalised by the lenient Calendar, so
                    // 10:07 becomes 09:52. Slots that started more than 15 minutes ago are painted
                    // occupied and cannot be booked. The slot that is currently running stays
                    // bookable.
                    Calendar calendarWithMinus = Calendar.getInstance();
                    calendarWithMinus.set(Calendar.MINUTE, calendarWithMinus.get(Calendar.MINUTE) - 15);

                    if(slotTime.before(calendarWithMinus)){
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

                    textView.setText(tf.format(slotTime.getTime()));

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

                                if(slotTime.compareTo(b_start) < 0) {

                                    // Both calendars have zero seconds and milliseconds, so the
                                    // difference is a whole number of minutes. For example, slot
                                    // 09:15 and a meeting at 10:00 give 45.
                                    int minutes = (int) Math.ceil(((b_start.getTimeInMillis() - slotTime.getTimeInMillis()) / 1000) / 60);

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
                                    CreateRoomBookingInput(isPrimaryMeetingroom ? MeetingRoomSolution.get().MeetingRoomName1 : MeetingRoomSolution.get().MeetingRoomName2, String.valueOf(isPrimaryMeetingroom ? MeetingRoomSolution.get().MeetingRoomDatasourceId1 : MeetingRoomSolution.get().MeetingRoomDatasourceId2), Meetings.UserName, false, slotTime, maxMinutes);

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

                View nowIndicator = new View(context);
                Calendar cal = Calendar.getInstance();
                // Places the now line inside the current slot at (78-2)/15 ≈ 5.07 px per minute.
                // At 10:07: 3120 + 40 + round(7 * 5.07) = 3195. At minute 0 the line sits 1 px
                // left of the block's edge.
                int minutes = cal.get(Calendar.MINUTE) % timlineRealIntervalMinutes;

                RelativeLayout.LayoutParams params =
                        new RelativeLayout.LayoutParams(2, 106);
                double currentDateTimeBlockWidth = (blockWidth - 2.0) / timlineRealIntervalMinutes;

                params.setMargins((int) (metersTimelineShowsBack + 40 + Math.round(minutes * currentDateTimeBlockWidth)), 30, 0, 20);
                nowIndicator.setLayoutParams(params);
                nowIndicator.setBackgroundColor(Color.parseColor(element.TimelineTimeIndicatorColor.toUpperCase()));

                timeline.addView(nowIndicator);

                scrollView.addView(timeline);

                // This copy is final so the posted Runnable can capture it.
                int posXToScroll = metersTimelineShowsBack;

                scrollView.setTag(R.id.meeting_room_element_tag, Meetings.MeetingActionType.Create);

                rl.addView(scrollView);
                // Posted so it runs after layout. Before the timeline has been measured the scroll
                // range is zero, and scrollTo would be clamped to 0.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(posXToScroll, 0);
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

                        FindOtherRoomsBg findOtherRoomsBg = new FindOtherRoomsBg(context);
                        findOtherRoomsBg.setStateListAnimator(null);
                        findOtherRoomsBg.setElevation(0);
                        findOtherRoomsBg.setOutlineProvider(null);
                        findOtherRoomsBg.setBackgroundColor(Color.parseColor(element.FindOtherRoomsBg.toUpperCase()));
                        findOtherRoomsBg.setId(elementId);

                        PageCreator.get().elementVisibilityHashMap.put(element.Id, findOtherRoomsBg);

                        findOtherRoomsBg.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
                        findOtherRoomsBg.setLayoutParams(GetLayoutParams(element, playlistElement));

                        if (element.Opacity < 1) {
                            findOtherRoomsBg.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
                        }

                        // The overlay starts hidden. Its touch listener consumes every touch, so
                        // nothing underneath it reacts once it is shown.
                        findOtherRoomsBg.setVisibility(View.INVISIBLE);
                        rl.addView(findOtherRoomsBg);
                        findOtherRoomsBg.setStateListAnimator(null);
                        findOtherRoomsBg.setElevation(0);
                        findOtherRoomsBg.setOutlineProvider(null);
                        findOtherRoomsBg.setClickable(true);
                        findOtherRoomsBg.setOnTouchListener(new View.OnTouchListener() {

                            public boolean onTouch(View view, MotionEvent event) {
                                return true;
                            }
                        });

                        rl.invalidate();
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
                            textView.setAlpha((float) element.Opacity);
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

                                    v.setEnabled(true);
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
                                                        v.setEnabled(true);
                                                    }
                                                });
                                            } else {

                                                // Registered in meetingRoomButtons before the start
                                                // task is launched.
                                                PageCreator.get().meetingRoomButtons.put("start", v);

                                                Meetings.StartMeeting startMeeting = new Meetings.StartMeeting(mainActivity, "");
                                                startMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource));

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

                                                Meetings.ExtendMeeting extendMeeting = new Meetings.ExtendMeeting(mainActivity);
                                                extendMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource)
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
                                                // Started here on the UI thread, which shows the progress bar. get()
                                                // waits on a thread of its own, so the screen does not freeze while the
                                                // server answers; the toasts are posted back to the UI thread.
                                                createMeeting.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(element.MeetingroomDatasource));
                                                String bookedRoom = currentMeetingroom;
                                                new Thread(() -> {
                                                    try {
                                                        Document meetingResult = createMeeting.get();

                                                        if (meetingResult != null) {
                                                            try {
                                                                // A booking counts as confirmed only if the first
                                                                // <success> element's text is exactly "true". A null
                                                                // result shows no message at all.
                                                                if (meetingResult.getElementsByTagName("success").item(0) != null) {
                                                                    if (meetingResult.getElementsByTagName("success").item(0).getTextContent().equals("true")) {
                                                                        Datasource.RefreshDatasourceById(context, element.MeetingroomDatasource, false, 6000);
                                                                        mainActivity.runOnUiThread(() -> CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Booking confirmed for") + " \"" + bookedRoom + "\""));
                                                                        // Marks the room active, so the visibility rules
                                                                        // above treat the meeting as running, e.g. they hide
                                                                        // instant booking (type 21).
                                                                        Meetings.meetingState = Meetings.MeetingState.Active;
                                                                    } else {
                                                                        mainActivity.runOnUiThread(() -> CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking")));
                                                                    }
                                                                } else {
                                                                    mainActivity.runOnUiThread(() -> CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking")));
                                                                }
                                                            } catch (Exception ex) {
                                                                mainActivity.runOnUiThread(() -> CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking")));
                                                            }
                                                        }
                                                    } catch (InterruptedException | ExecutionException e) {
                                                        mainActivity.runOnUiThread(() -> CustomToast.ShowToast(mainActivity, Translator.GetTranslation("Could not confirm booking")));
                                                    }
                                                }).start();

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
                            button.setImageAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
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
                        buttonImageView.setImageAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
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
                    if (element.Opacity < 1.0f) buttonLabelTextView.setAlpha((float) element.Opacity);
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

            int columnsAmount = (int) Math.floor((float)((Math.round(element.Width * Presentation.get().ScaleFactorY ) - margin) / (iconWidth + margin + margin)));
            // With zero columns, the wrap check would start a new row for every device, including
            // the first.
            if (columnsAmount == 0) columnsAmount = 1;

            RelativeLayout relLayout = new RelativeLayout(this.context);
            relLayout.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
            relLayout.setLayoutParams(GetLayoutParams(element, playlistElement));

            // Without room devices, an empty container is still added to the page.
            if (RemoteControl.RoomDevices != null)
            {
                int column = 0;
                int row = 0;

                for (RemoteControl.RemoteControlDevice device : RemoteControl.RoomDevices) {

                    // Starts a new row once the column count is reached.
                    if (column == columnsAmount) {
                        column = 0;
                        row = row + 1;
                    }

                    // Cells step by iconWidth plus two margins. For example, with margin 10 and
                    // icon 100, columns 0, 1 and 2 start at 10, 130 and 250.
                    int leftMargin = (column+1)*margin + column*iconWidth + ((column > 0 ? column*margin : 0));
                    int topMargin = (row+1)*margin + row*iconWidth + ((row > 0 ? row*margin : 0));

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
                    column++;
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
            buttonImageView.setImageAlpha(Helper.ConvertOpacityToAlphaValue(element.Opacity));
        }

        if (!element.Visible) buttonImageView.setVisibility(View.INVISIBLE);

        rl.addView(buttonImageView);
    }


    /**
     * Creates a image view to be placed on screen
     */
    private ImageView createImageView(Element e, PlaylistElement pe) throws Exception {
        ImageView imageView = new ImageView(context);

        imageView.setId(elementId);
        PageCreator.get().elementVisibilityHashMap.put(e.Id, imageView);

        if (e.Stretch.toLowerCase().equals("fill")) imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        if (e.Stretch.toLowerCase().equals("uniform"))
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        imageView.setTranslationZ(Float.parseFloat(String.valueOf(e.ZIndex)));
        if (e.Rotation > 0) imageView.setRotation(e.Rotation);
        imageView.setLayoutParams(GetLayoutParams(e, pe));

        boolean datasourceApplied = false;

        //check if there is a datasource
        if (!e.DataSrc.isEmpty() && !e.DataSrc.toLowerCase().equals("messages"))
        {
            datasourceApplied = true;
            String filename = "";

            //check if there is a datasource value
            String remoteImage = Datasource.GetDatasourceValue(e);
            if (!remoteImage.isEmpty()) {

                if(remoteImage.startsWith("/resources")) {
                    remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                }

                String[] parts = remoteImage.split("/");

                //apply file encoding
                if (parts.length > 2) {
                    for (int counter = 0; counter < parts.length; counter++)
                    {
                        if (counter < 3) {
                            filename += parts[counter] + "/";
                        } else {
                            if (counter == (parts.length - 1)) {
                                filename += Uri.encode(parts[counter]);
                            } else {
                                filename += Uri.encode(parts[counter]) + "/";
                            }
                        }
                    }
                } else {
                    filename = remoteImage;
                }

                //extract filetype
                String filetype = filename.substring(remoteImage.lastIndexOf("."));

                //get filepath and filename and add file to list downloads
                String urlHash = String.valueOf(filename.hashCode());
                // The cache name is the hash of the encoded URL plus its extension, so the same
                // URL always maps to the same file under files/tmp. A negative hash gives a name
                // starting with "-".
                String cachedFileName = urlHash + filetype;

                //create file and download
                DownloadFileParams params = new DownloadFileParams(
                        filename
                        , "files/tmp/" + cachedFileName
                        , false
                        , ""
                        , imageView
                );

                // The download runs in the background, so the check below only finds a file
                // already on disk from an earlier download. A rejected task is ignored, and the
                // view then keeps no bitmap unless that file exists.
                try {
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                catch (RejectedExecutionException ex) {}

                // This path must match the "files/tmp/" target handed to DownloadFileParams above,
                // or the cached file is never found.
                File file = new File( FileManager.getFilePath() + "/files/tmp/" + cachedFileName);
                if (file.exists())
                {
                    FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                    Bitmap bitmap = BitmapFactory.decodeStream(fis);
                    fis.close();
                    imageView.setImageBitmap(bitmap);
                }

            }
        }

        // The datasource image takes precedence over Source. A "messages" datasource counts as not
        // applied and falls through to the Source handling below.
        if (!datasourceApplied)
        {
            //check if there is a source file for the image
            if (!e.Source.isEmpty() && !e.Source.contains("://"))
            {
                //add file to file list
                if (!com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.contains(e.Source))
                {
                    // The list is kept free of duplicates, so the same source used by several
                    // elements is recorded once.
                    com.galletor.galletor.models.Player.get().FilesCurrentlyUsed.add(e.Source);
                }

                //check file and download if necessary
                DownloadFileParams params = new DownloadFileParams(
                        GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(e.Source)
                        , "files/" + e.Source
                        , false
                        , ""
                        , imageView);

                try {
                    new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
                catch (RejectedExecutionException ex) {}



                File file = new File( FileManager.getFilePath() + "/files/" + e.Source);
                if (file.exists())
                {
                    // Only this branch catches decode errors locally. In the other branches a
                    // failed read propagates to placeImage, which logs it and adds no view.
                    try {
                        FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        imageView.setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        Log.e("TEOSLOGGING","Error placing image:" + ex.getMessage());
                    }
                }
            }
            else //maybe source or datasource starts with https
            {
                // This branch is reached when Source is empty or is a full URL. With no "." in the
                // URL, the extension lookup throws, and placeImage logs the error and skips the
                // element.
                if (e.Source.contains("://")) {
                    //add to download queue
                    String filetype = e.Source.substring(e.Source.lastIndexOf("."));

                    String urlHash = String.valueOf(e.Source.hashCode());
                    String filename = urlHash + filetype;

                    DownloadFileParams params = new DownloadFileParams(
                            e.Source
                            , "files/tmp/" + filename
                            , false
                            , ""
                            , imageView);

                    try {
                        new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } catch (RejectedExecutionException ex) {
                    }

                    File file = new File( FileManager.getFilePath() + "/files/tmp/" + filename);
                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                        Bitmap bitmap = BitmapFactory.decodeStream(fis);
                        fis.close();
                        imageView.setImageBitmap(bitmap);
                    }
                }

                //check if there is a datasource value
                if (!e.DataSrc.isEmpty()) {

                    String filename = "";

                    String remoteImage = Datasource.GetDatasourceValue(e);

                    if(remoteImage.startsWith("/resources")) {
                        remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                    }

                    if (!remoteImage.isEmpty()) {

                        if(remoteImage.startsWith("/resources")) {
                            remoteImage = GlobalVars.GetUrl("designer") + "/upload" + remoteImage;
                        }

                        String[] parts = remoteImage.split("/");

                        //apply file encoding
                        if (parts.length > 2) {
                            for (int counter = 0; counter < parts.length; counter++)
                            {
                                if (counter < 3) {
                                    filename += parts[counter] + "/";
                                } else {
                                    if (counter == (parts.length - 1)) {
                                        filename += Uri.encode(parts[counter]);
                                    } else {
                                        filename += Uri.encode(parts[counter]) + "/";
                                    }
                                }
                            }
                        } else {
                            filename = remoteImage;
                        }

                        //extract filetype
                        String filetype = filename.substring(remoteImage.lastIndexOf("."));

                        //get filepath and filename and add file to list downloads
                        String urlHash = String.valueOf(filename.hashCode());
                        String cachedFileName = urlHash + filetype;

                        //create file and download
                        DownloadFileParams params = new DownloadFileParams(
                                filename
                                , "files/tmp/" + cachedFileName
                                , false
                                , ""
                                , imageView
                        );

                        try {
                            new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                        }
                        catch (RejectedExecutionException ex) {}

                        File file = new File( FileManager.getFilePath() + "/files/tmp/" + cachedFileName);
                        if (file.exists())
                        {
                            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            fis.close();
                            imageView.setImageBitmap(bitmap);
                        }

                    }
                }
            }
        }

        //for a checkin the qr code is downloaded from its url
        if (Presentation.get().IsCheckin && Presentation.get().CurrentClassAppointment != null && e.Name.startsWith("echeckinqrcode"))
        {
            Log.i("TEOSLOGGING", "Checkin QR code = " + Presentation.get().CurrentClassAppointment.QrCode);
            // Any image set from Source or a datasource is cleared, so a check-in element never
            // shows anything but its QR code.
            imageView.setImageBitmap(null);

            //extract filetype
            String filetype = Presentation.get().CurrentClassAppointment.QrCode.substring(Presentation.get().CurrentClassAppointment.QrCode.lastIndexOf("."));

            //get filepath and filename and add file to list downloads
            String urlHash = String.valueOf(Presentation.get().CurrentClassAppointment.QrCode.hashCode());
            String cachedFileName = urlHash + filetype;

            //create file and download
            DownloadFileParams params = new DownloadFileParams(
                    Presentation.get().CurrentClassAppointment.QrCode
                    , "files/tmp/" + cachedFileName
                    , false
                    , ""
                    , imageView
            );

            try {
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            }
            catch (RejectedExecutionException ex) {}

            File file = new File( FileManager.getFilePath() + "/files/tmp/" + cachedFileName);
            if (file.exists())
            {
                FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                Bitmap bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
                imageView.setImageBitmap(bitmap);
            }
        }

        //apply opacity
        if (e.Opacity < 1.0)
        {
            // Kept by the view, so a bitmap set later (e.g. when its download ends) gets it too.
            imageView.setImageAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
        }

        //apply element visibility
        if (!e.Visible) imageView.setVisibility(View.INVISIBLE);


        return imageView;
    }

    /**
     * Places an image
     */
    private void placeImage(Element e, PlaylistElement pe)
    {

        try {
            ImageView imageView = createImageView(e, pe);

            //check if it is a help element
            if (e.Name.startsWith("e_Help")) {
                // For help elements, the page-wide flag overrides the element's own Visible
                // setting.
                if (PageCreator.get().helpElementsVisible) imageView.setVisibility(View.VISIBLE);
                else imageView.setVisibility(View.GONE);

                //save help element in list
                PageCreator.get().helpElementList.add(imageView);

                //add touch functionality
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //hide the touched help element
                        if (PageCreator.get().removeHelpElementsByTouch) {
                            view.setVisibility(View.GONE);
                            view.invalidate();
                        }
                    }
                });

            } else { //place touch event if exists
                // Help elements get only the hide-on-click handler and never the element's
                // configured touch action.
                PlaceElementTouch(imageView, e, context);
            }

            //add element to layout
            rl.addView(imageView);

            //update element visibility hashmap
            PageCreator.get().elementVisibilityHashMap.put(e.Id, imageView);
        }
        catch(Exception ex)
        {
            Log.e("TEOSLOGGING","Error while placing image: " + ex.getMessage());
        }
    }

    /**
     * The location counts as open when it lacks an opening or a closing time, or when it is open
     * today and the current time lies between the two.
     */
    private boolean locationIsOpen(int dataIndex, int count)
    {
        //initialize datasource
        Element openingTime = new Element();
        openingTime.DataScroll = true;
        openingTime.DataCol = "openingTime";
        // Data rows are 1-based, so row dataIndex + 1 is read, stepping by count when the data
        // scrolls with the page.
        openingTime.DataRow = dataIndex + 1;
        openingTime.DataSrcId = 999999999;
        openingTime.DataStepSize = count;
        openingTime.ScrollDataWithPage = true;
        openingTime.Name = "RsMrOpeningTime" + dataIndex;

        Element closingTime = new Element();
        closingTime.DataScroll = true;
        closingTime.DataCol = "closingTime";
        closingTime.DataRow = dataIndex + 1;
        closingTime.DataSrcId = 999999999;
        closingTime.DataStepSize = count;
        closingTime.ScrollDataWithPage = true;
        closingTime.Name = "RsMrClosingTime" + dataIndex;

        Element openToday = new Element();
        openToday.DataScroll = true;
        openToday.DataCol = "openToday";
        openToday.DataRow = dataIndex + 1;
        openToday.DataSrcId = 999999999;
        openToday.DataStepSize = count;
        openToday.ScrollDataWithPage = true;
        openToday.Name = "RsMrOpenToday" + dataIndex;

        //fetch timings from datasources
        String openingTimeValue = Datasource.GetDatasourceValue(openingTime);
        String closingTimeValue = Datasource.GetDatasourceValue(closingTime);
        // Any value other than "false" counts as open today, including an empty value or one in
        // other letter case.
        boolean locationOpenToday = !Datasource.GetDatasourceValue(openToday).toLowerCase().equals("false");

        //a location without both timings counts as open
        boolean hasTimings = !(openingTimeValue.equals("") || closingTimeValue.equals(""));

        //convert both timings to seconds
        Double openingTimeSeconds = Meetings.SecondsToThisTime(openingTimeValue);
        Double closingTimeSeconds = Meetings.SecondsToThisTime(closingTimeValue);

        //otherwise it must be open today and the current time must lie between opening and closing time
        boolean withinOpeningHours = locationOpenToday && openingTimeSeconds != null && openingTimeSeconds < 0 && closingTimeSeconds != null && closingTimeSeconds > 0;

        return !hasTimings || withinOpeningHours;
    }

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

        RelativeLayout roomsLayout = new RelativeLayout(context);
        // ZIndex becomes the view's Z translation, so overlapping elements stack by it. It must
        // print as a number, or parseFloat throws.
        roomsLayout.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));
        FrameLayout.LayoutParams params = GetLayoutParams(element, playlistElement);
        roomsLayout.setLayoutParams(params);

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
                    roomsLayout.addView(roomLayout);
                }
            }
        }
        else if (element.ListType == 1) {

            // In grid mode each square cell is avatarSize wide plus a gutter on each side. With
            // both scale factors at 1 and a 1920x1080 element, currentStep is 480, giving 4
            // columns, 2 rows and 8 cells. rowCount here is still the list-mode row count and
            // feeds only locationIsOpen.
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
                rsMrAvailableInMinutes.DataStepSize = maxColumns * maxRows;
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
                // One Element serves two lookups: it reads allowedCheckinTime, then its DataCol and
                // Name are switched to autoCancelTime and it is read again. Empty values become 0,
                // and anything else must be integer text.
                rsMrAllowedCheckinTime.Name = "RsMrAllowedCheckin" + String.valueOf(i);
                String allowedCheckinTime = Datasource.GetDatasourceValue(rsMrAllowedCheckinTime);
                int allowedCheckinTimeInt = 0;
                if(!allowedCheckinTime.equals("")) {
                    allowedCheckinTimeInt = Integer.parseInt(allowedCheckinTime);
                }
                rsMrAllowedCheckinTime.DataCol = "autoCancelTime";
                rsMrAllowedCheckinTime.Name = "RsMrAutoCancel" + String.valueOf(i);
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

                    roomsLayout.addView(roomLayout);
                }

                // The column advances for every index, including rooms with an empty name.
                currentColumn++;
            }
        }

        // rl is the page captured when this object was built, so the whole rooms container is
        // attached to that page even if another page is shown by now.
        rl.addView(roomsLayout);
    }

    /**
     * Places a tappable image. A tap stops the page timer and runs ProgressBarCreator on the
     * thread pool with the element's language id. Any exception is logged and the element is
     * simply not added.
     */
    private void placeMultilanguageElement(Element element,PlaylistElement playlistElement) {
        try
        {
            ImageView imageView = createImageView(element,playlistElement);

            Drawable img = context.getDrawable(R.drawable.ripple_rectangle);
            imageView.setBackground(img);
            final int languageId = element.LanguageId;
            final int placedPageId = pageId;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ProgressBarCreator(context,mainActivity,v,placedPageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId);
                    Timers.StopShowPageTimer();
                    Translator.isActive = true;
                    Log.d("TEOSLOGGING", "Multilanguage element clicked, translating and replaying page: " + placedPageId);
                }
            });
            rl.addView(imageView);
        }
        catch(Exception ex)
        {
            Log.e("TEOSLOGGING","Error while placing multilanguage element: "+ex.getMessage());
        }
    }

    public static FrameLayout.LayoutParams GetLayoutParams(Element element, PlaylistElement playlistElement)
    {
        if(playlistElement != null && playlistElement.PlaylistWidth > 0 && playlistElement.PlaylistHeight > 0)
        {
            // Scales from playlist coordinates into the element's box. For example, PlaylistWidth
            // 1000 and ElementWidth 500 give widthScale 0.5, so Left 200 and Width 300 give a left
            // margin of 100 and a right margin of (1000-300-200)*0.5 = 250. The positive-size
            // check above keeps these divisions away from zero.
            float widthScale = (float) playlistElement.ElementWidth / playlistElement.PlaylistWidth;
            float heightScale = (float) playlistElement.ElementHeight / playlistElement.PlaylistHeight;


            int left =  Math.round(element.Left * widthScale);
            int top = Math.round(element.Top * heightScale);
            int right = Math.round((playlistElement.PlaylistWidth  - element.Width  - element.Left) * widthScale);
            int bottom = Math.round((playlistElement.PlaylistHeight  - element.Height  - element.Top) * heightScale);


            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(element.Width * widthScale), Math.round(element.Height * heightScale));
            lp.setMargins(left,top,right,bottom);
            return lp;
        }
        else {

            int finalHeight = element.Height;
            int finalTop = element.Top;

            if (element.Type.equals(Element.ElementType.TICKERTAPE) || element.Type.equals(Element.ElementType.TEXTBLOCK)) {
                // Ticker tapes and text blocks get 10 extra units of height, and finalTop moves up
                // by the same 10, so the bottom margin computed below is unchanged.
                finalTop = element.Top - 10;
                finalHeight = element.Height + 10;
            }

            float widthScale = Presentation.get().ScaleFactorX;
            float heightScale = Presentation.get().ScaleFactorY;


            int left = Math.round(element.Left * widthScale);
            int top = Math.round(element.Top * heightScale);
            if(element.Type.equals(Element.ElementType.TICKERTAPE))
            {
                // Ticker tapes then get 15% of their height as padding above and below, rounded
                // up. For Height 40 that is 6, so finalTop is Top-6 and finalHeight is 52. The top
                // margin is recomputed to match.
                finalTop = (element.Top - (int) Math.ceil(element.Height * 0.15));
                finalHeight = element.Height + (int)Math.ceil((element.Height * 0.15) * 2);
                top = Math.round((element.Top - (int) Math.ceil(element.Height * 0.15)) * heightScale);
            }
            int right = Math.round((Presentation.get().Width - element.Width - element.Left) * widthScale);
            int bottom = Math.round((Presentation.get().Height - finalHeight - finalTop) * heightScale);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(element.Width * widthScale), Math.round(finalHeight * heightScale));
            lp.setMargins(left, top, right, bottom);
            return lp;
        }
    }

    /**
     * Page triggers are wired first and playlist triggers second. A view holds only one click
     * listener and one touch listener, so the second assignment replaces the first.
     */
    public static void PlaceElementTouch(View view, final Element element, final Context context)
    {
        //Overwriting conflicting touch triggers behavior (use playlist trigger)
        int onClickPageId = element.OnClickPageId;
        // An id of zero or less means no trigger of that kind.
        if(onClickPageId > 0)
        {
            // Video views get a touch listener instead of a click listener. Returning true
            // consumes the event, and the page trigger only fires on ACTION_DOWN.
            if(view instanceof TextureVideoView) {
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            Log.d("TEOSLOGGING", "Touch element clicked, pageid: " + onClickPageId);
                            PageCreator.ShowTriggeredPage(context,onClickPageId,"","","","");
                        }
                        return true;
                    }
                });
            }
            else
            {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TEOSLOGGING", "Touch element clicked, pageid: " + onClickPageId);
                        PageCreator.ShowTriggeredPage(context,onClickPageId,"","","","");
                    }
                });
            }
        }
        int onClickPlaylistId = element.OnClickPlaylistId;
        if(onClickPlaylistId > 0)
        {
            if(view instanceof TextureVideoView) {
                // Like the page trigger, this fires only on ACTION_DOWN.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            Log.d("TEOSLOGGING", "Touch element clicked, playlistid: " + onClickPlaylistId);
                            PageCreator.ShowInteractivePlaylist(context,onClickPlaylistId,false);
                        }
                        return true;
                    }
                });
            }
            else
            {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("TEOSLOGGING", "Touch element clicked, playlistid: " + onClickPlaylistId);
                        PageCreator.ShowInteractivePlaylist(context, onClickPlaylistId,false);
                    }
                });
            }
        }
    }

    /**
     * Builds the product ordering overlay on top of the current page. Any earlier overlay with the
     * same id is removed first, so at most one exists. The page timer stays stopped until the
     * overlay closes.
     */
    private void createProductListOverlay(Element element) {

        PageCreator.get().ProductOverlayIsShown = true;
        Timers.StopShowPageTimer();
        RelativeLayout overlay = (RelativeLayout) ((MainActivity) MainActivity.GetCtx()).findViewById(R.id.ProductOverlay);
        if (overlay != null) {
            overlay.removeAllViews();
            ((FrameLayout)overlay.getParent()).removeView(overlay);

        }

        Point scale = getScreenScale(context);
        scale.set(scale.x,scale.y);


        RelativeLayout rel = new RelativeLayout(context);
        rel.setId(R.id.ProductOverlay);
        // OverlayWidth is a percentage of the window width. 1920 at 25 gives 480. The defaults
        // right-align the overlay. Center splits the leftover (1920-480)/2 = 720 to each side.
        int width = (int)Math.round((double)Presentation.get().WindowWidth / 100.0  * element.OverlayWidth);
        int marginRight = 0;
        int marginLeft = Presentation.get().WindowWidth - width;

        if(element.OverlayAlignment.equals("Left"))
        {
            marginLeft = 0;
            marginRight = (int) Math.round(Presentation.get().WindowWidth - width);
        }
        if(element.OverlayAlignment.equals("Right"))
        {
            marginLeft = (int) Math.round(Presentation.get().WindowWidth - width);
            marginRight = 0;
        }
        if(element.OverlayAlignment.equals("Center"))
        {
            marginLeft =  (int) Math.round(Presentation.get().WindowWidth - width) / 2;
            marginRight =  (int) Math.round(Presentation.get().WindowWidth - width) / 2;
        }

        // The existence check below runs right after the download is queued, so it only sees a
        // file already on disk. Otherwise the color is used. An unparsable color falls back to
        // black0_3.
        if(!element.OverlayBgImage.isEmpty()) {
            String imageFilePath = "files/" + element.OverlayBgImage;
            String imageUrl = GlobalVars.GetUrl("designer") + "/upload/" + com.galletor.galletor.models.Player.get().CustomerId + "/" + Uri.encode(element.OverlayBgImage);
            DownloadFileParams param = new DownloadFileParams(imageUrl, imageFilePath, false, "", rel);
            try {
                new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } catch (RejectedExecutionException ex) {
                //Ignored: the download is skipped when the executor rejects it
            }


            File imgFile = new  File(FileManager.getFilePath() + "/" + imageFilePath);
            if(imgFile.exists())
            {
                try
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    Drawable drawable = new BitmapDrawable(bitmap);
                    rel.setBackground(drawable);
                }catch(Exception ex)
                {
                    Log.e("TEOSLOGGING","Error placing product image:" + ex.getMessage());
                }
            }
            else {
                try {
                    rel.setBackgroundColor(Color.parseColor(element.OverlayBgColor));
                } catch (Exception ex) {
                    rel.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
                }
            }
        } else {
            try {
                rel.setBackgroundColor(Color.parseColor(element.OverlayBgColor));
            } catch (Exception ex) {
                rel.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
            }
        }


        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, Presentation.get().WindowHeight);
        lp.setMargins(marginLeft,0,marginRight,0);
        rel.setClickable(true);
        rel.setLayoutParams(lp);
        // A large Z keeps the overlay drawn above the page's other children.
        rel.setTranslationZ(12000);


        // A background is set on every path above, so getBackground is not null here.
        if(element.OverlayTransparency < 1.0)
        {
            rel.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(element.OverlayTransparency));
        }
        if(element.Background.toLowerCase().equals("#ffffff"))
            rel.setBackgroundColor(Color.BLACK);

        final ConstraintLayout categoryLayout = new ConstraintLayout(context);
        categoryLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View contentView = LayoutInflater.from(categoryLayout.getContext()).inflate(R.layout.product_tabs, categoryLayout, false);
        contentView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        categoryLayout.addView(contentView);
        final RelativeLayout closeBtn = categoryLayout.findViewById(R.id.closeBtn);
        Button nextBtn = categoryLayout.findViewById(R.id.nextBtn);

        // Created on the calling thread's looper. The runnable auto-closes the overlay by clicking
        // the close button.
        final Handler autoDismiss = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                closeBtn.callOnClick();
            }
        };
        // Posted before the close listener is set. This still works because the runnable can only
        // run on a later pass of the same looper. Seconds times 1000 is int math, and a value of
        // zero or less closes the overlay almost immediately.
        autoDismiss.postDelayed(runnable,element.CloseAfterInactivitySeconds * 1000);

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the soft keyboard first so it does not stay over the page after the
                // overlay is removed.
                View view = ((Activity) MainActivity.GetCtx()).getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }

                Helper.SetActivityFullscreen(mainActivity);

                new ProductList.ResetCounts().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                RelativeLayout overlay = (RelativeLayout) MainActivity.activityRef.get().findViewById(R.id.ProductOverlay);
                PageCreator.get().CurrentShownPage.removeView(overlay);
                PageCreator.get().CurrentShownPage.invalidate();

                // The page timer only resumes when no incident or meeting room overlay still holds
                // it.
                if(!PageCreator.get().IncidentOverlayIsShown && !PageCreator.get().MeetingRoomOverlayIsShown)
                    Timers.ResumeShowPageTimer(context);

                PageCreator.get().ProductOverlayIsShown = false;

                // Cancels the pending auto-close so a manual close does not run the close logic a
                // second time.
                autoDismiss.removeCallbacks(runnable);
            }
        });

        // Category 0 shows only services and 1 only catering. Any other value shows both.
        if(element.Category == 0) //ServiceOnly
        {
            categoryLayout.findViewById(R.id.cateringOverview).setVisibility(View.GONE);
            categoryLayout.findViewById(R.id.title_catering).setVisibility(View.GONE);
            categoryLayout.findViewById(R.id.scrollButtonCatering).setVisibility(View.GONE);
        }
        if(element.Category == 1) //CateringOnly
        {
            categoryLayout.findViewById(R.id.serviceOverview).setVisibility(View.GONE);
            categoryLayout.findViewById(R.id.title_service).setVisibility(View.GONE);
            categoryLayout.findViewById(R.id.scrollButtonService).setVisibility(View.GONE);
        }

        RecyclerView recyclerViewS;
        recyclerViewS = categoryLayout.findViewById(R.id.card_grid_services);
        recyclerViewS.setHasFixedSize(true);
        recyclerViewS.setItemViewCacheSize(20);
        recyclerViewS.setDrawingCacheEnabled(true);
        recyclerViewS.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // One span per product puts all items in a single row for the horizontal scroll view. The
        // guard avoids a span count of 0, which GridLayoutManager rejects.
        if(com.galletor.galletor.models.Player.get().ServiceProducts.Products.size() > 0) {
            recyclerViewS.setLayoutManager(new GridLayoutManager(context, com.galletor.galletor.models.Player.get().ServiceProducts.Products.size()));
        }

        ProductListRecyclerViewAdapter adapterS = new ProductListRecyclerViewAdapter(context, com.galletor.galletor.models.Player.get().ServiceProducts.Products, autoDismiss, runnable, element.CloseAfterInactivitySeconds);
        recyclerViewS.setAdapter(adapterS);

        RecyclerView recyclerViewC;
        recyclerViewC = categoryLayout.findViewById(R.id.card_grid_catering);
        recyclerViewC.setHasFixedSize(true);
        recyclerViewC.setItemViewCacheSize(20);
        recyclerViewC.setDrawingCacheEnabled(true);
        recyclerViewC.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        if (com.galletor.galletor.models.Player.get().CateringProducts.Products.size() > 0) {
            recyclerViewC.setLayoutManager(new GridLayoutManager(context, com.galletor.galletor.models.Player.get().CateringProducts.Products.size()));
        }
        ProductListRecyclerViewAdapter adapterC = new ProductListRecyclerViewAdapter(context, com.galletor.galletor.models.Player.get().CateringProducts.Products, autoDismiss, runnable, element.CloseAfterInactivitySeconds);
        recyclerViewC.setAdapter(adapterC);

        rel.addView(categoryLayout);

        final HorizontalScrollView scrollViewS = contentView.findViewById(R.id.horizontalServiceScrollView);
        final HorizontalScrollView scrollViewC = contentView.findViewById(R.id.horizontalCateringScrollView);

        // OnScrollChangeListener needs API 23. Older versions restart the timer on touch instead,
        // returning false so the scroll view still scrolls. Either way, scrolling restarts the
        // inactivity countdown.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollViewS.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.v("TEOSLOGGING", "Service scroll inactivity time extension.");
                    autoDismiss.removeCallbacks(runnable);
                    autoDismiss.postDelayed(runnable, element.CloseAfterInactivitySeconds * 1000);
                }
            });
            scrollViewC.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.v("TEOSLOGGING", "Catering scroll inactivity time extension.");
                    autoDismiss.removeCallbacks(runnable);
                    autoDismiss.postDelayed(runnable, element.CloseAfterInactivitySeconds * 1000);
                }
            });
        } else {
            scrollViewS.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.v("TEOSLOGGING", "Service scroll inactivity time extension.");
                    autoDismiss.removeCallbacks(runnable);
                    autoDismiss.postDelayed(runnable, element.CloseAfterInactivitySeconds * 1000);
                    return false;
                }
            });
            scrollViewC.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Log.v("TEOSLOGGING", "Catering scroll inactivity time extension.");
                    autoDismiss.removeCallbacks(runnable);
                    autoDismiss.postDelayed(runnable, element.CloseAfterInactivitySeconds * 1000);
                    return false;
                }
            });
        }

        // Collects every item with a positive count, services first and then catering.
        // Finalization runs only if something was chosen, but the inactivity countdown restarts
        // either way.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TEOSLOGGING","Next button pressed");
                ArrayList<ProductListItem> ProductsToOrder = new ArrayList<>();

                if(!com.galletor.galletor.models.Player.get().ServiceProducts.Products.isEmpty()) {
                    for (ProductListItem item : com.galletor.galletor.models.Player.get().ServiceProducts.Products) {
                        if (item.Count > 0) {
                            ProductsToOrder.add(item);
                        }
                    }
                }
                if(!com.galletor.galletor.models.Player.get().CateringProducts.Products.isEmpty()) {
                    for (ProductListItem item : com.galletor.galletor.models.Player.get().CateringProducts.Products) {
                        if (item.Count > 0) {
                            ProductsToOrder.add(item);
                        }
                    }
                }

                if (!ProductsToOrder.isEmpty()) {
                    ProductList.ProductOrderFinalization(context, element, ProductsToOrder, autoDismiss, runnable);
                }

                autoDismiss.removeCallbacks(runnable);
                autoDismiss.postDelayed(runnable, element.CloseAfterInactivitySeconds * 1000);
            }
        });

        // Added last, after the background, size and listeners are all in place.
        PageCreator.get().CurrentShownPage.addView(rel);
    }

    /**
     * Returns the display's real size in pixels, including areas used by system bars, not a ratio.
     */
    public static Point getScreenScale(Context context) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getRealSize(size);
        return size;
    }

    /**
     * Builds the overlay listing other meeting rooms and adds it to rl. The calling thread waits
     * up to 20 s for the room list; each room's availability is looked up on a thread of its own.
     * Page rotation stays stopped until the overlay is closed.
     */
    private void CreateFindOtherRoomsOverlay(Element el) {
        // OverlayWidth is a percentage. For example, 60 gives 0.6, and on a 1920 px screen w =
        // 1152.
        float fp = (float) (el.OverlayWidth * 0.01);   //Fraction of the screen width to use
        // Used directly as a pixel offset; it is not converted from dp.
        int margin = 27; //outer margin
        Point p = getScreenScale(context);
        int vw = p.x; //viewport width
        int vh = p.y; //viewport height
        int w = (int) (vw * fp);
        int h = vh;
        // Width inside the left and right margins: 1152 - 2*27 = 1098.
        int innerWidth = w - 2 * margin;

        int innerHeight = h - 2 * margin;

        int x = 0;
        if (el.OverlayAlignment.equals("Center")) {
            // Centers the overlay: (1920 - 1152) / 2 = 384. Any alignment other than Center or
            // Right stays at x = 0.
            x = (int) ((p.x - w) / 2);
        } else if (el.OverlayAlignment.equals("Right")) {
            x = (int) (p.x - w);
        }
        // Puts the 80 px close button against the inner right margin: 27 + 1098 - 80 = 1045.
        int closeX = margin + innerWidth - 80;
        int closeY = margin;
        // The list starts one sixth down and leaves a quarter at the bottom. With innerHeight = 1026:
        // scrollY = 171, scrollH = 1026 - 171 - 256 = 599.
        int scrollY = innerHeight / 6;
        int scrollH = innerHeight - scrollY - innerHeight / 4;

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
            try {
                findRoomBg.setBackgroundColor(Color.parseColor(el.OverlayBgColor));
            } catch (Exception e) {
                //Fallback to black transparant when color code is invalid
                findRoomBg.setBackgroundColor(context.getResources().getColor(R.color.black0_3));
            }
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
                RelativeLayout.LayoutParams scrollParams = new RelativeLayout.LayoutParams(innerWidth, scrollH);
                scrollParams.setMargins(margin, scrollY, 0, 0);
                sv.setLayoutParams(scrollParams);
                sv.setTranslationZ(12002);
                //Inflate the .xml
                LayoutInflater inflater = mainActivity.getLayoutInflater();

                View LinFindRoom = inflater.inflate(R.layout.find_room, sv, false);
                RelativeLayout linearFindRoom = LinFindRoom.findViewById(R.id.FindRoom);

                RelativeLayout.LayoutParams linearFindRoomParams = new RelativeLayout.LayoutParams(innerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                    Meetings.OtherRoomUrls.put(datasourceId, datasource);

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


                    // Each room's lookup waits up to 2 s on a thread of its own; the cells and the
                    // Book button are then filled in on this thread's looper through handler.
                    new Thread(new Runnable() {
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

                                handler.post(() -> {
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
                                });
                            } catch (InterruptedException e) {
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            } catch (TimeoutException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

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
                view.setVisibility(View.VISIBLE);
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
        RoomBookingInput meetingInputOverlay = new RoomBookingInput(mainActivity, (RelativeLayout) rl.getParent());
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
            Helper.SetActivityFullscreen(mainActivity);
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

                Helper.SetActivityFullscreen(mainActivity);
                RemoteControl.ExecuteCommand re = new RemoteControl.ExecuteCommand(context, command);
                re.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    }
    //#endregion
}
