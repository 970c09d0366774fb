/*
 * Stand-in for the PingPlacePicker library (com.rtchagas.pingplacepicker), which the registry does
 * not serve. The real picker is a map screen backed by the Google Maps and Places services, which
 * are not rebuilt: IntentBuilder.build reports the services as missing (the app catches that and
 * opens nothing). getPlace reads a place from a result Intent's extras (EXTRA_* below), and
 * returns null when the Intent holds none.
 */
package com.rtchagas.pingplacepicker;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

/**
 * Builds the place picker Intent and reads its result.
 */
public final class PingPlacePicker {

    public static final String EXTRA_NAME = "com.rtchagas.pingplacepicker.NAME";
    public static final String EXTRA_LATITUDE = "com.rtchagas.pingplacepicker.LATITUDE";
    public static final String EXTRA_LONGITUDE = "com.rtchagas.pingplacepicker.LONGITUDE";
    public static final String EXTRA_ADDRESS = "com.rtchagas.pingplacepicker.ADDRESS";

    private PingPlacePicker() {
    }

    /**
     * The place in a picker result, or null when data carries no coordinates.
     */
    @Nullable
    public static Place getPlace(@Nullable Intent data) {
        if (data == null || !data.hasExtra(EXTRA_LATITUDE) || !data.hasExtra(EXTRA_LONGITUDE)) {
            return null;
        }
        return new Place(data.getStringExtra(EXTRA_NAME),
                new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0), data.getDoubleExtra(EXTRA_LONGITUDE, 0)),
                data.getStringExtra(EXTRA_ADDRESS));
    }

    /**
     * Builds the picker Intent. The API keys would go to the Maps and Places services, which this
     * build does not have, so they are not kept.
     */
    public static class IntentBuilder {

        public IntentBuilder setAndroidApiKey(String androidApiKey) {
            return this;
        }

        public IntentBuilder setMapsApiKey(String mapsApiKey) {
            return this;
        }

        /**
         * Would return the Intent of the map picker screen; the Maps and Places services behind
         * it are not part of this build, so it throws.
         */
        public Intent build(Activity activity) throws GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
    }
}
