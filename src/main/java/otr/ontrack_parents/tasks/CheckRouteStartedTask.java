/*
 * Checks on the server whether the current route has a footprint and sets the app's route state
 * from the answer. doInBackground reads STATUS and ERROR and, when STATUS is "1", the footprint id
 * and estimated distance; it records in routeStarted whether an ID was found. onPostExecute then
 * branches on status and routeStarted. A started route launches three follow-up load tasks that
 * reuse the stored footprint id. A route that has not started is subscribed with OnTrackPusher,
 * and the bottom bar's free mode is set from whether the route has stops.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackDateFunctions;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asks the server whether the current route has a footprint. If it does, it starts loads for the
 * tracked stop, the route's last stop and the last tracked point. Otherwise it subscribes the
 * route with OnTrackPusher and shows the not-started state. A failed check shows its message.
 */
public class CheckRouteStartedTask extends AsyncTask<String, Integer, String>
{
	
	/**
	 * cont and ac are the same activity, and it is later cast both to Activity and to
	 * MainActivity, so the task must be created from a MainActivity.
	 */
	private Activity ac; private Context cont;
    /**
     * Written on the background thread and read in onPostExecute; they stay "" when the request
     * fails before STATUS is read.
     */
    String status = "", error = "";
    /**
     * Stays false when status is "1" but the answer has no FOOTPRINT key, so that case takes the
     * not-started branch in onPostExecute.
     */
    boolean routeStarted;
    private ProgressDialog mProgressDialog;
	
	public CheckRouteStartedTask(Activity activity) {
        this.cont = activity;
        this.ac = activity;
        routeStarted = false;
	}
	
