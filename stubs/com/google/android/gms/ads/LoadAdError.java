/*
 * Stand-in for LoadAdError of the Google Mobile Ads SDK 19.7+/20.x; the served play-services-ads
 * 19.0.1 lacks it. Ads are a service that is not rebuilt: this is the error that the stand-in
 * loaders (InterstitialAd.load, the admobadapter wrapper) report.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Why an ad request failed.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, @NonNull String message, @NonNull String domain) {
        super(code, message, domain);
    }
}
