package com.fentenex.core.utility;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * A lighter zoom than ZoomOutPageTransformer, for card pages: the pages shrink to 90% as they
 * leave the centre and stay fully opaque.
 */
public class ZoomOutPageTransformer2 implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(@NonNull View page, float position) {
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1f);
    }
}
