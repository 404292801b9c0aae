/*
 * Waits SPLASHSCREEN_TIMEOUT before leaving. The preferences are created first so that the delayed
 * check can read the stored TOKEN, and the splash closes once the next screen starts.
 */
package otr.ontrack_parents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import otr.ontrack_parents.params.OnTrackNumericConstant;
import otr.ontrack_parents.util.OnTrackAppData;

/**
 * Entry screen. Sets up the preferences, then opens MainActivity when a non-empty session token is
 * stored and LoginActivity otherwise.
 */
public class SplashScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the delayed runnable reads the TOKEN preference.
        OnTrackAppData.getInstance().createPreferences(this);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean loggedIn = !OnTrackAppData.getInstance().getStringPreference("TOKEN").isEmpty();
                startActivity(new Intent().setClass(SplashScreen.this, loggedIn ? MainActivity.class : LoginActivity.class));
                // Finishing removes the splash, so going back from the next screen does not return
                // here.
                finish();
            }
        }, OnTrackNumericConstant.SPLASHSCREEN_TIMEOUT);
    }
}
