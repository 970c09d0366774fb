package com.fentenex.csa.managers;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.appopen.AppOpenAdPresentationCallback;
import com.google.android.gms.ads.appopen.AppOpenAdView;
import com.fentenex.core.managers.PreferenceManager;

/**
 * Shows an app-open ad each time the app comes to the foreground. ProcessLifecycleOwner reports
 * the app's ON_START to onStart (through AppOpenManager_LifecycleAdapter); the activity callbacks
 * keep the activity the ad is shown over. An ad is loaded ahead and shown at the next start, and
 * none is loaded or shown while the user is ads-free or the server turned app-open ads off.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private static final String TAG = AppOpenManager.class.getSimpleName();

    private static final String AD_UNIT_ID = "YOUR_ADMOB_APP_OPEN_AD_UNIT_ID";

    private final Application mApplication;
    private final PreferenceManager mPreferenceManager;

    private AppOpenAd mAppOpenAd;
    private Activity mCurrentActivity;
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;
    private Activity mAdActivity;

    public AppOpenManager(Application application) {
        mApplication = application;
        mPreferenceManager = PreferenceManager.getInstance(application);
        mApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * The app came to the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
    }

    /**
     * The same flags that gate the interstitials: the purchased ads-free state and the server's
     * switch for this ad.
     */
    private boolean isAdAllowed() {
        return !GeneralManager.IS_ADSFREE && !mPreferenceManager.getBoolean("is_adsfree", false)
                && mPreferenceManager.getBoolean("open_ad_enabled", true);
    }

    private void fetchAd() {
        if (mAppOpenAd != null || isLoadingAd || !isAdAllowed()) return;
        isLoadingAd = true;
        AppOpenAd.load(mApplication, AD_UNIT_ID, new AdRequest.Builder().build(),
                AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd appOpenAd) {
                        isLoadingAd = false;
                        mAppOpenAd = appOpenAd;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(int errorCode) {
                        isLoadingAd = false;
                        Log.e(TAG, "onAppOpenAdFailedToLoad " + errorCode);
                    }
                });
    }

    private void showAdIfAvailable() {
        if (!isAdAllowed() || isShowingAd) return;
        if (mAppOpenAd == null || mCurrentActivity == null) {
            fetchAd();
            return;
        }
        // The ad covers the current screen until the user closes it; a new one is then loaded.
        final ViewGroup content = mCurrentActivity.findViewById(android.R.id.content);
        final AppOpenAdView adView = new AppOpenAdView(mCurrentActivity);
        adView.setAppOpenAdPresentationCallback(new AppOpenAdPresentationCallback() {
            @Override
            public void onAppOpenAdClosed() {
                content.removeView(adView);
                isShowingAd = false;
                mAdActivity = null;
                fetchAd();
            }
        });
        adView.setAppOpenAd(mAppOpenAd);
        mAppOpenAd = null;
        isShowingAd = true;
        mAdActivity = mCurrentActivity;
        content.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mCurrentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (mCurrentActivity == activity) {
            mCurrentActivity = null;
        }
        if (mAdActivity == activity) {
            mAdActivity = null;
            isShowingAd = false;
        }
    }
}
