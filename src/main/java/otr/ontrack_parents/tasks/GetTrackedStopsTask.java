/*
 * Fetches the tracked stops of the current route in the background and then updates the bottom bar
 * on the UI thread. doInBackground clears the route's steps and parses the server's JSON into
 * TrackedStop objects, each with its TrackedStopStep list, storing them on the current route in
 * the shared OnTrackAppData singleton. onPostExecute reads that same singleton state. A status of
 * "-2" sends the user back to login. Otherwise it switches the bar out of free mode or into it,
 * and sets a progress percentage and an hour for the current trackable's stop. The context passed
 * in must be a MainActivity, because the login path casts it to one.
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
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.entities.TrackedStop;
import otr.ontrack_parents.entities.TrackedStopStep;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Updates Tracked Stops to the Current Route
 */

public class GetTrackedStopsTask extends AsyncTask<String, Void, Void> {    
    
    /**
     * Written by doInBackground and read by onPostExecute, which AsyncTask runs after it. If the
     * request throws, status stays empty and onPostExecute takes its non-login branch.
     */
    String status ="";
    String error="";
    
    private Context cont;

    
    /**
     * The context is kept for building dialogs and reading resources on the UI thread.
     */
    public GetTrackedStopsTask(Context activity) {
        cont = activity;                   
    }
    
