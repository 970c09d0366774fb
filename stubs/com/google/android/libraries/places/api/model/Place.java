/*
 * Stand-in for the Places SDK's Place (com.google.android.libraries.places.api.model), reached
 * only through PingPlacePicker. The served places 6.x no longer has getName/getLatLng/getAddress
 * and pulls in Compose, so it is not used. This is a plain holder of a place's name, coordinates
 * and address; no Places service is queried.
 */
package com.google.android.libraries.places.api.model;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A picked place.
 */
public class Place {

    @Nullable
    private final String mName;
    @Nullable
    private final LatLng mLatLng;
    @Nullable
    private final String mAddress;

    public Place(@Nullable String name, @Nullable LatLng latLng, @Nullable String address) {
        mName = name;
        mLatLng = latLng;
        mAddress = address;
    }

    @Nullable
    public String getName() {
        return mName;
    }

    @Nullable
    public LatLng getLatLng() {
        return mLatLng;
    }

    @Nullable
    public String getAddress() {
        return mAddress;
    }
}
