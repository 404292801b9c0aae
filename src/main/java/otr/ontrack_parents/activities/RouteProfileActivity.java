/*
 * Shows a profile screen for one route, built from the current profile stop held by OnTrackAppData
 * or, when no stop is set, from the current profile route. The constructor path fills labels and
 * the keeper and vehicle lists from the route's first schedule. Three tab headers choose which
 * panel is drawn in front, and in stop mode a Mapbox map marks the stop. The screen registers with
 * OnTrackAppData and OnTrackPusher in onCreate and removes itself in onDestroy. The see-in-map
 * action stores the chosen trackable and route in OnTrackAppData, asks MainActivity to reload
 * route data and closes the profile screens.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.entities.User;
import otr.ontrack_parents.entities.Vehicle;
import otr.ontrack_parents.gui.RouteProfileKeepersAdapter;
import otr.ontrack_parents.gui.RouteProfileVehiclesAdapter;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

/**
 * Works in two modes fixed in onCreate: stop mode when a current profile stop exists, otherwise
 * route mode, which has no map and no stop tab. Most lifecycle and click code branches on stop
 * being null to tell the modes apart.
 */
public class RouteProfileActivity extends ActionBarActivity implements Observer, View.OnClickListener, OnTrackPusherListener, OnMapReadyCallback {
	/**
	 * The tag constants are set as view tags in onCreate and matched again in onClick, so a
	 * clickable view's tag and its branch must use the same constant.
	 */
	private static final String KEEPERS = "KEEPERS";
	private static final String VEHICLES = "VEHICLES";
	private static final String STOP = "STOP";
	private static final String SEE_IN_MAP = "SEE_IN_MAP";
	private static final String ORGANIZATION = "ORGANIZATION";
	/**
	 * Intent extra key whose value is read in onCreate and later matched against trackable IDs
	 * when the see-in-map action runs.
	 */
	public static final String TRACKABLE_ID = "TRACKABLE_ID";
	/**
	 * True between onResume and onPause; passed to showEvent so it knows whether this screen is in
	 * the foreground.
	 */
	private boolean isActivityRunning;

	private TextView tvRouteProfileId;
	private TextView tvRouteProfileRealEstimatedTime;
	private TextView tvRouteProfileDays;
	private TextView tvRouteProfileAddress;
	private TextView tvRouteOrganization;
	private ListView lvKeepers;
	private ListView lvVehicles;
	
	
	private LinearLayout llKeepers;
	private LinearLayout llVehicles;
	private LinearLayout llStop;
	
	private LinearLayout tabKeepers;
	private LinearLayout tabVehicles;
	private LinearLayout tabStop;
	
	/**
	 * Non-null selects stop mode; the route field below is only assigned in route mode, and the
	 * route is then taken from the stop instead.
	 */
	private Stop stop;
	private Route route;
	
	private RelativeLayout mainRelativeLayout;
	/**
	 * Only looked up in stop mode, so every forwarded MapView lifecycle call is guarded by a stop
	 * check.
	 */
	private MapView mMap;
	private MapboxMap mapboxMap;
	
	private String trackableID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Slides this screen in from the right; onPause plays the matching exit animation.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        
        trackableID = getIntent().getStringExtra(TRACKABLE_ID);
        
        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Read before setContentView because its presence decides which of the two setup branches
        // runs.
        stop = OnTrackAppData.getInstance().getCurrentProfileStop();
        
