/*
 * Requests tracking data for one stop of the current route and copies its estimated distance,
 * estimated time and tracked stop id into that stop in the shared route. Only doInBackground is
 * overridden, so nothing runs on the UI thread afterwards. The returned string is either the
 * server's ERROR text or a localized parse or network error message.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadStopEstimatedDistanceTask extends AsyncTask<String, Integer, String> {
	
	private Context cont;
	private String stopId = "";
	
	private Activity ac;
	String status = "";
	String error = "";
	
	public LoadStopEstimatedDistanceTask(Activity activ, String stop) {
		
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
			// result holds the server's ERROR text even when STATUS is "1".
			result = error;
			
			if(status.equals("1")){
				
				// User devices are cleared on every status "1" response, even when no TRACKED_STOP
				// is returned.
				OnTrackUserData.getInstance().clearUserDevices();
				if(json_response.has("TRACKED_STOP")){
					
					JSONObject trackedStop = new JSONObject(json_response.getString("TRACKED_STOP"));
					// stopId comes from the constructor, and that stop must already be in the
					// current route, as loaded by LoadRouteDataTask.
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setEstimatedDistance(trackedStop.getString("ESTIMATED_DISTANCE"));
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setEstimatedTimeDate(trackedStop.getString("ESTIMATED_TIME"));
					OnTrackAppData.getInstance().getCurrentRoute().getStopById(this.stopId).setTrackedStopId(trackedStop.getString("ID"));
				}
			}
		
		} catch(JSONException e){
			
			// A failure replaces the ERROR text with a local message, and status keeps whatever
			// value it had already reached.
			result = ac.getResources().getString(R.string.json_error);
			
		} catch (IOException e) {
        	
        	result = ac.getResources().getString(R.string.http_not_found_error);
        }
		
		return result;
	}
}
