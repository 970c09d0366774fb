/*
 * A swipe-to-refresh layout whose spinner cycles between the primary color and white over a
 * secondary-colored background. Both constructors apply the same styling, so instances created in
 * code and inflated from XML look alike.
 */
package com.fentenex.csa.utility;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentenex.csa.R;

public class FentenexSwipeRefreshLayout extends SwipeRefreshLayout {
    public FentenexSwipeRefreshLayout(Context context) {
        super(context);

        setColorSchemeResources(R.color.primary, R.color.white);
        setProgressBackgroundColorSchemeResource(R.color.secondary);
    }

    public FentenexSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        setColorSchemeResources(R.color.primary, R.color.white);
        setProgressBackgroundColorSchemeResource(R.color.secondary);
    }
}
