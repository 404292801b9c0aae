/*
 * Plain stand-in for com.mapbox.mapboxsdk.camera.CameraUpdate of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * A camera move, made by CameraUpdateFactory: gives the position the map's camera ends at.
 */
public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap mapboxMap);
}
