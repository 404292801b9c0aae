/*
 * Asks the server by GET to change the password, in the same three steps as the other tasks: a
 * progress dialog that cannot be cancelled, a background request that stores STATUS and ERROR, and
 * a dialog chosen by status on the UI thread. There are four outcomes. "1" shows a confirmation
 * and closes the screen on OK; "0" reports a wrong current password; "-2" ends the session and
 * returns to login; anything else, including "" after a failed request, shows a generic error.
 * Each dialog uses fixed resource strings, so the result text from doInBackground is not
 * displayed. The context must be a ChangePasswordActivity for the casts.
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
import otr.ontrack_parents.activities.ChangePasswordActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.params.OnTrackAppConstant;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asynchronous task that changes the user's password.
 */
public class ChangePasswordTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * Left as "" if the request or JSON parsing fails, so onPostExecute falls through to the
	 * generic error.
	 */
	String status = "";
    String error = "";
    
    private ProgressDialog mProgressDialog;
	private Context context;
	private Activity activity;
	
	public ChangePasswordTask(Activity activity) {
		this.context = activity;
		this.activity = activity;
		mProgressDialog = new ProgressDialog(context, R.style.MyTheme);
	}
	
	@Override
	protected void onPreExecute(){
		mProgressDialog.show();
		// Must follow show() so the custom layout replaces the default progress view.
		mProgressDialog.setContentView(R.layout.dialog_task_progress);
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try {
			// The parameters are passed through unchanged; building the URL and its arguments is
			// left to WebRequestManager.
			String responseString = WebRequestManager.executeTaskGet(params);
			JSONObject response = new JSONObject(responseString);
			
			status = response.getString("STATUS");
			// A missing ERROR key throws after status is already set, so the status branch is
			// still chosen correctly.
			error = response.getString("ERROR");
			
			result = error;
		} catch (JSONException e) {
			result = activity.getResources().getString(R.string.json_error); 
		} catch (IOException e) {
			result = activity.getResources().getString(R.string.http_not_found_error); 
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(String result){			
		mProgressDialog.dismiss();
		// STATUS_CHANGE_PASSWORD_CORRECT is "1", the same value as STATUS_CORRECT.
		if (status.equals(OnTrackAppConstant.STATUS_CHANGE_PASSWORD_CORRECT)) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_confirm));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.change_password_confirm));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   // The activity closes only when the user taps OK, not as soon as the request
    		   // succeeds.
    		   public void onClick(DialogInterface dialog, int which) {
    			   ((ChangePasswordActivity)(context)).finish();
    		   }
    		});
    		loginIncorrectDialog.show();
		}
		else if (status.equals(OnTrackAppConstant.STATUS_CHANGE_PASSWORD_INCORRECT)) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.change_password_invalid_password));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   // The empty listener only dismisses the dialog and leaves the user on the form to
    		   // try again.
    		   public void onClick(DialogInterface dialog, int which) {
    		   }
    		});
    		loginIncorrectDialog.show();
		}
		else if (status.equals(OnTrackAppConstant.STATUS_VALUE_INVALID_SESSION_TOKEN)) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.invalid_session_token_error));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    			   // The main activity is fetched before the stores are cleared, because clear()
    			   // may drop that reference too; then the screen is finished, user and app data
    			   // are wiped, and login is started.
    			   Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
    			   Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
    			   ((ChangePasswordActivity)(context)).finish();
    			   OnTrackAppData.getInstance().clear();
    			   OnTrackUserData.getInstance().clear();
    			   mainActivity.startActivity(loginIntent);
    		   }
    		});
    		loginIncorrectDialog.show();
		}
		else {
			// Reached for any status other than "1", "0" or "-2"; for example, an IOException
			// leaves status at "" and lands here.
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.change_password_error));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    		   }
    		});
    		loginIncorrectDialog.show();
		}
	
	}

}
