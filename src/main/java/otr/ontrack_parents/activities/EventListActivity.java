/*
 * Front screen for events, with announcements in one list and the user's trackables in another.
 * Tapping a trackable while connected opens EventDetailActivity for it. onCreate starts a
 * background load of route events if none have loaded, and of announcements if the shared list is
 * empty; otherwise it binds the stored announcements at once. The activity registers with the
 * shared app data, whose Boolean updates close it when connectivity drops, and with Pusher, whose
 * events and chat messages go to the shared app data for display. Swipe refresh clears and reloads
 * the announcements, and stopRefreshing ends the spinner.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.AnnouncementsAdapter;
import otr.ontrack_parents.gui.TrackablesEventAdapter;
import otr.ontrack_parents.tasks.LoadEventsTask;
import otr.ontrack_parents.tasks.LoadGeneralEventsTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class EventListActivity extends ActionBarActivity implements Observer, AdapterView.OnItemClickListener, OnTrackPusherListener, SwipeRefreshLayout.OnRefreshListener {

	private ListView lvAnnouncements, lvTrackables;
	private AnnouncementsAdapter announcementsAdapter;
	private LinearLayout mainLinearLayout;
	private TextView tvNoAnnouncements;
	private SwipeRefreshLayout swipe;
	/**
	 * True only between onResume and onPause; it is passed along with each live event and message.
	 */
	private boolean isActivityRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The entry animation pairs with the exit animation set in onPause.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

		ColorDrawable draw = new ColorDrawable();
		draw.setColor(Color.parseColor("#4CB1E7"));
		getSupportActionBar().setBackgroundDrawable(draw);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_event_list);
		OnTrackAppData.getInstance().addObserver(this);
		// Registers this activity with the shared app data; onDestroy sets it back to null.
		OnTrackAppData.getInstance().setEventListActivity(this);

		tvNoAnnouncements = (TextView)findViewById(R.id.no_announcements);
		lvAnnouncements = (ListView)findViewById(R.id.lvAnnouncements);
		lvTrackables = (ListView)findViewById(R.id.lvTrackables);
		lvTrackables.setOnItemClickListener(this);
		// Rows come straight from the user data's trackables, and onItemClick reads each row's
		// item back as a Trackable.
		TrackablesEventAdapter trackablesEventAdapter = new TrackablesEventAdapter(this, OnTrackUserData.getInstance().getTrackables());
		lvTrackables.setAdapter(trackablesEventAdapter);
		
		// Skips the route events request when the shared data reports them as loaded.
		if (!OnTrackAppData.getInstance().didEventsLoad()) {

			callLoadEventsTask();

		}

		// setAdapter needs lvAnnouncements and tvNoAnnouncements, which are found above.
		if (OnTrackAppData.getInstance().getGeneralEvents().isEmpty()) {

			LoadGeneralEventsTask eTask = new LoadGeneralEventsTask(this);
			eTask.execute("ApiEvent/getAnnouncements", "TOKEN",OnTrackUserData.getInstance().getSessionToken());

		}else {

			this.setAdapter();

		}
        // Applies a bundled font asset to the two header texts.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		TextView tv1=(TextView)findViewById(R.id.textView1);
		TextView tv2=(TextView)findViewById(R.id.textView2);

        tv1.setTypeface(tf);
		tv2.setTypeface(tf);

		mainLinearLayout = (LinearLayout)findViewById(R.id.main_linear_layout);

		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);
		// stopRefreshing reads swipe, which is assigned only here at the end of onCreate.
		swipe = (SwipeRefreshLayout)findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isHandled = true;
		switch (id) {
			case android.R.id.home:
				finish();
				break;
			case R.id.display_tutorial:
				Intent intent = new Intent().setClass(this, ScreenSlidePagerActivity.class);
				intent.putExtra("NUM_PAGES", 1);
				intent.putExtra("TYPE", "EVENTS");
				startActivity(intent);
				break;
			default:
				isHandled = super.onOptionsItemSelected(item);
				break;
		}
		return isHandled;
	}

	public void callLoadEventsTask(){


		Calendar calendar = Calendar.getInstance();
		// The request covers the last two weeks.
		calendar.add(Calendar.WEEK_OF_YEAR, -2);
		Date date = calendar.getTime();

		// The start date is two weeks back, sent as local time in the pattern shown.
		LoadEventsTask eTask = new LoadEventsTask(this, false);
		eTask.execute("ApiEvent/getEvents", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "FROM_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));

	}

	@Override
	protected void onResume() {
		this.isActivityRunning = true;
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		this.isActivityRunning = false;
		OnTrackAppData.getInstance().deleteObserver(this);
		OnTrackPusher.removeListener(this);
		OnTrackAppData.getInstance().setEventListActivity(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		this.isActivityRunning = false;
		// Sets the exit animation that pairs with the one in onCreate.
		overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tutorial_menu, menu);
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The shared app data sends a Boolean connectivity flag; false closes the screen, and a
		// payload that is not a Boolean throws.
		boolean internetConnection = (Boolean) data;
		if (!internetConnection) {
			finish();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The detail screen is opened only with a connection; otherwise a toast explains why
		// nothing happens.
		if(OnTrackAppData.getInstance().isConnectedToInternet()){
			Trackable track = (Trackable) parent.getAdapter().getItem(position);
			// EventDetailActivity reads this current profile in onCreate, so it must be set before
			// that screen starts.
			OnTrackAppData.getInstance().setCurrentProfileTrackable(track);
			startActivity(new Intent().setClass(this, EventDetailActivity.class));
		}else{
			Toast.makeText(getApplicationContext(), R.string.no_internet_connection, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try {

			// Nested JSON strings are parsed one by one. The last sender message wins, and any
			// missing key ends in the catch with nothing shown.
			JSONObject jsonData = new JSONObject(receivedMessage);
			JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
			JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
			String date = notificationJSON.getString("DATE");
			String imagedefault = "";
			String theMessage = "";
			if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
				JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
				for (int j = 0; j < messages.length(); j++) {

					JSONObject message = messages.getJSONObject(j);

					JSONObject senderuser = new JSONObject(message.getString("SENDER_USER"));
					imagedefault = senderuser.getString("IMAGE_DEFAULT");
					theMessage = message.getString("MESSAGE");

				}
			}
			JSONObject user = new JSONObject(chatcard.getString("USER"));
			Event evt = new Event();
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			evt.setImageURL("http://media.example/production"+imagedefault);

			OnTrackAppData.getInstance().setLastEvent(evt);

			// Shows the message on this screen's root layout, with false as the flag, while
			// onNewEvent passes true.
			OnTrackAppData.getInstance().showEvent(evt, false, mainLinearLayout, this, this.isActivityRunning);
		}catch(Exception e){

			e.printStackTrace();
		}
	}

	@Override
	public void onNewEvent(Event event) {

		// Each live event is stored as the last event and handed on with the running state,
		// whether or not the screen is visible.
		OnTrackAppData.getInstance().setLastEvent(event);
		OnTrackAppData.getInstance().showEvent(event, true, mainLinearLayout, this, this.isActivityRunning);

	}

	@Override
	public void onNewRouteEvent() {

	}

	@Override
	public void onNewFootprint() {

	}

	@Override
	public void onRefresh() {

		// The shared list is cleared in place, so the adapter that wraps it empties once notified.
		OnTrackAppData.getInstance().getGeneralEvents().clear();
		// The list shows that shared list until the new one loads.
		if (announcementsAdapter != null) {
			announcementsAdapter.notifyDataSetChanged();
		}

		LoadGeneralEventsTask eTask = new LoadGeneralEventsTask(this);
		eTask.execute("ApiEvent/getAnnouncements", "TOKEN",OnTrackUserData.getInstance().getSessionToken());

	}

	public void stopRefreshing(){
		// Ends the swipe spinner; this needs onCreate to have finished.
		this.swipe.setRefreshing(false);
	}

	public void setAdapter() {
		// Builds a fresh adapter around the shared announcements list on each call and shows the
		// empty text when that list is empty.
		if (OnTrackAppData.getInstance().getGeneralEvents().isEmpty()) {
			tvNoAnnouncements.setVisibility(View.VISIBLE);
		}else {
			tvNoAnnouncements.setVisibility(View.INVISIBLE);
		}
		this.announcementsAdapter = new AnnouncementsAdapter(this, OnTrackAppData.getInstance().getGeneralEvents());
		this.lvAnnouncements.setAdapter(announcementsAdapter);
	}

}
