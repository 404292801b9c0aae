/*
 * Plain stand-in for com.mapbox.mapboxsdk.maps.OnMapReadyCallback of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.maps;

/**
 * Told by MapView.getMapAsync, on the main thread, when the map can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
