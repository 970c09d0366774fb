package com.fentenex.core.utility;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given size in dp after every item of a list but the last, below it in a
 * vertical list (orientation 1) and beside it in a horizontal one (orientation 0). The list's
 * background shows in the gap.
 */
public class ItemDecorationDivider extends RecyclerView.ItemDecoration {

    private final int mOrientation;
    private final int mSize;
    private int mSkipPosition = RecyclerView.NO_POSITION;

    public ItemDecorationDivider(Context context, int orientation, int sizeDp) {
        mOrientation = orientation;
        mSize = Math.round(sizeDp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Leaves out the gap after the item at this adapter position, for example a header.
     */
    public ItemDecorationDivider setSkipDividerPosition(int position) {
        mSkipPosition = position;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION || position == mSkipPosition || position == state.getItemCount() - 1) {
            outRect.set(0, 0, 0, 0);
        } else if (mOrientation == RecyclerView.HORIZONTAL) {
            outRect.set(0, 0, mSize, 0);
        } else {
            outRect.set(0, 0, 0, mSize);
        }
    }
}
