package com.galletor.galletor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one item at a time from a list of texts. Two stacked TextViews slide up every
 * itemDuration, and the list is refreshed on its own timer.
 */
public class VerticalTickertape extends RelativeLayout {
    private Element element;
    private Context myContext;
    /**
     * Milliseconds each item stays on screen. The designer's transition duration is in seconds, so
     * 2.5 becomes 2500.
     */
    private long itemDuration = 7000;
    /**
     * Milliseconds between data source refreshes. The default is 300000 (five minutes) unless the
     * data source sets RefreshEvery.
     */
    private long tickertapeItemUpdate = 300000;
    private int currentPlacedItem = 0;
    boolean firstTimeItemsPlaced = false;
    private ArrayList<String> items = new ArrayList<>();
    private Typeface myTypeface = null;
    public boolean StopTickertape = false;
    public RelativeLayout TickertapeLayout;
    public Handler ScrollHandler;
    public Runnable RunnableScroll;
    public Handler UpdateHandler;
    public Runnable RunnableUpdate;


    public VerticalTickertape(Context c, Element e) {
        super(c);

        //main method of the Tickertape, called when Tickertape is being made

        this.myContext = c;
        this.element = e;

        //use the transition duration as the time each item is shown
        if (element.TransitionEffectDuration > 0) {
            this.itemDuration = (long) (element.TransitionEffectDuration * 1000);
        }

        //make sure to use the font as set in the designer
        for (Fonts.CustomerFont f : Presentation.get().CustomerFonts) {
            // Font names match case-insensitively, and the break makes the first match win. If
            // loading fails, myTypeface stays null and the default typeface is used.
            if (f.FontName.toLowerCase().equals(element.FontFamily.toLowerCase())) {
                try {
                    //set font
                    this.myTypeface = Typeface.createFromFile(FileManager.getFilePath() + "/files/fonts/" + f.FontFileName);
                } catch (Exception exception) {
                    Log.e("TDMLOGGING", "Tickertape: could not set font " + f.FontFileName);
                }
                break;
            }
        }

        // For "messages" the list holds 20 copies of the element text, so the rotation cycles that
        // one text.
        if (element.DataSrc.toLowerCase().equals("messages")) {
            //make sure we use the messages as set for the Tickertape
            for (int i = 0; i < 20; i++) {
                this.items.add(e.Text);
            }
        } else {
            //make sure we use the data source if available
            if (Presentation.get().Datasources != null) {
                for (Datasource ds : Presentation.get().Datasources) {
                    // There is no break here, so if several data sources share the name, the last
                    // one's RefreshEvery (seconds) wins; 60 becomes 60000 ms.
                    if (ds.Name.equals(element.DataSrc)) {
                        //set the refresh rate of the data source
                        this.tickertapeItemUpdate = (long) (ds.RefreshEvery * 1000);
                    }
                }
            }
            //get the datasource values
            this.items = Datasource.GetTickertapeDatasourceValue(e);
        }

        //create the tickertape layout where we are going to place the TextViews in
        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        TickertapeLayout = new RelativeLayout(c);
        TickertapeLayout.setBackgroundColor(Color.TRANSPARENT);
        TickertapeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        //make sure the tickertape is transparent, no scrollbar
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setHorizontalScrollBarEnabled(false);
        this.addView(TickertapeLayout);

        //place the first items
        placeItems();

        //start the scrolling
        startAutoScrolling();

        //start updating the tickertape items
        startUpdateItems();

    }

    private void startAutoScrolling() {
        //this function loops trough the tickertape items
        //on a certain time interval
        ScrollHandler = new Handler();
        // The constructor has already placed the first items, so the first slide waits one
        // itemDuration. After that the runnable reposts itself.
        RunnableScroll = new Runnable() {
            public void run() {
                //place available items as set earlier
                placeItems();
                ScrollHandler.postDelayed(this, itemDuration);
            }
        };

        //start scrolling after the interval time
        ScrollHandler.postDelayed(RunnableScroll, itemDuration);
    }

