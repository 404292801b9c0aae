/*
 * Shows the profile of the trackable currently selected in OnTrackAppData: its photo, name,
 * address, organization and a list of its stops and routes. Tapping a row stores that stop or
 * route back into OnTrackAppData and opens RouteProfileActivity. The activity observes
 * OnTrackAppData and closes itself when notified that the internet connection is lost. It also
 * listens to OnTrackPusher for events and chat messages, turns them into Event objects and passes
 * them to showEvent with its main layout. Registrations made in onCreate are undone in onDestroy.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.gui.TrackableProfileRoutesAdapter;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;

public class TrackableProfileActivity extends ActionBarActivity implements
		Observer, AdapterView.OnItemClickListener, OnTrackPusherListener {

	private ListView lvRoutes;
	private TextView tvLastName;
	private TextView tvName;
	private TextView tvOrganizationName;
	private Trackable trackable;
	private TextView tvTrackableProfileAddress;
	private CircleImageView ciProfileTrackableImage;

	private RelativeLayout mainRelativeLayout;
	/**
	 * True only between onResume and onPause; handed to showEvent with each notification.
	 */
	private boolean isActivityRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enter animation: this screen slides in from the right while the previous one holds
		// still; onPause sets the matching exit animation.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		ColorDrawable draw = new ColorDrawable();
		draw.setColor(Color.parseColor("#4CB1E7"));
		getSupportActionBar().setBackgroundDrawable(draw);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_trackable_profile);

		OnTrackAppData.getInstance().addObserver(this);

		// Must already be set by the screen that launched this one, since every field below reads
		// from it.
		trackable = OnTrackAppData.getInstance().getCurrentProfileTrackable();

		ciProfileTrackableImage = (CircleImageView) findViewById(R.id.ciProfileTrackableImage);
		OnTrackImageManager.getInstance().downloadImage(
				ciProfileTrackableImage, trackable.getImageURL());

		getSupportActionBar().setTitle(trackable.getName());

		tvName = (TextView) findViewById(R.id.tvTrackableProfileName);
		tvName.setText(trackable.getName());

		tvLastName = (TextView) findViewById(R.id.tvTrackableProfileLastName);
		tvLastName.setText(trackable.getLastName());

		tvTrackableProfileAddress = (TextView) findViewById(R.id.tvTrackableProfileAddress);
		tvTrackableProfileAddress.setText(trackable.getContactAddress());

		tvOrganizationName = (TextView) findViewById(R.id.tvOrganizationName);
		tvOrganizationName.setText(trackable.getCurrentOrganizationTitle());

		lvRoutes = (ListView) findViewById(R.id.lvRoutes);
		lvRoutes.setOnItemClickListener(this);

		// Rows have mixed types in this order: stops first, then routes with novelties, then
		// routes without stops; onItemClick tells them apart with instanceof.
		ArrayList<Object> objects = new ArrayList<Object>();
		objects.addAll(trackable.getStops());
		objects.addAll(trackable.getRoutesWithNovelties());
		objects.addAll(trackable.getRoutesWithoutStops());

		TrackableProfileRoutesAdapter trackableProfileRoutesAdapter = new TrackableProfileRoutesAdapter(
				this, objects);

		lvRoutes.setAdapter(trackableProfileRoutesAdapter);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/Lato-Regular.ttf");
		tvOrganizationName.setTypeface(tf);
		tvName.setTypeface(tf);
		tvLastName.setTypeface(tf);
		tvTrackableProfileAddress.setTypeface(tf);

		// Registers this instance with the shared app data; onDestroy sets it back to null.
		OnTrackAppData.getInstance().setTrackableProfileActivity(this);

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);

		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		isActivityRunning = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		isActivityRunning = false;
		OnTrackAppData.getInstance().deleteObserver(this);
		// Undoes every registration made in onCreate, so the shared singletons stop holding this
		// activity.
		OnTrackPusher.removeListener(this);
		OnTrackAppData.getInstance().setTrackableProfileActivity(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		isActivityRunning = false;
		overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
		super.onPause();
	}

	@Override
	public void update(Observable observable, Object data) {

		// The notification argument is expected to be a Boolean connection flag; false closes the
		// profile.
		boolean internetConnection = (Boolean) data;

		if (!internetConnection) {
			finish();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Before launching, exactly one of the current stop and current route is set and the other
		// is cleared to null; any row that is not a Stop is cast to Route.
		if (parent.getItemAtPosition(position) instanceof Stop) {
			Stop stop = (Stop) parent.getAdapter().getItem(position);

			OnTrackAppData.getInstance().setCurrentProfileStop(stop);
			OnTrackAppData.getInstance().setCurrentProfileRoute(null);

			Intent intent = new Intent().setClass(this,
					RouteProfileActivity.class);
			intent.putExtra("TRACKABLE_ID", trackable.getID());
			startActivity(intent);
		} else {
			Route route = (Route) parent.getAdapter().getItem(position);

			OnTrackAppData.getInstance().setCurrentProfileStop(null);
			OnTrackAppData.getInstance().setCurrentProfileRoute(route);

			Intent intent = new Intent().setClass(this,
					RouteProfileActivity.class);
			intent.putExtra("TRACKABLE_ID", trackable.getID());
			startActivity(intent);
		}
	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try {
			// NOTIFICATION and CHATCARD are JSON strings nested inside JSON, so each level is
			// parsed on its own.
			JSONObject jsonData = new JSONObject(receivedMessage);
			JSONObject notificationJSON = new JSONObject(
					jsonData.getString("NOTIFICATION"));
			JSONObject chatcard = new JSONObject(
					notificationJSON.getString("CHATCARD"));
			String date = notificationJSON.getString("DATE");

			String imagedefault = "";
			String theMessage = "";

			if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
				JSONArray messages = new JSONArray(
						chatcard.getString("MESSAGE_SENDER_CHATCARDS"));

				// Later entries overwrite earlier ones, so only the last message's text and sender
				// image survive; an empty or absent array leaves both as empty strings.
				for (int j = 0; j < messages.length(); j++) {
					JSONObject message = messages.getJSONObject(j);
					JSONObject senderuser = new JSONObject(
							message.getString("SENDER_USER"));
					imagedefault = senderuser.getString("IMAGE_DEFAULT");

					theMessage = message.getString("MESSAGE");
				}
			}

			JSONObject user = new JSONObject(chatcard.getString("USER"));

			final Event evt = new Event();
			// Chat events get an empty ID, and the image URL is a fixed prefix with the sender's
			// IMAGE_DEFAULT path appended; with no messages it is the prefix alone.
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " "
					+ user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			evt.setImageURL("http://dashboard.example/production"
					+ imagedefault);

			OnTrackAppData.getInstance().setLastEvent(evt);
			OnTrackAppData.getInstance().showEvent(evt, false,
					mainRelativeLayout, this, isActivityRunning);
		} catch (Exception e) {
			// Malformed or incomplete payloads are dropped after the stack trace is printed, and
			// no event is shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onNewEvent(Event event) {
		OnTrackAppData.getInstance().setLastEvent(event);
		// Ready-made events skip parsing and are shown with true as the second argument instead of
		// false.
		OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout,
				this, isActivityRunning);
	}

	@Override
	public void onNewRouteEvent() {
	}

	@Override
	public void onNewFootprint() {
	}

}
