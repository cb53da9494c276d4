/*
 * Shows an element's text as one horizontal line that scrolls in an endless loop inside a
 * HorizontalScrollView. The constructor picks a custom typeface and fills the item list, either
 * with twenty copies of the element's text or with values from the datasource. It then builds a
 * transparent LinearLayout, places the items and starts a Handler loop that polls the datasource.
 * placeItems fades out any tape already shown, and continuePlaceItems then joins the items into
 * one label, restarts the scroll animator and fades back in. items, TickertapeItems and the
 * current animator are shared by all of these steps.
 */
package com.galletor.galletor;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class Tickertape extends HorizontalScrollView {

    /**
     * Null until the first non-empty tape is placed, then an animator that repeats without end.
     */
    @SuppressLint("ObjectAnimatorBinding")
    ObjectAnimator animation;

    public Tickertape(Context context, Element _Element) {

        super(context);
        myContext = context;
        element = _Element;

        // Font names match case-insensitively, and the loop stops at the first match even if
        // loading its file fails; myTypeface then stays null and createTextView keeps the default
        // typeface.
        for (Fonts.CustomerFont cfont : Presentation.get().CustomerFonts) {
            if (!cfont.FontName.toLowerCase().equals(_Element.FontFamily.toLowerCase())) continue;
            try {
                myTypeface = Typeface.createFromFile(FileManager.getFilePath() + "/files/fonts/" + cfont.FontFileName);
            } catch (Exception e) {
                Log.e("TDMLOGGING", "Tickertape: could not set font " + cfont.FontFileName);
            }
            break;
        }

        // A DataSrc of "messages", in any case, repeats the static Text twenty times, so the
        // joined string starts twenty texts long.
        if (_Element.DataSrc.toLowerCase().equals("messages")) {
            // Add messages from metadata
            for (int i = 0; i < 20; i++) {
                items.add(_Element.Text);
            }
        } else {
            // Add dynamic content from webservice
            if (Presentation.get().Datasources != null)
                for (Datasource src : Presentation.get().Datasources) {
                    // There is no break, so when several datasources share the name the last one
                    // sets the interval. RefreshEvery is in seconds, e.g. 30 becomes 30000 ms;
                    // without a match the five-minute default stays.
                    if (src.Name.equals(_Element.DataSrc))
                        tickertapeItemUpdate = (long) (src.RefreshEvery * 1000.0f);
                }

            try {

                // Blocks the constructing thread for one second before the first datasource read;
                // an interruption is ignored.
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }

            items = Datasource.GetTickertapeDatasourceValue(_Element);
        }


        // Initialize UI
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TickertapeLayout = new LinearLayout(context);
        TickertapeLayout.setBackgroundColor(Color.TRANSPARENT);
        TickertapeLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        if (Helper.IsRightToLeftLanguage())
            TickertapeLayout.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setHorizontalScrollBarEnabled(false);
        this.addView(TickertapeLayout);

        // Output items
        placeItems();

        // Start auto update thread
        startUpdateItems();
    }

    public Runnable RunnableUpdate;
    public Handler UpdateHandler;


    /**
     * The no-argument Handler binds to the calling thread's Looper, so the constructor has to run
     * on a Looper thread such as the main thread.
     */
    private void startUpdateItems() {

        UpdateHandler = new Handler();
        RunnableUpdate = new Runnable() {
            public void run() {
                // Setting StopTickertape to true makes the next run return without posting itself
                // again, which ends polling.
                if (StopTickertape)
                    return;

                updateItems();

                // While there is nothing to show, the poll retries every 10 s; once items exist it
                // waits tickertapeItemUpdate, 300000 ms by default.
                if (items==null||items.size()<=0) {
                    UpdateHandler.postDelayed(this, 10000);
                } else {
                    UpdateHandler.postDelayed(this, tickertapeItemUpdate);
                }
            }
        };

        // A delay of 0 queues the first update so it runs as soon as the thread's queue reaches
        // it, after the constructor returns.
        UpdateHandler.postDelayed(RunnableUpdate, 0);
    }
    /**
     * Fetches the datasource again and rebuilds the tape only when the list differs from the one
     * shown, checked by size first and then element by element with equals.
     */
    private void updateItems() {
        boolean changed = false;

        ArrayList<String> localItems = Datasource.GetTickertapeDatasourceValue(element);

        if (localItems!=null&&items!=null) {
            // An empty fetch replaces nothing while items are shown: with 3 items shown and 0
            // fetched the test fails and the old tape keeps scrolling. With both lists empty the
            // sizes match and nothing changes.
            if (localItems.size() > 0 || items.size() == 0) {
                if (localItems.size() != items.size()) {
                    changed = true;
                } else {
                    for (int i = 0; i < items.size(); i++) {
                        if (!localItems.get(i).equals(items.get(i))) {
                            changed = true;
                            break;
                        }
                    }
                }

                if (changed) {
                    items = localItems;

                    placeItems();
                }
            }
        }
    }



    /**
     * Polling interval in milliseconds, 5 × 60 × 1000 = 300000, unless a matching datasource's
     * RefreshEvery overrides it in the constructor.
     */
    private long tickertapeItemUpdate = 5 * 60 * 1000;
    public boolean StopTickertape = false;

    public LinearLayout TickertapeLayout;
    /**
     * Holds the one label currently in TickertapeLayout; continuePlaceItems clears and refills it,
     * and startScrollAnimation returns early while it is empty.
     */
    public ArrayList<TextView> TickertapeItems = new ArrayList<>();
    private Context myContext;
    private Element element;

    private ArrayList<String> items = new ArrayList<>();

    private Typeface myTypeface = null;

    @SuppressLint("NewApi")
    private TextView createTextView(String item) {
        EditText txtItem = new EditText(myContext);
        txtItem.setHeight((int)element.FontSize);
        txtItem.setPadding(0, 0, 0, 0);

        txtItem.setLineSpacing(1.0f, 1.0f);
        txtItem.setGravity(Gravity.LEFT | Gravity.TOP);

        // Apply z-index
        txtItem.setTranslationZ(Float.parseFloat(String.valueOf(element.ZIndex)));

        //Handle RTL languages
        if (Helper.IsRightToLeftLanguage()) {
            txtItem.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            txtItem.setLayoutDirection(LAYOUT_DIRECTION_RTL);
        }




        // The alignment check is case-insensitive. "center" and "right" switch to gravity-based
        // alignment, and any other value keeps the LEFT | TOP gravity set above.
        if (element.TextAlignment.toLowerCase().equals("center")) {
            txtItem.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txtItem.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        }
        if (element.TextAlignment.toLowerCase().equals("right")) {
            txtItem.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            txtItem.setGravity(Gravity.RIGHT | Gravity.TOP);
        }

        txtItem.setText(item.replace("\n",""));

        // Font size is scaled to the screen and floored to whole pixels, e.g. 24 × 1.5 = 36 px,
        // while 24 × 1.4 = 33.6 becomes 33 px.
        txtItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));
        // Foreground must be a colour string Color.parseColor accepts, such as "#FFFFFF";
        // otherwise it throws IllegalArgumentException.
        txtItem.setTextColor(Color.parseColor(element.Foreground));

        txtItem.setBackgroundColor(Color.TRANSPARENT);

        if (myTypeface != null) {
            txtItem.setTypeface(myTypeface);
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, element.Height);

        txtItem.setLayoutParams(params);
        int lineSpaceExtra = 0;
        float textSize = (float) Math.floor(element.FontSize *  Presentation.get().ScaleFactorY);

        txtItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // getFontMetricsInt(null) returns the font's recommended line height. The extra spacing
        // below offsets it against the text size and adds 5 px, e.g. size 36 with a 42 px line
        // height gives 36 − 42 + 5 = −1.
        int noExtraSpace = txtItem.getPaint().getFontMetricsInt(null);
        // ascent is negative, so this is the gap above the glyphs, e.g. 36 + (−33) = 3. The
        // negative top padding set below lifts the text by that many pixels.
        int textPosition = Math.round(txtItem.getPaint().getTextSize() + txtItem.getPaint().getFontMetricsInt().ascent);

        lineSpaceExtra = 5;
        txtItem.setLineSpacing((textSize - noExtraSpace) + lineSpaceExtra, 1.0f);

        // Bold typefaces subtract 2 after rounding up, e.g. ceil(36 + (−33)) − 2 = 1, so bold text
        // is lifted less.
        if (txtItem.getPaint().getTypeface() != null && txtItem.getPaint().getTypeface().isBold()) {
            textPosition = (int)( Math.ceil(txtItem.getPaint().getTextSize() + txtItem.getPaint().getFontMetricsInt().ascent)-2);
        }

        txtItem.setPadding(0, -textPosition, 0, 0);


        // Alpha is set only below 1, so 1 or more leaves the label fully opaque.
        if(element.Opacity<1) {
            txtItem.setAlpha((float) element.Opacity);
        }
        return txtItem;
    }

    @SuppressLint("ObjectAnimatorBinding")
    private void startScrollAnimation(int offset, double duration) {
        if (TickertapeItems.size() <= 0) return;

        // The duration argument acts as a speed: milliseconds = offset × 30 / duration. For
        // example, 1200 px at 5.0 gives 7200 ms, and 10.0 halves that to 3600 ms.
        int _duration = (int) (offset * 30 / duration);
        // The loop of the tape being replaced stops, so one animator drives scrollX.
        if (animation != null) animation.cancel();

        // For right-to-left, HorizontalScrollView clamps the huge scrollTo to its rightmost
        // position and the animator moves left by offset from there. Otherwise it moves right from
        // 0.
        if(Helper.IsRightToLeftLanguage()){
            this.scrollTo(99999999,0);
            animation = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), getScrollX() - offset).setDuration(_duration);
        }
        else{
            this.scrollTo(0,0);
            animation = ObjectAnimator.ofInt(this, "scrollX", 0, offset).setDuration(_duration);
        }

        // A null interpolator gives linear timing, so the speed stays constant and each repeat
        // joins the next without easing.
        animation.setRepeatCount(ValueAnimator.INFINITE);

        animation.setInterpolator(null);
        animation.start();
    }


    /**
     * Items are joined with DataPrefix after each one. The text doubles until it is at least
     * the view's width, element.Width scaled (300 px in a 1000 px view: 600, then 1200), and that
     * width is the scroll distance. One more doubling adds the copy that fills the view while the
     * first scrolls out. An empty text (empty items and DataPrefix) is not doubled.
     */
    private void continuePlaceItems() {
        StringBuilder sOriginalValue = new StringBuilder();

        // Removes the previous label so only one label sits in TickertapeLayout at a time.
        if (TickertapeItems.size() > 0) {
            TickertapeLayout.removeAllViews();
            TickertapeItems.clear();
        }
        // Add actual content
        for (int i = 0; i < items.size(); i++) {
            // DataPrefix follows every item, including the last, so the text repeats evenly when
            // doubled; e.g. "A", "B" with " | " give "A | B | ".
            sOriginalValue.append(items.get(i).replace("\n","")).append(element.DataPrefix);
        }
        TextView label = createTextView(sOriginalValue.toString());

        int originalTextWidth;

        // Add repeats so we can make a smooth infinite scroll effect
        label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        while (sOriginalValue.length() > 0 && label.getMeasuredWidth() < element.Width * Presentation.get().ScaleFactorX) {
            sOriginalValue.append(sOriginalValue.toString());
            label.setText(sOriginalValue.toString());
            label.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }

        originalTextWidth = label.getMeasuredWidth();
        sOriginalValue.append(sOriginalValue.toString());
        label.setText(sOriginalValue.toString());

        TickertapeLayout.addView(label);
        TickertapeItems.add(label);

        double scrollDuration;
        // A value of 0 or less falls back to 5.0, which also keeps the division in
        // startScrollAnimation away from zero.
        if (element.TransitionEffectDuration > 0) {
            scrollDuration = element.TransitionEffectDuration;
        } else {
            scrollDuration = 5.0;
        }

        startScrollAnimation(originalTextWidth, scrollDuration);

        // Fade in the newly created element if needed
        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f);
        fadeInAnimation.setDuration(500);
        fadeInAnimation.start();
    }
    /**
     * An empty list does nothing, leaving any current tape on screen. Otherwise an existing tape
     * fades out over 500 ms before the rebuild, and the first placement rebuilds at once.
     */
    private void placeItems() {

        if (items.size() > 0) {
            if (TickertapeItems.size() > 0) {
                ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f);
                fadeOutAnimation.setDuration(500);
                fadeOutAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The rebuild waits for the fade-out to end, so the old text stays until
                        // the view is invisible.
                        continuePlaceItems();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                });
                fadeOutAnimation.start();
            } else {
                // We haven't placed anything so set the alpha to 0 to make the fade in work
                this.setAlpha(0.0f);
                continuePlaceItems();
            }
        }
    }
}
