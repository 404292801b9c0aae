/*
 * Sends the request described by the task parameters and rebuilds the current route's tracked
 * stops and map steps from the JSON reply on a background thread. It then either redraws the route
 * or, when the session is invalid, sends the user back to login. The app-data singleton holds the
 * route: doInBackground clears and refills its steps and replaces its tracked stops. onPostExecute
 * reads the status field set in the background to choose which branch to take.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.TrackedStop;
import otr.ontrack_parents.entities.TrackedStopStep;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.OntrackLocator;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Async task that loads the tracked stops and steps of the current route
 * and redraws the route on the map.
 */
public class RecalculateRouteTask extends AsyncTask<String, Void, Void> {
    /**
     * Written by doInBackground and read by onPostExecute; it stays empty if the request or the
     * JSON parse fails before STATUS is read, which sends onPostExecute to the redraw branch.
     */
    String status = "";
    String error = "";

    /**
     * Must be a MainActivity, because the dialog's OK handler casts it to one before finishing it.
     */
    private Context cont;

    public RecalculateRouteTask(Context activity) {
        this.cont = activity;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Steps are cleared before the request is made, so any later exception leaves the
            // route with no steps, or with only those added before the failure, and the redraw
            // then draws that partial set.
            OnTrackAppData.getInstance().getCurrentRoute().clearSteps();

            // The parameters pass unchanged to WebRequestManager; an IOException, or a reply that
            // is not a JSON object, ends the whole method in the catch blocks below.
            JSONObject response = new JSONObject(WebRequestManager.executeTask(params));

            status = response.getString("STATUS");
            error = response.getString("ERROR");

            // Only status "1" rebuilds the stops; any other status leaves the previous tracked
            // stops in place while the steps stay cleared.
            if (status.equals("1")) {

                if (response.has("TRACKED_STOPS")) {

                    JSONArray trackedStopsJSON = response.getJSONArray("TRACKED_STOPS");

                    ArrayList<TrackedStop> trackedStops = new ArrayList<>();
                    // A missing required key in any stop throws JSONException, which leaves the
                    // loop before setTrackedStops is reached, so the route keeps its earlier stops
                    // list.
                    for (int i = 0; i < trackedStopsJSON.length(); i++) {

                        JSONObject trackedStopJSON = trackedStopsJSON.getJSONObject(i);

                        String id = trackedStopJSON.getString("ID");
                        String stopId = trackedStopJSON.getString("FK_STOP");
                        String footprintId = trackedStopJSON.getString("FK_FOOTPRINT");
                        Date realTime = null;
                        Date estimatedTime = null;
                        try {
                            // Text that does not match the pattern leaves the time null instead of
                            // rejecting the stop, but a missing key still throws JSONException.
                            realTime = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(trackedStopJSON.getString("REAL_TIME"));
                        } catch (ParseException e) {
                            realTime = null;
                        }
                        try {
                            estimatedTime = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(trackedStopJSON.getString("ESTIMATED_TIME"));
                        } catch (ParseException e) {
                            estimatedTime = null;
                        }
                        double estimatedDistance = trackedStopJSON.getDouble("ESTIMATED_DISTANCE");
                        int state = trackedStopJSON.getInt("STATE");

                        ArrayList<TrackedStopStep> trackedStopSteps = new ArrayList<>();
                        // steps are only read for stops in state 0
                        if (state == 0
                                && trackedStopJSON.has("TRACKED_STOP_STEPS")) {

                            JSONArray trackedStopStepsJSON = trackedStopJSON.getJSONArray("TRACKED_STOP_STEPS");

                            for (int j = 0; j < trackedStopStepsJSON.length(); j++) {
                                JSONObject trackedStopStepJSON = trackedStopStepsJSON.getJSONObject(j);

                                String trackedStopStepId = trackedStopStepJSON.getString("ID");
                                double latitude = trackedStopStepJSON.getDouble("LATITUDE");
                                double longitude = trackedStopStepJSON.getDouble("LONGITUDE");
                                int position = trackedStopStepJSON.getInt("POSITION");
                                String trackedStopId = trackedStopStepJSON.getString("FK_TRACKED_STOP");

                                // update current route steps for map
                                String stepLatitude = String.valueOf(latitude);
                                String stepLongitude = String.valueOf(longitude);
                                // Map steps are appended in the order the stops and steps arrive
                                // in the reply, not sorted by POSITION, so the drawn line follows
                                // the server's order.
                                OnTrackAppData.getInstance().getCurrentRoute().addStep(stepLatitude, stepLongitude);

                                TrackedStopStep trackedStopStep = new TrackedStopStep(trackedStopStepId, latitude, longitude, position, trackedStopId);

                                trackedStopSteps.add(trackedStopStep);
                            }
                        }

                        // Stops in any state other than 0 are stored with an empty step list.
                        TrackedStop trackedStop = new TrackedStop(id, stopId, footprintId, realTime, estimatedTime, estimatedDistance, state, trackedStopSteps);

                        trackedStops.add(trackedStop);
                    }
                    OnTrackAppData.getInstance().getCurrentRoute().setTrackedStops(trackedStops);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

        // Only "-2" shows the dialog; every other value, including the empty string left by a
        // failed request, falls through to the redraw.
        if (status.equals("-2")) { // invalid session token
            AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity stored in the singleton is read here, before OnTrackAppData is
                    // cleared below, and is used to start the login screen after cont has been
                    // finished.
                    Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
                    Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
                    ((MainActivity) cont).finish();
                    OnTrackAppData.getInstance().clear();
                    OnTrackUserData.getInstance().clear();
                    mainActivity.startActivity(loginIntent);
                }
            });
            loginIncorrectDialog.show();

        } else { // any other status: redraw the route
            // Runs on the UI thread after the background rebuild, so the locator draws from the
            // steps and stops just stored in the current route.
            OntrackLocator.getInstance().drawCurrentRouteSteps();
            OntrackLocator.getInstance().addBusMarker();
            OntrackLocator.getInstance().resetFootprint();
            OntrackLocator.getInstance().drawCurrentRouteStops(false);
        }

    }
}
