/*
 * Requests the route to the refuge, decodes the first route's geometry into `LatLng` points,
 * stores them in `OnTrackAppData` and asks the `MainActivity` to draw them. Only the fetch runs in
 * the background, with `params` passed unchanged to `executeTaskGetWithoutFormatting`. Parsing and
 * decoding run on the UI thread in `onPostExecute`. A network failure yields an empty string,
 * whose parse throws `JSONException`, so nothing is stored or drawn.
 */
package otr.ontrack_parents.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.WebRequestManager;

/*
 * AsyncTask that requests the directions service
 * and gets the route to the refuge.
 */
public class GetDirectionsToRefugeTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private Context context;

    public GetDirectionsToRefugeTask(Context context) {
        this.context = context;
        progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_task_progress);
        progressDialog.setCancelable(false);
    }

    @Override
    protected String doInBackground(String... params) {
        // Empty by default so an `IOException` hands an unparsable string to `onPostExecute`.
        String results = "";

        try {
            results = WebRequestManager.executeTaskGetWithoutFormatting(params);
        } catch (IOException e) {
            // The response stays empty
        }

        return results;
    }

    @Override
    protected void onPostExecute(String result) {

        progressDialog.dismiss();

        try {
            // Data parsing

            JSONObject jsonObject = new JSONObject(result);

            JSONArray routes = jsonObject.getJSONArray("routes");
            // Only the first route is used; an empty routes array throws `JSONException`, which is
            // caught below.
            JSONObject route = routes.getJSONObject(0);
            String geometry = route.getString("geometry");

            // We get list with encoded points
            // Decode points
            int len = geometry.length();
            // lat and lng are running sums, because each decoded pair is a delta from the previous
            // point.
            int index = 0, lat = 0, lng = 0, shift, result1, b;

            ArrayList<LatLng> tmpPoints = new ArrayList<>();
            while (index < len) {
                shift = 0;
                result1 = 0;
                do {
                    // Encoded polyline format: each char minus '?' (63) gives 5 data bits plus a
                    // continuation bit 0x20. Example: 'A' is 65, so b=2; it is below 0x20, so the
                    // value ends with result1=2.
                    b = geometry.charAt(index++) - '?';
                    result1 |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Odd values are negative. Example: result1=2 gives dlat=1, and '@' (result1=1)
                // gives ~0 = -1.
                int dlat = (result1 & 1) != 0 ? ~(result1 >> 1) : (result1 >> 1);
                lat += dlat;

                shift = 0;
                result1 = 0;
                do {
                    b = geometry.charAt(index++) - '?';
                    result1 |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = (result1 & 1) != 0 ? ~(result1 >> 1) : (result1 >> 1);
                lng += dlng;

                // The sums are in millionths of a degree; a running lat of 4711000 becomes 4.711.
                tmpPoints.add(new LatLng((double) lat / 1E6D, (double) lng / 1E6D));
            }

            // Stores the new points, then calls `drawRouteToRefuge`; the context must be a
            // `MainActivity`.
            OnTrackAppData.getInstance().setPointsToRefuge(tmpPoints);
            ((MainActivity)context).drawRouteToRefuge();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