    @Override
    protected Void doInBackground(String... params) {
    	try {
    		
    		// Steps are cleared before the request, so steps from an earlier run never pile up. If
    		// the request fails, the route is left with no steps.
    		OnTrackAppData.getInstance().getCurrentRoute().clearSteps();
    		// The params array goes straight to WebRequestManager. The caller in this package
    		// passes the service path followed by name and value entries.
    		JSONObject response = new JSONObject(WebRequestManager.executeTask(params));
            status = response.getString("STATUS");
            error = response.getString("ERROR");
            // Stops are parsed only for status "1". Any other status, including "-2", leaves the
            // route's tracked stops as they were.
            if (status.equals("1")) {

            	//Evaluate the tracked stops Array
            	if(response.has("TRACKED_STOPS")){
            		JSONArray trackedStopsJSON = response.getJSONArray("TRACKED_STOPS");
            		ArrayList<TrackedStop> trackedStops = new ArrayList<TrackedStop>();
            		for(int i=0; i<trackedStopsJSON.length(); i++ ){
            			JSONObject trackedStopJSON = trackedStopsJSON.getJSONObject(i);
            			String id = trackedStopJSON.getString("ID");
            			String stopId = trackedStopJSON.getString("FK_STOP");
            			String footprintId = trackedStopJSON.getString("FK_FOOTPRINT");
            			Date realTime = null;
            			Date estimatedTime = null;
            			// Unparseable times are left as null
            			try{
            				// The same pattern is used for both times. A missing key throws a
            				// JSONException, which is not caught here and ends the whole parse.
            				realTime = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(trackedStopJSON.getString("REAL_TIME"));
            			}catch(ParseException pe){
            			}
            			try{            				
            				estimatedTime = new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(trackedStopJSON.getString("ESTIMATED_TIME"));
            			}catch(ParseException pe){
            			}
            			// Estimated distance is later subtracted and divided in onPostExecute to
            			// get the bus percentage.
            			double estimatedDistance = trackedStopJSON.getDouble("ESTIMATED_DISTANCE");
            			int state = trackedStopJSON.getInt("STATE");
            			
            			//Evaluate the tracked stop's steps
            			ArrayList<TrackedStopStep> trackedStopSteps = new ArrayList<TrackedStopStep>();
            			// A stop without this key still gets an empty step list rather than null.
            			if (trackedStopJSON.has("TRACKED_STOP_STEPS")){
            				JSONArray trackedStopStepsJSON = trackedStopJSON.getJSONArray("TRACKED_STOP_STEPS");            				
   
                				for(int j=0; j<trackedStopStepsJSON.length(); j++ ){
                					JSONObject trackedStopStepJSON = trackedStopStepsJSON.getJSONObject(j);
                        			String trackedStopStepId = trackedStopStepJSON.getString("ID");
                        			double latitude = trackedStopStepJSON.getDouble("LATITUDE");
                        			double longitude = trackedStopStepJSON.getDouble("LONGITUDE");
                        			int position = trackedStopStepJSON.getInt("POSITION");
                        			String trackedStopId = trackedStopStepJSON.getString("FK_TRACKED_STOP");
                        			
                        			String stepLatitude = String.valueOf(latitude);
                        			String stepLongitude = String.valueOf(longitude);
                        			
                        			// Each step is recorded twice: as text coordinates on the
                        			// route, in server order across all stops, and as a typed
                        			// TrackedStopStep inside its own stop.
                        			OnTrackAppData.getInstance().getCurrentRoute().addStep(stepLatitude, stepLongitude);
                        			
                        			TrackedStopStep trackedStopStep =  new TrackedStopStep(trackedStopStepId, latitude, longitude, position, trackedStopId);
                        			trackedStopSteps.add(trackedStopStep);
                				}
            			}
            			
            			// Stops keep the server's order. onPostExecute treats the last one as the
            			// end of the route in route mode 2.
            			TrackedStop trackedStop = new TrackedStop(id, stopId, footprintId, realTime, estimatedTime, estimatedDistance,state,trackedStopSteps);
            			trackedStops.add(trackedStop);            				
            		}
            		
            		//Add the tracked stops of the current Route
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
    
    /**
     * Runs on the UI thread after doInBackground has finished writing status and the route data.
     */
    @Override
    protected void onPostExecute(Void result) {
        // "-2" is the status handled as an invalid session token, as the message resource it shows
        // indicates.
        if (status.equals("-2")) {
        	// Assess results
        	AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
        	loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
        	loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));           	
        	loginIncorrectDialog.setButton("OK",new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// On OK the dialog ends the activity, clears both data singletons and then
        			// opens LoginActivity from the main activity.
        			Activity mainActivity =OnTrackAppData.getInstance().getMainActivity();
        			// Go back to the login if the token is not valid
        			Intent loginIntent = new Intent().setClass(mainActivity,LoginActivity.class);        			
        			((MainActivity)cont).finish();     	
        			OnTrackAppData.getInstance().clear();
        			OnTrackUserData.getInstance().clear();
        			mainActivity.startActivity(loginIntent);
        		}
        	});
        	loginIncorrectDialog.show();
            
        }
        else{
        	// The stop shown is the current trackable's stop on the current route. Its id is used
        	// to look up the matching tracked stop.
        	String stopId = OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getId();
        	
        	//Leave free mode only if the route has stops
        	if(!OnTrackAppData.getInstance().getCurrentRoute().withoutStops()){
        		// Free mode is left only when the route has stops. Otherwise the else branch at
        		// the end turns free mode on.
        		OnTrackBottomBar.getInstance().unsetFreeMode();
        	        			
    			int distance = 0;        			    			    			
    			// In route mode 2, with this stop tracked, the distance runs from this stop to the
    			// last tracked stop. For example, a last stop at 5000 and this stop at 1200 gives
    			// 3800. Otherwise it is this stop's own estimated distance, or 0 if the stop is not
    			// tracked.
    			if (OnTrackAppData.getInstance().getRouteMode() == 2 && OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId) != null)
    			{
    				// The last element is read without a size check, so this branch relies on the
    				// stop list being non-empty. That holds whenever getTrackedStopByStopId just
    				// found a match.
    				distance = (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().get(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().size()-1).getEstimatedDistance();    
    				distance -= (int)OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();
    			}
    			else
    			{
    				if(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId)!=null){
    					distance = (int)OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();
    				}
    			}
    			
    			
    			// A distance of zero or less, as from an untracked stop, skips the percentage and
    			// avoids dividing by zero.
    			if (distance > 0){
    				Footprint lastFootprint;
    				double tmp;
    				// The percentage needs at least one footprint. These are loaded by
    				// LoadExistentroutePointsTask before it starts this task.
    				if(OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID())!=null
    						&&    							
    							  	!OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).isEmpty()){
    					lastFootprint = OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).get(OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).size() - 1);
    					if (OnTrackAppData.getInstance().getRouteMode() == 2)
    					{    					    
    						// In mode 2 the covered distance is measured from this stop. For
    						// example, 3000 covered with the stop at 1200 gives 1800.
    						tmp = Double.parseDouble(lastFootprint.getDistanceCovered());
    						tmp -= (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();

    					}
    					else
    					{
    						tmp = Double.parseDouble(lastFootprint.getDistanceCovered());			
    					}
    					tmp *= 100;
    					// Continuing the mode 2 example, 1800 times 100 is 180000, and divided by
    					// a distance of 3800 gives 47.37, which is rounded up to 48. In other
    					// modes, 1500 covered toward a stop at 2000 gives 75.
    					int percent = (int) Math.ceil(tmp / distance);
    					OnTrackBottomBar.setBusPercentage(percent);
    				}
    				
    				
    			} 
        		
        		//Add approximated hour
        		if(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId)!=null){        		        			  
        			// Real time is shown when present, otherwise estimated time. Either one is
        			// null if its text failed to parse; with neither, the hour is left as it was.
        			if(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getRealTime()!=null){
        				// Times are shown in 12-hour form with an AM/PM marker.
        				String realTime = new SimpleDateFormat("hh:mm aa").format(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getRealTime());     					
        				OnTrackBottomBar.setApproximatedHour(realTime);
        			}else if(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedTime()!=null){
        				String estimatedTime = new SimpleDateFormat("hh:mm aa").format(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedTime());     					
        				OnTrackBottomBar.setApproximatedHour(estimatedTime);
        			}
        			
        		}

        	}
        	else{
        		// Reached when the route has no stops.
        		OnTrackBottomBar.getInstance().setFreeMode();
        	}
        	
            
        }                  
    }
    

}
