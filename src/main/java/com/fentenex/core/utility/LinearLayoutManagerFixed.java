package com.fentenex.core.utility;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager for lists whose adapters change their data without a matching notify
 * call. RecyclerView then throws "Inconsistency detected" from a layout pass; here that pass is
 * dropped and logged, and the next one lays out the current data.
 */
public class LinearLayoutManagerFixed extends LinearLayoutManager {

    private static final String TAG = LinearLayoutManagerFixed.class.getSimpleName();

    public LinearLayoutManagerFixed(Context context) {
        super(context);
    }

    public LinearLayoutManagerFixed(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "Layout pass dropped: " + e.getMessage());
        }
    }

    /**
     * Predictive animations replay the old positions, which an unnotified change has made wrong.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
