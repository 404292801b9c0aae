/*
 * Uploads a new profile picture with WebRequestManager.executeTask, not the GET variant the other
 * tasks use. When STATUS is "1", it stores the new image URL in OnTrackUserData from the
 * background thread, before onPostExecute runs. onPostExecute closes the progress dialog and shows
 * a dialog only for a "0" or empty status. A status of "1", "-2" or any other value closes the
 * progress dialog without further feedback.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.params.OnTrackAppConstant;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asynchronous task that uploads a new profile picture.
 */
public class ChangeProfilePictureTask extends AsyncTask<String, Integer, String> {
	
	/**
	 * Stays "" when the request or parsing fails; the second branch of onPostExecute checks for
	 * that.
	 */
	String status = "";
    String error = "";
    
    private ProgressDialog mProgressDialog;
	private Context context;
	private Activity activity;
	
	public ChangeProfilePictureTask(Activity activity) {
		this.context = activity;
		this.activity = activity;
		mProgressDialog = new ProgressDialog(context, R.style.MyTheme);
	}
	
	@Override
	protected void onPreExecute(){
		mProgressDialog.show();
		mProgressDialog.setContentView(R.layout.dialog_task_progress);
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	protected String doInBackground(String... params) {
		String result = "";
		try {
			String responseString = WebRequestManager.executeTask(params);
			JSONObject response = new JSONObject(responseString);
			
			status = response.getString("STATUS");
			error = response.getString("ERROR");
			// result is set before PATH is read, so a missing PATH replaces it with the json_error
			// text even though status is already "1".
			result = error;
			
			/* Change image URL */
			if (status.equals(OnTrackAppConstant.STATUS_CORRECT)) {
				// The base URL and PATH are joined with no separator added, so any slash between
				// them must come from PATH.
				String newPath = "http://dashboard.parents-app.example/production" + response.getString("PATH");
				OnTrackUserData.getInstance().setImageURL(newPath);
			}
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
		// STATUS_CHANGE_PASSWORD_INCORRECT is "0", so a "0" reply always takes this branch.
		if (status.equals(OnTrackAppConstant.STATUS_CHANGE_PASSWORD_INCORRECT)) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(activity.getResources().getString(R.string.change_password_invalid_password));
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    		   }
    		});
    		loginIncorrectDialog.show();
		}
		else if (status.equals(OnTrackAppConstant.STATUS_INCORRECT) || status.equals("")) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(context).create();
    		loginIncorrectDialog.setTitle(activity.getResources().getString(R.string.dialog_title_error));
    		loginIncorrectDialog.setMessage(result);
    		loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
    		   public void onClick(DialogInterface dialog, int which) {
    		   }
    		});
    		loginIncorrectDialog.show();
		}
	
	}

}
