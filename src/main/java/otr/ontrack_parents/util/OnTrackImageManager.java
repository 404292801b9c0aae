/*
 * Loads images from a path into ImageViews and keeps each downloaded drawable in memory, keyed by
 * its path. A path that is already cached is applied at once on the UI thread. Otherwise a
 * background thread downloads the image, then sets it on the view and caches it on the UI thread.
 * The context passed to setContext must be an Activity, set before any download.
 */
package otr.ontrack_parents.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

public class OnTrackImageManager {

    private static OnTrackImageManager instance;
    private Context context;
    /**
     * Cache entries are added only once a download completes, so two requests for the same path
     * made before that both download.
     */
    private ArrayList<OnTrackImage> onTrackImages;

    public static OnTrackImageManager getInstance() {
        if(instance == null) {
            instance = new OnTrackImageManager();
        }
        return instance;
    }

    public OnTrackImageManager() {
        onTrackImages = new ArrayList<OnTrackImage>();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Lookup is linear and uses the first entry whose path matches exactly.
     */
    public void downloadImage(ImageView iv, String path){
        boolean found = false;
        // Reuse a drawable already downloaded for this path
        for (OnTrackImage onTrackImage : onTrackImages) {
            if(onTrackImage.getPath().equals(path)) {
                found = true;
                final OnTrackImage ot = onTrackImage;
                final ImageView iv2 = iv;
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv2.setImageDrawable(ot.getDrawable());
                    }
                });
                break;
            }
        }
        if(!found) {
            DownloadImageThread downloadImageThread = new DownloadImageThread(iv, path);
            downloadImageThread.start();
        }
    }

    private class DownloadImageThread extends Thread {

        private ImageView iv;
        private String path;

        public DownloadImageThread(ImageView iv, String path) {
            this.iv = iv;
            this.path = path;
        }

        @Override
        public void run() {
            try {
                final Drawable dw = OnTrackImageUtils.drawable_from_url(path);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        iv.setImageDrawable(dw);
                        // Adding to the cache on the UI thread means the view and the cache update
                        // in the same step.
                        onTrackImages.add(new OnTrackImage(path, dw));
                    }
                });
            }
            catch (IOException e) {
                // On a failed download the view keeps its current image, and nothing is cached, so
                // a later call tries again.
                e.printStackTrace();
            }
        }
    }

    private class OnTrackImage {

        private String path;
        private Drawable drawable;

        public OnTrackImage(String path, Drawable drawable) {
            this.path = path;
            this.drawable = drawable;
        }

        public String getPath() {
            return path;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
