/*
 * String adapter whose filter keeps items that contain the typed text anywhere, ignoring case,
 * rather than only items that start with it. getCount and getItem read matchingStringValues. That
 * list starts as the very list passed in and is replaced by each filter result. Filtering always
 * scans originalStringValues, so items appended through add enter the filtered view on the next
 * filter pass.
 */
package com.galletor.galletor;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

public class BasicArrayAdapter extends ArrayAdapter<String> implements Filterable {
    /**
     * Holds the caller's own list, not a copy, so add also writes into the caller's list.
     */
    private final List<String> originalStringValues;

    private List<String> matchingStringValues;

    private Filter modifiedFilter;

    public BasicArrayAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);

        originalStringValues = objects;

        matchingStringValues = originalStringValues;

    }

    @Override public void add(String object) {
        // Before any filtering the matching list is this same list, so the item shows at once.
        // After a filter has run, it appears only when filtering runs again.
        originalStringValues.add(object);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return matchingStringValues.size();
    }

    @Override
    public String getItem(int position) {
        return matchingStringValues.get(position);
    }

    @Override
    public Filter getFilter() {
        if (modifiedFilter == null) {
            modifiedFilter = new ContainsFilter();
        }

        return modifiedFilter;
    }

    private class ContainsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            if (constraint != null && constraint.length() != 0) {
                // Used as a substring, not a prefix: "an" matches both "Banana" and "Andes".
                String prefixString = constraint.toString().toLowerCase();
                ArrayList<String> newValues = new ArrayList<>();

                for (String value : originalStringValues) {
                    if (value.toLowerCase().contains(prefixString)) {
                        newValues.add(value);
                    }
                }

                filterResults.values = newValues;
                filterResults.count = newValues.size();
            } else {
                // With no text, a fresh copy of every item is returned, so later adds do not show
                // until the next filter pass.
                ArrayList<String> newValues = new ArrayList<>(originalStringValues);
                filterResults.values = newValues;
                filterResults.count = newValues.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults filterResults) {
            try {
                // The cast holds because performFiltering always stores an ArrayList<String>.
                matchingStringValues = (List<String>) filterResults.values;
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

}
