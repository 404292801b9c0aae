/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.IconFactory of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Makes marker icons from drawables. One instance is shared.
 */
public class IconFactory {

    private static IconFactory instance;

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null)
            instance = new IconFactory();
        return instance;
    }

    public Icon fromDrawable(Drawable drawable) {
        return new Icon(drawable);
    }
}
