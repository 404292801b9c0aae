/*
 * Sends login credentials on a background thread and stores the returned session token, device id
 * and two feature flags in OnTrackUserData and in preferences. Then, on the UI thread, it opens
 * the terms screen or the main screen, or shows the error text in a dialog. status is written in
 * doInBackground and read in onPostExecute. The Context must be a LoginActivity, because
 * onPostExecute casts it to finish it.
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
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.TermsAndConditionsActivity;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoginTask extends AsyncTask<String, Integer, String> {
	
	private Context cont;
	private ProgressDialog mProgressDialog;
	private Activity ac;
	String status = "";
	String error = "";
	
	public LoginTask(Activity activ) {
		
		cont = activ;
		ac = activ;
		mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
	}

	@Override
	protected void onPreExecute() {
		
		mProgressDialog.show();
		mProgressDialog.setContentView(R.layout.dialog_task_progress);
		mProgressDialog.setCancelable(false);
	}

	@Override
	protected String doInBackground(String... params) {
		
		String result = "";
		
		try{			
			
			// Unlike the other tasks shown, the request goes through WebRequestManager.executeTask
			// rather than executeTaskGet.
			JSONObject json_response = new JSONObject(WebRequestManager.executeTask(params));
			status = json_response.getString("STATUS");
			error = json_response.getString("ERROR");
			
			// result holds the ERROR text, so a rejected login shows the server's own message in
			// the dialog.
			result = error;
			
			// These fields are read whatever STATUS says. A missing one throws JSONException,
			// which swaps result for the JSON error text while status keeps the value already
			// read.
			OnTrackUserData.getInstance().setSessionToken(json_response.getString("TOKEN"));
			OnTrackUserData.getInstance().setDeviceId(json_response.getString("USER_DEVICE_ID"));
			// HAS_MARY and HAS_CSM are numeric: 0 gives false and any other value gives true.
			OnTrackUserData.getInstance().setHasMary(!(json_response.getInt("HAS_MARY") == 0));
			OnTrackUserData.getInstance().setHasSantaMaria(!(json_response.getInt("HAS_CSM") == 0));
			
			// The token and device id are saved to preferences as well as kept in memory.
			OnTrackAppData.getInstance().setStringPreference("TOKEN", OnTrackUserData.getInstance().getSessionToken());
			OnTrackAppData.getInstance().setStringPreference("USER_DEVICE_ID", OnTrackUserData.getInstance().getDeviceId());
			OnTrackAppData.getInstance().setStringPreference("USER_DEVICE_ID", OnTrackUserData.getInstance().getDeviceId());
		
		} catch(JSONException e){
			
			result = ac.getResources().getString(R.string.json_error);
			
		} catch (IOException e) {
        	
        	result = ac.getResources().getString(R.string.http_not_found_error);
        }
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		mProgressDialog.dismiss();
		
		// Only "1" counts as success. Any other status shows the dialog with result, including the
		// empty status left by a network failure.
		if(status.equals("1")){
			
			OnTrackUserData.getInstance().setIsLoggedIn(true);
			OnTrackBottomBar.clear();
			
			// If either flag is set, the terms screen opens first; otherwise the main screen
			// opens. LoginActivity is finished in both cases.
			if(OnTrackUserData.getInstance().hasMary() || OnTrackUserData.getInstance().hasSantaMaria()){
				
				cont.startActivity(new Intent().setClass(cont, TermsAndConditionsActivity.class));	
			} else{
				
				cont.startActivity(new Intent().setClass(cont, MainActivity.class));	
			}
			((LoginActivity)cont).finish();
		}else{
			
			final AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
			loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_error));
			loginIncorrectDialog.setMessage(result);
	        // The OK listener is empty, so the button only closes the dialog.
	        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {}});
	        loginIncorrectDialog.show();
		}
	}
}