	@Override
	protected String doInBackground(final String... args) {
		try {
			JSONObject json = new JSONObject( WebRequestManager.executeTaskGet(args) );
            status = json.getString("STATUS");
            error = json.getString("ERROR");
            // Only status "1" can set routeStarted to true. Any other status except "-2" makes
            // onPostExecute show the returned message.
            if (status.equals("1")) {
            	if (json.has("FOOTPRINT")) {
            		JSONObject jsonfootprint = new JSONObject(json.getString("FOOTPRINT"));
            		if (jsonfootprint.has("ID")) {
            			// Stored before the follow-up tasks in onPostExecute read it back through
            			// getCurrentFootprintId.
            			OnTrackAppData.getInstance().setCurrentFootprintId( jsonfootprint.getString("ID") );
            			OnTrackAppData.getInstance().getCurrentRoute().setEstimatedDistance(jsonfootprint.getString("ESTIMATED_DISTANCE"));
            			OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
		                    public void run() {
		            			// Bar text is posted to the UI thread because this runs in the
		            			// background; modes 1 and 2 get one text, 3 and 4 another, and any
		            			// other mode leaves the text unchanged.
		            			if (OnTrackAppData.getInstance().getRouteMode() == 1
				                    || OnTrackAppData.getInstance().getRouteMode() == 2) {
		                    		OnTrackBottomBar.setBottomText(ac.getResources().getString(R.string.route_awaiting_pickup));
		                    	} else {
		            				if (OnTrackAppData.getInstance().getRouteMode() == 3
				                    || OnTrackAppData.getInstance().getRouteMode() == 4) {
		                    			OnTrackBottomBar.setBottomText(ac.getResources().getString(R.string.route_to_stop));
		                    		}
		                    	}
		                    	
				        	}
		                });
            			routeStarted = true;
            		} else {
            			OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
		                    public void run() {
			                	OnTrackBottomBar.setBottomText(ac.getResources().getString(R.string.route_not_started));		                    	
				        	}
		                });
		            	routeStarted = false;
            		}
            	}
            } 
		} catch (JSONException e) {
			// status keeps whatever was read before the exception, so a parse failure after STATUS
			// was read still steers the onPostExecute branches, while this text is shown only when
			// status is not "1".
			return ac.getResources().getString(R.string.json_error);
		}  catch (IOException e) {
			return ac.getResources().getString(R.string.http_not_found_error);
		}
		// The server's ERROR text becomes the result; onPostExecute shows it only in the failure
		// dialog.
		return error;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		// onPostExecute already runs on the UI thread, so this runs at once and replaces the text
		// the background step posted earlier; the branches below may set their own text.
		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
            public void run() {
		    	OnTrackBottomBar.setBottomText(ac.getResources().getString(R.string.route_pending));
	    	}
        });
		// An invalid session token stops everything here, and OK restarts at the splash screen.
		if (status.equals("-2")) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
	        loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_error));
	        loginIncorrectDialog.setMessage(ac.getResources().getString(R.string.invalid_session_token_error));
	        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	//back to splash screen
	            	Intent inten = new Intent();
					inten.setClass(cont, SplashScreen.class);
					// NEW_TASK with CLEAR_TASK drops the existing back stack, so back does not
					// return to the old screens.
					inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					cont.startActivity(inten);
					return;
	            }
	        });
	        loginIncorrectDialog.show();
	        return;
		}
		// A failed check (no status "1") shows its message and leaves the pending text; it is not
		// taken for a route that has not started.
		if (!status.equals("1")) {
			new AlertDialog.Builder(cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
			return;
		}
		if (routeStarted) {
			// The current trackable's stop on the current route, loaded with the footprint id
			// stored in doInBackground; arguments are the endpoint followed by name and value
			// pairs.
			String stop_id = OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getId();
			LoadTrackableStopEstimatedDistanceTask cTask = new LoadTrackableStopEstimatedDistanceTask((Activity) cont, stop_id);
			cTask.execute("ApiTracker/GiveTrackedStopInformation",
					"TOKEN", OnTrackUserData.getInstance().getSessionToken(),
					"FK_FOOTPRINT", OnTrackAppData.getInstance().getCurrentFootprintId(),
					"FK_STOP", stop_id);
			// Guards the last-stop lookup; with 5 stops, size()-1 gives index 4, and an empty list
			// would make that index -1.
			if (OnTrackAppData.getInstance().getCurrentRoute().getStops().size()>0) {
				stop_id = OnTrackAppData.getInstance().getCurrentRoute().getStops().get(OnTrackAppData.getInstance().getCurrentRoute().getStops().size()-1).getId();
				LoadStopEstimatedDistanceTask lTask = new LoadStopEstimatedDistanceTask((Activity) cont, stop_id);
				lTask.execute("ApiTracker/GiveTrackedStopInformation",
					"TOKEN", OnTrackUserData.getInstance().getSessionToken(),
					"FK_FOOTPRINT", OnTrackAppData.getInstance().getCurrentFootprintId(),
					"FK_STOP", stop_id);
			}

			LoadExistentroutePointsTask pTask = new LoadExistentroutePointsTask((Activity) cont);
			// Asks for the last tracked point up to the current time, formatted like "yyyy-MM-dd
			// HH:mm:ss".
			pTask.execute("ApiTracker/GiveLastTrackedPoint",
					"TOKEN", OnTrackUserData.getInstance().getSessionToken(),
					"ID_FOOTPRINT", OnTrackAppData.getInstance().getCurrentFootprintId(),
					"DATE", OnTrackDateFunctions.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
		} else {
			// Reached when status is "1" but no footprint ID came back.
			OnTrackPusher.getInstance().suscribeRoute( OnTrackAppData.getInstance().getCurrentRoute().getID() );
			// Called directly because onPostExecute is on the UI thread.
			OnTrackBottomBar.setBottomText(cont.getString(R.string.route_not_started));
			
			((MainActivity) ac).setLastUpdatedPointsRouteNotStarted();
			// A route without stops puts the bar into free mode; otherwise free mode is turned
			// off, so a previous route's mode does not carry over.
			if (OnTrackAppData.getInstance().getCurrentRoute().withoutStops()) {
				OnTrackBottomBar.getInstance().setFreeMode();
			} else {
				OnTrackBottomBar.getInstance().unsetFreeMode();
			}
			
		}

	}
	
}
