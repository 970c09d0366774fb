/*
 * Stand-in for the admobadapter library (com.clockbyte.admobadapter), which the registry does not
 * serve. Holds the layout a native ad row would use; the stand-in wrapper shows no ads, so the
 * layout is never inflated.
 */
package com.clockbyte.admobadapter;

/**
 * The layout of a native ad row.
 */
public class AdLayoutContext {

    private final int mLayoutId;

    public AdLayoutContext(int layoutId) {
        mLayoutId = layoutId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }
}
