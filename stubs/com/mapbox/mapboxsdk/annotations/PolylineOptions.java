/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.PolylineOptions of the Mapbox Android SDK,
 * which can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app
 * calls.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Builds a line. getPolyline gives the same Polyline that MapboxMap.addPolyline puts on the map.
 */
public class PolylineOptions {

    private final Polyline polyline = new Polyline();

    public PolylineOptions add(LatLng point) {
        polyline.points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        polyline.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        polyline.width = width;
        return this;
    }

    public Polyline getPolyline() {
        return polyline;
    }
}
