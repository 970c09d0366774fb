/*
 * Stand-in for the TopSnackbar library (com.androidadvance.topsnackbar), which the registry does
 * not serve. A message bar shown at the top of a parent view: make() builds it, show() adds it
 * at the top of the nearest FrameLayout (the given view itself when it is one) and removes it
 * again after the duration in ms; dismiss() removes it at once. No animation, no swipe to
 * dismiss, no action button.
 */
package com.androidadvance.topsnackbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A bar with a message, shown at the top of a view for a while.
 */
public final class TSnackbar {

    private final ViewGroup mParent;
    private final SnackbarLayout mView;
    private final int mDuration;

    private final Runnable mDismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private TSnackbar(ViewGroup parent, CharSequence text, int duration) {
        mParent = parent;
        mDuration = duration;
        mView = new SnackbarLayout(parent.getContext());
        mView.getMessageView().setText(text);
    }

    /**
     * Builds a bar showing text at the top of view's nearest FrameLayout, to stay duration ms
     * once shown; a duration of 0 or less keeps it until dismissed.
     */
    @NonNull
    public static TSnackbar make(@NonNull View view, @NonNull CharSequence text, int duration) {
        return new TSnackbar(findParent(view), text, duration);
    }

    /** The frame to show in: view or its nearest FrameLayout ancestor, else the view's root. */
    private static ViewGroup findParent(View view) {
        View current = view;
        while (!(current instanceof FrameLayout) && current.getParent() instanceof View) {
            current = (View) current.getParent();
        }
        return (ViewGroup) current;
    }

    /** The bar's layout, to restyle it or add views to it. */
    @NonNull
    public View getView() {
        return mView;
    }

    /** Adds the bar at the top of its parent and schedules its removal. */
    public void show() {
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
            mParent.addView(mView, params);
        }
        mView.removeCallbacks(mDismissRunnable);
        if (mDuration > 0) {
            mView.postDelayed(mDismissRunnable, mDuration);
        }
    }

    /** Removes the bar. */
    public void dismiss() {
        mView.removeCallbacks(mDismissRunnable);
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
    }

    /**
     * The bar: a horizontal row holding the message view (id R.id.snackbar_text).
     */
    public static class SnackbarLayout extends LinearLayout {

        private final TextView mMessageView;

        public SnackbarLayout(Context context) {
            this(context, null);
        }

        public SnackbarLayout(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            setOrientation(HORIZONTAL);
            mMessageView = new TextView(context);
            mMessageView.setId(com.google.android.material.R.id.snackbar_text);
            addView(mMessageView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        TextView getMessageView() {
            return mMessageView;
        }
    }
}
