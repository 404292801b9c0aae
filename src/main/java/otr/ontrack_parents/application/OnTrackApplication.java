/*
 * Runs once per process, before any screen. It sets up the shared image loader with a downloader
 * that passes every network image URI through OnTrackImageUtils.serverUrl. It then replaces the
 * default uncaught-exception handler with one that first saves the stack trace to private
 * preferences and then hands the crash on.
 */
package otr.ontrack_parents.application;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import otr.ontrack_parents.util.OnTrackImageUtils;

/**
 * Initialises the image loader (its downloads follow the ontrack.url setting, as
 * OnTrackImageUtils.serverUrl maps them) and keeps the stack trace of an uncaught exception under
 * PreferenceKeys.EXCEPTION, which MainActivity sends on the next start.
 */
public class OnTrackApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BaseImageDownloader(this) {
                    @Override
                    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
                        // Only the URI of the network fetch is rewritten. The loader is still
                        // called with the URI as stored.
                        return super.getStreamFromNetwork(OnTrackImageUtils.serverUrl(imageUri), extra);
                    }
                }).build());

        // Captured before it is replaced, so the crash can still reach the previous handler.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                StringWriter trace = new StringWriter();
                throwable.printStackTrace(new PrintWriter(trace));
                getSharedPreferences(PreferenceKeys.PREFERENCES_KEY, MODE_PRIVATE).edit()
                        .putString(PreferenceKeys.EXCEPTION, trace.toString()).commit();
                if (defaultHandler != null) {
                    // After saving, the previous handler deals with the crash as usual.
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
