/*
 * Loads the user's registered devices from the server and shows them in a ListView. While the
 * request runs, a non-cancelable progress dialog is shown. doInBackground refills the device list
 * in the OnTrackUserData singleton on status "1". onPostExecute either handles an expired session
 * by returning to login or binds that singleton list to the ListView through
 * ProfileDevicesAdapter. The activity passed in must be a ProfileActivity, because the login path
 * casts it to one.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.ListView;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.entities.UserDevice;
import otr.ontrack_parents.gui.ProfileDevicesAdapter;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadConnectedDevicesTask extends AsyncTask<String, Integer, String> {
	   private Context cont;
	   private ListView lvDevices;
       /**
        * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute.
        */
       private ProgressDialog mProgressDialog;
       private Activity ac;

       
       String status ="";
       String error="";
       String deviceId="";
       
       private HashMap<Button, String> devices = new HashMap<Button, String>();
       
       /**
        * The same activity is kept both as a Context for dialogs and as an Activity for resources.
        */
       public LoadConnectedDevicesTask(Activity activ, ListView lvDevices) {
           this.cont = activ;           
           this.ac = activ;
           this.mProgressDialog = new ProgressDialog(this.cont,R.style.MyTheme);
           this.lvDevices = lvDevices;
       }

       @Override
       protected void onPreExecute() {        	
         this.mProgressDialog.show();
         // The custom layout is set after show(), once the dialog's window exists. The dialog
         // cannot be canceled, so it stays until onPostExecute dismisses it.
         this.mProgressDialog.setContentView(R.layout.dialog_task_progress);    
         
         this.mProgressDialog.setCancelable(false);

       }

       @Override
       protected String doInBackground(String... params) {
           String result;
           JSONObject response;
           try {
               // Uses the GET variant of the request, passing the execute params through
               // unchanged.
               response = new JSONObject(WebRequestManager.executeTaskGet(params));
               status = response.getString("STATUS");
               error = response.getString("ERROR");
               // The returned text is the server's ERROR, or a localized message if an exception
               // replaces it. onPostExecute does not read it.
               result = error;
               if (status.equals("1")) {  
            	   // The list is cleared only on success. On any other status or failure, the
            	   // previously loaded devices stay and are shown again.
            	   OnTrackUserData.getInstance().clearUserDevices();
                   if(response.has("USER_DEVICES")){
                	   // The value is read as text and parsed again, which works whether the
                	   // server sends an array or a string holding one.
                	   JSONArray devices = new JSONArray(response.getString("USER_DEVICES"));                	   
                	   for(int i = 0; i < devices.length(); i++){
                		   JSONObject deviceElem = devices.getJSONObject(i);
                    	   UserDevice dev = new UserDevice(); 
                           dev.setID(deviceElem.getString("ID")); 
                           dev.setModel(deviceElem.getString("MODEL")); 
                           dev.setBrand(deviceElem.getString("BRAND")); 
                           dev.setLastDate(deviceElem.getString("LAST_DATE")); 
                           OnTrackUserData.getInstance().addUserDevice(dev);
                	   }              	                	                	   
                   } 
               }
           } catch (JSONException e) {
               result = ac.getResources().getString(R.string.json_error);
           } catch (IOException e) {
               result = ac.getResources().getString(R.string.http_not_found_error);
           }
           
           return result;
       }

       @Override
       protected void onPostExecute(String result) {
    	   
           // Dismissed first, so neither branch leaves the progress dialog on screen.
           mProgressDialog.dismiss();
           
           // "-2" marks an invalid session token. OK clears both singletons and restarts at
           // LoginActivity.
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
                           ((ProfileActivity)cont).finish();     	
                           OnTrackAppData.getInstance().clear();
                           OnTrackUserData.getInstance().clear();
                           mainActivity.startActivity(loginIntent);	
                       }
                   });
                   loginIncorrectDialog.show();            
             
           }
           else{
            	// Every status other than "-2" rebuilds the adapter from whatever the singleton
            	// holds, even after a failed request.
            	ProfileDevicesAdapter profileDevicesAdapter = new ProfileDevicesAdapter(cont,OnTrackUserData.getInstance().getUserDevices());
            	lvDevices.setAdapter(profileDevicesAdapter); 
             	
           }
       }
}
