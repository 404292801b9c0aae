/*
 * Fetches the user's chat cards by GET and adds each one to OnTrackUserData, then has
 * ChatListActivity rebuild its list. When swiping is true, no progress dialog is shown and
 * onPostExecute stops the pull-to-refresh indicator instead. Each card takes its ID, an optional
 * USER receiver and an optional MESSAGE_SENDER_CHATCARDS array. The returned string stays "" on
 * success and on any server status other than "1". It holds a localized message only after a JSON
 * or network failure, and only then does a dialog appear.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ChatListActivity;
import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.entities.Message;
import otr.ontrack_parents.entities.User;
import otr.ontrack_parents.params.OnTrackAppConstant;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class ChatListTask extends AsyncTask<String, Void, String> {	

	/**
	 * Set from the reply but not read after doInBackground; only result decides whether an error
	 * dialog is shown.
	 */
	String status = "";
    String error = "";
    
    private ProgressDialog progressDialog;
	private Context context;
	/**
	 * True for a pull-to-refresh, which has its own indicator, so the blocking dialog is skipped.
	 */
	private boolean swiping;
	
    public ChatListTask(Activity activity, boolean swiping) {
        this.context = activity;
        progressDialog = new ProgressDialog(activity, R.style.MyTheme);
        this.swiping = swiping;
    }
    
    @Override
	protected void onPreExecute(){
		if (!swiping) {
			progressDialog.show();
			progressDialog.setContentView(R.layout.dialog_task_progress);
			progressDialog.setCancelable(false);
		}
	}

    @Override
    protected String doInBackground(String... params){
    	String result = "";
    	try {

        	String responseString = WebRequestManager.executeTaskGet(params);
			JSONObject response = new JSONObject(responseString);
			
			status = response.getString("STATUS");
			error = response.getString("ERROR");
			
			if (status.equals(OnTrackAppConstant.STATUS_CORRECT)) {
				if (response.has("CHATCARDS")) {
					// The value is read as a string and parsed again as an array; if it is not
					// array text, a JSONException ends the whole parse.
					JSONArray chatcards = new JSONArray(response.getString("CHATCARDS"));
					
					for (int i = 0; i < chatcards.length(); i++) {
						JSONObject chatcard = chatcards.getJSONObject(i);
						Chatcard chatcardEntity = new Chatcard();
						chatcardEntity.setID(chatcard.getString("ID"));
						
						/* Receiver user */
						if (chatcard.has("USER")) {
							User userEntity = new User();
							JSONObject user = new JSONObject(chatcard.getString("USER"));
							userEntity.setName(user.getString("FIRST_NAME"));
							userEntity.setLastName(user.getString("LAST_NAME"));
							// The image path from the server is prefixed with the dashboard base,
							// with no separator added.
							userEntity.setImageURL("http://dashboard.parents-app.example/production" + user.getString("IMAGE_DEFAULT"));
							userEntity.setID(user.getString("ID"));	
							chatcardEntity.setUser(userEntity);
						}
						
						/* Last message */
						if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
							JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
							
							// setLastMessage is called once per element in array order; with three
							// messages, the call for index 2 comes last.
							for (int j = 0; j < messages.length(); j++) {
								Message messageEntity = new Message();
								JSONObject message = messages.getJSONObject(j);
								messageEntity.setId(message.getString("ID"));
								messageEntity.setFkUser(message.getString("FK_USER"));
								messageEntity.setDateServer(message.getString("DATE_SERVER"));
								messageEntity.setDateWrote(message.getString("DATE_WROTE"));
								messageEntity.setMessage(message.getString("MESSAGE"));
								chatcardEntity.setLastMessage(messageEntity);
							}
						}
						
						/* Add new chatcard with messages*/
						OnTrackUserData.getInstance().addChatcard(chatcardEntity);
					}
				}
			}
		} catch (JSONException e) {
			// If parsing fails partway through, the cards already added stay in OnTrackUserData
			// and are still shown by setAdapter.
			result = context.getResources().getString(R.string.json_error); 
		} catch (IOException e) {
			result = context.getResources().getString(R.string.http_not_found_error); 
		}
		return result;
    }

    @Override
    protected void onPostExecute(String result){
    	progressDialog.dismiss();
    	((ChatListActivity)context).setAdapter();
		if (swiping) {
			((ChatListActivity)context).stopRefreshing();
		}
		// Only a network or JSON failure makes result non-empty; a server status other than "1"
		// shows no message.
		if (!result.equals("")) {
			new AlertDialog.Builder(context).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
		}
   }

}
