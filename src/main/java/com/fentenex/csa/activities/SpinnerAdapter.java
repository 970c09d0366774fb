/*
 * ArrayAdapter for Spinners whose closed view uses ArrayAdapter's default rendering. Its drop-down
 * rows are inflated from a dedicated layout, with their text filled from each item's toString. It
 * keeps its own list reference for those rows. The four constructors accept an array or a List,
 * with or without a text view id. Each of them casts the Context to Activity to get its layout
 * inflater, so the adapter must be built with an Activity.
 */
package com.fentenex.csa.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentenex.csa.R;

import java.util.Arrays;
import java.util.List;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {
    private static final String TAG = "SpinnerAdapter";

    LayoutInflater inflater;
    /**
     * In the array constructors this is a separate Arrays.asList wrapper from the one given to
     * super, but both are backed by the same array, so they see the same elements.
     */
    List<T> list;

    /**
     * A textViewResourceId of 0 makes ArrayAdapter treat the whole resource view as the TextView.
     */
    public SpinnerAdapter(Context context, int resource, T[] objects) {
        super(context, resource, 0, Arrays.asList(objects));
        inflater = ((Activity)context).getLayoutInflater();
        list = Arrays.asList(objects);
    }

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, T[] objects) {
        super(context, resource, textViewResourceId, Arrays.asList(objects));
        inflater = ((Activity)context).getLayoutInflater();
        list = Arrays.asList(objects);
    }

    public SpinnerAdapter(Context context, int resource, List<T> list) {
        super(context, resource, 0, list);
        inflater = ((Activity)context).getLayoutInflater();
        this.list = list;
    }

    public SpinnerAdapter(Context context, int resource, int textViewResourceId, List<T> list) {
        super(context, resource, textViewResourceId, list);
        inflater = ((Activity)context).getLayoutInflater();
        this.list = list;
    }

    //Used for getting views in Spinner itself.
    @Override
    public TextView getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the view built by ArrayAdapter to be a TextView.
        return (TextView)super.getView(position,convertView,parent);
    }

    //Used for getting views in the drop down
    @Override
    public TextView getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView tv;

        // A recycled row is reused; item_spinner26_dropdown is inflated only when none is passed
        // in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_spinner26_dropdown, parent, false);
        }

        // A position past the end of the list, or a null list, falls back to ArrayAdapter's
        // closed-spinner view instead of the drop-down layout.
        if(list != null && list.size() > position) {
            tv = (TextView) convertView.findViewById(R.id.spinner_dropdown_text);
            tv.setText(this.list.get(position).toString());

            return tv;
        }
        else
        {
            return (TextView)super.getView(position,convertView,parent);
        }
    }

}
