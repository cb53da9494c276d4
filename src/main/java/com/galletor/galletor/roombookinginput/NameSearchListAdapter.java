package com.galletor.galletor.roombookinginput;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galletor.galletor.R;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Specify how to create NameSearchListViewHolder and perform the binding
 * of TeosUsers with NameSearchListViewHolder.
 */
class NameSearchListAdapter extends RecyclerView.Adapter<NameSearchListViewHolder> implements Filterable {
    /**
     * users holds everything added; usersFiltered holds what is shown. Both start empty, so
     * nothing is shown until a filter result is published.
     */
    private List<TeosUser> users;
    private List<TeosUser> usersFiltered;
    private RoomBookingInput input;

    /**
     * Construct a new instance with an input that is to be notified
     * when the item is selected in the list.
     *
     * @param input The input instance
     */
    NameSearchListAdapter(RoomBookingInput input) {
        this.input = input;
        users = new ArrayList<>();
        usersFiltered = new ArrayList<>();
    }

    /**
     * Add the given users to the already existing ones.
     *
     * @param users The users.
     */
    void addAll(Collection<TeosUser> users) {
        // Added users are appended, duplicates included. The shown list changes only when the
        // filter runs again.
        this.users.addAll(users);
    }

    /**
     * Choose which layout to render: we just use simple_text_view.
     */
    @NonNull
    @Override
    public NameSearchListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TextView textViewItem = (TextView) inflater.inflate(R.layout.simple_text_view, parent, false);
        return new NameSearchListViewHolder(textViewItem, input);
    }

    /**
     * Perform the binding between the data and viewholder.
     */
    @Override
    public void onBindViewHolder(@NonNull NameSearchListViewHolder holder, int position) {
        // The position indexes the filtered list, not the full list.
        TeosUser user = usersFiltered.get(position);
        holder.setItem(user);
        holder.getTextView().setText(user.name + " (" + user.email + ")");
    }

    /**
     * Get the number of filtered elements.
     */
    @Override
    public int getItemCount() {
        return usersFiltered.size();
    }

    /**
     * Return a Filter that can be used to constrain data with a filtering
     * pattern.
     */
    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            /*
             * Filter the elements and return the result on which
             * publishResults will be called.
             */
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A search shorter than three characters shows nothing. For example, "ab" gives an
                // empty list, while "abc" searches.
                if (constraint == null || constraint.length() < 3) {
                    results.count = 0;
                    results.values = new ArrayList<>();
                    return results;
                }

                // The search text and both name forms are lowercased. The email is compared as
                // stored.
                String constraintString = constraint.toString().toLowerCase();
                List<TeosUser> filtered = new ArrayList<>();
                for (TeosUser user: users) {
                    String name = user.name.toLowerCase();
                    // NFD splits an accented letter into its base letter plus a combining mark, so
                    // "jose" is found inside "José".
                    String normalizedName = Normalizer
                            .normalize(user.name, Normalizer.Form.NFD)
                            .toLowerCase();
                    if (name.contains(constraintString) ||
                        user.email.contains(constraintString) ||
                        normalizedName.contains(constraintString)) {
                        filtered.add(user);
                    }
                }
                results.count = filtered.size();
                results.values = filtered;
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            // Set the new filtered values in the Adapter.
            protected void publishResults(CharSequence constraint, FilterResults results) {
                try {
                    // Replaces the shown list with the filter result and redraws every row.
                    usersFiltered = (List<TeosUser>) results.values;
                    notifyDataSetChanged();
                } catch (ClassCastException classCastException) {
                    classCastException.printStackTrace();
                }
            }
        };
    }

    /**
     * Get the number of matches there would be for the given filter.
     * @return The number of matches.
     */
    public int numberOfMatches(CharSequence seq) {
        // Counts over all users. The sequence is used as given: it is not lowercased and has no
        // three-character minimum, unlike the filter.
        int numberOfMatches = 0;
        for (TeosUser user: users) {
            String name = user.name.toLowerCase();
            String normalizedName = Normalizer
                    .normalize(user.name, Normalizer.Form.NFD)
                    .toLowerCase();
            if (name.contains(seq) ||
                user.email.contains(seq) ||
                normalizedName.contains(seq)) {
                numberOfMatches++;
            }
        }
        return numberOfMatches;
    }
}
