/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.Marker of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * A marker on the map. Each MarkerOptions holds one, which MapboxMap.addMarker returns.
 */
public class Marker extends Annotation {

    LatLng position;
    Icon icon;
    String title;

    Marker() {
    }

    public LatLng getPosition() {
        return position;
    }

    public Icon getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }
}
