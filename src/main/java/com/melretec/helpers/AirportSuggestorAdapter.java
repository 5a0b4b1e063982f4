/*
 * Serves hints from its own list rather than ArrayAdapter's, which stays empty. The filter fetches
 * a fresh list for the typed term in the background and swaps it in on the UI thread.
 */
package com.melretec.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.melretec.sections.SearchSection;

import java.util.ArrayList;

/**
 * Suggests airports ("DEN - Denver") for the typed term. Filtering runs off the UI thread, where
 * SearchSection.getHints may go to the server.
 */
public class AirportSuggestorAdapter extends ArrayAdapter<String> {

    /**
     * Replaced whole on each published result and never edited; getCount and getItem read it.
     */
    private ArrayList<String> hints = new ArrayList<String>();

    public AirportSuggestorAdapter(Context context, int layout) {
        super(context, layout);
    }

    @Override
    public int getCount() {
        return hints.size();
    }

    @Override
    public String getItem(int position) {
        return hints.get(position);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence term) {
                FilterResults results = new FilterResults();
                // A null term leaves values null and count 0. publishResults then takes its else
                // branch, so that null is never read.
                if (term != null) {
                    ArrayList<String> found = SearchSection.getHints(term.toString());
                    results.values = found;
                    results.count = found.size();
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence term, FilterResults results) {
                // An empty term keeps the old hints and only invalidates the view, dropping
                // whatever getHints returned for it.
                if (term != null && term.length() > 0) {
                    hints = (ArrayList<String>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
