/*
 * Sends a request on a background thread, passing its string parameters straight to
 * WebRequestManager.executeTask; the reply is ignored, any IOException is swallowed, and nothing
 * is shown on the UI.
 */
package otr.ontrack_parents.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import otr.ontrack_parents.util.WebRequestManager;

public class AddNewExceptionTask extends AsyncTask<String, Void, Void> {
	
	public AddNewExceptionTask() {
		
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			WebRequestManager.executeTask(params);
		} catch (IOException e) {
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result){
	}

}
