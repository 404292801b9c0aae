/*
 * Sends the chat request described by its string parameters on a background thread. It returns the
 * server's ERROR text as the task result, or a localized JSON or connection error message when the
 * reply cannot be parsed or the request fails.
 */
package otr.ontrack_parents.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Async task that sends a new chat message.
 */
public class SendChatMessageTask extends AsyncTask<String, Integer, String> {
    String status = "";
    String error = "";

    @Override
    protected String doInBackground(String... params) {
        String result;

        try {
            JSONObject object = new JSONObject(WebRequestManager.executeTask(params));

            status = object.getString("STATUS");
            error = object.getString("ERROR");

            // ERROR is returned whatever STATUS holds; status is only kept in its field.
            result = error;
        } catch (JSONException e) {
            result = OnTrackAppData.getInstance().getMainActivity().getResources().getString(R.string.json_error);
        } catch (IOException e) {
            result = OnTrackAppData.getInstance().getMainActivity().getResources().getString(R.string.http_not_found_error);
        }

        return result;
    }
}
