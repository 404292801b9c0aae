package otr.ontrack_parents.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Initialises the image loader and keeps the stack trace of an uncaught exception under
 * PreferenceKeys.EXCEPTION, which MainActivity sends on the next start.
 */
public class OnTrackApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                getSharedPreferences(PreferenceKeys.PREFERENCES_KEY, MODE_PRIVATE).edit()
                        .putString(PreferenceKeys.EXCEPTION, trace.toString()).commit();
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
