/*
 * Plain stand-in for com.mapbox.mapboxsdk.camera.CameraUpdateFactory of the Mapbox Android SDK,
 * which can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app
 * calls.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Camera moves. Values missing from the given position keep the map's current ones.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap mapboxMap) {
                CameraPosition current = mapboxMap.getCameraPosition();
                return new CameraPosition(
                        position.target != null ? position.target : current.target,
                        Double.isNaN(position.zoom) ? current.zoom : position.zoom,
                        Double.isNaN(position.tilt) ? current.tilt : position.tilt,
                        Double.isNaN(position.bearing) ? current.bearing : position.bearing);
            }
        };
    }

    /** The camera goes to the centre of the bounds; zoom, tilt and bearing stay. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng center = bounds.getCenter();
        return newCameraPosition(new CameraPosition.Builder().target(center).build());
    }
}
