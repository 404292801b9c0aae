/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.MarkerOptions of the Mapbox Android SDK,
 * which can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app
 * calls.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Builds a marker. getMarker gives the same Marker that MapboxMap.addMarker puts on the map, so
 * it can be removed later through these options.
 */
public class MarkerOptions {

    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) {
        marker.position = position;
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        marker.icon = icon;
        return this;
    }

    public MarkerOptions title(String title) {
        marker.title = title;
        return this;
    }

    public Marker getMarker() {
        return marker;
    }
}
