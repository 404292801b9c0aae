/*
 * Fetches the same tracked-stop data as LoadStopEstimatedDistanceTask and stores it on one stop of
 * the shared current route. It then chains a second request on the UI thread. Once that stop has a
 * tracked stop id, onPostExecute starts CheckTrackableWasPickedOrDeliveredTask for today's date,
 * so the pickup or delivery check runs only after tracking data has arrived. The returned string
 * is the server's ERROR text or a local error message, and onPostExecute ignores it.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadTrackableStopEstimatedDistanceTask extends AsyncTask<String, Integer, String> {
	
	private Context cont;
	private String stopId = "";
	
	private Activity ac;
	String status = "";
	String error = "";
	
	public LoadTrackableStopEstimatedDistanceTask(Activity activ, String stop) {
		
		cont = activ;
		ac = activ;
		this.stopId = stop;
	}

	@Override
	protected String doInBackground(String... params) {
		
		String result = "";
		
		try{
			
			JSONObject json_response = new JSONObject(WebRequestManager.executeTaskGet(params));
			status = json_response.getString("STATUS");
			error = json_response.getString("ERROR");
			// result defaults to the server's ERROR text, even when STATUS is "1".
			result = error;
			
			if(status.equals("1")){
				
				// User devices are cleared on each status "1" response, before checking for
				// TRACKED_STOP.
				OnTrackUserData.getInstance().clearUserDevices();
				if(json_response.has("TRACKED_STOP")){
					
					JSONObject trackedStop = new JSONObject(json_response.getString("TRACKED_STOP"));
					// The stop with the constructor's id must already be in the current route;
					// three lookups write distance, time and tracked id onto it.
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setEstimatedDistance(trackedStop.getString("ESTIMATED_DISTANCE"));
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setEstimatedTimeDate(trackedStop.getString("ESTIMATED_TIME"));
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setTrackedStopId(trackedStop.getString("ID"));
				}
			}
		
		} catch(JSONException e){
			
			// A parse or network failure replaces result with a local message. Because
			// onPostExecute does not read result, the only effect is that no tracked data gets
			// stored.
			result = ac.getResources().getString(R.string.json_error);
			
		} catch (IOException e) {
        	
        	result = ac.getResources().getString(R.string.http_not_found_error);
        }
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		// The decision uses the tracked stop id now stored on the constructor's stop. An empty id
		// skips the follow-up request.
		if(!OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).getTrackedStopId().equals("")){
		
			CheckTrackableWasPickedOrDeliveredTask tTask = new CheckTrackableWasPickedOrDeliveredTask(ac);
	    	try{
	    			
		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		    	Date date = new Date();
		    	
		    	// FK_TRACKED_STOP is looked up through the trackable's own stop on the current
		    	// route, not through stopId. The two ids match when this task was created for that
		    	// stop. DATE is today as yyyy-MM-dd in the device's default time zone.
		    	tTask.execute("ApiTracker/GiveTrackedStopTrackable", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "FK_TRACKABLE", OnTrackAppData.getInstance().getCurrentTrackable().getID(), "FK_TRACKED_STOP", OnTrackAppData.getInstance().getCurrentRoute().getStopById(OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getId()).getTrackedStopId(), "DATE", sdf.format(date));
	            
	        } catch(Exception e){
	        	
	            // Any exception from building or starting the follow-up request is only printed;
	            // nothing is shown to the user.
	            System.out.println(e.toString());
	        }
		}
	}
}
