/*
 * Stand-in for FullScreenContentCallback of the Google Mobile Ads SDK 19.7+/20.x; the served
 * play-services-ads 19.0.1 lacks it. The events of a full-screen ad; the stand-in ads never show
 * one, so nothing calls it.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Told when a full-screen ad is shown, dismissed or fails to show.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
    }
}
