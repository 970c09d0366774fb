/*
 * Stand-in for the admobadapter library (com.clockbyte.admobadapter), which the registry does not
 * serve. Names the layout a native ad row would use; the stand-in wrapper shows no ads, so it
 * keeps nothing.
 */
package com.clockbyte.admobadapter;

/**
 * The layout of a native ad row.
 */
public class AdLayoutContext {

    /** layoutId would be inflated for each ad row; no ad rows are shown. */
    public AdLayoutContext(int layoutId) {
    }
}
