/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.Polyline of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map. Each PolylineOptions holds one, which MapboxMap.addPolyline returns.
 */
public class Polyline extends Annotation {

    final List<LatLng> points = new ArrayList<>();
    int color;
    float width;

    Polyline() {
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }
}
