/*
 * Stand-in for InterstitialAdLoadCallback of the Google Mobile Ads SDK 19.7+/20.x; the served
 * play-services-ads 19.0.1 lacks it. Ads are a service that is not rebuilt: InterstitialAd.load
 * always answers onAdFailedToLoad.
 */
package com.google.android.gms.ads.interstitial;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;

/**
 * The outcome of InterstitialAd.load.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
    }
}
