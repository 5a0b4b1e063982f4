/*
 * Keeps ArrayAdapter's own view for the closed spinner and only rewrites the text of each
 * drop-down row from labels at the same position.
 */
package com.melretec.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * The closed spinner shows the count ("2"); each drop-down row shows its label ("2 adults").
 */
public class QuantitySpinnerAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Must have at least as many entries as counts, or building a drop-down row throws.
     */
    private final String[] labels;

    public QuantitySpinnerAdapter(Context context, int layout, String[] counts, String[] labels) {
        super(context, layout, counts);
        this.labels = labels;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // This cast needs the layout's root to be a TextView.
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setText(labels[position]);
        return view;
    }
}
