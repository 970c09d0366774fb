/*
 * Stand-in for GooglePlayServicesAdRenderer of MoPub's AdMob adapter. The served adapter
 * (com.mopub.mediation:admob 17.2.1.0) has a class of this name, but only with a MediaViewBinder
 * constructor; this stand-in replaces it (the served artifact is to be left out of the build).
 * Ads are a service that is not rebuilt, and without the adapter no Google native ad ever
 * arrives: the renderer supports no ad, so MoPub never asks it to render; a view it is asked to
 * create is the binder's layout, left empty.
 */
package com.mopub.nativeads;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * MoPub renderer for Google native ads, laid out with a GooglePlayServicesViewBinder.
 */
public class GooglePlayServicesAdRenderer implements MoPubAdRenderer<BaseNativeAd> {

    private final GooglePlayServicesViewBinder mViewBinder;

    public GooglePlayServicesAdRenderer(GooglePlayServicesViewBinder viewBinder) {
        mViewBinder = viewBinder;
    }

    @NonNull
    @Override
    public View createAdView(@NonNull Context context, @Nullable ViewGroup parent) {
        return LayoutInflater.from(context).inflate(mViewBinder.layoutId, parent, false);
    }

    /** There is no Google ad content to fill in. */
    @Override
    public void renderAdView(@NonNull View view, @NonNull BaseNativeAd ad) {
    }

    /** No Google native ad exists in this build. */
    @Override
    public boolean supports(@NonNull BaseNativeAd nativeAd) {
        return false;
    }
}
