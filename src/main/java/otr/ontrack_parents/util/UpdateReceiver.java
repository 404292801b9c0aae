/*
 * Keeps the app-wide internet flag in OnTrackAppData in step with the device's network state. On
 * each broadcast it checks the wifi and mobile networks, treats either one being connected as
 * online, and writes and logs the flag only when it changes. A static helper checks the currently
 * active network directly.
 */
package otr.ontrack_parents.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo wifiActiveNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        NetworkInfo mobileActiveNetInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Online when either the mobile or the wifi network is connected; either may be null on a
        // device without that network type.
        boolean isConnected = (mobileActiveNetInfo != null && mobileActiveNetInfo.isConnected())
                || (wifiActiveNetInfo != null && wifiActiveNetInfo.isConnected());

        if (isConnected) {
            // Writes only on a change, so the log records transitions rather than every broadcast.
            if (!OnTrackAppData.getInstance().isConnectedToInternet()) {
                Log.i("NET", "connected " + isConnected);
                OnTrackAppData.getInstance().setConnectedToInternet(true);
            }
        } else {
            if (OnTrackAppData.getInstance().isConnectedToInternet()) {
                Log.i("NET", "not connected " + isConnected);
                OnTrackAppData.getInstance().setConnectedToInternet(false);
            }
        }

    }

    public static boolean hasActiveInternetConnection(Context activity) {
            ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = conMgr.getActiveNetworkInfo();

            // A missing active network counts as offline. Otherwise the network must be both
            // connected and available.
            return activeNetInfo != null && activeNetInfo.isConnected() && activeNetInfo.isAvailable();

    }
}
