/*
 * Plain stand-in for com.mapbox.mapboxsdk.maps.MapView of the Mapbox Android SDK, which can't run
 * here: the real MapView needs a native GL renderer (libmapbox-gl.so) that cannot load on the JVM.
 * Only the members the app calls.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain view standing for the map (it draws nothing). It owns one MapboxMap, handed out by
 * getMapAsync on the main thread; a tap on the view goes to that map's click listeners.
 * The style and lifecycle calls are no-ops.
 */
public class MapView extends View {

    private final MapboxMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new MapboxMap(context);
    }

    public void setStyleUrl(String styleUrl) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            map.tap(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f,
                    getResources().getDisplayMetrics().density);
            performClick();
        }
        return true;
    }
}
