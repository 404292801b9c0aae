package otr.ontrack_parents.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URL;

/**
 * Image loading and conversion for the profile photo and the downloaded pictures. Download and
 * decode failures come out as IOException.
 */
public class OnTrackImageUtils {

    private static final int TIMEOUT_MS = 15000;

    public static Drawable drawable_from_url(String url) throws IOException {
        InputStream in = openUrl(url);
        try {
            Drawable drawable = Drawable.createFromStream(in, url);
            if (drawable == null)
                throw new IOException("Not an image: " + url);
            return drawable;
        } finally {
            in.close();
        }
    }

    public static Bitmap bitmap_from_url(String url) throws IOException {
        InputStream in = openUrl(url);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null)
                throw new IOException("Not an image: " + url);
            return bitmap;
        } finally {
            in.close();
        }
    }

    /** JPEG of the bitmap in plain Base64 (no line breaks). */
    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file path of a picked image: a file Uri's path, or a content Uri's MediaStore DATA
     * column. Otherwise the Uri as text (e.g. an http address); null for a null Uri. Never throws.
     */
    public static String getPath(Uri uri, Activity activity) {
        if (uri == null)
            return null;
        if ("file".equals(uri.getScheme()))
            return uri.getPath();
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = activity.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0 && cursor.getString(column) != null)
                        return cursor.getString(column);
                }
            } catch (Exception e) {
                // No usable provider answer: fall back to the Uri text.
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return uri.toString();
    }

    /** True for a path on the device, false for an http(s) address or null. */
    public static boolean imageIsLocalResource(String path) {
        return path != null && !path.startsWith("http://") && !path.startsWith("https://");
    }

    /**
     * Decodes the file at path, downsampled by a power of two so that it stays at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        if (options.outHeight > reqHeight || options.outWidth > reqWidth) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth)
                inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            throw new IOException("Not an image: " + path);
        return bitmap;
    }

    /**
     * The image address with its part up to and including "/production/" replaced by the
     * ontrack.url setting, when that is set; otherwise the address as it is.
     */
    public static String serverUrl(String url) {
        String base = System.getProperty("ontrack.url");
        int end = url.indexOf("/production/");
        return base == null || end < 0 ? url : base + url.substring(end + "/production/".length());
    }

    private static InputStream openUrl(String url) throws IOException {
        try {
            URLConnection connection = new URL(serverUrl(url)).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return connection.getInputStream();
        } catch (RuntimeException e) {
            throw new IOException("Bad image address: " + url, e);
        }
    }
}
