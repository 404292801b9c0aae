/*
 * Shows the terms-and-conditions text and waits for the user to accept or reject it. Accepting
 * opens MainActivity and finishes this screen; rejecting starts a LogoutTask with the session
 * token and device id held by OnTrackUserData.
 */
package otr.ontrack_parents.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import otr.ontrack_parents.R;
import otr.ontrack_parents.tasks.LogoutTask;
import otr.ontrack_parents.util.OnTrackUserData;

public class TermsAndConditionsActivity extends Activity implements
		View.OnClickListener {

	private static final String REJECT = "REJECT";
	private static final String ACCEPT = "ACCEPT";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_and_conditions);

		TextView tvTermsAndConditions = (TextView) findViewById(R.id.tv_terms_and_conditions);

		// hasMary is checked first, so it wins when both flags hold; when neither holds, the text
		// from the layout stays.
		if (OnTrackUserData.getInstance().hasMary()) {
			tvTermsAndConditions
					.setText(getString(R.string.terms_and_conditions_mary));
		} else if (OnTrackUserData.getInstance().hasSantaMaria()) {
			tvTermsAndConditions
					.setText(getString(R.string.terms_and_conditions_santa_maria));
		}

		Button bReject = (Button) findViewById(R.id.b_reject_terms_and_conditions);
		bReject.setTag(REJECT);
		bReject.setOnClickListener(this);

		Button bAccept = (Button) findViewById(R.id.b_accept_terms_and_conditions);
		bAccept.setTag(ACCEPT);
		bAccept.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Both buttons share this listener and are told apart by the tag set in onCreate.
		String tag = v.getTag().toString();

		if (tag.equals(REJECT)) {
			LogoutTask logoutTask = new LogoutTask(this);
			// After the endpoint path, the arguments alternate between a parameter name and its
			// value.
			logoutTask.execute("ApiAuthentication/Logout", "TOKEN",
					OnTrackUserData.getInstance().getSessionToken(),
					"USER_DEVICE_ID", OnTrackUserData.getInstance()
							.getDeviceId());
		} else if (tag.equals(ACCEPT)) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// Finishing removes this screen from the back stack, so Back from MainActivity does
			// not return here.
			finish();
		}
	}

}
