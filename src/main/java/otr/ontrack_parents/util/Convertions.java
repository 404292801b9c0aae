package otr.ontrack_parents.util;

import android.util.DisplayMetrics;

/**
 * Manages several convertions tasks, like convert values from dp to px and
 * vice vercsa.
 */
public class Convertions {

    // convert dp to px
    public static int getDP(int dpValue) {
        // Scales by screen density and truncates, e.g. 10 dp at density 1.5 gives 15 px.
        int px = (int) (dpValue * OnTrackAppData.getInstance().getMainActivity().getResources().getDisplayMetrics().density);
        return px;
    }

    // Convert pixel to dip.
    public static int pxToDp(int px) {
        DisplayMetrics displayMetrics = OnTrackAppData.getInstance().getMainActivity().getResources().getDisplayMetrics();
        // Uses the same density scale as getDP, rounded, e.g. 100 px at density 2 gives 50 dp.
        int dp = Math.round(px / displayMetrics.density);
        return dp;
    }

    // Convert dip to pixel.
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = OnTrackAppData.getInstance().getMainActivity().getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }
}
