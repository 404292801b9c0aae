/*
 * Sends a close-session request while a non-cancelable progress dialog covers the screen. Each
 * result then gets its own dialog once the progress dialog is dismissed. An invalid session clears
 * OnTrackAppData and OnTrackUserData and restarts at the splash screen. Success asks for
 * confirmation, then reloads the profile screen with its device list emptied. Any other status,
 * including parse or network failures, shows the returned message.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Sends the close-session request behind a progress dialog, then shows the invalid-session dialog,
 * a confirmation, or the error.
 */
public class CloseSessionTask extends AsyncTask<String, Integer, String>
{
	private LinearLayout tab3;
	private Activity ac; private Context cont;
	private ProgressDialog mProgressDialog;
	String status = "", error = "";
	
	public CloseSessionTask(Activity activity) {
		
        cont = activity;
        ac = activity;

        // Built in the constructor so onPreExecute only has to show it.
        mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
        
	}
	
	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
    	// Set after show(), since a ProgressDialog lays out its own content when first shown and
    	// would replace a layout set earlier.
    	mProgressDialog.setContentView(R.layout.dialog_task_progress);
		// The user cannot dismiss the spinner; only onPostExecute closes it.
		mProgressDialog.setCancelable(false);
	}
	
	@Override
	protected String doInBackground(final String... args) {
		try {
			JSONObject json = new JSONObject( WebRequestManager.executeTaskGet(args) );
            status = json.getString("STATUS");
            error = json.getString("ERROR");
		} catch (JSONException e) {
			return ac.getResources().getString(R.string.json_error);
		}  catch (IOException e) {
			return ac.getResources().getString(R.string.http_not_found_error);
		}
		return error;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		// Dismissed before any branch so no result dialog appears under the spinner.
		mProgressDialog.dismiss();
		if (status.equals("-2")) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
	        loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_error));
	        loginIncorrectDialog.setMessage(ac.getResources().getString(R.string.invalid_session_token_error));
	        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	//back to splash screen:
	            	OnTrackAppData.getInstance().clear();
	            	OnTrackUserData.getInstance().clear();
	            	Intent inten = new Intent();
					inten.setClass(cont, SplashScreen.class);
					inten.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					cont.startActivity(inten);
					return;
	            }
	        });
	        loginIncorrectDialog.show();
	        return;
		} else if (status.equals("1")) {
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
		    loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_confirm));
		    loginIncorrectDialog.setMessage(ac.getResources().getString(R.string.device_close_session));
		    loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
		        	// Emptied so that the restarted profile loads the devices again.
		        	OnTrackUserData.getInstance().clearUserDevices();
		        	((ProfileActivity) cont).finish();
		        	// Started through the main activity because the profile activity has just been
		        	// finished.
		        	OnTrackAppData.getInstance().getMainActivity().startActivity(new Intent().setClass(OnTrackAppData.getInstance().getMainActivity(), ProfileActivity.class));
		        }
		    });
		    loginIncorrectDialog.show();
		} else {
			// result is the server's ERROR text or the localized parse or network message.
			new AlertDialog.Builder(cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
	}

}
