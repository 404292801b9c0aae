/*
 * Plain stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (Google Play services GCM),
 * which can't run here: play-services-gcm isn't served. Only the members the app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Gives a registration id: a random UUID, the same for every register call on the instance.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String registrationId = UUID.randomUUID().toString();

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        return registrationId;
    }
}
