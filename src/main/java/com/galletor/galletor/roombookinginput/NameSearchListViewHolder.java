package com.galletor.galletor.roombookinginput;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Simple ViewHolder that wraps the passed TextView for the usage in our RecyclerView.
 */
class NameSearchListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    /**
     * The row view is the TextView itself. A click reports the user last bound to it.
     */
    private TextView textView;
    private RoomBookingInput input;
    private TeosUser item;

    TextView getTextView() {
        return textView;
    }

    /**
     * Set up the TextView from which the text item can be retrieved.
     * @param textView The text view corresponding to this ViewHolder.
     * @param input    The Input instance to report interactions to.
     */
    NameSearchListViewHolder(TextView textView, RoomBookingInput input) {
        super(textView);
        textView.setOnClickListener(this);
        this.textView = textView;
        this.input = input;
    }

    @Override
    public void onClick(View view) {
        // item is null until setItem runs. Rows are reused, so it is set again on every bind.
        input.itemSelected(item);
    }

    void setItem(TeosUser item) {
        this.item = item;
    }
}
