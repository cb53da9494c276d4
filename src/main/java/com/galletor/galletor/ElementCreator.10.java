package com.galletor.galletor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.exoplayer2.Player;
import com.sprylab.android.widget.TextureVideoView;
import com.galletor.galletor.models.GlobalVars;
import com.galletor.galletor.products.ProductList;
import com.galletor.galletor.products.ProductListItem;
import com.galletor.galletor.products.ProductListRecyclerViewAdapter;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class ElementCreator implements Player.EventListener {

    private Activity mainActivity;
    /**
     * Static, so it is shared by all instances. The multilanguage click handler reads it when
     * clicked, not when placed.
     */
    public static int pageId = 0;
    Context context;
    /**
     * Captured once, when this instance is created. A page swap made later is not reflected in rl.
     */
    FrameLayout rl = PageCreator.get().CurrentShownPage;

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
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ProgressBarCreator(context,mainActivity,v,pageId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languageId);
                    Timers.StopShowPageTimer();
                    Translator.isActive = true;
                    Log.d("TEOSLOGGING", "Multilanguage element clicked, translating and replaying page: " + pageId);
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


            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(element.Width,element.Height);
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
                // Unlike the page trigger, this does not filter on ACTION_DOWN, so it runs for
                // every touch event the view receives.
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("TEOSLOGGING", "Touch element clicked, playlistid: " + onClickPlaylistId);
                        PageCreator.ShowInteractivePlaylist(context,onClickPlaylistId,false);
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
}
