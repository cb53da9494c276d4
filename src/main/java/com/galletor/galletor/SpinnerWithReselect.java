package com.galletor.galletor;

import android.content.Context;
import android.widget.Spinner;

/**
 * A Spinner that calls its OnItemSelectedListener also when the item already selected is picked
 * again, so the same command can be sent twice in a row.
 */
public class SpinnerWithReselect extends Spinner {

    public SpinnerWithReselect(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected) {
            reportSelectedAgain(position);
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        if (sameSelected) {
            reportSelectedAgain(position);
        }
    }

    private void reportSelectedAgain(int position) {
        OnItemSelectedListener listener = getOnItemSelectedListener();
        if (listener != null) {
            listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
