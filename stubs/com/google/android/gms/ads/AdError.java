/*
 * Stand-in for AdError of the Google Mobile Ads SDK 19.7+/20.x; the served play-services-ads
 * 19.0.1 lacks it and newer versions are not resolvable. Ads are a service that is not rebuilt:
 * this only carries an error code, message and domain to the app's callbacks.
 */
package com.google.android.gms.ads;

import androidx.annotation.NonNull;

/**
 * Why an ad could not be loaded or shown.
 */
public class AdError {

    /** Domain of the errors the Mobile Ads SDK reports itself. */
    public static final String UNDEFINED_DOMAIN = "com.google.android.gms.ads";

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, @NonNull String message, @NonNull String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    @NonNull
    public String getMessage() {
        return mMessage;
    }

    @NonNull
    @Override
    public String toString() {
        return "AdError{code=" + mCode + ", message=" + mMessage + ", domain=" + mDomain + "}";
    }
}
