/*
 * Lists products read-only in a RecyclerView, showing each item's count, image and translated name
 * in a list_item row; nothing in this file changes the counts.
 */
package com.galletor.galletor.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galletor.galletor.R;

import java.util.ArrayList;

public class ProductOverviewRecyclerViewAdapter extends RecyclerView.Adapter<ProductOverviewRecyclerViewAdapter.ViewHolder> {
    /**
     * The caller's list itself, read on each bind, so changes to the list show up once the adapter
     * is notified.
     */
    private final ArrayList<ProductListItem> mData;
    private final LayoutInflater mInflater;

    public ProductOverviewRecyclerViewAdapter(Context context, ArrayList<ProductListItem> dataItems) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = dataItems;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, since RecyclerView attaches each row itself.
        View view = mInflater.inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The count goes through String.valueOf so that setText receives text, not an int, which
        // would be taken as a string resource id.
        holder.itemCount.setText(String.valueOf(mData.get(position).Count));
        holder.itemImage.setImageBitmap(mData.get(position).Image);
        holder.itemTitle.setText(mData.get(position).TranslatedName);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    // ROLE: Viewholder class for the RecyclerView.Adapter class
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView itemCount;
        public TextView itemTitle;
        public ImageView itemImage;
        private final Context context;

        /**
         * Caches the row's three views once, so binding does not search the layout again.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            itemCount = itemView.findViewById(R.id.item_count);
            itemTitle = itemView.findViewById(R.id.item_title);
            itemImage = itemView.findViewById(R.id.item_image);
        }

        @Override
        public void onClick(View v) {
        }
    }
}
