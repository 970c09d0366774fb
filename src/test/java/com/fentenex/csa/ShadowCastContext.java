package com.fentenex.csa;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cast module of Google Play services, which a phone provides to the app and
 * Robolectric, the app's host here, does not: the shared CastContext finds no cast devices. It keeps
 * the state listeners it is given and offers the media-route button an empty route selector.
 * Registered for every run under Robolectric in robolectric.properties.
 */
@Implements(CastContext.class)
public class ShadowCastContext {

    private static CastContext sharedInstance;

    private final List<CastStateListener> mCastStateListeners = new ArrayList<>();

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) sharedInstance = Shadow.newInstanceOf(CastContext.class);
        return sharedInstance;
    }

    @Implementation
    protected int getCastState() {
        return CastState.NO_DEVICES_AVAILABLE;
    }

    @Implementation
    protected void addCastStateListener(CastStateListener listener) {
        mCastStateListeners.add(listener);
    }

    @Implementation
    protected void removeCastStateListener(CastStateListener listener) {
        mCastStateListeners.remove(listener);
    }

    @Implementation
    protected MediaRouteSelector getMergedSelector() {
        return MediaRouteSelector.EMPTY;
    }
}
