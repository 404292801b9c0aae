/*
 * Loads one page of chat messages with a GET through WebRequestManager, appends each message to
 * the current chat card held by OnTrackAppData, and then has the ChatWindowActivity render them.
 * The swiping flag, fixed at construction, decides whether a blocking progress dialog is shown and
 * is passed on to showMessages. Failures reach the UI only as the localized text returned from
 * doInBackground.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ChatWindowActivity;
import otr.ontrack_parents.entities.Message;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadMessagesTask extends AsyncTask<String, Void, String>{
	String status = "";
	String error = "";
	private ProgressDialog progressDialog;
	private Activity activity;
	private boolean swiping;

	public LoadMessagesTask(Activity activity, boolean swiping){
		this.activity = activity;
		this.progressDialog = new ProgressDialog(activity, R.style.MyTheme);
		this.swiping = swiping;
	}

	@Override
	protected void onPreExecute() {
		if(!swiping){
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_task_progress);
			progressDialog.setCancelable(false);
		}
	}

	protected String doInBackground(String... params) {
		// Stays "" on success. After a failure onPostExecute shows it in an error dialog.
		String result = "";
		try{
			String data = WebRequestManager.executeTaskGet(params);
			JSONObject chatCardJson = new JSONObject(data);

			// INICIO DE PARSEO DE DATOS DE LA TARJETA DE CHAT
			this.status = chatCardJson.getString("STATUS");
			this.error = chatCardJson.getString("ERROR");
			// A status other than "1" stores ERROR in the field but leaves result empty, so
			// onPostExecute shows no dialog for it.
			if (status.equals("1")){
				if(chatCardJson.has("CHATCARDS")){
					String chatCards = chatCardJson.getString("CHATCARDS");
					JSONArray jsonCCs = new JSONArray(chatCards);
					for(int i = 0; i<jsonCCs.length(); i++){
						JSONObject chatCard = jsonCCs.getJSONObject(i);
						// Every card writes its TOTAL_PAGES to the same current chat card, so with
						// several cards the last card's value is kept.
						int totalPages = chatCard.getInt("TOTAL_PAGES");
						OnTrackAppData.getInstance().getCurrentChatcard().setTotalPages(totalPages);
						if(chatCard.has("MESSAGE_SENDER_CHATCARDS")){
							String messagesString = chatCard.getString("MESSAGE_SENDER_CHATCARDS");
							JSONArray messages = new JSONArray(messagesString);
							for(int j = 0; j<messages.length(); j++){
								Message mObj = new Message();
								JSONObject message = messages.getJSONObject(j);
								mObj.setId(message.getString("ID"));
								mObj.setFkUser(message.getString("FK_USER"));
								mObj.setDateServer(message.getString("DATE_SERVER"));
								mObj.setDateWrote(message.getString("DATE_WROTE"));
								mObj.setMessage(message.getString("MESSAGE"));

								// Messages are appended in array order without checking for ones
								// already held.
								OnTrackAppData.getInstance().getCurrentChatcard().addMessage(mObj);
							}
						}
					}
				}
			}
		}catch (JSONException e) {
			result = activity.getResources().getString(R.string.json_error);
		}catch (IOException e) {
			result = activity.getResources().getString(R.string.http_not_found_error);
		}
		return result;
	}

	protected void onPostExecute(String result) {
		// Dismissed in both modes, including swipes where it was never shown.
		progressDialog.dismiss();
		((ChatWindowActivity)activity).showMessages(swiping);
		if(!result.equals("")){
			new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
	}
}
