/*
 * Fetches the permission ids that an organization grants to parents and passes the filled
 * organization to the novelty screen. The constructor empties the organization's parent-permission
 * list. `onPreExecute` shows a modal spinner. `doInBackground` clears the current route's steps,
 * sends `params` through `WebRequestManager.executeTask` and appends each permission id.
 * `onPostExecute` hides the spinner, then either handles an expired session or calls `setTypes`,
 * which needs the context to be a `CreateNoveltyActivity`.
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.CreateNoveltyActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.entities.Organization;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class GetAvailableNoveltiesForParentTask extends AsyncTask<String, Void, Void> {

    private Context cont;
    private Organization organization;
    /**
     * Stays empty when the request or the status parse fails, so `onPostExecute` then takes
     * neither branch and only dismisses the spinner.
     */
    String status = "";
    String error = "";
    private ProgressDialog progressDialog;

    public GetAvailableNoveltiesForParentTask(Context activity, Organization organization) {
        this.cont = activity;
        this.organization = organization;
        // Emptying the list here means a failed request leaves no ids from an earlier run.
        this.organization.setParentPermissions(new ArrayList<String>());
        this.progressDialog = new ProgressDialog(cont, R.style.MyTheme);

    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_task_progress);
        // With cancel off, the user cannot dismiss the spinner and act before the organization is
        // filled.
        progressDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // The route's steps are cleared before the request, so they are gone even if the
            // request fails.
            OnTrackAppData.getInstance().getCurrentRoute().clearSteps();
            JSONObject root = new JSONObject(WebRequestManager.executeTask(params));
            status = root.getString("STATUS");
            // If ERROR is missing, this throws after status is already "1", so `setTypes` still
            // runs, with an empty list.
            error = root.getString("ERROR");

            if (status.equals("1")) {
                // A success reply without this key is still a success, with no permissions.
                if (root.has("ORGANIZATION_PERMISSIONS")) {
                    JSONArray types = root.getJSONArray("ORGANIZATION_PERMISSIONS");
                    for(int i = 0; i < types.length(); i++) {
                        JSONObject type = types.getJSONObject(i);
                        // Ids are appended in reply order and kept as strings; duplicates are not
                        // removed.
                        String id = type.getString("FK_PERMISSION");
                        this.organization.getParentPermissions().add(id);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {

        progressDialog.dismiss();

        // OK finishes this activity, clears both data singletons, then starts login.
        if (status.equals("-2")) { // Session token expired

            AlertDialog loginIncorrectDialog = new AlertDialog.Builder(this.cont).create();
            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The main activity is read before the singletons are cleared and is used to
                    // launch login, because `cont` is finished first.
                    Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
                    Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
                    ((Activity) cont).finish();
                    OnTrackAppData.getInstance().clear();
                    OnTrackUserData.getInstance().clear();
                    mainActivity.startActivity(loginIntent);
                }
            });
            loginIncorrectDialog.show();
        } else if (status.equals("1")) {
            ((CreateNoveltyActivity)cont).setTypes(organization);
        }

    }
}
