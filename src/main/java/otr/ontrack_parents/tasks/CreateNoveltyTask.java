/*
 * Sends a new request to the server while a non-cancelable progress dialog is shown, then reports
 * the outcome in a dialog. Status "1" shows a confirmation whose OK button finishes the calling
 * activity. Every other outcome, including parse and network failures, shows the returned message
 * and leaves the activity open. The fields status and error are filled on the background thread
 * and read in onPostExecute.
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
import otr.ontrack_parents.util.WebRequestManager;

public class CreateNoveltyTask extends AsyncTask<String, Void, String>
{
	String status = "", error = "";
    private Activity ac;
    private Context cont;
    private ProgressDialog mProgressDialog;
    
    public CreateNoveltyTask(Activity activity) 
    {
        this.cont = activity;
        this.ac = activity;
        this.mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }
    
    @Override
    protected void onPreExecute()
    {
        mProgressDialog.show();
        // Applied after show(), because showing a ProgressDialog for the first time sets up its
        // own content.
        mProgressDialog.setContentView(R.layout.dialog_task_progress);
        mProgressDialog.setCancelable(false);
    }
    
    @Override
    protected String doInBackground(final String... args)
    {
        try 
        {
            JSONObject json = new JSONObject( WebRequestManager.executeTaskGet(args) );
            status = json.getString("STATUS");
            error = json.getString("ERROR");
        } 
        catch (JSONException e) 
        {
            // getString on the activity returns the same localized text as
            // getResources().getString.
            return ac.getString(R.string.json_error);
        }  
        catch (IOException e) 
        {
            return ac.getString(R.string.http_not_found_error);
        }
        // On success this ERROR text is not shown; the confirmation uses its own message.
        return error;
    }
    
    @Override
    protected void onPostExecute(String result)
    {
        // Dismissed first so the result dialog is not hidden behind the spinner.
        mProgressDialog.dismiss();
        if (status.equals("1"))
        {
            AlertDialog dialogResult = new AlertDialog.Builder(cont).create();
            dialogResult.setTitle(ac.getResources().getString(R.string.dialog_title_confirm));
            dialogResult.setMessage(ac.getResources().getString(R.string.message_confirm_new_request));
            dialogResult.setButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // Closing the calling activity returns the user to the previous screen after a
                    // successful request.
                    ac.finish();
                    return;
                }
            });
            dialogResult.show();
        }
        else
        {
            // Also reached with an empty status when the request or parsing failed before STATUS
            // was read, and with "-2", which gets no separate session handling here.
            AlertDialog dialogResult = new AlertDialog.Builder(cont).create();
            dialogResult.setTitle(ac.getResources().getString(R.string.dialog_title_confirm));
            dialogResult.setMessage(result);
            dialogResult.setButton("OK", new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                	
                }
            });
            dialogResult.show();
        }
    }
}
