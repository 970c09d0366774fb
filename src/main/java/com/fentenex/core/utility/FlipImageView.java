package com.fentenex.core.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button that turns over around its vertical axis when tapped. Half-way through the turn
 * it swaps its image for the flipped image, and back on the next tap. Without a flipped image it
 * turns over showing the same image.
 */
public class FlipImageView extends AppCompatImageView implements View.OnClickListener {

    private static final int HALF_FLIP_MS = 150;

    public interface OnFlipListener {
        void onClick(FlipImageView view);

        void onFlipStart(FlipImageView view);

        void onFlipEnd(FlipImageView view);
    }

    private OnFlipListener mListener;
    private Drawable mDrawable;
    private Drawable mFlippedDrawable;
    private boolean mIsFlipped;

    public FlipImageView(Context context) {
        super(context);
        init();
    }

    public FlipImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FlipImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDrawable = getDrawable();
        setOnClickListener(this);
    }

    public void setOnFlipListener(OnFlipListener listener) {
        mListener = listener;
    }

    /**
     * Sets the image shown on the other side. The view turns back to its front side.
     */
    public void setFlippedDrawable(Drawable flippedDrawable) {
        mFlippedDrawable = flippedDrawable;
        if (mIsFlipped) {
            mIsFlipped = false;
            setImageDrawable(mDrawable);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onClick(this);
        }
        flip();
    }

    private void flip() {
        if (!mIsFlipped && getDrawable() != mFlippedDrawable) {
            mDrawable = getDrawable();
        }
        mIsFlipped = !mIsFlipped;
        if (mListener != null) {
            mListener.onFlipStart(this);
        }
        animate().cancel();
        setRotationY(0f);
        animate().rotationY(90f).setDuration(HALF_FLIP_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                setImageDrawable(mIsFlipped && mFlippedDrawable != null ? mFlippedDrawable : mDrawable);
                setRotationY(-90f);
                animate().rotationY(0f).setDuration(HALF_FLIP_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onFlipEnd(FlipImageView.this);
                        }
                    }
                }).start();
            }
        }).start();
    }
}
