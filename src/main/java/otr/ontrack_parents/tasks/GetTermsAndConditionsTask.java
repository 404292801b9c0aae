/*
 * Fetches the terms and conditions and shows them through `CreateNoveltyActivity.showFragment`, or
 * shows a failure text in an alert. `doInBackground` returns the terms on status "1" and the
 * server's ERROR text on any other status. It returns a JSON-error string on a parse failure and a
 * not-found string on a network failure. `onPostExecute` branches only on status, so every outcome
 * other than "1" goes to the alert.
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
import otr.ontrack_parents.activities.CreateNoveltyActivity;
import otr.ontrack_parents.util.WebRequestManager;

public class GetTermsAndConditionsTask extends AsyncTask<String, Void, String> {

    private Context cont;
    String status = "";
    String error = "";
    /**
     * The same object as `cont`, kept as an Activity for string lookups and for the success-path
     * cast.
     */
    private Activity ac;
    private ProgressDialog progressDialog;

    public GetTermsAndConditionsTask(Activity activ) {
        this.cont = activ;
        this.ac = activ;
        progressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_task_progress);
        progressDialog.setCancelable(false);
    }

    @Override
    protected String doInBackground(String... params) {
        String result;
        try {
            JSONObject root = new JSONObject(WebRequestManager.executeTask(params));
            status = root.getString("STATUS");
            error = root.getString("ERROR");
            if (status.equals("1")) {
                result = root.getString("TERMSANDCONDITIONS");
            } else {
                // The server's own error text becomes the alert message.
                result = this.error;
            }
        } catch (JSONException e) {
            // A reply with status "1" but without ERROR or the terms shows this text as an error.
            status = "";
            result = this.ac.getString(R.string.json_error);
        } catch (IOException ioe) {
            // status is still empty here, so the alert shows this text.
            result = this.ac.getString(R.string.http_not_found_error);
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {

        progressDialog.dismiss();

        // The activity must be a `CreateNoveltyActivity` for this cast to succeed.
        if (status.equals("1")) {
            ((CreateNoveltyActivity) this.ac).showFragment(result);
        }
        else {
            AlertDialog dialogResult = new AlertDialog.Builder(this.cont).create();
            // The confirm title is used even though this branch shows only failure texts.
            dialogResult.setTitle(this.ac.getResources().getString(R.string.dialog_title_confirm));
            dialogResult.setMessage(result);
            // OK only closes the dialog; nothing is retried.
            dialogResult.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Nothing to do here...
                }
            });
            dialogResult.show();
        }

    }
}
