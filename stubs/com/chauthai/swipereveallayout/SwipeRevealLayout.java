/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which the registry
 * does not serve. A row of two children: the first (the actions) lies behind at the right end,
 * the second (the main row) covers the whole width. Dragging the main row to the left, or
 * open(), slides it aside to reveal the actions; close() slides it back. setLockDrag(true) turns
 * dragging off. Only this one layout (actions on the right); no other drag edges or modes.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

/**
 * A row whose main view slides aside to reveal the view behind it.
 */
public class SwipeRevealLayout extends FrameLayout {

    /** Told when the row ends up open or closed; used by ViewBinderHelper. */
    interface StateListener {
        void onStateChanged(SwipeRevealLayout layout, boolean opened);
    }

    private final int mTouchSlop;
    private boolean mOpened;
    private boolean mLockDrag;
    private boolean mDragging;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    @Nullable
    private StateListener mStateListener;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setStateListener(@Nullable StateListener listener) {
        mStateListener = listener;
    }

    /** With true, the row can no longer be dragged; open and close still work. */
    public void setLockDrag(boolean lock) {
        mLockDrag = lock;
    }

    public boolean isOpened() {
        return mOpened;
    }

    /** Slides the main view aside to show the actions. */
    public void open(boolean animation) {
        setOpened(true, animation);
    }

    /** Slides the main view back over the actions. */
    public void close(boolean animation) {
        setOpened(false, animation);
    }

    private void setOpened(boolean opened, boolean animation) {
        View main = getMainView();
        if (main != null) {
            float target = opened ? -getRevealWidth() : 0f;
            main.animate().cancel();
            if (animation) {
                main.animate().translationX(target).start();
            } else {
                main.setTranslationX(target);
            }
        }
        if (mOpened != opened) {
            mOpened = opened;
            if (mStateListener != null) {
                mStateListener.onStateChanged(this, opened);
            }
        }
    }

    @Nullable
    private View getMainView() {
        return getChildCount() >= 2 ? getChildAt(1) : null;
    }

    private int getRevealWidth() {
        return getChildCount() >= 2 ? getChildAt(0).getWidth() : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) {
            return;
        }
        // The actions sit at the right end, behind the main view.
        View actions = getChildAt(0);
        int width = right - left;
        actions.layout(width - getPaddingRight() - actions.getMeasuredWidth(), actions.getTop(),
                width - getPaddingRight(), actions.getBottom());
        getMainView().setTranslationX(mOpened ? -getRevealWidth() : 0f);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mLockDrag || getMainView() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartTranslation = getMainView().getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLockDrag || getMainView() == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartTranslation = getMainView().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                float translation = mStartTranslation + event.getX() - mDownX;
                getMainView().setTranslationX(Math.max(-getRevealWidth(), Math.min(0f, translation)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                // Past half of the actions' width the row snaps open, else closed.
                setOpened(getMainView().getTranslationX() < -getRevealWidth() / 2f, true);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
