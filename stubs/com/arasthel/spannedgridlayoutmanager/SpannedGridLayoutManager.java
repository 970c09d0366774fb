/*
 * Stand-in for the SpannedGridLayoutManager library (com.arasthel.spannedgridlayoutmanager), which
 * the registry does not serve. A vertical RecyclerView layout manager on a grid of square cells,
 * spans cells across: each item covers the cells its SpanSize gives and takes the first free
 * place, scanning rows from the top and cells from the left. It lays out and recycles only the
 * rows on screen and scrolls vertically. No horizontal orientation, no item animations, no saved
 * scroll position.
 */
package com.arasthel.spannedgridlayoutmanager;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Lays items out on a grid of square cells with per-item span sizes.
 */
public class SpannedGridLayoutManager extends RecyclerView.LayoutManager {

    /** Scroll direction of the grid. */
    public enum Orientation {
        VERTICAL
    }

    /**
     * Gives the SpanSize of the item at an adapter position.
     */
    public static class SpanSizeLookup {

        private final Function1<Integer, SpanSize> mLookup;

        public SpanSizeLookup(Function1<Integer, SpanSize> lookup) {
            mLookup = lookup;
        }

        SpanSize getSpanSize(int position) {
            return mLookup.invoke(position);
        }
    }

    private final int mSpans;
    private SpanSizeLookup mSpanSizeLookup;
    /** Each item's place, in cells: columns left..right, rows top..bottom (exclusive ends). */
    private final List<Rect> mItemCells = new ArrayList<>();
    private int mCellSize;
    private int mContentHeight;
    private int mScrollOffset;
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;

    public SpannedGridLayoutManager(Orientation orientation, int spans) {
        mSpans = Math.max(1, spans);
    }

    /** Sets the sizes of the items; without a lookup every item is one cell. */
    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            mItemCells.clear();
            mContentHeight = 0;
            mScrollOffset = 0;
            return;
        }
        placeItems(state.getItemCount());
        if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
            int position = Math.min(mPendingScrollPosition, mItemCells.size() - 1);
            mScrollOffset = mItemCells.get(position).top * mCellSize;
            mPendingScrollPosition = RecyclerView.NO_POSITION;
        }
        mScrollOffset = Math.max(0, Math.min(mScrollOffset, maxScrollOffset()));
        fill(recycler);
    }

    /** Finds each item's cells: the first free place, top row first, leftmost cell first. */
    private void placeItems(int itemCount) {
        mItemCells.clear();
        mCellSize = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()) / mSpans;
        List<boolean[]> taken = new ArrayList<>();
        int firstOpenRow = 0;
        for (int position = 0; position < itemCount; position++) {
            SpanSize size = mSpanSizeLookup != null ? mSpanSizeLookup.getSpanSize(position) : null;
            int width = size != null ? Math.min(Math.max(1, size.getWidth()), mSpans) : 1;
            int height = size != null ? Math.max(1, size.getHeight()) : 1;
            Rect cells = null;
            for (int row = firstOpenRow; cells == null; row++) {
                for (int col = 0; col + width <= mSpans && cells == null; col++) {
                    if (isFree(taken, row, col, width, height)) {
                        cells = new Rect(col, row, col + width, row + height);
                    }
                }
            }
            for (int row = cells.top; row < cells.bottom; row++) {
                while (taken.size() <= row) {
                    taken.add(new boolean[mSpans]);
                }
                for (int col = cells.left; col < cells.right; col++) {
                    taken.get(row)[col] = true;
                }
            }
            mItemCells.add(cells);
            while (firstOpenRow < taken.size() && isFull(taken.get(firstOpenRow))) {
                firstOpenRow++;
            }
        }
        mContentHeight = taken.size() * mCellSize;
    }

    private static boolean isFree(List<boolean[]> taken, int row, int col, int width, int height) {
        for (int r = row; r < row + height && r < taken.size(); r++) {
            for (int c = col; c < col + width; c++) {
                if (taken.get(r)[c]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isFull(boolean[] row) {
        for (boolean cell : row) {
            if (!cell) {
                return false;
            }
        }
        return true;
    }

    /** Lays out the items that overlap the visible area and recycles the rest. */
    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int visibleTop = mScrollOffset;
        int visibleBottom = mScrollOffset + verticalSpace();
        Rect insets = new Rect();
        for (int position = 0; position < mItemCells.size(); position++) {
            Rect cells = mItemCells.get(position);
            int top = cells.top * mCellSize;
            int bottom = cells.bottom * mCellSize;
            if (bottom <= visibleTop || top >= visibleBottom) {
                continue;
            }
            View view = recycler.getViewForPosition(position);
            addView(view);
            calculateItemDecorationsForChild(view, insets);
            int width = cells.width() * mCellSize;
            int height = cells.height() * mCellSize;
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, width - insets.left - insets.right), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, height - insets.top - insets.bottom), View.MeasureSpec.EXACTLY));
            int left = getPaddingLeft() + cells.left * mCellSize;
            int y = getPaddingTop() + top - mScrollOffset;
            layoutDecorated(view, left, y, left + width, y + height);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0) {
            return 0;
        }
        int offset = Math.max(0, Math.min(mScrollOffset + dy, maxScrollOffset()));
        int consumed = offset - mScrollOffset;
        mScrollOffset = offset;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    /** The smallest adapter position on screen, or NO_POSITION when nothing is laid out. */
    public int getFirstVisiblePosition() {
        int first = RecyclerView.NO_POSITION;
        for (int i = 0; i < getChildCount(); i++) {
            int position = getPosition(getChildAt(i));
            if (first == RecyclerView.NO_POSITION || position < first) {
                first = position;
            }
        }
        return first;
    }

    // Scroll extent, so that the scroll bar and canScrollVertically (pull to refresh) work.

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return mScrollOffset;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return mContentHeight;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return verticalSpace();
    }

    private int verticalSpace() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private int maxScrollOffset() {
        return Math.max(0, mContentHeight - verticalSpace());
    }
}
