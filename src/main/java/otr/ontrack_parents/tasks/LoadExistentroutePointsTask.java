/*
 * Reloads the recorded points of the current route, draws them, and then starts the tracked-stops
 * update. doInBackground clears the route's footprints in OnTrackAppData and adds one Footprint
 * per server point. onPostExecute draws those footprints, subscribes to the route through
 * OnTrackPusher and refreshes the main activity's last points. It then runs GetTrackedStopsTask,
 * which reads the last footprint to compute the bus percentage.
 */
package otr.ontrack_parents.tasks;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.OntrackLocator;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadExistentroutePointsTask extends AsyncTask<String, Integer, String> {        
    
    String status ="";
    String error="";
    
    private Context cont;

    /**
     * The context must be a MainActivity, because onPostExecute casts it to call updateLastPoints.
     */
    public LoadExistentroutePointsTask(Context activ) {
        this.cont = activ;           

    }


    @Override
    protected String doInBackground(String... params) {
        String result = "";
        JSONObject response;
        // Footprints are cleared before the request, so a failed request leaves the route with
        // none and an empty map.
        OnTrackAppData.getInstance().clearRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()); //Reset all footprints for the actual route
        try {
            response = new JSONObject(WebRequestManager.executeTask(params));
            status = response.getString("STATUS");
            error = response.getString("ERROR");
            if (status.equals("1")) {
                
                //Tracked points
                if(response.has("TRACKED_POINTS")){

                    // Points keep the server's order. GetTrackedStopsTask treats the last one as
                    // the latest distance covered.
                    JSONArray points = new JSONArray(response.get("TRACKED_POINTS").toString());
                    for(int i = 0; i < points.length(); i++){
                        JSONObject pointElem = points.getJSONObject(i);
                        Footprint fprint = new Footprint(); 
                        fprint.setBearing(pointElem.getString("BEARING")); 
                        fprint.setLocation(pointElem.getString("LATITUDE"), pointElem.getString("LONGITUDE"));                         
                        fprint.setDate(pointElem.getString("DATE")); 
                        fprint.setDistanceCovered(pointElem.getString("DISTANCE_COVERED"));
                        OnTrackAppData.getInstance().addRouteFootprint(OnTrackAppData.getInstance().getCurrentRoute().getID(), fprint);
                    } //for
                } //if

                
            }
        } catch (JSONException e) {            
            e.printStackTrace();

        } catch (IOException e) {
            
            e.printStackTrace();
        }   
        
        // The result is always empty, and onPostExecute does not use it.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {                                         
        //Add the points polylines
        OntrackLocator.getInstance().drawCurrentRouteFootprints();        
        // Each later step runs even when the load failed or the status was not "1".
        OnTrackPusher.getInstance().suscribeRoute(OnTrackAppData.getInstance().getCurrentRoute().getID());
        ((MainActivity)cont).updateLastPoints();
        // Started only here, after the footprints are stored, so its percentage sees this load's
        // points.
        GetTrackedStopsTask getTrackedStopsTask = new GetTrackedStopsTask(OnTrackAppData.getInstance().getMainActivity());
        // The service path is followed by name and value entries: the session token and the
        // current footprint id.
        final String[] trackedStopsParams = { "ApiServices/GetTrackedStops","TOKEN", OnTrackUserData.getInstance().getSessionToken(),"ID_FOOTPRINT",OnTrackAppData.getInstance().getCurrentFootprintId()};            
        getTrackedStopsTask.execute(trackedStopsParams);
    }
    
    
}
