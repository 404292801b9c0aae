/*
 * Sends a forgot-password request while a non-cancelable progress dialog is shown, then shows one
 * dialog with the returned text. The dialog's OK button only closes it. status is read from the
 * answer but never checked, so success and failure look alike apart from the message.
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

public class ForgotPasswordTask extends AsyncTask<String, Integer, String>
{
	String status = "", error = "";
    private Activity ac;
    private Context cont;
    private ProgressDialog mProgressDialog;
 
    public ForgotPasswordTask(Activity activity)
    {
        this.cont = activity;
        this.ac = activity;
        this.mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }
 
    @Override
    protected void onPreExecute()
    {
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.dialog_task_progress);
        // Cannot be cancelled, so the spinner stays until onPostExecute dismisses it.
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
            return ac.getResources().getString(R.string.json_error);
        }  
        catch (IOException e) 
        {
            return ac.getResources().getString(R.string.http_not_found_error);
        }
        // The server's ERROR text is returned whatever the status, so it is also the message shown
        // after a successful request.
        return error;
    }
 
    @Override
    protected void onPostExecute(final String result)
    {
        mProgressDialog.dismiss();
    	// Same dialog for every outcome; there is no branch on status.
    	AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
        loginIncorrectDialog.setTitle(ac.getResources().getString(R.string.dialog_title_confirm));
        loginIncorrectDialog.setMessage(result);
        loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {}
        });
        loginIncorrectDialog.show();
    }
}
