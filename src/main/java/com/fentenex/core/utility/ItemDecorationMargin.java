package com.fentenex.core.utility;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts a margin, in pixels, before every item of a list but the first: on its left and on its
 * top. A negative margin makes the items overlap, as stacked profile pictures do.
 */
public class ItemDecorationMargin extends RecyclerView.ItemDecoration {

    private final int mLeft;
    private final int mTop;

    public ItemDecorationMargin(int left, int top) {
        mLeft = left;
        mTop = top;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.set(mLeft, mTop, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
