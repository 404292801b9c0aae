package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.math.BigInteger;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asks the server for the latest app version and, when the installed one is lower, sends the
 * user to the store. It also listens for that dialog's button.
 */
public class GetCurrentAppVersionTask extends AsyncTask<String, Void, Void> implements DialogInterface.OnClickListener {

    private Context cont;
    String status = "";
    String error = "";
    /**
     * Stays null unless status is "1", so any failed request skips the version check.
     */
    private String currentAppVersion;

    public GetCurrentAppVersionTask(Context activ) {
        this.cont = activ;
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            // Plain GET with no progress dialog, so the screen stays usable while it runs.
            JSONObject root = new JSONObject(WebRequestManager.executeTaskGet(params));
            status = root.getString("STATUS");
            error = root.getString("ERROR");

            if (status.equals("1")) {
                currentAppVersion = root.getString("VERSION");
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

        if (status.equals("-2")) { // Session token expired

            AlertDialog loginIncorrectDialog = new AlertDialog.Builder(this.cont).create();
            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            loginIncorrectDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
                    Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
                    ((MainActivity)cont).finish();
                    OnTrackAppData.getInstance().clear();
                    OnTrackUserData.getInstance().clear();
                    mainActivity.startActivity(loginIntent);
                }
            });
            loginIncorrectDialog.show();
        } else if (currentAppVersion != null) {

            // Get app version that is running
            String runningVersion = "N/A";
            try {
                // If the lookup fails the value stays "N/A".
                runningVersion = cont.getPackageManager().getPackageInfo(cont.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException nnfe) {
                // It'll be N/A
            }

            // Part by part, numerically where both parts are numbers, so "1.10" is newer than
            // "1.9"; other parts in plain string order; with all shared parts equal, the one with
            // fewer parts is older. "N/A" starts with 'N', which sorts after every digit, so an
            // unknown running version never counts as older than a version starting with a digit.
            String[] running = runningVersion.split("\\."), current = currentAppVersion.split("\\.");
            int order = 0;
            for (int i = 0; order == 0 && i < Math.min(running.length, current.length); i++) {
                order = running[i].matches("\\d+") && current[i].matches("\\d+")
                        ? new BigInteger(running[i]).compareTo(new BigInteger(current[i])) : running[i].compareTo(current[i]);
            }
            if ((order != 0 ? order : running.length - current.length) < 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(cont);
                builder.setTitle(cont.getString(R.string.version_dialog_title));
                builder.setMessage(cont.getString(R.string.version_dialog_message));
                builder.setPositiveButton(cont.getString(R.string.version_dialog_update), this);
                // Not cancelable: the update button is the only way to close it.
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Open Google Play to send user to update app
            try {
                cont.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + cont.getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                cont.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + cont.getPackageName())));
            }
            // Ends the process after sending the user to the store, so the outdated version does
            // not keep running.
            System.exit(0);
        }
    }
}
