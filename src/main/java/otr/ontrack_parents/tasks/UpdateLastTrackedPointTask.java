/*
 * Fetches tracked points for the current route behind a non-cancelable progress dialog and appends
 * each new point to the route's stored footprints. It then tells the user whether anything changed
 * and redraws the footprints. The updated flag and the status fields are written on the background
 * thread and read in onPostExecute. onPostExecute also calls updateLastPoints on the context cast
 * to MainActivity, so the context must be that activity.
 */
package otr.ontrack_parents.tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OntrackLocator;
import otr.ontrack_parents.util.WebRequestManager;

public class UpdateLastTrackedPointTask extends AsyncTask<String, Integer, String> {
    String status = "";
    String error = "";
    private Context cont;
    private ProgressDialog progressDialog;
    /**
     * Defaults to false; each point that passes the stored-list check overwrites it, so after
     * several points it reflects only the last one checked.
     */
    private boolean updated;

    public UpdateLastTrackedPointTask(Context activ) {
        cont = activ;
        progressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        // The custom layout is set after show(), once the dialog has built its own content, and
        // setCancelable(false) keeps the user from closing it before onPostExecute dismisses it.
        progressDialog.setContentView(R.layout.dialog_task_progress);
        progressDialog.setCancelable(false);
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";

        try {
            JSONObject object = new JSONObject(WebRequestManager.executeTask(params));

            status = object.getString("STATUS");
            error = object.getString("ERROR");

            if (status.equals("1")) {
                if (object.has("TRACKED_POINTS")) {

                    JSONArray points = new JSONArray(object.get("TRACKED_POINTS").toString());

                    for (int i = 0; i < points.length(); i++) {
                        JSONObject pointElem = points.getJSONObject(i);
                        Footprint fprint = new Footprint();
                        fprint.setBearing(pointElem.getString("BEARING"));
                        fprint.setLocation(pointElem.getString("LATITUDE"), pointElem.getString("LONGITUDE"));
                        fprint.setDate(pointElem.getString("DATE"));

                        // Points are added only when the route already holds at least one stored
                        // footprint; with a null or empty list every point is skipped and updated
                        // keeps its previous value.
                        if (OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()) != null
                                && !OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).isEmpty()) {

                            Footprint lastFootprint = OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).get(OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).size() - 1);

                            // The last stored footprint is re-read for each point, so a point
                            // equal to the one just appended, for example two identical points in
                            // a row in the reply, is skipped as well.
                            if (!fprint.getLocation().equals(lastFootprint.getLocation())) {
                                OnTrackAppData.getInstance().addRouteFootprint(OnTrackAppData.getInstance().getCurrentRoute().getID(), fprint);

                                updated = true;
                            } else {
                                updated = false;
                            }

                        }
                    }

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // result is always the empty string; the outcome reaches onPostExecute through the fields
        // instead.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();
        if (updated) {
            Toast.makeText(cont, cont.getResources().getString(R.string.points_updated), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(cont, cont.getResources().getString(R.string.points_not_updated), Toast.LENGTH_LONG).show();
        }

        // Footprints are redrawn and the last points refreshed even when the request failed or
        // nothing was added.
        OntrackLocator.getInstance().drawCurrentRouteFootprints();
        ((MainActivity) cont).updateLastPoints();
    }
}
