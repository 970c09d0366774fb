/*
 * Stand-in for the Mp4Composer library (com.daasuu.mp4compose), which the registry does not
 * serve. How a video is fitted into a new size; the stand-in composer does not re-encode, so it
 * keeps the value only.
 */
package com.daasuu.mp4compose;

/**
 * Fitting of the source picture into the output size.
 */
public enum FillMode {
    /** The whole picture is shown, scaled to fit, with bars where the aspect ratios differ. */
    PRESERVE_ASPECT_FIT
}
