/*
 * Lists the caretaker's novelties and shows pushed events and chat messages as on-screen notices.
 * onCreate clears the shared novelties collection in OnTrackAppData and starts LoadNoveltiesTask
 * with the session token. setAdapter rebuilds the list from that shared collection and toggles the
 * empty label. The screen observes OnTrackAppData and closes when it receives false. It listens to
 * OnTrackPusher for events and messages and unregisters in onDestroy. Tapping a row opens a dialog
 * with the novelty's type and description.
 */
package otr.ontrack_parents.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Novelty;
import otr.ontrack_parents.gui.NoveltiesListAdapter;
import otr.ontrack_parents.tasks.LoadNoveltiesTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class NoveltiesActivity extends ActionBarActivity implements Observer, OnTrackPusherListener, AdapterView.OnItemClickListener {

    private LoadNoveltiesTask rTask;
    private ListView noveltiesListView;
    private NoveltiesListAdapter adapter;
    private TextView tvNoNovelties;
	private RelativeLayout mainRelativeLayout;
	/**
	 * True only between onResume and onPause. It is handed to showEvent so the notice can depend
	 * on whether the screen is in front.
	 */
	private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_novelties);

		// Registered before the task starts, so a connectivity change during loading still closes
		// the screen.
		OnTrackAppData.getInstance().addObserver(this);
        // Cleared first so novelties from an earlier visit are not shown again or duplicated when
        // the task refills the shared collection.
        OnTrackAppData.getInstance().getNovelties().clear();
        rTask = new LoadNoveltiesTask(this);
        rTask.execute(new String[]{"ApiNovelty/GetNoveltiesOfCaretaker", "TOKEN", OnTrackUserData.getInstance().getSessionToken()});

        noveltiesListView = (ListView) findViewById(R.id.list_novelties);
        noveltiesListView.setOnItemClickListener(this);

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
		// Both registrations are undone in onDestroy by the single static removeListener call.
		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);

        tvNoNovelties = (TextView)findViewById(R.id.no_novelties);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        tvNoNovelties.setTypeface(tf);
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
		OnTrackPusher.removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		isActivityRunning = false;
		// The exit transition is set here rather than in finish, so it also applies when another
		// screen covers this one.
		overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
		super.onPause();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.request_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.event_create_request) {
           startActivity(new Intent().setClass(this, CreateNoveltyActivity.class));
        } else if (id == R.id.display_tutorial) {
            Intent intent = new Intent().setClass(this, ScreenSlidePagerActivity.class);
            // The tutorial opens with one page of the REQUESTS type.
            intent.putExtra("NUM_PAGES", 1);
            intent.putExtra("TYPE", "REQUESTS");
            startActivity(intent);
        } else if (id == android.R.id.home) {
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Every notification from OnTrackAppData must carry a Boolean. A null or non-Boolean value
        // throws while unboxing or casting.
        boolean internetConnection = (Boolean) data;
        if(!internetConnection) finish();
    }

    public void setAdapter() {
        // A new adapter is built on each call, so the list always reflects the shared collection
        // at that moment.
        adapter = new NoveltiesListAdapter(this, OnTrackAppData.getInstance().getNovelties());
        noveltiesListView.setAdapter(adapter);
        tvNoNovelties = (TextView)findViewById(R.id.no_novelties);
        if (OnTrackAppData.getInstance().getNovelties().isEmpty()) {
            tvNoNovelties.setVisibility(View.VISIBLE);

        } else {
            tvNoNovelties.setVisibility(View.INVISIBLE);
        }
    }

	@Override
	public void onNewMessage(String receivedMessage) {
		try {
			JSONObject jsonData = new JSONObject(receivedMessage);
			JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
			JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
			String date = notificationJSON.getString("DATE");
			String imagedefault = "";
			String theMessage = "";

			if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
				JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
				// Each pass overwrites the previous one, so the last entry's sender image and text
				// win. With two messages only the second is shown. Without the array both values
				// stay empty.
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
			// The sender's image path is appended to a fixed base, so when there is no sender the
			// URL is just the base.
			evt.setImageURL("http://dashboard.school-app.example/production" + imagedefault);

			OnTrackAppData.getInstance().setLastEvent(evt);
			// false here and true in onNewEvent let showEvent tell chat messages apart from pushed
			// events.
			OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onNewEvent(Event event) {
		OnTrackAppData.getInstance().setLastEvent(event);
		OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
	}

	@Override
	public void onNewRouteEvent() {}

	@Override
	public void onNewFootprint() {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Novelty novelty = (Novelty) parent.getItemAtPosition(position);

		String title;

		// Type 0 and type 1 have their own titles, and any other value falls back to the car-exit
		// title.
		if (novelty.getType() == 0)
			title = getString(R.string.novelty_type_not_attending);
		else if (novelty.getType() == 1)
			title = getString(R.string.novelty_type_route_change);
		else
			title = getString(R.string.novelty_type_car_exit);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(novelty.getDescription());
		builder.setCancelable(true);
		builder.setPositiveButton(
				getString(R.string.confirm_accept),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}
}