    private void startUpdateItems() {
        //this function periodically updates the tickertape values

        UpdateHandler = new Handler();
        RunnableUpdate = new Runnable() {
            public void run() {
                //update items if there are any new
                updateItems();

                // An empty list is polled every 10 s instead of waiting a full refresh interval.
                if (items != null && items.size() > 0){
                    UpdateHandler.postDelayed(this, tickertapeItemUpdate);
                } else {
                    //check every 10 seconds
                    UpdateHandler.postDelayed(this, 10000);
                }
            }
        };

        // Posted with no delay instead of being called inline, so the first refresh runs on a
        // later pass of this thread's looper.
        UpdateHandler.postDelayed(RunnableUpdate, 0);
    }

    private void updateItems() {
        //update the tickertape items if there are new values

        ArrayList<String> tmpList = Datasource.GetTickertapeDatasourceValue(element);

        if (tmpList != null && items != null) {
            // An empty result never clears items that are showing. It only applies when the
            // current list is also empty, and then the sizes match and nothing is replaced.
            if (tmpList.size() > 0 || items.size() == 0) {

                Boolean replace = false;

                //check if the original items are different from the new
                if (items.size() != tmpList.size()) {
                    replace = true;
                }else {
                    for (int i = 0; i < items.size(); i++) {
                        if (!tmpList.get(i).equals(items.get(i))) {
                            replace = true;
                            break;
                        }
                    }
                }
                if (replace) {
                    // currentPlacedItem is kept as is; placeItems wraps it to 0 if it is past the
                    // new list's range.
                    items = tmpList;
                    placeItems();
                }
            }
        }
    }

    private void placeItems() {

        if (items.size() > 0) {
            // The index wraps to 0 once it passes the last item.
            if (currentPlacedItem >= items.size()) {
                currentPlacedItem = 0;
            }

            //check if we have any items already placed
            if (TickertapeLayout.getChildCount() == 0) {
                firstTimeItemsPlaced = true;
                //place the first two items
                TextView tv = new TextView(myContext);
                placeTextView(tv, 0, element.Gravity);
                currentPlacedItem++;
                if (currentPlacedItem >= items.size()) {
                    currentPlacedItem = 0;
                }
                tv = new TextView(myContext);
                placeTextView(tv, (int) element.Height + 25, element.Gravity);
                currentPlacedItem++;

            } else {
                //get the views that are currently placed
                final TextView oldTxv1 = (TextView) TickertapeLayout.getChildAt(0);
                final TextView oldTxv2 = (TextView) TickertapeLayout.getChildAt(1);
                Animation anim;


                // Child 0 was laid out at Height + 25 and is only drawn at the top by the previous
                // fill-after animation. Its offsets therefore subtract Height + 25 again: with
                // Height 100 it moves from -125 to -250, which is on screen from 0 to -125.
                if (!firstTimeItemsPlaced) {
                    //animation item 1 upwards when all items are already placed
                    anim = new TranslateAnimation(0, 0, -(element.Height + 25), -((element.Height + 25) * 2));
                } else {
                    anim = new TranslateAnimation(0, 0, 0, -(element.Height + 25));
                    firstTimeItemsPlaced = false;
                }
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Removing the outgoing view keeps exactly two children. The view added
                        // next becomes child 1 for the following cycle.
                        TickertapeLayout.removeView(oldTxv1);

                        //create a TextView for the next item
                        TextView tv = new TextView(myContext);

                        //place the new item
                        placeTextView(tv, (int) element.Height + 25, element.Gravity);
                        currentPlacedItem++;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                //start animation
                oldTxv1.startAnimation(anim);

                //animation item 2 upwards
                anim = new TranslateAnimation(0, 0, element.Height, -(element.Height + 25));
                anim.setDuration(500);
                // Fill-after keeps it drawn at the top while its y stays at Height + 25, which the
                // next cycle's offsets rely on.
                anim.setFillAfter(true);
                anim.setFillEnabled(true);
                //start animation
                oldTxv2.startAnimation(anim);
            }

        }
    }

