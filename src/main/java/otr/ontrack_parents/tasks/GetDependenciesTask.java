/*
 * Loads an organization's dependencies from the server and fills a spinner with their names. The
 * constructor gives the organization a new empty list, and the background step fills it. On status
 * "1", a transport entry with id "-1" and "0" phone and extension is added ahead of all server
 * items. Names are copied in list order, so spinner position i matches `getDependencies().get(i)`,
 * and position 0 is the transport entry. A "-2" status leads to the login screen instead.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.entities.Dependency;
import otr.ontrack_parents.entities.Organization;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class GetDependenciesTask extends AsyncTask<String, Void, Void> {

    private Context cont;
    private Organization organization;
    private Spinner spinner;
    /**
     * Empty until the reply is parsed; on a network or JSON failure neither branch in
     * `onPostExecute` runs and the spinner keeps its old adapter.
     */
    String status = "";
    String error = "";
    private ProgressDialog progressDialog;

    public GetDependenciesTask(Context activity, Spinner spinner, Organization organization) {
        this.cont = activity;
        this.spinner = spinner;
        this.organization = organization;
        // A new list on each task, so entries from an earlier run never mix with these.
        this.organization.setDependencies(new ArrayList<Dependency>());
        this.progressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
        progressDialog.setContentView(R.layout.dialog_task_progress);
        // Keeps the user from touching the spinner while its data is being replaced.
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
            // A reply without ERROR throws here with status already "1", so the spinner is built
            // from the still-empty list.
            error = root.getString("ERROR");

            if (status.equals("1")) {

                // This entry goes in before the server data, so it holds position 0 even when the
                // server returns nothing.
                organization.getDependencies().add(new Dependency("-1", cont.getString(R.string.novelty_transport_dependency),"0","0"));

                // Without this key the list holds only the transport entry.
                if (root.has("DEPENDENCIES")) {
                    JSONArray dependencies = root.getJSONArray("DEPENDENCIES");
                    for(int i = 0; i < dependencies.length(); i++) {
                        JSONObject dependency = dependencies.getJSONObject(i);
                        String id = dependency.getString("ID");
                        String name = dependency.getString("NAME");
                        String telephone = dependency.getString("TELEPHONE");
                        // Each of the four fields is required. Example: if the second of three
                        // items lacks EXT, the loop stops there, and the list keeps the transport
                        // entry and the first item.
                        String ext = dependency.getString("EXT");
                        organization.getDependencies().add(new Dependency(id,name,telephone,ext));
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

        // OK closes this activity, clears both data singletons and opens login from the main
        // activity.
        if (status.equals("-2")) { // Session token expired

            AlertDialog loginIncorrectDialog = new AlertDialog.Builder(this.cont).create();
            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Read before `OnTrackAppData` is cleared; it launches login because `cont` is
                    // finished first.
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
            List<String> list = new ArrayList<>();
            // The list is iterated in insertion order, so each name's index equals its
            // dependency's index.
            for (Dependency dependency : this.organization.getDependencies()) {
                list.add(dependency.getName());
            }

            // Each name is shown using the novelties_spinner_row layout.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(cont, R.layout.novelties_spinner_row, list);
            spinner.setAdapter(dataAdapter);
        }

    }
}
