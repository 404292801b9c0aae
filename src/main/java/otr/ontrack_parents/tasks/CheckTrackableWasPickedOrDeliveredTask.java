/*
 * Asks the server for the tracked-stop record of the current trackable and turns its PICKED value
 * into bottom-bar text. The background step chooses the text from the route mode and the PICKED
 * code, and stores it in textstate, which onPostExecute then shows. The text stays empty when
 * status is not "1", TRACKED_STOP_TRACKABLE is missing, PICKED is not one of "-1" to "2", or the
 * mode is not 1 to 4. In each of those cases the bar is set to empty text. Error messages returned
 * by doInBackground are not displayed.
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
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.WebRequestManager;

public class CheckTrackableWasPickedOrDeliveredTask extends AsyncTask<String, Integer, String>
{
	
	private Activity ac; private Context cont;
    /**
     * textstate is the only value passed from the background step to onPostExecute; it starts as
     * "".
     */
    String status = "", error = "", textstate="";
	
	public CheckTrackableWasPickedOrDeliveredTask(Activity activity) {
		
        ac = activity;
        
	}
	
	@Override
	protected String doInBackground(final String... args) {
		try {
			JSONObject json = new JSONObject( WebRequestManager.executeTaskGet(args) );
            status = json.getString("STATUS");
            error = json.getString("ERROR");
            if (status.equals("1")) {
            	if (json.has("TRACKED_STOP_TRACKABLE")) {
            		JSONObject jsonstoptracked = new JSONObject(json.getString("TRACKED_STOP_TRACKABLE"));
            		// getString throws JSONException when PICKED is missing, which returns the
            		// JSON error text and leaves textstate empty.
            		String state = jsonstoptracked.getString("PICKED");
            		// Modes 1 and 2 map PICKED codes to pickup texts, for example "1" gives
            		// route_on_bus_to_school.
            		if (OnTrackAppData.getInstance().getRouteMode() == 1
		                    || OnTrackAppData.getInstance().getRouteMode() == 2) {
            			if (state.equals("-1")) {
	                		textstate = ac.getResources().getString(R.string.route_awaiting_pickup);
	                	} else if (state.equals("0")) {
	                		textstate = ac.getResources().getString(R.string.route_was_not_picked_up);
	                	} else if (state.equals("1")) {
	                		textstate = ac.getResources().getString(R.string.route_on_bus_to_school);
	                	} else if (state.equals("2")) {
	                		textstate = ac.getResources().getString(R.string.route_did_not_take_return_bus);
	                	}
		            } else {
	    				// Modes 3 and 4 map the same codes to delivery texts; code "2" gives the
	    				// same string in both tables.
	    				if (OnTrackAppData.getInstance().getRouteMode() == 3
	    						|| OnTrackAppData.getInstance().getRouteMode() == 4) {
		
	                		if (state.equals("-1")) {
			                	textstate = ac.getResources().getString(R.string.route_to_stop);
	                		} else if (state.equals("0")) {
		                		textstate = ac.getResources().getString(R.string.route_was_not_picked_up_by_parent);
		                	} else if (state.equals("1")) {
		                		textstate = ac.getResources().getString(R.string.route_was_delivered);
		                	} else if (state.equals("2")) {
		                		textstate = ac.getResources().getString(R.string.route_did_not_take_return_bus);
		                	}
		                }
		            }
            		
            	}
            } 
		} catch (JSONException e) {
			return ac.getResources().getString(R.string.json_error);
		}  catch (IOException e) {
			return ac.getResources().getString(R.string.http_not_found_error);
		}
		// The result is ignored by onPostExecute, so neither this nor the exception messages reach
		// the user.
		return error;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
		    	// Can set an empty string, which clears the bar when no state was resolved.
		    	OnTrackBottomBar.setBottomText(textstate);
	    	}
        });
	}
	
}