    /**
     * Returns how many extra rows were inserted into items when the text had to be split. Note
     * that items itself is modified here.
     */
    public int placeTextView(TextView tv, int yPos, int gravity) {
        //this function places a single TextView in the Tickertape

        if (currentPlacedItem >= items.size()) {
            currentPlacedItem = 0;
        }
        tv.setHeight((int) element.FontSize);

        // element.Gravity is reset from TextAlignment on every call, matched case-insensitively;
        // unknown values fall back to left.
        switch (element.TextAlignment.toLowerCase()) {
            case "center":
                element.Gravity = Gravity.CENTER;
                break;
            case "right":
                element.Gravity = Gravity.RIGHT;
                break;
            case "left":
                element.Gravity = Gravity.LEFT;
                break;
            default:
                element.Gravity = Gravity.LEFT;
                break;
        }
        //put text and format it
        tv.setText(items.get(currentPlacedItem));
        tv.setGravity(element.Gravity | Gravity.TOP);
        // Size in pixels is floor(FontSize * ScaleFactorY); for example 40 * 1.5 = 60.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));
        // Color.parseColor throws IllegalArgumentException for strings it does not recognise.
        tv.setTextColor(Color.parseColor(element.Foreground));
        tv.setBackgroundColor(Color.TRANSPARENT);

        if (Helper.IsRightToLeftLanguage()) {
            tv.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        tv.setY(yPos);

        //make sure we use the font
        if (this.myTypeface != null) {
            tv.setTypeface(this.myTypeface);
        }

        //make sure the textview is fitting the tickertape
        tv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        tv.invalidate();
        // Both measure specs are UNSPECIFIED, so the measured width is the full one-line text
        // width.
        tv.measure(0, 0);

        int toSkip = 0;

        if (tv.getMeasuredWidth() > element.Width) {
            //check if text is too long so we divide over "rows"
            String[] words = tv.getText().toString().split(" ");
            String part = "";
            String newRow = "";
            List<String> newRows = new ArrayList<>();

            //make sure we calculate the width of the item
            TextView tmpMeasure = new TextView(myContext);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            tmpMeasure.setLayoutParams(lp);
            //loop through the words
            for (int i = 0; i < words.length; i++) {
                part = part + words[i] + " ";
                // Each candidate row is measured with the "(x/y)" suffix so room is left for the
                // "(n/m)" counter added later.
                tmpMeasure.setText(part + "(x/y)");
                tmpMeasure.setGravity(element.Gravity | Gravity.TOP);
                tmpMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) Math.floor(element.FontSize * Presentation.get().ScaleFactorY));
                if (this.myTypeface != null) {
                    tmpMeasure.setTypeface(this.myTypeface);
                }
                tmpMeasure.invalidate();
                tmpMeasure.measure(0, 0);

                if (tmpMeasure.getMeasuredWidth() < element.Width) {
                    newRow = newRow + words[i] + " ";
                } else {
                    // A word that is too wide on an empty row is not retried but takes the row
                    // alone, joined to its counter like a last word. Without this check, i-- would
                    // loop on it forever.
                    if (!newRow.isEmpty()) {
                        newRows.add(newRow + "(x/y)");

                        tmpMeasure.setText("");
                        // Steps back so the word that did not fit starts the next row.
                        i--;
                        part = "";
                        newRow = "";
                    } else {
                        newRow = words[i];
                    }
                }
                //in case of last word
                if (i == words.length - 1) {
                    if (newRow.isEmpty()) {
                        newRows.add(words[i] + "(x/y)");
                    } else {
                        newRows.add(newRow + "(x/y)");
                    }
                }
            }


            //format what we have into (1/3), (2/3), (3/3); a lone row (one wide word) stays as it is
            if (newRows.size() > 1) {
                // Three rows set the current item to "...(1/3)" and insert "(2/3)" and "(3/3)"
                // after it, giving toSkip 2. The inserted rows then play as separate items.
                toSkip = newRows.size() - 1;
                for (int i = 0; i < newRows.size(); i++) {
                    if (i == 0) {
                        items.set(currentPlacedItem, newRows.get(0).replace("(x/y)", "(" + 1 + "/" + newRows.size() + ")"));
                    } else {
                        items.add(currentPlacedItem + i, newRows.get(i).replace("(x/y)", "(" + (i + 1) + "/" + newRows.size() + ")"));
                    }

                }
            }
            //show the first row of the split text
            tv.setText(items.get(currentPlacedItem));
        }

        //add the TextView to the tickertape
        TickertapeLayout.addView(tv);

        //returns the amount of extra items added so we can use it in keeping track of the items
        return toSkip;
    }
}
