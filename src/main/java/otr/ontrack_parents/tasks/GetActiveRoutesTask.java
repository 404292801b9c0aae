/*
 * Fetches the parent's trackables and collects those with an active route as "trackableID#routeID"
 * strings. onPostExecute then chooses the current trackable and route in OnTrackAppData. With no
 * active route, it uses the closest route of the first trackable that has routes. With exactly
 * one, it uses that pair directly. With several, it stores the list and lets SelectRouteDialog
 * choose. A chosen route is loaded through MainActivity.loadRouteDataTask, which receives the
 * caller's progress dialog, and an invalid session returns to the login screen.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.dialogs.SelectRouteDialog;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * AsyncTask para obtener las rutas activas del trackable de tipo kid asociado
 * al padre
 * 
 */
public class GetActiveRoutesTask extends AsyncTask<String, Void, Void> {

	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Stays null when the request fails or TRACKABLES is missing, and that is handled like an
	 * empty list.
	 */
	private ArrayList<String> activeRoutes;
	String status = "", error = "";

	/**
	 * The caller's progress dialog is passed on to loadRouteDataTask, or dismissed before the
	 * route selection dialog opens or when no trackable has a route.
	 */
	public GetActiveRoutesTask(Activity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	protected Void doInBackground(final String... args) {
		try {

			JSONObject json = new JSONObject(
					WebRequestManager.executeTaskGet(args));
			status = json.getString("STATUS");
			error = json.getString("ERROR");

			if (status.equals("1")) {
				if (json.has("TRACKABLES")) {
					JSONArray jsonKids = json.getJSONArray("TRACKABLES");
					activeRoutes = new ArrayList<String>();

					for (int i = 0; i < jsonKids.length(); i++) {
						JSONObject jsonKid = jsonKids.getJSONObject(i);

						String kidID = jsonKid.getString("ID");
						String routeID = jsonKid.getString("ACTIVE_ROUTE");

						// org.json's getString turns a JSON null into the text "null", so
						// trackables without an active route are skipped; a kid "7" on route "12"
						// is stored as "7#12".
						if (!routeID.equals("null"))
							activeRoutes.add(kidID + "#" + routeID);
					}

				}
			}

		} catch (JSONException e) {
			// Failures are only logged; status may stay "", which falls through to the fallback
			// route in onPostExecute.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Void result) {

		if (status.equals("-2")) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(activity).create();
			loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
			loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.invalid_session_token_error));
			loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//back to login
					Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
					Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
					((MainActivity) activity).finish();
					OnTrackAppData.getInstance().clear();
					OnTrackUserData.getInstance().clear();
					mainActivity.startActivity(loginIntent);
					return;
				}
			});
			loginIncorrectDialog.show();
			return;
		} else {
        	if (activeRoutes == null || activeRoutes.isEmpty()) {
                //Si no tiene rutas activas se usa la ruta mas cercana
            	//del primer trackable que tenga rutas
            	for (Trackable elem : OnTrackUserData.getInstance().getTrackables()) {
            		// Only the first trackable with at least one route id is used, and
            		// loadRouteDataTask then owns the spinner.
            		if (elem.getRouteIds().size()>0) { //hay al menos una ruta
            			OnTrackAppData.getInstance().setCurrentTrackable(elem);
        				OnTrackAppData.getInstance().setCurrentProfileTrackable(elem);
            			OnTrackAppData.getInstance().setCurrentRoute(elem.getClosestRoute());
            			OnTrackAppData.getInstance().getCurrentRoute();
            			MainActivity main = (MainActivity) OnTrackAppData.getInstance().getMainActivity();
            			main.loadRouteDataTask(progressDialog);
            			return;
            		}
            	}
            	// No route to load, so nothing else dismisses the spinner.
            	progressDialog.dismiss();
        	} else if (activeRoutes.size() > 1) {

    			progressDialog.dismiss();
    			// Stored in OnTrackAppData before the selection dialog opens, so the full list is
    			// available there.
    			OnTrackAppData.getInstance().setActiveRoutes(activeRoutes);
    			DialogFragment dialog = new SelectRouteDialog();
    			dialog.show(activity.getFragmentManager(), "SelectRouteDialog");
    			
    		} else {

    			// Splitting "7#12" at "#" gives "7" as the trackable id and "12" as the route id.
    			String trackableID = activeRoutes.get(0).split("#")[0];
    			String routeID = activeRoutes.get(0).split("#")[1];

    			Trackable trackable = OnTrackUserData.getInstance()
        				.getTrackableByID(trackableID);
        		// The route is looked up within that trackable's own routes, not globally.
        		Route route = trackable.getRouteFromId(routeID);
        		OnTrackAppData.getInstance().setCurrentTrackable(trackable);
        		OnTrackAppData.getInstance().setCurrentProfileTrackable(trackable);
        		OnTrackAppData.getInstance().setCurrentRoute(route);
        		MainActivity main = (MainActivity) OnTrackAppData.getInstance().getMainActivity();
    			main.loadRouteDataTask(progressDialog);
    		}
        }

	}
}
