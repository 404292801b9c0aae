/*
 * Loads the current route's stops and path points from the server on a background thread, rebuilds
 * them in the shared OnTrackAppData route, and then on the UI thread fills MainActivity's
 * trackable header, route mode, bottom bar and map. The fields status and error are written in
 * doInBackground and read in onPostExecute, which AsyncTask runs only after the background work
 * ends, so they carry the server's answer across threads. A status of "-2" sends the user back to
 * login. Any other status goes on to draw the route, including the empty default left by a parse
 * or network failure. The Context passed in must be a MainActivity, because onPostExecute and
 * selectTrackable cast it.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.OntrackLocator;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadRouteDataTask  extends AsyncTask<String, Integer, String> {

	private Context cont;
	private ProgressDialog progressDialog;
	/**
	 * True only when the caller supplies its own dialog. In that case this task never shows the
	 * dialog, but onPostExecute still dismisses it.
	 */
	private boolean withProgressDialog;
	String status = "";
	String error = "";
	
	private CircleImageView ciSelectedTrackable;
	private TextView txtTrackableName;
	private TextView tvSelectedRouteName;
	
	public LoadRouteDataTask(Context activ) {
		
		cont = activ;
		// With the one-argument constructor the task owns a new themed dialog, which onPreExecute
		// shows.
		progressDialog = new ProgressDialog(cont, R.style.MyTheme);
		withProgressDialog = false;
	}
	
	public LoadRouteDataTask(Context activ, ProgressDialog progressDialog) {
		
		cont = activ;
		this.progressDialog = progressDialog;
		withProgressDialog = true;
	}

	@Override
	protected void onPreExecute() {
		
		// A caller-supplied dialog is left as the caller set it; only the dialog this task created
		// is shown here.
		if(!withProgressDialog){
			
			progressDialog.show();
			// setContentView is called after show() so that the custom progress layout replaces
			// the default dialog body. setCancelable(false) stops a back press from dismissing the
			// dialog while the request runs.
			progressDialog.setContentView(R.layout.dialog_task_progress);
			progressDialog.setCancelable(false);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		
		// result stays empty on every path. Callers learn the outcome through status, error and
		// the shared route data instead.
		String result = "";
		
		try{
			
			// Steps and stops are cleared before the request, so a reload never appends to the
			// previous route. If the request then fails, the route is left empty or partly filled.
			OnTrackAppData.getInstance().getCurrentRoute().clearSteps();
			OnTrackAppData.getInstance().getCurrentRoute().clearStops();
			
			JSONObject json_response = new JSONObject(WebRequestManager.executeTaskGet(params));
			// If STATUS or ERROR is missing, getString throws JSONException, which skips all
			// parsing below.
			status = json_response.getString("STATUS");
			error = json_response.getString("ERROR");
			if(status.equals("1")){
	
				if(json_response.has("ROUTE")){
					
					// ROUTE and STOPS are read with getString and parsed again. This works whether
					// the server sends them as nested JSON or as JSON text, since getString
					// returns a nested value's text form.
					JSONObject routeElem = new JSONObject(json_response.getString("ROUTE"));
					
					if(routeElem.has("STOPS")){
					
						JSONArray stops = new JSONArray(routeElem.getString("STOPS"));
						
						for(int i = 0; i < stops.length(); i++){
							
							JSONObject arrStopElem = stops.getJSONObject(i);
							Stop stp = new Stop();
							
							stp.setId(arrStopElem.getString("ID"));
							stp.setEstimatedTime(arrStopElem.getString("ESTIMATED_TIME"));
							stp.setAverageTime(arrStopElem.getString("AVERAGE_TIME"));
							stp.setTimeDeviation(arrStopElem.getDouble("TIME_DEVIATION"));
							// SPECIAL is numeric: 0 gives false, and any other value, such as 1,
							// gives true.
							stp.setSpecial(!(arrStopElem.getInt("SPECIAL") == 0));
							stp.setLocation(arrStopElem.getString("LATITUDE"), arrStopElem.getString("LONGITUDE"));
							// Each stop is added before its steps. The steps of all stops go into
							// one route-wide list in stop order, so the first stop's points come
							// before the second stop's.
							OnTrackAppData.getInstance().getCurrentRoute().addStop(stp);
							
							if(arrStopElem.has("STEPS")){
								
								JSONArray steps = new JSONArray(arrStopElem.getString("STEPS"));
								
								for(int j = 0; j < steps.length(); j++){
									
									JSONObject arrStepElem = steps.getJSONObject(j);
									OnTrackAppData.getInstance().getCurrentRoute().addStep(arrStepElem.getString("LATITUDE"), arrStepElem.getString("LONGITUDE"));
								}
							}
						}
						
						System.out.println(OnTrackAppData.getInstance().getCurrentRoute().getRouteDistance());
					}
				}
			}
		
		} catch(JSONException e){
			
			// Exceptions are only printed. The route keeps whatever stops were added before the
			// failure, and status keeps its last value.
			e.printStackTrace();
			
		} catch (IOException e) {
        	
        	e.printStackTrace();
        }
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		progressDialog.dismiss();
		
		// "-2" is treated as an invalid session token; the dialog's OK button ends the session.
		if(status.equals("-2")){
			
			final AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
			loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
			loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
	        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	        	// The login screen is started from the stored main activity after this activity
	        	// finishes and the shared data is cleared, so the next session starts without the
	        	// old route or token.
	        	Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
	        	Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
	        	
	        	((MainActivity)cont).finish();
	        	OnTrackAppData.getInstance().clear();
	        	OnTrackUserData.getInstance().clear();
	        	mainActivity.startActivity(loginIntent);
	        }});
	        loginIncorrectDialog.show();
		}else{
			
			// The same organization-creator check also decides, in selectTrackable, whether the
			// bottom bar shows the stop address.
			if(OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")){
				
				((MainActivity)cont).showRefugeButton();
			} else{
				
				((MainActivity)cont).hideRefugeButton();
			}
			
			// The header and route mode are set first, then the steps and stops are drawn on the
			// map. setTrackableReady(true) comes last.
			selectTrackable();
			OntrackLocator.getInstance().drawCurrentRouteSteps();
			OntrackLocator.getInstance().drawCurrentRouteStops(true);
			
			((MainActivity)cont).setTrackableReady(true);
		}
	}
	
	private void selectTrackable(){
    	
    	Typeface tf = Typeface.createFromAsset(cont.getAssets(), "fonts/Lato-Regular.ttf");
    	
    	ciSelectedTrackable = ((MainActivity)cont).ciSelectedTrackable;
		OnTrackImageManager.getInstance().downloadImage(ciSelectedTrackable, OnTrackAppData.getInstance().getCurrentTrackable().getImageURL());
		ciSelectedTrackable.setVisibility(View.VISIBLE);
    	
		txtTrackableName = (TextView)((MainActivity)cont).findViewById(R.id.txtTrackableName);
				
    	tvSelectedRouteName = (TextView)((MainActivity)cont).findViewById(R.id.tvSelectedRouteName);
    	
    	txtTrackableName.setTypeface(tf);
    	tvSelectedRouteName.setTypeface(tf);
    	
    	txtTrackableName.setText(OnTrackAppData.getInstance().getCurrentTrackable().getName());
    	// Example: the title_route text, a space and the screen id, then " - " and the route type
    	// name, giving "<title> 12 - <pickup>".
    	String routeText = cont.getResources().getString(R.string.title_route) + " " + OnTrackAppData.getInstance().getCurrentRoute().getIDForScreen();
    	// route modes: 1 pick-up in route, 2 picked up, 3 delivery in route, 4 delivered
    	if(OnTrackAppData.getInstance().getCurrentRoute().getType().equals("0")){
    		
    		routeText += " - " + cont.getResources().getString(R.string.route_type_delivery);
    		if(OnTrackAppData.getInstance().getCurrentTrackable().getHasBeenDelivered()){
    			
    			OnTrackAppData.getInstance().setRouteMode(4);
    		} else{
    			
    			OnTrackAppData.getInstance().setRouteMode(3);
    		}
    	} else{
    		
    		routeText += " - " + cont.getResources().getString(R.string.route_type_pickup);
    		if(OnTrackAppData.getInstance().getCurrentTrackable().getHasBeenPicked()){
    			
    			OnTrackAppData.getInstance().setRouteMode(2);
    		} else{
    			
    			OnTrackAppData.getInstance().setRouteMode(1);
    		}
    	}
    	tvSelectedRouteName.setText(routeText);
    	
    	// The estimated hour and the stop address are set only when the route has stops. Otherwise
    	// the bottom bar keeps its earlier values.
    	if(!OnTrackAppData.getInstance().getCurrentRoute().withoutStops()){
    		
    		OnTrackBottomBar.setApproximatedHour(OnTrackAppData.getInstance().getCurrentTrackable().getRouteEstimatedTime(OnTrackAppData.getInstance().getCurrentRoute().getID()));
        	if(OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")){
        		
        		OnTrackBottomBar.setStopAddress("Mi parada: " + OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getAddress());
        	} else{
        		
        		OnTrackBottomBar.setStopAddress("");
        	}
    	}
				
		// Today's date is formatted as yyyy-MM-dd in the device's default time zone. If starting
		// the check task throws, the exception is printed and the rest of the screen setup still
		// runs.
		CheckRouteStartedTask lTask = new CheckRouteStartedTask((Activity)cont);
		try{
			
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        	Date date = new Date();
        	
        	lTask.execute("ApiTracker/GiveRouteStarted", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "ID_ROUTE", OnTrackAppData.getInstance().getCurrentRoute().getID(), "DATE", sdf.format(date));
            
        } catch(Exception e){
        	
            System.out.println(e.toString());
        }
    	
    	RelativeLayout grayLayout = (RelativeLayout)((MainActivity)cont).findViewById(R.id.main_activity_gray_layout);
        // Making the gray overlay transparent and not clickable lets touches reach the main screen
        // again.
        grayLayout.setAlpha(0f);
        grayLayout.setClickable(false);
        ((MainActivity)cont).show();
        
        // The trackable's own stop on this route decides whether the special view is shown or
        // hidden.
        Stop stop = OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID());
        if(stop.isSpecial()){
        	
        	((MainActivity)cont).showSpecial();
        }else{
        	
        	((MainActivity)cont).hideSpecial();
        }
    }
}
