/*
 * Stand-in for ExoPlayerFactory, which ExoPlayer removed in 2.12 (the served version is 2.14.2).
 * It hands on to the served SimpleExoPlayer.Builder; nothing else of the old factory is kept.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Builds SimpleExoPlayer instances the way the app's older calls expect.
 */
public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** A player with the default renderers and track selector. */
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer.Builder(context).build();
    }

    /** A player that selects its tracks with trackSelector. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
