package com.fentenex.core.utility;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Random;

/**
 * A text view that reveals its text letter by letter: on show() every letter starts invisible and
 * fades in at its own random moment, all of them within the set duration.
 */
public class SecretTextView extends AppCompatTextView {

    private static final Random RANDOM = new Random();

    private int mDuration = 2500;
    private ValueAnimator mAnimator;

    public SecretTextView(Context context) {
        super(context);
    }

    public SecretTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SecretTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets how long the reveal takes, in milliseconds.
     */
    public void setmDuration(int duration) {
        mDuration = duration;
    }

    /**
     * Reveals the current text from fully hidden, restarting a reveal that is running.
     */
    public void show() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        final SpannableString text = new SpannableString(getText().toString());
        // Each letter starts fading in somewhere in the first half and takes half the duration.
        final AlphaSpan[] spans = new AlphaSpan[text.length()];
        for (int i = 0; i < spans.length; i++) {
            spans[i] = new AlphaSpan(RANDOM.nextFloat() * 0.5f);
            text.setSpan(spans[i], i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                for (AlphaSpan span : spans) {
                    span.mAlpha = Math.max(0f, Math.min(1f, (progress - span.mStart) * 2f));
                }
                invalidate();
            }
        });
        mAnimator.start();
    }

    /**
     * Draws its letter with a share of the text colour's opacity.
     */
    private static class AlphaSpan extends CharacterStyle implements UpdateAppearance {
        private final float mStart;
        private float mAlpha;

        AlphaSpan(float start) {
            mStart = start;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            int color = tp.getColor();
            tp.setColor(Color.argb(Math.round(Color.alpha(color) * mAlpha),
                    Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
