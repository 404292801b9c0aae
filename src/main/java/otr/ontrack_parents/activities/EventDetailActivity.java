/*
 * Shows the event history of the trackable set as the current profile, grouped by day and route,
 * and keeps it current. prepareEvents gathers each route's EventUser items from the shared app
 * data, sorts them, and flattens them into one list where "DATE" and "ROUTE" marker strings sit
 * before each group. setAdapter binds that mixed list to the list view. Live Pusher events are
 * spliced into the same list on the UI thread, chat messages become Events handed to the shared
 * app data, and a swipe starts a reload.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.EventUser;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.EventsAdapter;
import otr.ontrack_parents.tasks.LoadEventsTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class EventDetailActivity extends ActionBarActivity implements Observer, OnTrackPusherListener, SwipeRefreshLayout.OnRefreshListener {

	private ListView lvEvents;
	private EventsAdapter eventsAdapter;
	/**
	 * Mixed list of marker Strings and EventUser objects. The adapter holds this same list, so
	 * in-place edits show after notifyDataSetChanged.
	 */
	private ArrayList<Object> events;
	private RelativeLayout mainRelativeLayout;
	private TextView tvNoEvents;
	private SwipeRefreshLayout swipe;

	/**
	 * True only between onResume and onPause; onNewEvent and the message display read it.
	 */
	private boolean isActivityRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_detail);

		OnTrackAppData.getInstance().addObserver(this);

		ColorDrawable draw = new ColorDrawable();
		draw.setColor(Color.parseColor("#4CB1E7"));
		getSupportActionBar().setBackgroundDrawable(draw);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Needs a current profile trackable already set in the shared app data, as
		// EventListActivity does before starting this screen; a null one fails here.
		getSupportActionBar().setTitle(getResources().getString(R.string.event_detail_title) + " - " + OnTrackAppData.getInstance().getCurrentProfileTrackable().getName());


		mainRelativeLayout = (RelativeLayout)findViewById(R.id.main_relative_layout);

		// Registers for both live events and chat messages; onDestroy removes the listener again.
		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);
		tvNoEvents = (TextView)findViewById(R.id.no_events);
		swipe = (SwipeRefreshLayout)findViewById(R.id.swipe);
		swipe.setOnRefreshListener(this);
		// Runs last because setAdapter uses swipe and tvNoEvents, found just above.
		prepareEvents();
	}

	@Override
	protected void onResume() {
		this.isActivityRunning = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		this.isActivityRunning = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.isActivityRunning = false;
		// Without this, both singletons would keep holding and calling back into a destroyed
		// activity.
		OnTrackAppData.getInstance().deleteObserver(this);
		OnTrackPusher.removeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean isHandled = true;
		// Settings is consumed with no action taken.
		if (id == R.id.action_settings) {
			isHandled = true;
		} else if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.display_tutorial) {
			Intent intent = new Intent().setClass(this, ScreenSlidePagerActivity.class);
			// Opens a one-page tutorial of type "EVENT"; the list screen asks for "EVENTS".
			intent.putExtra("NUM_PAGES", 1);
			intent.putExtra("TYPE", "EVENT");
			startActivity(intent);
		} else {
			isHandled = super.onOptionsItemSelected(item);
		}

		return isHandled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tutorial_menu, menu);
		return true;
	}

	@Override
	public void update(Observable observable, Object data) {
		// The observed app data sends a Boolean connectivity flag, and losing the connection
		// closes the screen. A payload that is not a Boolean would throw here.
		boolean internetConnection = (Boolean) data;
		if (!internetConnection) {
			finish();
		}
	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try {

			// NOTIFICATION and CHATCARD are nested JSON strings, each parsed again. Any missing
			// key or bad JSON lands in the catch, and no event is shown.
			JSONObject jsonData = new JSONObject(receivedMessage);
			JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
			JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
			String date = notificationJSON.getString("DATE");
			String imagedefault = "";
			String theMessage = "";
			// With several sender messages, the loop keeps only the last one's image and text;
			// with none, both stay empty.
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
			// A chat message carries no event ID, so it gets an empty one; the title is the
			// chatcard user's first and last name.
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			evt.setImageURL("http://media.example/production"+imagedefault);

			// Kept as the last event before display.
			OnTrackAppData.getInstance().setLastEvent(evt);

			// Passes this screen's root layout and running state so the shared app data can
			// present the message here.
			OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, this.isActivityRunning);
		}catch(Exception e){

			e.printStackTrace();
		}

	}


	@Override
	public void onNewEvent(final Event event) {
		// Events that arrive while paused are not added here. They only appear after a refresh or
		// a rebuild. Pusher calls this on its own thread, so the list that the adapter holds is
		// changed and the list view told on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A day group is needed to take the route from, so nothing is added while no event
				// is listed.
				if(isActivityRunning && !events.isEmpty()){
					// Copies date into the generated date and detail into DESCRIPTION, because the
					// grouping and the comparator read those fields.
					event.setDateGenerated(event.getDate());
					event.DESCRIPTION = event.getDetail();
					EventUser eventUser = new EventUser();
					eventUser.event = event;
					// Index 2 is the newest EventUser, after the leading "DATE" and "ROUTE" markers.
					EventUser lastEvent = (EventUser)events.get(2);
					// The new event takes the route of the EventUser at index 2, not one of its
					// own.
					eventUser.event.setRouteID(lastEvent.event.getRouteID());

					// Only the day part before the first space is compared. Example: with [DATE,
					// ROUTE, e1, e2, ROUTE, e3], i=2 sees e2 next, i=3 sees "ROUTE" at 4, so the
					// event goes in at index 4.
					if(eventUser.event.getFullDateGenerated().split(" ")[0].equals(lastEvent.event.getFullDateGenerated().split(" ")[0])){
						// The event goes just before the next marker string, which ends the first route
						// group, or at the end when no marker follows index 2.
						for (int i = 2; i < events.size(); i++) {
							if(i == events.size()-1 || events.get(i+1) instanceof String){
								events.add(i+1,eventUser);
								break;
							}
						}
					}else{
						// A new day gets its own group at the top. Inserting event, ROUTE and DATE
						// each at index 0 leaves them in the order DATE, ROUTE, event.
						events.add(0, eventUser);
						events.add(0, new String("ROUTE"));
						events.add(0, new String("DATE"));
					}
					// Uses the adapter built in setAdapter, which wraps this same list.
					eventsAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onNewRouteEvent() {

	}

	@Override
	public void onNewFootprint() {

	}

	public void setAdapter() {
		// setAdapter runs at the end of prepareEvents, so this also ends a swipe spinner.
		this.swipe.setRefreshing(false);
		if (this.events.isEmpty()) {
			tvNoEvents.setVisibility(View.VISIBLE);
		}else {
			tvNoEvents.setVisibility(View.INVISIBLE);
		}
		// A new adapter is built on each call around the current events list, which onNewEvent
		// then edits in place.
		this.eventsAdapter = new EventsAdapter(this, this.events);
		this.lvEvents.setAdapter(eventsAdapter);
	}

	@Override
	public void onRefresh() {

		Calendar calendar = Calendar.getInstance();
		// The refresh covers the last two weeks.
		calendar.add(Calendar.WEEK_OF_YEAR, -2);
		Date date = calendar.getTime();
		// Clears the shared route events before the reload. LoadEventsTask gets true here, while
		// EventListActivity passes false.
		OnTrackAppData.getInstance().clearRouteEvents();

		LoadEventsTask eTask = new LoadEventsTask(this, true);
		// FROM_DATE is sent as local time in the pattern shown.
		eTask.execute("ApiEvent/getEvents", "TOKEN",OnTrackUserData.getInstance().getSessionToken(), "FROM_DATE", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
	}

	public void prepareEvents() {
		Trackable trackable = OnTrackAppData.getInstance().getCurrentProfileTrackable();

		ArrayList<EventUser> organizedEventsUser = new ArrayList<EventUser>();
		// Each route id must resolve to a route in the shared data. Each EventUser is tagged with
		// its route id so the comparator and grouping can read it.
		for (String routeID : trackable.getRouteIds()) {
			Route route = OnTrackAppData.getInstance().getRoute(routeID);
			ArrayList<EventUser> eventsUser = route.getUserEvents();
			for (EventUser eventUser : eventsUser) {
				eventUser.event.setRouteID(routeID);
				organizedEventsUser.add(eventUser);
			}
		}

		// Keys are the day and time parts of getFullDateGenerated, compared as strings: day
		// ascending, then time descending, then route id ascending. After the reverse below, the
		// list runs newest day first, earliest time first within a day, and higher route id first
		// on ties.
		Collections.sort(organizedEventsUser, new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				String x1 = ((EventUser) o1).event.getFullDateGenerated().split(" ")[0];

				String x2 = ((EventUser) o2).event.getFullDateGenerated().split(" ")[0];
				int sComp = x1.compareTo(x2);

				if (sComp == 0) {
					
					x1 = ((EventUser) o1).event.getFullDateGenerated().split(" ")[1];
					x2 = ((EventUser) o2).event.getFullDateGenerated().split(" ")[1];
					sComp = x1.compareTo(x2);
					
					if(sComp != 0){
						
						sComp *= -1;
						
					}else{
						
						x1 = ((EventUser) o1).event.getRouteID();
						x2 = ((EventUser) o2).event.getRouteID();
						sComp = x1.compareTo(x2);
					}
				} 

				return sComp;
			}

		});

		Collections.reverse(organizedEventsUser);

		this.events = new ArrayList<Object>();

		// Example: sorted e1 (day B, route r1), e2 (day B, r2), e3 (day A, r1) give DATE, ROUTE,
		// e1, ROUTE, e2, DATE, ROUTE, e3. A route change inside a day adds only ROUTE, and a day
		// change adds both.
		String auxDate = null, auxRouteID = null;
		for (EventUser eventUser : organizedEventsUser) {

			String actualDate = eventUser.event.getFullDateGenerated().split(" ")[0];
			String actualRoute = eventUser.event.getRouteID();

			if (auxDate == null || !actualDate.equals(auxDate)) {

				this.events.add(new String("DATE"));
				this.events.add(new String("ROUTE"));

			}else if (!actualRoute.equals(auxRouteID)){

				this.events.add(new String("ROUTE"));

			}
			this.events.add(eventUser);
			auxDate = actualDate;
			auxRouteID= actualRoute;
		}

		// The list view is looked up here rather than in onCreate, and it must be set before
		// setAdapter runs.
		this.lvEvents = (ListView)findViewById(R.id.lvEvents);
		this.lvEvents.setDivider(null);
		this.lvEvents.setDividerHeight(0);
		setAdapter();
	}
}
