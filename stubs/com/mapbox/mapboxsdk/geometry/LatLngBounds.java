/*
 * Plain stand-in for com.mapbox.mapboxsdk.geometry.LatLngBounds of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.geometry;

/**
 * The box spanned by the points given to its Builder.
 */
public class LatLngBounds {

    private final double north, south, east, west;

    private LatLngBounds(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }

    /** Where CameraUpdateFactory.newLatLngBounds puts the camera. */
    public LatLng getCenter() {
        return new LatLng((north + south) / 2, (east + west) / 2);
    }

    public static final class Builder {

        private double north = -Double.MAX_VALUE, south = Double.MAX_VALUE;
        private double east = -Double.MAX_VALUE, west = Double.MAX_VALUE;

        public Builder include(LatLng point) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
            return this;
        }

        public LatLngBounds build() {
            return new LatLngBounds(north, south, east, west);
        }
    }
}
