/*
 * Stand-in for ExoPlayer's cast extension (com.google.android.exoplayer2.ext.cast), which the
 * registry does not serve. Casting needs a device: see CastPlayer.
 */
package com.google.android.exoplayer2.ext.cast;

/**
 * Told when a cast session becomes available or goes away.
 */
public interface SessionAvailabilityListener {

    void onCastSessionAvailable();

    void onCastSessionUnavailable();
}
