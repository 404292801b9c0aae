/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.Icon of the Mapbox Android SDK, which can't
 * run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

/**
 * A marker image, made by IconFactory.
 */
public class Icon {

    private final Drawable drawable;

    Icon(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }
}
