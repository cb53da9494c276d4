/*
 * Shows product cards in a RecyclerView, each with a title, an image and a count that the user
 * raises or lowers with plus and minus buttons. Count changes are written into the shared item
 * list, and that list is assigned to the player's catering or service products according to the
 * item's category. Tapping a card hides the overlay's list content and adds a full-screen details
 * view, and that view's back button removes it again. Every click restarts the auto-close timer.
 */
package com.galletor.galletor.products;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galletor.galletor.ElementCreator;
import com.galletor.galletor.MainActivity;
import com.galletor.galletor.R;
import com.galletor.galletor.models.Player;

import java.util.ArrayList;

public class ProductListRecyclerViewAdapter extends RecyclerView.Adapter<ProductListRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list itself, not a copy, so counts changed here are seen by the caller and
     * later stored on the player.
     */
    private final ArrayList<ProductListItem> mData;
    private final LayoutInflater mInflater;
    /**
     * The handler, the runnable and the delay in seconds are used only to restart the auto-close
     * countdown after each click.
     */
    private final Handler autoCloseHandler;
    private final Runnable autoCloseRunnable;
    private final int inactivityTimer;

    public ProductListRecyclerViewAdapter(@NonNull Context context, @NonNull ArrayList<ProductListItem> dataItems, Handler autoCloseHandler, Runnable autoCloseRunnable, int inactivityTimer) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = dataItems;
        this.autoCloseHandler = autoCloseHandler;
        this.autoCloseRunnable = autoCloseRunnable;
        this.inactivityTimer = inactivityTimer;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, since RecyclerView attaches each card itself.
        View view = mInflater.inflate(R.layout.card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Fills the card from the item at this position; the count is shown as text, and the click
        // handlers later parse it back from that text.
        holder.cardTitle.setText(mData.get(position).TranslatedName);
        holder.cardImage.setImageBitmap(mData.get(position).Image);
        holder.cardNum.setText(String.valueOf(mData.get(position).Count));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // ROLE: Viewholder class for the RecyclerView.Adapter class
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public CardView card;
        public TextView cardTitle;
        public ImageView cardImage;
        public Button cardPlus;
        public Button cardMinus;
        public TextView cardNum;
        private final Context context;

        /**
         * Looks up the card's views once and makes this holder the click listener for the card and
         * both buttons, so one onClick handles all three.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            card = itemView.findViewById(R.id.card_view);
            cardTitle = itemView.findViewById(R.id.card_name);
            cardImage = itemView.findViewById(R.id.card_image);
            cardPlus = itemView.findViewById(R.id.card_controls_plus);
            cardMinus = itemView.findViewById(R.id.card_controls_min);
            cardNum = itemView.findViewById(R.id.card_controls_number);

            cardPlus.setOnClickListener(this);
            cardMinus.setOnClickListener(this);
            card.setOnClickListener(this);
        }

        // ROLE: Define actions for click events
        @SuppressLint("ResourceType")
        @Override
        public void onClick(View v) {
            // The overlay is looked up in the main activity because the details view and the list
            // content both live in it, not in this card.
            RelativeLayout overLay = MainActivity.activityRef.get().findViewById(R.id.ProductOverlay);

            // The item for the position this holder currently shows, read before the branches so
            // that all of them act on the same product.
            ProductListItem p = mData.get(getAdapterPosition());
            int id = v.getId();

            Point screenScale = ElementCreator.getScreenScale(context);
            int dispH = screenScale.x;
            int dispV = screenScale.y;
            // Scale factors relative to a 1280 by 800 layout: on a 1920 by 1200 screen both are
            // 1.5, so the details view below becomes 1920 by 1200, the full screen size.
            float hFactor = dispH / 1280f;
            float vFactor = dispV / 800f;

            if (id == card.getId()) {
                Log.i("TEOSLOGGING", "show product details for " + p.getName());
                ConstraintLayout cl = new ConstraintLayout(context);
                LayoutInflater mInflater = LayoutInflater.from(MainActivity.GetCtx());
                View details = mInflater.inflate(R.layout.product_details, cl, false);
                details.setLayoutParams(new ConstraintLayout.LayoutParams((int) (1280 * hFactor), (int) (800 * vFactor)));

                View backBtn = details.findViewById(R.id.detailBackBtn);
                // The back button reports to this same holder, so its click comes back into
                // onClick with the detailBackBtn id.
                backBtn.setOnClickListener(this);
                ((ImageView) details.findViewById(R.id.detailImage)).setImageBitmap(p.Image);
                ((TextView) details.findViewById(R.id.detailTitle)).setText(p.TranslatedName);
                ((TextView) details.findViewById(R.id.detailDescription)).setText(p.TranslatedDescription);

                // Hides the list content rather than removing it, so the back button can show it
                // again unchanged.
                overLay.findViewById(R.id.ProductOverlayContent).setVisibility(View.INVISIBLE);
                overLay.addView(details);
            }
            if (id == R.id.detailBackBtn) {
                // Removes the view with the ProductDetails id from the overlay and makes the list
                // content visible again.
                overLay.removeView(overLay.findViewById(R.id.ProductDetails));
                overLay.findViewById(R.id.ProductOverlayContent).setVisibility(View.VISIBLE);
            }
            if (id == cardPlus.getId() || id == cardMinus.getId()) {
                if (id == cardPlus.getId()) {
                    // Reads the count from the card's text; text that does not parse counts as 0.
                    int number = 0;
                    try {
                        number = Integer.parseInt(cardNum.getText().toString());
                    } catch (Exception e) {
                        // Not a number: start counting from 0
                    }
                    // Caps the count at 99: text 98 becomes 99, while 99 stays as it is and
                    // nothing is stored.
                    if (number < 99) {
                        cardNum.setText(String.valueOf(++number));
                        // Writes the new count into the shared list entry, then hands the whole
                        // list to the player's catering products for category 1, otherwise to the
                        // service products.
                        mData.get(getAdapterPosition()).Count = number;
                        if (p.Category == 1) {
                            Player.get().CateringProducts.Products = mData;
                        }
                        else {
                            Player.get().ServiceProducts.Products = mData;
                        }
                    }
                }
                if (id == cardMinus.getId()) {
                    int number = 0;
                    try {
                        number = Integer.parseInt(cardNum.getText().toString());
                    } catch (Exception e) {
                        // Not a number: treat as 0
                    }

                    // Lowers the count only when it is above 0, so it never goes negative: 1
                    // becomes 0, and 0 stays 0.
                    if (number > 0) {
                        cardNum.setText(String.valueOf(--number));
                        mData.get(getAdapterPosition()).Count = number;
                    }
                }
                // Runs after either button, even when the count did not change, and assigns the
                // list to the player by the same category rule.
                if (p.Category == 1) {
                    Player.get().CateringProducts.Products = mData;
                }
                else {
                    Player.get().ServiceProducts.Products = mData;
                }
            }
            // Cancels the pending auto-close and schedules it again, so any click restarts the
            // full wait; the timer is in seconds, so a value of 30 gives a 30000 ms delay.
            autoCloseHandler.removeCallbacks(autoCloseRunnable);
            autoCloseHandler.postDelayed(autoCloseRunnable, inactivityTimer * 1000);
        }
    }
}