        if(stop != null){
        	getSupportActionBar().setTitle(getString(R.string.side_menu_route) + " " + stop.getRoute().getIDForScreen());
        
	        setContentView(R.layout.activity_route_profile);
	        
	        // Receives connectivity notifications in update; deleted again in onDestroy so the
	        // singleton does not keep this finished activity.
	        OnTrackAppData.getInstance().addObserver(this);
	        
	        tvRouteProfileId = (TextView)findViewById(R.id.tvRouteProfileId);
	        tvRouteProfileId.setText(stop.getRoute().getIDForScreen());
	        
	        tvRouteOrganization = (TextView)findViewById(R.id.tvRouteOrganization);
	        tvRouteOrganization.setText(stop.getRoute().getOrganization().getTitle());
	        tvRouteOrganization.setOnClickListener(this);
	        // The organization label acts as a link, handled by the ORGANIZATION branch of
	        // onClick.
	        tvRouteOrganization.setTag(ORGANIZATION);
	        
	        tvRouteProfileRealEstimatedTime = (TextView)findViewById(R.id.tvRouteProfileRealEstimatedTime);
	        tvRouteProfileRealEstimatedTime.setText(stop.getRealEstimatedTime());
	        
	        tvRouteProfileDays = (TextView)findViewById(R.id.tvRouteProfileDays);
	        // Days come only from the first route schedule; other schedules of the route are not
	        // shown.
	        tvRouteProfileDays.setText(stop.getRoute().getFirstRouteSchedule().getSchedule().getRouteDays());
	        
	        tvRouteProfileAddress = (TextView)findViewById(R.id.tvRouteProfileAddress);
	        tvRouteProfileAddress.setText(stop.getAddress());
	        // Lets a long address scroll inside its TextView instead of being cut off.
	        tvRouteProfileAddress.setMovementMethod(new ScrollingMovementMethod());
	        
	        lvKeepers = (ListView)findViewById(R.id.lvKeepers);
	        // Users of the first schedule are copied one by one into a new ArrayList in iteration
	        // order, and that list feeds the keepers adapter; vehicles below are handled the same
	        // way.
	        Iterator<User> itru = stop.getRoute().getFirstRouteSchedule().getUsers().iterator();
	        ArrayList<User> users = new ArrayList<User>();
	        while(itru.hasNext()){
	        	User elem = itru.next();
	        	users.add(elem);
	        }
	        RouteProfileKeepersAdapter routeProfileKeepersAdapter = new RouteProfileKeepersAdapter(this, users);
	        lvKeepers.setAdapter(routeProfileKeepersAdapter);
	        
	        lvVehicles = (ListView)findViewById(R.id.lvVehicles);
	        Iterator<Vehicle> itr = stop.getRoute().getFirstRouteSchedule().getVehicles().iterator();
	        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
	        while(itr.hasNext()){
	        	Vehicle elem = itr.next();
	        	vehicles.add(elem);
	        }
	        RouteProfileVehiclesAdapter routeProfileVehiclesAdapter = new RouteProfileVehiclesAdapter(this, vehicles);
	        lvVehicles.setAdapter(routeProfileVehiclesAdapter);
	        
	        mMap = (MapView) findViewById(R.id.route_profile_map);
	        // The style must be set and onCreate forwarded before getMapAsync, which later calls
	        // onMapReady on this activity.
	        mMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
	    	mMap.onCreate(savedInstanceState);
	    	mMap.getMapAsync(this);
	        
	        llKeepers = (LinearLayout) findViewById(R.id.tab_keepers);
	        llKeepers.setOnClickListener(this);
	        llKeepers.setTag(KEEPERS);
	        
	        llVehicles = (LinearLayout) findViewById(R.id.tab_vehicles);
	        llVehicles.setOnClickListener(this);
	        llVehicles.setTag(VEHICLES);
	        
	        llStop = (LinearLayout) findViewById(R.id.tab_stop);
	        llStop.setOnClickListener(this);
	        llStop.setTag(STOP);
	        
	        tabKeepers = (LinearLayout) findViewById(R.id.route_profile_tab1);
	        tabVehicles = (LinearLayout) findViewById(R.id.route_profile_tab2);
	        tabStop = (LinearLayout) findViewById(R.id.route_profile_tab3);
	        
	        // The keepers panel starts in front, matching the keepers header as the default
	        // selection.
	        tabKeepers.bringToFront();
	        
	        TextView tvKeepers = (TextView) findViewById(R.id.tv_keepers);
	        TextView tvVehicles = (TextView) findViewById(R.id.tv_vehicles);
	        TextView tvStop = (TextView) findViewById(R.id.tv_stop);
	        TextView tvInfo = (TextView) findViewById(R.id.textView4);
	        TextView tvSeeInMap = (TextView)findViewById(R.id.tvSeeInMap);
	        tvSeeInMap.setOnClickListener(this);
	        tvSeeInMap.setTag(SEE_IN_MAP);
	        TextView tvAddressText = (TextView) findViewById(R.id.address_text);
	        
	        // One typeface from the app assets is shared by every label on the screen.
	        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
	        tvRouteProfileId.setTypeface(tf);
	        tvRouteProfileRealEstimatedTime.setTypeface(tf);
	        tvInfo.setTypeface(tf);
	        tvRouteProfileDays.setTypeface(tf);
	        tvRouteOrganization.setTypeface(tf);
	        tvSeeInMap.setTypeface(tf);
	        tvKeepers.setTypeface(tf);
	        tvVehicles.setTypeface(tf);
	        tvStop.setTypeface(tf);
	        tvRouteProfileAddress.setTypeface(tf);
	        tvAddressText.setTypeface(tf);
	        
	        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
	        
	        // Listeners for pushed events and chat messages; OnTrackPusher.removeListener in
	        // onDestroy drops them.
	        OnTrackPusher.getInstance().addNewEventListener(this);
	        OnTrackPusher.getInstance().addNewMessageListeners(this);
        }
        else{
        	// Route mode: no stop exists, so the route profile from OnTrackAppData supplies every
        	// label.
        	route = OnTrackAppData.getInstance().getCurrentProfileRoute();
        	
        	getSupportActionBar().setTitle(getString(R.string.side_menu_route) + " " + route.getIDForScreen());
            
	        setContentView(R.layout.activity_route_profile);
	        
	        OnTrackAppData.getInstance().addObserver(this);
	        
	        tvRouteProfileId = (TextView)findViewById(R.id.tvRouteProfileId);
	        tvRouteProfileId.setText(route.getIDForScreen());
	        
	        tvRouteOrganization = (TextView)findViewById(R.id.tvRouteOrganization);
	        tvRouteOrganization.setText(route.getOrganization().getTitle());
	        tvRouteOrganization.setOnClickListener(this);
	        tvRouteOrganization.setTag(ORGANIZATION);
	        
	        tvRouteProfileRealEstimatedTime = (TextView)findViewById(R.id.tvRouteProfileRealEstimatedTime);
	        // With no stop there is no estimated time or address, so both labels show a fixed
	        // literal.
	        tvRouteProfileRealEstimatedTime.setText("Modo libre");
	        
	        tvRouteProfileDays = (TextView)findViewById(R.id.tvRouteProfileDays);
	        tvRouteProfileDays.setText(route.getFirstRouteSchedule().getSchedule().getRouteDays());
	        
	        tvRouteProfileAddress = (TextView)findViewById(R.id.tvRouteProfileAddress);
	        tvRouteProfileAddress.setText("Modo libre");
	        tvRouteProfileAddress.setMovementMethod(new ScrollingMovementMethod());
	        
	        lvKeepers = (ListView)findViewById(R.id.lvKeepers);
	        Iterator<User> itru = route.getFirstRouteSchedule().getUsers().iterator();
	        ArrayList<User> users = new ArrayList<User>();
	        while(itru.hasNext()){
	        	User elem = itru.next();
	        	users.add(elem);
	        }
	        RouteProfileKeepersAdapter routeProfileKeepersAdapter = new RouteProfileKeepersAdapter(this, users);
	        lvKeepers.setAdapter(routeProfileKeepersAdapter);
	        
	        lvVehicles = (ListView)findViewById(R.id.lvVehicles);
	        Iterator<Vehicle> itr = route.getFirstRouteSchedule().getVehicles().iterator();
	        ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();
	        while(itr.hasNext()){
	        	Vehicle elem = itr.next();
	        	vehicles.add(elem);
	        }
	        RouteProfileVehiclesAdapter routeProfileVehiclesAdapter = new RouteProfileVehiclesAdapter(this, vehicles);
	        lvVehicles.setAdapter(routeProfileVehiclesAdapter);
	        
	        llKeepers = (LinearLayout) findViewById(R.id.tab_keepers);
	        llKeepers.setOnClickListener(this);
	        llKeepers.setTag(KEEPERS);
	        
	        llVehicles = (LinearLayout) findViewById(R.id.tab_vehicles);
	        llVehicles.setOnClickListener(this);
	        llVehicles.setTag(VEHICLES);
	        
	        llStop = (LinearLayout) findViewById(R.id.tab_stop);
	        // The stop header is hidden and gets no listener, so the STOP branch of onClick cannot
	        // fire here, and tabStop is never looked up and stays null.
	        llStop.setVisibility(View.GONE);
	        
	        // No map view is looked up or created in this branch, so onMapReady never runs in
	        // route mode.
	        tabKeepers = (LinearLayout) findViewById(R.id.route_profile_tab1);
	        tabVehicles = (LinearLayout) findViewById(R.id.route_profile_tab2);
	        
	        tabKeepers.bringToFront();
	        
	        TextView tvKeepers = (TextView) findViewById(R.id.tv_keepers);
	        TextView tvVehicles = (TextView) findViewById(R.id.tv_vehicles);
	        TextView tvStop = (TextView) findViewById(R.id.tv_stop);
	        TextView tvInfo = (TextView) findViewById(R.id.textView4);
	        TextView tvSeeInMap = (TextView)findViewById(R.id.tvSeeInMap);
	        tvSeeInMap.setOnClickListener(this);
	        tvSeeInMap.setTag(SEE_IN_MAP);
	        TextView tvAddressText = (TextView) findViewById(R.id.address_text);
	        
	        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");
	        tvRouteProfileId.setTypeface(tf);
	        tvRouteProfileRealEstimatedTime.setTypeface(tf);
	        tvInfo.setTypeface(tf);
	        tvRouteProfileDays.setTypeface(tf);
	        tvRouteOrganization.setTypeface(tf);
	        tvSeeInMap.setTypeface(tf);
	        tvKeepers.setTypeface(tf);
	        tvVehicles.setTypeface(tf);
	        tvStop.setTypeface(tf);
	        tvRouteProfileAddress.setTypeface(tf);
	        tvAddressText.setTypeface(tf);
	        
	        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
	        
	        // Same listener registration as stop mode, so onNewEvent and onNewMessage work in both
	        // modes.
	        OnTrackPusher.getInstance().addNewEventListener(this);
	        OnTrackPusher.getInstance().addNewMessageListeners(this);
        }
	}
	
	@Override
	protected void onResume() {
		// Marks the screen as visible before super.onResume so events shown afterwards see the
		// right state.
		isActivityRunning = true;
		super.onResume();
		// mMap exists only in stop mode; the MapView needs its lifecycle calls forwarded to keep
		// rendering.
		if(stop != null){
			mMap.onResume();
		}
	}

	@Override
	protected void onDestroy() {
		isActivityRunning = false;
		// Both registrations from onCreate are undone here, in either mode.
		OnTrackAppData.getInstance().deleteObserver(this);
		OnTrackPusher.removeListener(this);
		if(stop != null){
			mMap.onDestroy();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		isActivityRunning = false;
		// Exit animation paired with the entry animation set in onCreate.
		overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
		if(stop != null){
			mMap.onPause();
		}
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) button closes this screen; other items go to the default handling.
		boolean ret = false;
		
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		
		return ret;
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications carry a Boolean connection flag; false closes this screen, true leaves it
		// open.
		boolean internetConnection = (Boolean) data;
		
		if(!internetConnection){
			finish();
		}
	}
 
	@Override
	public void onClick(View v) {
		// Every view with this listener got a string tag in onCreate, and the tag picks the branch
		// below.
		String tag = v.getTag().toString();
		
		if(tag.equals(KEEPERS)){
			// Child 1 of each header is its selected marker; llStop is still present in route
			// mode, only hidden, so these calls work there too.
			llKeepers.getChildAt(1).setVisibility(View.VISIBLE);
			llVehicles.getChildAt(1).setVisibility(View.INVISIBLE);
			llStop.getChildAt(1).setVisibility(View.INVISIBLE);
			
			tabKeepers.setVisibility(View.VISIBLE);
			tabVehicles.setVisibility(View.INVISIBLE);
			
			// Guard needed because tabStop is null in route mode.
			if(stop != null)
				tabStop.setVisibility(View.INVISIBLE);
			
			// bringToFront puts the chosen panel above its siblings in the shared parent, as the
			// panels overlap.
			tabKeepers.bringToFront();
		}
		else if(tag.equals(VEHICLES)){
			llKeepers.getChildAt(1).setVisibility(View.INVISIBLE);
			llVehicles.getChildAt(1).setVisibility(View.VISIBLE);
			llStop.getChildAt(1).setVisibility(View.INVISIBLE);
			
			tabKeepers.setVisibility(View.INVISIBLE);
			tabVehicles.setVisibility(View.VISIBLE);
			
			if(stop != null)
				tabStop.setVisibility(View.INVISIBLE);
			
			tabVehicles.bringToFront();
		}
		else if(tag.equals(STOP)){
			llKeepers.getChildAt(1).setVisibility(View.INVISIBLE);
			llVehicles.getChildAt(1).setVisibility(View.INVISIBLE);
			llStop.getChildAt(1).setVisibility(View.VISIBLE);
			
			tabKeepers.setVisibility(View.INVISIBLE);
			tabVehicles.setVisibility(View.INVISIBLE);
			tabStop.setVisibility(View.VISIBLE);
			
			tabStop.bringToFront();
		}
		else if(tag.equals(SEE_IN_MAP)){
			Trackable currentTrackable = null;
			// Linear search for the trackable whose ID came in the intent; with no match
			// currentTrackable stays null and null is stored below.
			for(Trackable trackable : OnTrackUserData.getInstance().getTrackables()){
				if(trackable.getID().equals(trackableID)){
					currentTrackable = trackable;
					break;
				}
			}
			Route route2 = null;
			
			// Stop mode uses the stop's route, route mode the route field, so route2 points to the
			// same route the screen shows.
			if(stop != null){
				route2 = stop.getRoute();
			}
			else
				route2 = route;
			
			// The trackable is stored both as current and as current profile trackable, next to
			// the route, before MainActivity reads them.
			OnTrackAppData.getInstance().setCurrentTrackable(currentTrackable);
			OnTrackAppData.getInstance().setCurrentProfileTrackable(currentTrackable);
			OnTrackAppData.getInstance().setCurrentRoute(route2);
			
			((MainActivity)OnTrackAppData.getInstance().getMainActivity()).loadRouteDataTask(null);
			
			// Closes any open profile screens and then this one, so the user lands back on the
			// main screen with the loaded route.
			if(OnTrackAppData.getInstance().getProfileActivity() != null)
				OnTrackAppData.getInstance().getProfileActivity().finish();
			if(OnTrackAppData.getInstance().getTrackableProfileActivity() != null)
				OnTrackAppData.getInstance().getTrackableProfileActivity().finish();
			
			finish();
		}
		else if(tag.equals(ORGANIZATION)){
			// Opens the organization profile with no extras.
			startActivity(new Intent().setClass(this, OrganizationProfileActivity.class));
		}
	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try{
			// The payload nests JSON as strings: NOTIFICATION holds a CHATCARD object and a DATE,
			// so each level is parsed again from its string value.
			JSONObject jsonData = new JSONObject (receivedMessage);
			JSONObject notificationJSON = new JSONObject (jsonData.getString("NOTIFICATION"));
			
			JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
			String date = notificationJSON.getString("DATE");
			
			String imagedefault = "";
			String theMessage = "";
			// Each loop pass overwrites imagedefault and theMessage, so only the last entry
			// counts; e.g. with two entries the second entry's image and text are used. Without
			// the key or with an empty array both stay empty strings.
			if (chatcard.has("MESSAGE_SENDER_CHATCARDS")){
				JSONArray messages = new JSONArray (chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
				for(int j = 0; j < messages.length(); j++)
				{
					JSONObject message = messages.getJSONObject(j);
					JSONObject senderuser = new JSONObject (message.getString("SENDER_USER"));
					imagedefault = senderuser.getString("IMAGE_DEFAULT");
					theMessage = message.getString("MESSAGE");
				}
			}
			
			// The event title is the chat card user's first and last name joined by a space.
			JSONObject user = new JSONObject(chatcard.getString("USER"));
			
			Event evt = new Event();
			// Chat messages carry no event ID, so an empty ID is set.
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			// The image URL is the sender's IMAGE_DEFAULT path appended to a fixed base address.
			evt.setImageURL("http://dashboard.example/production" + imagedefault);
			
			// Stored as the last event before showing, the same order onNewEvent uses.
			OnTrackAppData.getInstance().setLastEvent(evt);
			
			// Shown over mainRelativeLayout with false as the second argument, while pushed events
			// pass true.
			OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void onNewEvent(Event event) {
		// Pushed events arrive already parsed, so they are only stored and shown.
		OnTrackAppData.getInstance().setLastEvent(event);
		
		OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
	}

	/**
	 * Route events need no handling on this screen.
	 */
	@Override
	public void onNewRouteEvent() {
		
	}

	/**
	 * Footprint updates need no handling on this screen.
	 */
	@Override
	public void onNewFootprint() {
		
	}
	

	/**
	 * Called only in stop mode, since getMapAsync is called only there, so stop is non-null.
	 */
	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
		// Zoom 16 is used whether or not the stop has a location.
		cameraPositionBuilder.zoom(16.0);
		
		// Without a location no marker is added and no target is set, so the camera keeps its
		// position and only eases to the zoom.
		if(stop.getHasLocation()){
			Icon icon = IconFactory.getInstance(this).fromDrawable(getResources().getDrawable(R.drawable.marker_paradero));
			mapboxMap.addMarker(new MarkerOptions().position(stop.getLocation()).icon(icon));
			
			cameraPositionBuilder.target(stop.getLocation());
		}
		
		// Eases to the built position over 500 milliseconds, with no callback.
		mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);
		
	}
}
