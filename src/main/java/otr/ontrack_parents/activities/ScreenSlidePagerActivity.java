/*
 * Shows a swipeable tutorial made of full-screen images and closes when the close label is tapped
 * or Back is pressed on the first page. The TYPE string extra chooses which tutorial to show.
 * onCreate reads NUM_PAGES and TYPE from the launching intent, fills the images array with
 * drawable ids for that type and sets a matching background. The inner adapter then builds one
 * page fragment per array slot. While the activity exists it is registered with OnTrackPusher, so
 * incoming events and chat messages become Event objects that are handed to OnTrackAppData along
 * with the isActivityRunning flag kept by the resume and pause callbacks.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.gui.ScreenSlidePageFragment;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.viewPagerIndicator.CirclePageIndicator;

public class ScreenSlidePagerActivity extends FragmentActivity implements
		View.OnClickListener, OnTrackPusherListener {

	/**
	 * Intent extra keys: TYPE selects the tutorial (one of the string constants below) and
	 * NUM_PAGES gives the page count.
	 */
	public static final String TYPE = "TYPE";
	public static final String NUM_PAGES = "NUM_PAGES";

	/**
	 * Drawable resource ids, one per page, indexed by pager position and sized to numPages in
	 * onCreate.
	 */
	private int[] images;

	public static final String MAP = "MAP";
	public static final String EVENTS = "EVENTS";
	public static final String EVENT = "EVENT";
	public static final String PROFILE = "PROFILE";
	public static final String REQUESTS = "REQUESTS";
	public static final String REQUEST = "REQUEST";
	public static final String CREATE_REQUEST = "CREATE_REQUEST";
	public static final String MESSAGES = "MESSAGES";

	/**
	 * Page count read from the intent; it sizes the images array and is what the adapter reports
	 * as its count, so the two always agree.
	 */
	private int numPages;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next pages.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;

	private LinearLayout layout;

	/**
	 * True only between onResume and onPause; passed along to showEvent with each notification.
	 */
	private boolean isActivityRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);

		// Get from context.
		final Intent intent = getIntent();
		// Callers must supply a page count at least as large as the number of slots filled for the
		// chosen type, e.g. 5 for MAP and 1 for each other type; TYPE must also be present because
		// it is compared with equals below.
		numPages = intent.getIntExtra(NUM_PAGES, -1);
		String type = intent.getStringExtra(TYPE);

		layout = (LinearLayout) findViewById(R.id.pagerLayout);
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		// The indicator follows the pager's current page; its radius is 4 dp converted to pixels,
		// e.g. 4 * 2.0 = 8 px on a density-2.0 screen.
		CirclePageIndicator circleIndicator = (CirclePageIndicator) findViewById(R.id.circles);
		circleIndicator.setViewPager(mPager);
		final float density = getResources().getDisplayMetrics().density;

		circleIndicator.setFillColor(0xFF00A2E6);
		circleIndicator.setPageColor(0xFF888888);
		circleIndicator.setRadius(4 * density);

		TextView closeTutorial = (TextView) findViewById(R.id.closeTutorial);
		closeTutorial.setOnClickListener(this);

		images = new int[numPages];

		// A TYPE that matches none of these branches leaves every slot at 0 and the layout
		// background unchanged.
		if (type.equals(MAP)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_mapa_fondo));

			images[0] = R.drawable.tutorial_mapa_1;
			images[1] = R.drawable.tutorial_mapa_2;
			images[2] = R.drawable.tutorial_mapa_3;
			images[3] = R.drawable.tutorial_mapa_4;
			images[4] = R.drawable.tutorial_mapa_5;
		} else if (type.equals(EVENTS)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_eventos_fondo));

			images[0] = R.drawable.tutorial_eventos;
		} else if (type.equals(EVENT)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_evento_fondo));

			images[0] = R.drawable.tutorial_evento;
		} else if (type.equals(PROFILE)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_perfil_fondo));

			images[0] = R.drawable.tutorial_perfil;
		} else if (type.equals(REQUESTS)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_solicitudes_fondo));

			images[0] = R.drawable.tutorial_solicitudes;
		} else if (type.equals(REQUEST)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_solicitud_fondo));

			images[0] = R.drawable.tutorial_solicitud;
		} else if (type.equals(CREATE_REQUEST)) {
			setBackground(getResources().getDrawable(
					R.drawable.tutorial_crear_solicitud_fondo));

			images[0] = R.drawable.tutorial_crear_solicitud;
		}

		// Registered here and removed in onDestroy, so notifications keep arriving for the whole
		// life of the activity, including while it is paused.
		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);
	}

	@Override
	protected void onResume() {
		isActivityRunning = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isActivityRunning = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		isActivityRunning = false;
		OnTrackPusher.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		if (mPager.getCurrentItem() == 0) {
			// If the user is currently looking at the first step, allow the
			// system to handle the
			// Back button. This calls finish() on this activity and pops the
			// back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			mPager.setCurrentItem(mPager.getCurrentItem() - 1);
		}
	}

	/**
	 * A simple pager adapter that represents numPages ScreenSlidePageFragment
	 * objects, in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The pager calls this lazily for positions 0 to getCount()-1;
			// FragmentStatePagerAdapter may destroy off-screen fragments and call this again when
			// the user swipes back to them.
			return ScreenSlidePageFragment.newInstance(images[position]);
		}

		@Override
		public int getCount() {
			return numPages;
		}
	}

	@Override
	public void onClick(View v) {
		// Only the close label registers this listener, so any click ends the tutorial.
		finish();
	}

	private void setBackground(Drawable drawable) {
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use
		// setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			layout.setBackgroundDrawable(drawable);
		} else {
			layout.setBackground(drawable);
		}
	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try {
			// The payload nests JSON as strings: NOTIFICATION is an object string that holds
			// CHATCARD as another string, so each level is parsed separately.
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

				// Each iteration overwrites the previous values, so only the last entry's sender
				// image and text are kept; with two entries the second one wins, and with none
				// both stay empty.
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
			// Chat notifications get an empty ID, and the image URL is a fixed prefix followed by
			// the sender's IMAGE_DEFAULT path.
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " "
					+ user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			evt.setImageURL("http://dashboard.example/production"
					+ imagedefault);

			OnTrackAppData.getInstance().setLastEvent(evt);
			OnTrackAppData.getInstance().showEvent(evt, false, layout, this,
					isActivityRunning);
		} catch (Exception e) {
			// A missing key or malformed JSON drops the notification after the stack trace is
			// printed, and nothing is shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onNewEvent(Event event) {
		OnTrackAppData.getInstance().setLastEvent(event);
		// Ready-made events skip parsing and are shown with true as the second argument instead of
		// false.
		OnTrackAppData.getInstance().showEvent(event, true, layout, this,
				isActivityRunning);
	}

	@Override
	public void onNewRouteEvent() {
	}

	@Override
	public void onNewFootprint() {
	}

}
