/*
 * Plain stand-in for com.mapbox.mapboxsdk.annotations.Annotation of the Mapbox Android SDK, which
 * can't run here (Mapbox's MapView needs a native GL renderer). Only the members the app calls.
 */
package com.mapbox.mapboxsdk.annotations;

/**
 * Something drawn on the map: a Marker or a Polyline.
 */
public abstract class Annotation {
}
