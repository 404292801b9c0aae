/*
 * Downloads the user's events and stores those tied to a route in the OnTrackAppData singleton,
 * then notifies the calling screen. doInBackground maps each event entry, and its nested EVENT and
 * CATEGORY objects, into an EventUser, skipping entries marked as messages. onPostExecute handles
 * an expired session by returning to login. On success it marks events loaded for an
 * EventListActivity or asks an EventDetailActivity to prepare them. Finally it shows an error
 * dialog when a local failure occurred. The calling activity must be one of those two types for
 * the success path.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.EventDetailActivity;
import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.entities.EventUser;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadEventsTask extends AsyncTask<String, Integer, String> {
	
	   private Context cont;	   
       private ProgressDialog mProgressDialog;
       private Activity ac;
       
       String status ="";
       String error="";
       
       /**
        * When true, no progress dialog is shown for this load.
        */
       private boolean swiping;
       
       
       public LoadEventsTask(Activity activ, boolean swiping) {
           this.cont = activ;   
           this.ac = activ;
           this.mProgressDialog = new ProgressDialog(this.cont,R.style.MyTheme);
           this.swiping = swiping;
       }

       @Override
       protected void onPreExecute() {
           // Without the dialog shown, the dismiss in onPostExecute has nothing visible to close.
           if(!swiping){
               this.mProgressDialog.show();
               this.mProgressDialog.setContentView(R.layout.dialog_task_progress);    
               this.mProgressDialog.setCancelable(false);
           }       
       }

       @Override
       protected String doInBackground(String... params) {
           String result;
           JSONObject response;
           try {
               response = new JSONObject(WebRequestManager.executeTaskGet(params));
               status = response.getString("STATUS");
               error = response.getString("ERROR");
               // On success result equals error. onPostExecute relies on this to tell a server
               // reply from a local failure.
               result = error;
               if (status.equals("1")) {
                   if(response.has("EVENT_USERS")){                	   
                       // EVENT_USERS, and the nested EVENT and CATEGORY values below, are read as
                       // text and parsed again. This accepts either embedded JSON or a string
                       // holding it.
                       JSONArray evusers = new JSONArray(response.getString("EVENT_USERS"));
                       for(int i = 0; i < evusers.length(); i++){
                    	   JSONObject userEvent = evusers.getJSONObject(i);
                    	   EventUser evuser = new EventUser(); 
                    	   evuser.setID(userEvent.getString("ID")); 
                    	   evuser.setDateRead(userEvent.getString("DATE_READ")); 
                    	   evuser.setDateSent(userEvent.getString("DATE_SENT"));
                    	   // The EVENT object is parsed before the message check, so a malformed
                    	   // EVENT aborts the whole load, even for messages.
                    	   JSONObject eveElem = new JSONObject(userEvent.getString("EVENT"));
                    	   
                    	   // Messages are skipped
                    	   if(eveElem.getInt("IS_MESSAGE") != 1){
	                    	   // Only these three associated fields are optional. Each of the
	                    	   // remaining getString calls throws if its key is absent, which ends
	                    	   // parsing at that entry.
	                    	   evuser.event.setID(eveElem.getString("ID"));
	                    	   if(eveElem.has("ASSOCIATED_ROUTE"))
	                    		   evuser.event.ASSOCIATED_ROUTE = eveElem.getString("ASSOCIATED_ROUTE");
	                    	   if(eveElem.has("ASSOCIATED_STOP"))
	                    		   evuser.event.ASSOCIATED_STOP = eveElem.getString("ASSOCIATED_STOP");     
	                    	   if(eveElem.has("ASSOCIATED_TRACKABLE"))
	                    		   evuser.event.ASSOCIATED_TRACKABLE = eveElem.getString("ASSOCIATED_TRACKABLE");	                    		                  
	                    	   evuser.event.COPY_COORDINATOR = eveElem.getString("COPY_COORDINATOR");	                    	   
	                    	   evuser.event.DATE_GENERATED = eveElem.getString("DATE_GENERATED");
	                    	   // The setter receives DATE_SERVER, while the DATE_GENERATED field
	                    	   // keeps the raw DATE_GENERATED text.
	                    	   evuser.event.setDateGenerated(eveElem.getString("DATE_SERVER"));
	                    	   evuser.event.DESCRIPTION = eveElem.getString("DESCRIPTION");
	                    	   evuser.event.DESTINATION_ROLE = eveElem.getString("DESTINATION_ROLE");
	                    	   evuser.event.FK_FOOTPRINT = eveElem.getString("FK_FOOTPRINT");
	                    	   evuser.event.FK_ORGANIZATION = eveElem.getString("FK_ORGANIZATION");
	                    	   evuser.event.FK_ROUTE = eveElem.getString("FK_ROUTE");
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
	                    	   
	                    	   // Only events with a non-empty associated route are stored, keyed
	                    	   // by that route. Other events are built and then dropped.
	                    	   if(!evuser.event.ASSOCIATED_ROUTE.equals(""))
	                    		   OnTrackAppData.getInstance().addRouteEvent(evuser.event.ASSOCIATED_ROUTE, evuser);                    	                     
                    	   }
                       }
                   }
               }
           } catch (JSONException e) {             
               // Replacing result with a local message makes it differ from error, which triggers
               // the dialog in onPostExecute.
               result = ac.getResources().getString(R.string.json_error);
           } catch (IOException e) {             
               result = ac.getResources().getString(R.string.http_not_found_error);
           }
           return result;
       }

       @Override
       protected void onPostExecute(String result) {
           mProgressDialog.dismiss();
           // "-2" marks an invalid session token. OK finishes this activity, clears both
           // singletons and opens LoginActivity.
           if(status.equals("-2")){
                   // Assess results
                   AlertDialog loginIncorrectDialog = new AlertDialog.Builder(this.cont).create();
                   loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_error));
                   loginIncorrectDialog.setMessage(ac.getResources().getString(R.string.invalid_session_token_error));           	
                   loginIncorrectDialog.setButton("OK",new DialogInterface.OnClickListener() 
                   {
                       public void onClick(DialogInterface dialog, int which) {           		      		
                           Activity mainActivity =OnTrackAppData.getInstance().getMainActivity();
                           //Go back to the login if the token is not valid
                           Intent loginIntent = new Intent().setClass(mainActivity,LoginActivity.class);        			
                           ac.finish();     	
                           OnTrackAppData.getInstance().clear();
                           OnTrackUserData.getInstance().clear();
                           mainActivity.startActivity(loginIntent);	
                       }
                   });
                   loginIncorrectDialog.show();            
           }else if(status.equals("1")){                 
        	   // Any activity other than EventListActivity is cast to EventDetailActivity, so only
        	   // these two may start this task.
        	   if(ac instanceof EventListActivity){
        		   OnTrackAppData.getInstance().setEventsLoaded();
        	   }else{
        		   ((EventDetailActivity) ac).prepareEvents();
        	   }
           }                  
           // result differs from the server's ERROR only when doInBackground replaced it with a
           // local failure message.
           if(!result.equals(error)){
                   // The dialog uses the passed activity, so it appears over the screen that
                   // started the load.
                   new AlertDialog.Builder(this.cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();
           }
       }       
}
