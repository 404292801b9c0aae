/*
 * Sends a logout request on a background thread and decides the outcome only from the returned
 * STATUS. On "1" it clears the login state, shared app and user data, push channel subscriptions
 * and the bottom bar, then restarts at the splash screen and finishes both the stored main
 * activity and the calling activity. Any other status shows a fixed logout error dialog. The
 * Context must be an Activity, because it is cast to finish it.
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
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LogoutTask extends AsyncTask<String, Integer, String> {
	
	private Context cont;
	private ProgressDialog mProgressDialog;
	String status = "";
	String error = "";
	
	public LogoutTask(Activity activ) {
		
		cont = activ;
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
			
			JSONObject json_response = new JSONObject(WebRequestManager.executeTaskGet(params));
			// Only STATUS is read. The error dialog below always uses the fixed logout_error
			// string, never the server's text.
			status = json_response.getString("STATUS");
		
		} catch(JSONException e){
			
			// onPostExecute ignores result. After a failure status stays "", so the error dialog
			// is shown.
			result = cont.getResources().getString(R.string.json_error);
			
		} catch (IOException e) {
        	
        	result = cont.getResources().getString(R.string.http_not_found_error);
        }
		
		return result;
	}
	
	@Override
	protected void onPostExecute(String result) {
		
		mProgressDialog.dismiss();
		if(status.equals("1")){
			
			// Local session state is cleared only after the server confirms the logout; the push
			// channels are unsubscribed after the user data is cleared.
			OnTrackUserData.getInstance().setIsLoggedIn(false);
			OnTrackAppData.getInstance().clear();
			OnTrackUserData.getInstance().clear();
			OnTrackPusher.getInstance().unsuscribeChannels();
			
			OnTrackBottomBar.clear();
			
			Intent inten = new Intent();
			inten.setClass(cont, SplashScreen.class);
			// FLAG_ACTIVITY_CLEAR_TOP means that if a SplashScreen is already in the task, the
			// activities above it are closed rather than a new copy being stacked.
			inten.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The stored main activity is finished only when one is set, and the calling activity
            // is finished after the splash screen starts.
            if(OnTrackAppData.getInstance().getMainActivity() != null){
            	
            	OnTrackAppData.getInstance().getMainActivity().finish();
            }
            cont.startActivity(inten);
            ((Activity)cont).finish();
		}else{
			
			final AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
			// The same dialog setup is used for any status other than "1", whether the server
			// rejected the logout or the request failed.
			loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
			loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.logout_error));
	        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {}});
	        loginIncorrectDialog.show();
		}
	}
}
