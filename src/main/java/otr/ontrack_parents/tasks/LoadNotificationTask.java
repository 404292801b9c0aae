/*
 * Fetches the notification configurations with a GET through WebRequestManager, splits them into
 * alert and information lists by each entry's alert flag, and fills the lvNotifications list of
 * the ConfigNotificationActivity it was built from. Both lists are filled on the worker thread and
 * read only in onPostExecute, after the blocking progress dialog shown in onPreExecute is
 * dismissed.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ConfigNotificationActivity;
import otr.ontrack_parents.entities.Notification;
import otr.ontrack_parents.gui.NotificationsAdapter;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadNotificationTask extends AsyncTask<String, Integer, String>{
	String status = "";
	String error = "";
	String notifId = "";

	private Context cont;
	private Activity ac;
	private ArrayList<Notification> notifications = new ArrayList<>();
	private ArrayList<Notification> alerts = new ArrayList<>();
	private ProgressDialog mProgressDialog;

	public LoadNotificationTask(Activity activityPadre){
		cont = activityPadre;
		ac = activityPadre;
		mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
	}


	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
		mProgressDialog.setContentView(R.layout.dialog_task_progress);
		mProgressDialog.setCancelable(false);
	}

	protected String doInBackground(String... params) {
		String result;
		try{
			String data = WebRequestManager.executeTaskGet(params);
			JSONObject acJson = new JSONObject(data);
			this.status = acJson.getString("STATUS");
			// Starts as the server's ERROR so onPostExecute can compare the two strings to detect
			// a local failure.
			this.error = acJson.getString("ERROR");
			result = this.error;


			if(status.equals("1")){
				if(acJson.has("CONFIGURATIONS")){
					String configurationsString = acJson.getString("CONFIGURATIONS");
					JSONArray configurations = new JSONArray(configurationsString);

					for(int i = 0; i< configurations.length(); i++){
						JSONObject notif = configurations.getJSONObject(i);
						Notification notifElem = new Notification();
						notifElem.setID(notif.getString("ID"));
						notifElem.setName(notif.getString("NAME"));
						notifElem.setState(notif.getString("STATE"));
						notifElem.setIsAlert(notif.getString("ALERT"));

						// Entries keep their response order within each group.
						if(notifElem.getIsAlert()){
							alerts.add(notifElem);
						}else{
							notifications.add(notifElem);
						}
					}
				}
			}

		}
		catch (JSONException e) {
			result = ac.getResources().getString(R.string.json_error);
		}catch (IOException e) {
			result = ac.getResources().getString(R.string.http_not_found_error);
		}

		return result;
	}

	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		notifications.iterator();

		// Requires the constructing activity to be a ConfigNotificationActivity whose layout holds
		// lvNotifications.
		ListView lvNotifications = (ListView) ((ConfigNotificationActivity) cont).findViewById(R.id.lvNotifications);

		// Section headers are Strings and rows are Notification objects, hence the Object list;
		// alerts [A1] and notifications [N1, N2] give [alert header, A1, information header, N1,
		// N2].
		ArrayList<Object> objects = new ArrayList<>();
		// Both headers are added even when a group is empty or the request failed.
		objects.add(cont.getString(R.string.config_notification_type_alert));
		objects.addAll(alerts);
		objects.add(cont.getString(R.string.config_notification_type_information));
		objects.addAll(notifications);


		// The adapter is set on every outcome, so after a failure the list shows the two headers
		// and only the entries parsed before it.
		NotificationsAdapter notificationsAdapter = new NotificationsAdapter(cont, objects);
		lvNotifications.setAdapter(notificationsAdapter);

		// result differs from the server's ERROR only when doInBackground replaced it with a local
		// failure message.
		if(!result.equals(error)){
			new AlertDialog.Builder(cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
	}
	
}
