/*
 * Asks the server by GET to change a notification's state, then updates the screen on the UI
 * thread. onPreExecute shows a progress dialog that cannot be cancelled; doInBackground stores
 * STATUS and ERROR from the JSON reply in fields; onPostExecute closes the dialog and branches on
 * that status. A "-2" status sends the user back to login, "1" flips the local Notification's
 * state, and any other value refreshes the list and shows the error text. The fields written in
 * the background are read in onPostExecute, which AsyncTask runs afterward, and the activity
 * passed in must be a ConfigNotificationActivity because of the casts.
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
import otr.ontrack_parents.activities.ConfigNotificationActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.entities.Notification;
import otr.ontrack_parents.params.OnTrackAppConstant;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asynchronous task that changes the state of a notification on the server.
 */
public class ChangeNotificationStateTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * Stays "" when the request or parsing fails, which leads to the final else branch.
	 */
	String status = "";
    String error = "";
    
    private Notification notification;
    
    private ProgressDialog progressDialog;
	private Context context;
	private Activity activity;
	
	public ChangeNotificationStateTask(Activity activity, Notification notification) {
		this.context = activity;
		this.activity = activity;
		progressDialog = new ProgressDialog(context, R.style.MyTheme);
		this.notification = notification;
	}
	
	@Override
	protected void onPreExecute(){
		progressDialog.show();
		// Set after show() so the custom layout replaces the content the dialog installs when it
		// is first created.
		progressDialog.setContentView(R.layout.dialog_task_progress);
		progressDialog.setCancelable(false);
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try {
			String responseString = WebRequestManager.executeTaskGet(params);
			JSONObject response = new JSONObject(responseString);
			
			status = response.getString("STATUS");
			// getString throws JSONException if ERROR is missing; status may already be set, while
			// result becomes the json_error text.
			error = response.getString("ERROR");
			
			result = error;
		} catch (JSONException e) {
			result = activity.getResources().getString(R.string.json_error); 
		} catch (IOException e) {
			// Network failures leave status at "", so the user sees this localized message through
			// the else branch.
			result = activity.getResources().getString(R.string.http_not_found_error); 
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result){			
		progressDialog.dismiss();
		
		/* Invalid session token */
		if (status.equals(OnTrackAppConstant.STATUS_VALUE_INVALID_SESSION_TOKEN)) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.invalid_session_token_error));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    			   // Order matters: the config screen is finished, both singletons are cleared,
    			   // and then the login screen is started from the stored main activity.
    			   Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
    			   Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
    			   ((ConfigNotificationActivity)(context)).finish();
    			   OnTrackAppData.getInstance().clear();
    			   OnTrackUserData.getInstance().clear();
    			   mainActivity.startActivity(loginIntent);
    		   }
    		});
    		loginIncorrectDialog.show();
		}
		else if (status.equals(OnTrackAppConstant.STATUS_CORRECT)) {
			/* Toggle notification state */
			boolean state = notification.getState();
			// getState is boolean but setState takes a string, so true becomes "0" and false
			// becomes "1".
			notification.setState(state ? "0" : "1");
		}
		else {
			/* Not changed on the server: the switch shows the stored state again */
			((ConfigNotificationActivity)(context)).refreshAdapter();
			new AlertDialog.Builder(context).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
	
	}

}
