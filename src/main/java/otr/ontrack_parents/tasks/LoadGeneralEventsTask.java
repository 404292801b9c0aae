/*
 * Runs one GET request off the UI thread through WebRequestManager.executeTaskGet, passing the
 * execute() arguments through unchanged, and turns the EVENT_USERS array into EventUser objects
 * appended to the OnTrackAppData singleton. The status and error fields are the only state carried
 * from doInBackground to onPostExecute, which AsyncTask runs afterwards on the UI thread. Outside
 * the session-expired branch, onPostExecute casts the constructor's activity to EventListActivity,
 * so the task must be built from that activity.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.entities.EventUser;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Fetches the user's general events, stores each one in OnTrackAppData, then either sends the user
 * back to login (status "-2"), refreshes the EventListActivity list (status "1") or shows the error.
 */
public class LoadGeneralEventsTask extends AsyncTask<String, Integer, String>{
	/**
	 * Written in doInBackground and read in onPostExecute; status stays "" when the response fails
	 * before STATUS is parsed, which routes to the error branch.
	 */
	String status = "";
	String error = "";

	private Context cont;
	private Activity ac;
	private ListView lvAnnouncements;
	private int totalEvents;
	private String imageUri;

	private CircleImageView ciNotificationImage;
	private boolean isDetail;
	private HashMap<ImageView, String> urlToLoad= new HashMap<>();

	/**
	 * The same activity serves as the dialog context, as the target of finish() and as the object
	 * of the EventListActivity casts.
	 */
	public LoadGeneralEventsTask(Activity activityPadre){
		cont = activityPadre;
		ac = activityPadre;
		totalEvents= 0;
	}

	/**
	 * The result starts as the server's ERROR text and becomes a localized message on a JSON or
	 * network failure. If the failure happens before STATUS is read, status stays "", so
	 * onPostExecute shows that message.
	 */
	protected String doInBackground(String... params) {
		String result;
		try{
			String data = WebRequestManager.executeTaskGet(params);
			JSONObject acJson = new JSONObject(data);
			// STATUS is stored before ERROR is read, so a response missing ERROR keeps its status
			// while result becomes the JSON error text.
			this.status = acJson.getString("STATUS");
			this.error = acJson.getString("ERROR");
			result = this.error;
			if(status.equals("1")){
				// With status "1" but no EVENT_USERS key nothing is stored, yet onPostExecute
				// still refreshes the list.
				if(acJson.has("EVENT_USERS")){
					// The field is read as text and reparsed, so it may hold either a nested array
					// or a string containing array JSON; EVENT and CATEGORY below are handled the
					// same way.
					String news = acJson.getString("EVENT_USERS");
					JSONArray jsonAnnouncements = new JSONArray(news);
					for(int i = 0; i< jsonAnnouncements.length(); i++){
						// Counted before the entry is parsed, so an entry whose parse throws is
						// still included in the count.
						totalEvents++;
						JSONObject userEvent = jsonAnnouncements.getJSONObject(i);

						EventUser evuser = new EventUser();
						evuser.setID(userEvent.getString("ID"));
						evuser.setDateRead(userEvent.getString("DATE_READ"));
						evuser.setDateSent(userEvent.getString("DATE_SENT"));

						String event = userEvent.getString("EVENT");
						JSONObject eveElem = new JSONObject(event);
						evuser.event.setID(eveElem.getString("ID"));

						// Only the three ASSOCIATED_* keys are optional; every other key read in
						// this loop makes getString throw JSONException when missing, which ends
						// the whole loop.
						if (eveElem.has("ASSOCIATED_ROUTE")) {
							evuser.event.ASSOCIATED_ROUTE = eveElem.getString("ASSOCIATED_ROUTE");
						}
						if(eveElem.has("ASSOCIATED_STOP")) {
							evuser.event.ASSOCIATED_STOP = eveElem.getString("ASSOCIATED_STOP");
						}
						if(eveElem.has("ASSOCIATED_TRACKABLE")) {
							evuser.event.ASSOCIATED_TRACKABLE = eveElem.getString("ASSOCIATED_TRACKABLE");
						}

						evuser.event.COPY_COORDINATOR = eveElem.getString("COPY_COORDINATOR");
						evuser.event.DATE_GENERATED = eveElem.getString("DATE_GENERATED");
						evuser.event.setDateGenerated(eveElem.getString("DATE_SERVER"));
						evuser.event.DESCRIPTION = eveElem.getString("DESCRIPTION");
						evuser.event.DESTINATION_ROLE = eveElem.getString("DESTINATION_ROLE");
						evuser.event.FK_FOOTPRINT = eveElem.getString("FK_FOOTPRINT");
						evuser.event.FK_ORGANIZATION = eveElem.getString("FK_ORGANIZATION");
						evuser.event.FK_ROUTE= eveElem.getString("FK_ROUTE");
						evuser.event.FK_STOP = eveElem.getString("FK_STOP");
						evuser.event.FK_TRACKABLE = eveElem.getString("FK_TRACKABLE");
						evuser.event.FK_TRACKED_STOP = eveElem.getString("FK_TRACKED_STOP");
						evuser.event.FK_TRACKED_STOP_TRACKABLE = eveElem.getString("FK_TRACKED_STOP_TRACKABLE");
						evuser.event.FK_USER_DEVICE = eveElem.getString("FK_USER_DEVICE");
						evuser.event.IS_MESSAGE = eveElem.getString("IS_MESSAGE");

						JSONObject categElem = new JSONObject(eveElem.getString("CATEGORY"));
						evuser.event.category.setID(categElem.getString("ID"));
						evuser.event.category.setAlert(categElem.getString("ALERT"));
						evuser.event.category.setDescription(categElem.getString("DESCRIPTION"));
						evuser.event.category.setImageURL(categElem.getString("IMAGE"));
						evuser.event.category.setName(categElem.getString("NAME"));
						evuser.event.category.setVisible(categElem.getString("VISIBLE"));
						// Entries are appended one at a time and this task never clears the store,
						// so entries added before a mid-array failure stay stored.
						OnTrackAppData.getInstance().addGeneralEvent(evuser);
					}
				}	
			}
		}catch (JSONException e) {
			result = ac.getResources().getString(R.string.json_error);
		}catch (IOException e) {
			result = ac.getResources().getString(R.string.http_not_found_error);
		}

		return result;
	}

	/**
	 * Any status other than "-2" or "1" stops the refresh indicator and shows the result; the list
	 * is left as it was.
	 */
	protected void onPostExecute(String result) {
		if (status.equals("-2")) {
			// El usuario hizo ingreso sin tener la sesion activa, volver al login.
			AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
			loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_error));
			loginIncorrectDialog.setMessage(ac.getResources().getString(R.string.invalid_session_token_error));
			loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The main activity is fetched before both singletons are cleared and is
						// then used to launch the login screen, after the current activity is
						// finished.
						Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
						Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);

					if (isDetail){
					}
					ac.finish();
					OnTrackAppData.getInstance().clear();
					OnTrackUserData.getInstance().clear();
					mainActivity.startActivity(loginIntent);
				}
			});
			loginIncorrectDialog.show();
		}
		else if (status.equals("1")) {
				((EventListActivity)ac).setAdapter();
				((EventListActivity)ac).stopRefreshing();
			}
		else {
			((EventListActivity)ac).stopRefreshing();
			// Shows either the server's ERROR text or the local network or JSON message chosen in
			// doInBackground.
			new AlertDialog.Builder(cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
	}
	
}
