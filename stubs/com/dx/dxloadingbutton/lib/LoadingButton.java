/*
 * Stand-in for the DxLoadingButton library (com.dx.dxloadingbutton.lib), which the registry does
 * not serve. A button (AppCompatButton) with a background painted by a Shader and three states:
 * startLoading() shows an ellipsis in place of the text, loadingSuccessful() a check mark,
 * loadingFailed() the text again. No morphing animations.
 */
package com.dx.dxloadingbutton.lib;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows the progress of the work it started.
 */
public class LoadingButton extends AppCompatButton {

    private static final String LOADING_TEXT = "\u2026";
    private static final String SUCCESS_TEXT = "\u2713";

    /** The button's own text, kept while a state text is shown. */
    @Nullable
    private CharSequence mText;

    public LoadingButton(Context context) {
        super(context);
    }

    public LoadingButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Paints the background with shader (a gradient, for instance). */
    public void setBackgroundShader(Shader shader) {
        PaintDrawable background = new PaintDrawable();
        background.getPaint().setShader(shader);
        setBackground(background);
    }

    /** Shows that the work is running. */
    public void startLoading() {
        showState(LOADING_TEXT);
    }

    /** Shows that the work succeeded. */
    public void loadingSuccessful() {
        showState(SUCCESS_TEXT);
    }

    /** Shows the button as before, ready for another try. */
    public void loadingFailed() {
        if (mText != null) {
            setText(mText);
            mText = null;
        }
    }

    private void showState(CharSequence stateText) {
        if (mText == null) {
            mText = getText();
        }
        setText(stateText);
    }
}
