/*
 * Stand-in for the SmartMaterialSpinner library (com.chivorn.smartmaterialspinner), which the
 * registry does not serve. A plain spinner (AppCompatSpinner) that shows a list of items by their
 * toString() and can be cleared to "nothing selected". No material styling, hint, search or
 * error text.
 */
package com.chivorn.smartmaterialspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

import java.util.List;

/**
 * A spinner over a list of items of type T.
 */
public class SmartMaterialSpinner<T> extends AppCompatSpinner {

    public SmartMaterialSpinner(Context context) {
        super(context);
    }

    public SmartMaterialSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartMaterialSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows items (later changes to the list show after the next setItem). */
    public void setItem(List<T> items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    /**
     * Leaves no item selected: getSelectedItemPosition() then answers INVALID_POSITION and
     * getSelectedItem() null.
     */
    public void clearSelection() {
        setSelection(AdapterView.INVALID_POSITION);
    }
}
