package com.fentenex.core.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard and reports when it opens or closes.
 */
public class KeyboardUtils {

    /**
     * The keyboard counts as open when it covers more than this share of the root view's height.
     */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    public interface OnKeyboardVisibiltyListener {
        void onVisibilityChange(boolean isVisible);
    }

    /**
     * Hides the keyboard from the activity's focused view, or from its window when no view has
     * focus.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and opens the keyboard for it.
     */
    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Calls the listener each time the keyboard opens or closes over the given root view, judged
     * by how much of the view the window still shows after each layout.
     */
    public static void addKeyboardVisibilityListener(final View rootView, final OnKeyboardVisibiltyListener listener) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean mWasVisible;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int height = rootView.getRootView().getHeight();
                boolean isVisible = height > 0 && (height - visible.bottom) > height * KEYBOARD_MIN_SHARE;
                if (isVisible != mWasVisible) {
                    mWasVisible = isVisible;
                    listener.onVisibilityChange(isVisible);
                }
            }
        });
    }
}
