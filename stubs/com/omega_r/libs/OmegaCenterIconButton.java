/*
 * Stand-in for the OmegaCenterIconButton library (com.omega_r.libs), which the registry does not
 * serve. A button (AppCompatButton) whose left compound drawable is drawn next to the text, the
 * two centred together, instead of at the button's left edge. No other drawable positions.
 */
package com.omega_r.libs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;

/**
 * A button with its icon centred together with its text.
 */
public class OmegaCenterIconButton extends AppCompatButton {

    public OmegaCenterIconButton(Context context) {
        super(context);
    }

    public OmegaCenterIconButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public OmegaCenterIconButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Pads both sides equally so that icon, gap and text fill the middle of the button.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Drawable icon = getCompoundDrawables()[0];
        if (icon == null) {
            return;
        }
        float textWidth = getPaint().measureText(getText().toString());
        int contentWidth = (int) Math.ceil(textWidth) + icon.getIntrinsicWidth() + getCompoundDrawablePadding();
        int padding = Math.max(0, (right - left - contentWidth) / 2);
        if (padding != getPaddingLeft() || padding != getPaddingRight()) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        }
    }
}
