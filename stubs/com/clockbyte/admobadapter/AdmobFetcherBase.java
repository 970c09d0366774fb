/*
 * Stand-in for the admobadapter library (com.clockbyte.admobadapter), which the registry does not
 * serve. Only the AdmobListener interface the app implements; no ads are fetched.
 */
package com.clockbyte.admobadapter;

import com.google.android.gms.ads.LoadAdError;

/**
 * Home of the listener for ad fetch events.
 */
public abstract class AdmobFetcherBase {

    /**
     * Ad fetch events of an AdmobRecyclerAdapterWrapper.
     */
    public interface AdmobListener {

        void onAdLoaded(int position);

        void onAdFailed(int errorCode, LoadAdError adError, Object adRequest);

        void onAdImpression(int position);

        void onAdsCountChanged();
    }
}
