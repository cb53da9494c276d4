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

public class ElementCreator implements Player.EventListener {

    FrameLayout rl;
    Context context;
    private Activity mainActivity;

    private int elementId = 0;
    public static int pageId;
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

                    case "android.view.View ":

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
                            if (sv.getHolder().getSurface() == null && elem.VisibilityCondition.equals("1")) {
                                return;
                            }

                            if (sv.getHolder().getSurface() != null && !elem.VisibilityCondition.equals("1")) {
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

        // this.rl is only reassigned by the branches below. When none of them applies, the element
        // goes into whichever container an earlier call left here.
        this.isNextPage = isNextPage;
        if (isNextPage) {
            this.rl = PageCreator.get().NextPageToShow;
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
                imgContainer.getBackground().setAlpha(Helper.ConvertOpacityToAlphaValue(e.Opacity));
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
}
