/*
 * Stand-in for InterstitialAd (com.google.android.gms.ads.interstitial) of the Google Mobile Ads
 * SDK 19.7+/20.x; the served play-services-ads 19.0.1 lacks it and newer versions are not
 * resolvable. Ads are a service that is not rebuilt: load() never obtains an ad and reports a
 * load failure through the callback, on the main thread as the SDK does, so no instance ever
 * exists.
 */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen ad.
 */
public abstract class InterstitialAd {

    /**
     * Requests an ad for adUnitId. There is no ad service in this build, so the callback's
     * onAdFailedToLoad is called with an internal-error LoadAdError.
     */
    public static void load(@NonNull Context context, @NonNull String adUnitId,
                            @NonNull AdRequest adRequest, @NonNull final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_INTERNAL_ERROR,
                        "No ad service in this build", AdError.UNDEFINED_DOMAIN));
            }
        });
    }

    public abstract void show(@NonNull Activity activity);

    public abstract void setFullScreenContentCallback(@Nullable FullScreenContentCallback callback);
}
