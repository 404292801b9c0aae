/*
 * Fetches novelties with a GET through WebRequestManager, rewrites each one's description into a
 * Spanish sentence chosen by its TYPE, and appends one Novelty per entry to the OnTrackAppData
 * singleton. doInBackground returns nothing, so only the status field tells onPostExecute how the
 * request went, and JSON or network failures are just printed. A "-2" status leads to the login
 * screen once the user confirms; every other outcome, failures included, asks NoveltiesActivity to
 * rebuild its list.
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
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.NoveltiesActivity;
import otr.ontrack_parents.entities.Novelty;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

public class LoadNoveltiesTask extends AsyncTask<String, Void, Void> {
    String status = "";
    String error = "";
    private Context cont;
    private ProgressDialog mProgressDialog;

    public LoadNoveltiesTask(Activity activity) {
        cont = activity;
        mProgressDialog = new ProgressDialog(cont, R.style.MyTheme);
    }


    @Override
    protected void onPreExecute() {
        mProgressDialog.show();
        mProgressDialog.setContentView(R.layout.dialog_task_progress);
        mProgressDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            String data = WebRequestManager.executeTaskGet(params);
            JSONObject response = new JSONObject(data);
            this.status = response.getString("STATUS");
            this.error = response.getString("ERROR");

            if (status.equals("1")) {
                if (response.has("NOVELTIES")) {
                    // getJSONArray requires a real JSON array here; a string holding array text
                    // throws JSONException, unlike the reparsing used by the other load tasks.
                    JSONArray noveltiesJSON = response.getJSONArray("NOVELTIES");
                    for (int i = 0; i < noveltiesJSON.length(); i++) {
                        JSONObject noveltyJSON = noveltiesJSON.getJSONObject(i);
                        String id = noveltyJSON.getString("ID");
                        // TYPE arrives as text and is parsed to an int that selects the
                        // description template below.
                        int type = Integer.parseInt(noveltyJSON.getString("TYPE"));
                        // Only the text before the first hyphen is kept, so "R12-North" becomes
                        // "R12"; a value without a hyphen is kept whole.
                        String name_route_origin = noveltyJSON.getString("FK_ROUTE_ORIGIN").split("-")[0];
                        String name_route_destination = noveltyJSON.getString("FK_ROUTE_DESTINATION").split("-")[0];
                        String address = noveltyJSON.getString("STOP_ADDRESS");
                        String description = noveltyJSON.getString("DESCRIPTION");
                        String trackable_id = noveltyJSON.getString("FK_TRACKABLE");

                        // Types 0, 1 and 3 get a generated sentence followed by the server
                        // description, which is dropped when it is the text "null" (what getString
                        // yields for a JSON null); any other type keeps the server description
                        // unchanged.
                        if (type == 0)
                            description = "El estudiante de la ruta " + name_route_origin + " no requiere servicio de transporte para hoy.\n" + (description.equals("null") ? "" : description);
                        else if (type == 1)
                            description = "El estudiante cambiará de la ruta " + name_route_origin + " a la ruta " + name_route_destination + " hoy.\n" + (description.equals("null") ? "" : description);
                        else if (type == 3) {
                            // These three keys are read only for type 3, so entries of other types
                            // may omit them.
                            String hour = noveltyJSON.getString("HOUR");
                            String parent_name = noveltyJSON.getString("PARENT_NAME");
                            String parent_id = noveltyJSON.getString("IDENTIFICATION_PARENT");
                            description = "El estudiante de la ruta " + name_route_origin + " saldrá en carro a las " + hour + ", será recogido por " + parent_name + " con el siguiente número de identificación: " + parent_id + ".\n" + (description.equals("null") ? "" : description);
                        }

                        // Novelties parsed before a failing entry stay stored, since each is added
                        // as soon as it is built.
                        OnTrackAppData.getInstance().addNovelty(new Novelty(id, type, name_route_origin, name_route_destination, address, description, trackable_id));
                    }

                }
            }

        } catch (JSONException e) {
            // Failures are only logged; status then keeps "" or the value already parsed, and
            // onPostExecute shows no error.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Dismissed before the status check so neither branch runs with the progress dialog still
        // up.
        mProgressDialog.dismiss();
        if (status.equals("-2")) {
            // El usuario hizo ingreso sin tener la sesion activa, volver al login.
            AlertDialog loginIncorrectDialog = new AlertDialog.Builder(cont).create();
            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The same order as the event-list task: the main activity is taken before the
                    // singletons are cleared and is then used to launch login.
                    Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
                    Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);

                    ((Activity) cont).finish();
                    OnTrackAppData.getInstance().clear();
                    OnTrackUserData.getInstance().clear();
                    mainActivity.startActivity(loginIntent);
                }
            });
            loginIncorrectDialog.show();
        } else {
            ((NoveltiesActivity) cont).setAdapter();
        }

    }

}
