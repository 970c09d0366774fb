/*
 * Stand-in for the SpannedGridLayoutManager library (com.arasthel.spannedgridlayoutmanager),
 * which the registry does not serve. How many grid cells an item covers across and down.
 */
package com.arasthel.spannedgridlayoutmanager;

/**
 * An item's size in cells: width across the spans, height in rows.
 */
public class SpanSize {

    private final int mWidth;
    private final int mHeight;

    public SpanSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
