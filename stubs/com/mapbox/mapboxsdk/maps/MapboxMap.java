/*
 * Plain stand-in for com.mapbox.mapboxsdk.maps.MapboxMap of the Mapbox Android SDK, which can't
 * run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls, plus
 * getMarkers and getPolylines so tests can see what is on the map.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mapbox.mapboxsdk.annotations.Annotation;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of one MapView: keeps the markers, polylines and camera it is given, and tells its
 * click listeners about taps on the view (see MapView.onTouchEvent). Camera moves take effect at
 * once; there is no animation.
 */
public class MapboxMap {

    /** Tap radius around a marker, in dp. */
    private static final float MARKER_HIT_DP = 24;

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;

    MapboxMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions markerOptions) {
        Marker marker = markerOptions.getMarker();
        markers.add(marker);
        return marker;
    }

    public List<Marker> addMarkers(List<MarkerOptions> markerOptionsList) {
        List<Marker> added = new ArrayList<>();
        for (MarkerOptions markerOptions : markerOptionsList)
            added.add(addMarker(markerOptions));
        return added;
    }

    public Polyline addPolyline(PolylineOptions polylineOptions) {
        Polyline polyline = polylineOptions.getPolyline();
        polylines.add(polyline);
        return polyline;
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public void removeAnnotation(Annotation annotation) {
        markers.remove(annotation);
        polylines.remove(annotation);
    }

    public void removeAnnotations() {
        markers.clear();
        polylines.clear();
    }

    /** Markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Polylines now on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        camera = update.getCameraPosition(this);
    }

    public void easeCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        easeCamera(update, durationMs);
        if (callback != null)
            callback.onFinish();
    }

    /**
     * The device's last known location (GPS, then network), or null when there is none. Like the
     * real map, which gives null until location is enabled, it gives null without the location
     * permission instead of throwing.
     */
    public Location getMyLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location;
        } catch (SecurityException e) {
            return null;
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /**
     * A tap dx, dy pixels from the centre of the view: the marker drawn there gets onMarkerClick,
     * otherwise the map gets onMapClick with the point tapped. Plain Web Mercator around the
     * camera target (512 dp world at zoom 0); tilt and bearing are ignored.
     */
    void tap(float dx, float dy, float density) {
        double worldSize = 512 * Math.pow(2, camera.zoom) * density;
        double centerX = mercatorX(camera.target.getLongitude()) * worldSize;
        double centerY = mercatorY(camera.target.getLatitude()) * worldSize;

        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition() == null)
                continue;
            double x = mercatorX(marker.getPosition().getLongitude()) * worldSize - centerX;
            double y = mercatorY(marker.getPosition().getLatitude()) * worldSize - centerY;
            if (Math.hypot(x - dx, y - dy) <= MARKER_HIT_DP * density) {
                if (onMarkerClickListener != null)
                    onMarkerClickListener.onMarkerClick(marker);
                return;
            }
        }

        if (onMapClickListener != null) {
            double x = (centerX + dx) / worldSize;
            double y = (centerY + dy) / worldSize;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
            onMapClickListener.onMapClick(new LatLng(latitude, x * 360 - 180));
        }
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double rad = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
