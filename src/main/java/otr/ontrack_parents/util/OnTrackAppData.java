package otr.ontrack_parents.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.ChatListActivity;
import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.activities.TrackableProfileActivity;
import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.EventUser;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.entities.Novelty;
import otr.ontrack_parents.entities.Refuge;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.tasks.CheckTrackableWasPickedOrDeliveredTask;
import otr.ontrack_parents.tasks.GetDirectionsToRefugeTask;

/**
 * @class OnTrackAppData
 * OnTrackAppData, stores app data recurrently used.
 */

public class OnTrackAppData extends Observable {
    
    /**
     * Self variables.
     */
    
    private static OnTrackAppData instance;
    /* Main activity context */
    private Activity mainActivity;
    
    /* Chat list activity */
    private ChatListActivity chatList;
    
    /* Event list activity */
    private EventListActivity eventList;
    
    private ProfileActivity profileActivity;
    
    private TrackableProfileActivity trackableProfileActivity;
    
    private String GCMRegistrationId;
    /* Route mode. It's used to change the main bottom bar depending on
     * the current route state: 1 from parking to the trackable's stop,
     *                          2 from the trackable's stop to school,
     *                          3 from school to the trackable's stop,
     *                          any other value resets the bus location.
     */
    private int routeMode;
    
    /* Shared preferences to store session data */
    private SharedPreferences preferences;
    /* Shared preferences editor to store session data */
    private SharedPreferences.Editor preferenceEditor;
    /* Current profile stop */
    private Stop currentProfileStop = new Stop();
    /* Current profile trackable */
    private Trackable currentProfileTrackable = new Trackable();
    /* Current selected trackable */
    private Trackable currentTrackable = new Trackable();
    /* Current selected route */
    private Route currentRoute = new Route();
    /**
     * Unlike the other current objects, this starts as null rather than an empty instance.
     */
    private Route currentProfileRoute;
    /* User's routes list */
    private ArrayList<Route> routes = new ArrayList<Route>();
    /* User's general events list */
    private ArrayList<EventUser> generalEvents = new ArrayList<EventUser>();
    /* Current chatcard */
    private Chatcard currentChatcard;
    /* Last event */
    private Event lastEvent = new Event();
    /* Notification count */
    private int notificationID;
    /* User's novelty list */
    private ArrayList<Novelty> novelties = new ArrayList<Novelty>();
    
    /**
     * Emptied by clearData together with the routes.
     */
    private ArrayList<RelativeLayout> trackableFloatingItems = new ArrayList<RelativeLayout>();
    private boolean connectedToInternet;
    
    /**
     * Only ever set to true here. Nothing in this class resets it.
     */
    private boolean eventsLoaded;
    /* List of refuges for the app */
    private ArrayList<Refuge> refuges = new ArrayList<Refuge>();
    private ArrayList<LatLng> pointsToRefuge;
    
    /**
     * Starts empty and is replaced as a whole by setActiveRoutes.
     */
    private ArrayList<String> activeRoutes = new ArrayList<String>();
    
    private String currentFootprintId;
    
    /**
     *  Returns only one instance of himself.
     */
    public static OnTrackAppData getInstance() {
        // The instance is created lazily on the first call and shared from then on.
        if(instance == null) {
            instance = new OnTrackAppData();
        }
        return instance;
    }
    
    public void setCurrentFootprintId(String footprint) {
        this.currentFootprintId = footprint;
    }
    
    public String getCurrentFootprintId() {
        return this.currentFootprintId;
    }
    
    /**
     * Gets event list activity.
     */
    public EventListActivity getEventListActivity() {
        return eventList;
    }
    
    /**
     * Sets event list activity.
     */
    public void setEventListActivity(EventListActivity evt) {
        eventList = evt;
    }
    
    /**
     * Returns chat list activity.
     * @return ChatListActivity: chat list activity.
     */
    public ChatListActivity getChatListActivity() {
        return chatList;
    }
    
    /**
     * Sets a new chat list activity.
     * @param cht: ChatListActivity.
     */
    public void setChatListActivity(ChatListActivity cht) {
        chatList = cht;
    }
    
    public String getGCMRegistrationId() {
        return GCMRegistrationId;
    }
    
    public void setGCMRegistrationId(String id) {
        GCMRegistrationId = id;
        // The ID is also persisted so it is available after the app restarts.
        setStringPreference("GCM_REGISTRATION_ID", id);
    }
    
    /**
     * Returns routes mode.
     * @return mode: routine mode.
     */
    public int getRouteMode() {
        return routeMode;
    }
    
    /**
     * Set routes mode.
     * @param mode: new routine mode.
     */
    public void setRouteMode(int mode) {
        routeMode = mode;
        
        
        // Every branch posts its bottom bar change through runOnUiThread because this setter may
        // be called from a non-UI thread. setMainActivity must have run first, or
        // getMainActivity() returns null and this throws.
        switch (routeMode) {
            case 1:
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnTrackBottomBar.fromParkingToTrackableStop();
                    }
                });
                break;
            case 2:
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnTrackBottomBar.fromTrackableStopToSchool();
                    }
                });
                
                // Mode 2 also asks the server about the trackable's tracked stop for today's date.
                // The lookup chain needs currentTrackable to have a stop on currentRoute.
                CheckTrackableWasPickedOrDeliveredTask lTask = new CheckTrackableWasPickedOrDeliveredTask(mainActivity);
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    
                    lTask.execute(new String[]{"ApiTracker/GiveTrackedStopTrackable",
                            "TOKEN", OnTrackUserData.getInstance().getSessionToken(),
                            "FK_TRACKABLE", currentTrackable.getID(),
                            "FK_TRACKED_STOP", currentRoute
                                    .getStopById(currentTrackable.getStopByRouteId(currentRoute.getID()).getId())
                                    .getTrackedStopId(),
                            "DATE", dateFormat.format(date)});
                } catch(Exception e) {
                    System.out.println(e.toString());
                }
                break;
            case 3:
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnTrackBottomBar.fromSchoolToTrackableStop();
                    }
                });
                break;
            // Every value other than 1, 2 or 3 lands here. It resets the bus location and sends
            // the same tracked stop query as mode 2.
            default:
                getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnTrackBottomBar.resetBusLocation();
                    }
                });
                
                CheckTrackableWasPickedOrDeliveredTask lTask2 = new CheckTrackableWasPickedOrDeliveredTask(mainActivity);
                try {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date date = new Date();
                    
                    lTask2.execute(new String[]{"ApiTracker/GiveTrackedStopTrackable",
                            "TOKEN", OnTrackUserData.getInstance().getSessionToken(),
                            "FK_TRACKABLE", currentTrackable.getID(),
                            "FK_TRACKED_STOP", currentRoute
                                    .getStopById(currentTrackable.getStopByRouteId(currentRoute.getID()).getId())
                                    .getTrackedStopId(),
                            "DATE", dateFormat.format(date)});
                    
                } catch(Exception e) {
                    System.out.println(e.toString());
                }
                break;
        }
    }
    
    /**
     * Removes the session preferences and clears the routes' footprints.
     */
    public void clear() {
        // Only the session token and device ID keys are removed. Other preferences such as
        // GCM_REGISTRATION_ID stay.
        removePreference("TOKEN");
        removePreference("USER_DEVICE_ID");
        
        // Routes remain in the list with their footprints emptied. clearData is the method that
        // removes the routes themselves.
        for(Route route : routes) {
            route.getFootprints().clear();
        }
    }
    
    /**
     * Removes a SharedPreference element given a key.
     */
    public void removePreference(String key) {
        // The commit is skipped when the key is absent. Like every preference method, this needs
        // preferences set up first or it throws NullPointerException.
        if(containsPreference(key)) {
            preferenceEditor.remove(key);
            preferenceEditor.commit();
        }
    }
    
    /**
     * Stores a String element in the SharedPreference given a key.
     */
    public void setStringPreference(String key, String value) {
        preferenceEditor.putString(key, value);
        // commit() writes synchronously on the calling thread.
        preferenceEditor.commit();
    }
    
    /**
     * Checks if a SharedPreference exists given a key.
     */
    public boolean containsPreference(String key) {
        return preferences.contains(key);
    }
    
    /**
     * Returns a SharedPreference String element given a key.
     */
    public String getStringPreference(String key) {
        // A missing key yields an empty string rather than null. Use containsPreference to tell
        // the two cases apart.
        return preferences.getString(key, "");
    }
    
    /**
     * Initializes the object's SharedPreferences.
     */
    public void createPreferences(Activity act) {
        // The application context keeps the preferences usable after this activity is gone. An
        // existing editor is replaced by a new one.
        preferences = act.getApplicationContext()
                .getSharedPreferences("OnTrackParents", Context.MODE_PRIVATE);
        preferenceEditor = preferences.edit();
    }
    
    /**
     * Stores the App main activity context.
     */
    public void setMainActivity(Activity main) {
        mainActivity = main;
        // Preferences are created here only if createPreferences has not already done it. Both use
        // the application context and the same "OnTrackParents" file, so the name must stay
        // identical in both places.
        if(preferences == null) {
            preferences = mainActivity.getApplicationContext()
                    .getSharedPreferences("OnTrackParents", Context.MODE_PRIVATE);
            preferenceEditor = preferences.edit();
        }
    }
    
    /**
     * Returns the App main Activity context.
     * @return Activity: main activity.
     */
    public Activity getMainActivity() {
        return mainActivity;
    }
    
    /**
     * Returns current profile stop object.
     * @return Stop: current profile stop.
     */
    public Stop getCurrentProfileStop() {
        return currentProfileStop;
    }
    
    /**
     * Sets a new stop profile object to see.
     * @param stop: Stop to see profile.
     */
    public void setCurrentProfileStop(Stop stop) {
        currentProfileStop = stop;
    }
    
    /**
     * Returns the current trackable profile object.
     * @return Trackable: current trackable profile.
     */
    public Trackable getCurrentProfileTrackable() {
        return currentProfileTrackable;
    }
    
    /**
     * Sets a new trackable profile object to see.
     * @param track: Trackable to see profile.
     */
    public void setCurrentProfileTrackable(Trackable track) {
        currentProfileTrackable = track;
    }
    
    /**
     * Returns the current selected trackable.
     * @return Trackable: current selected trackable.
     */
    public Trackable getCurrentTrackable() {
        return currentTrackable;
    }
    
    /**
     * Sets the current selected trackable.
     * @param track: Trackable to be set as current.
     */
    public void setCurrentTrackable(Trackable track) {
        currentTrackable = track;
    }
    
    /**
     * Returns the current route.
     * @return Route: current active route.
     */
    public Route getCurrentRoute() {
        return currentRoute;
    }
    
    /**
     * Sets the current selected route.
     * @param route: Route to be set as current.
     */
    public void setCurrentRoute(Route route) {
        currentRoute = route;
    }
    
    /**
     * Returns a stored route in the routes list.
     * @param routeId: route ID.
     * @return Route: route with same ID.
     */
    public Route getRoute(String routeId) {
        // Returns the first route whose ID matches, or null when none does.
        for(Route route : routes) {
            if(route.getID().equals(routeId)) {
                return route;
            }
        }
        return null;
    }
    
    /**
     * Add a new route to the routes list.
     * @param route: new route to add.
     */
    public void addRoute(Route route) {
        routes.add(route);
    }
    
    /**
     * Checks if routes list contains a specific route.
     * @param routeId: route ID.
     * @return boolean: true if the route exists in the list, false if it doesn't.
     */
    public boolean isRouteAdded(String routeId) {
        for(Route route : routes) {
            if(route.getID().equals(routeId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Add a footprint to a routes footprint list.
     * @param routeid: parent route ID for the footprint.
     * @param fprint: Footprint object.
     */
    public void addRouteFootprint(String routeid, Footprint fprint) {
        // Every route with a matching ID receives the footprint. An unknown ID adds nothing and
        // raises no error.
        for(Route route : routes) {
            if(route.getID().equals(routeid)) {
                route.getFootprints().add(fprint);
            }
        }
    }
    
    /**
     * Clear all the footprints in a route.
     * @param routeid: parent route ID.
     */
    public void clearRouteFootprints(String routeid) {
        for(Route route : routes) {
            if(route.getID().equals(routeid)) {
                route.getFootprints().clear();
            }
        }
    }
    
    /**
     * Returns the footprints in a route.
     * @param routeid: parent route ID.
     * @return ArrayList<Footprint>: footprint's list.
     */
    public ArrayList<Footprint> getRouteFootprints(String routeid) {
        // Returns null for an unknown ID, so callers must check before using the list.
        for(Route route : routes) {
            if(route.getID().equals(routeid)) {
                return route.getFootprints();
            }
        }
        return null;
    }
    
    /**
     * Add a general event to OnTrackAppData
     * */
    public void addGeneralEvent(EventUser evt) {
        generalEvents.add(evt);
    }
    
    /**
     * Returns general events stored
     * */
    public ArrayList<EventUser> getGeneralEvents() {
        return generalEvents;
    }
    
    /**
     * Clears generalEvents list
     * */
    public void clearGeneralEvents() {
        generalEvents.clear();
    }
    
    /**
     * Add an user event to a route.
     * @param routeId: parent route ID to add the user event.
     * @param evt: event.
     */
    public void addRouteEvent(String routeId, EventUser evt) {
        // An unknown route ID is ignored, so the event is dropped.
        for(Route route : routes) {
            if(route.getID().equals(routeId)) {
                route.getUserEvents().add(evt);
            }
        }
    }
    
    /**
     * Clear RouteEvents List
     * */
    public void clearRouteEvents() {
        // Events are cleared in place on each route, and the routes themselves stay in the list.
        for (Route route : routes) {
            route.getUserEvents().clear();
        }
    }
    
    /**
     * Add novelty to OnTrackAppData
     */
    public void addNovelty(Novelty novelty) {
        novelties.add(novelty);
    }
    
    /**
     * Return novelties stored
     */
    public ArrayList<Novelty> getNovelties() {
        return novelties;
    }
    
    /**
     * Sets a new last event object to see.
     * @param evt: last event of user.
     */
    public void setLastEvent(Event evt) {
        lastEvent = evt;
    }
    
    /**
     * Returns current last event object.
     * @return Event: current last event.
     */
    public Event getLastEvent() {
        return lastEvent;
    }
    
    /**
     * Sets a new current chatcard.
     * @param chatcard: Chatcard to be set as current.
     */
    public void setCurrentChatcard(Chatcard chatcard) {
        currentChatcard = chatcard;
    }
    
    /**
     * Returns the current chatcard.
     * @return Chatcard: current chatcard.
     */
    public Chatcard getCurrentChatcard() {
        return currentChatcard;
    }
    
    public void setConnectedToInternet(boolean val) {
        connectedToInternet = val;
        // Observable only delivers notifications after setChanged(). Without it, notifyObservers
        // would reach no one. Observers receive the Boolean value and are notified even when it
        // did not change.
        setChanged();
        notifyObservers(val);
    }
    
    public boolean isConnectedToInternet() {
        return connectedToInternet;
    }
    
    public ArrayList<RelativeLayout> getTrackableFloatingItems() {
        return trackableFloatingItems;
    }
    
    public ProfileActivity getProfileActivity() {
        return profileActivity;
    }
    
    public void setProfileActivity(ProfileActivity profileActivity) {
        this.profileActivity = profileActivity;
    }
    
    public TrackableProfileActivity getTrackableProfileActivity() {
        return trackableProfileActivity;
    }
    
    public void setTrackableProfileActivity(TrackableProfileActivity trackableProfileActivity) {
        this.trackableProfileActivity = trackableProfileActivity;
    }
    
    public void showEvent(final Event event, final boolean isEvent, final View container, final Activity activity, boolean isActivityRunning) {
        if(isActivityRunning) {
            // Nothing is shown when isActivityRunning is false. Otherwise all view work runs on
            // the activity's UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final PopupWindow popupWindowEvent = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Inflated without a parent, so layout params come from the PopupWindow's
                    // match-parent width and wrap-content height.
                    View popupView = layoutInflater.inflate(R.layout.activity_new_event, null);
                    
                    popupWindowEvent.setContentView(popupView);
                    popupWindowEvent.setAnimationStyle(R.style.AnimationPopup);
                    
                    if(isEvent) {
                        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Regular.ttf");
                        Typeface tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Bold.ttf");
                        
                        // A fresh MediaPlayer is created for each popup to play the notification
                        // sound, and released once the sound has played.
                        MediaPlayer mPlayer = MediaPlayer.create(activity, R.raw.new_event);
                        mPlayer.setOnCompletionListener(MediaPlayer::release);
                        mPlayer.start();
                        
                        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                        
                        // The popup is shown before its views are filled, and the fields are set
                        // on the already visible content view.
                        popupWindowEvent.showAtLocation(container, Gravity.TOP, 0, 0);
                        
                        ImageView ivEventImage = (ImageView) popupWindowEvent.getContentView().findViewById(R.id.ivNewEventImage);
                        // The drawable name comes from the category ID with hyphens removed and
                        // letters lowercased, e.g. "Ab-Cd" looks up "abcd". getIdentifier returns
                        // 0 when no such drawable exists.
                        ivEventImage.setImageResource(activity.getResources().getIdentifier(event.category.getID().replace("-", "").toLowerCase(), "drawable", activity.getPackageName()));
                        
                        TextView tvEventTitle = (TextView) popupWindowEvent.getContentView().findViewById(R.id.tvNewEventTitle);
                        tvEventTitle.setText(event.category.getName());
                        TextView tvEventText = (TextView) popupWindowEvent.getContentView().findViewById(R.id.tvNewEventDescription);
                        tvEventText.setText((event.getDetail()));
                        
                        tvEventTitle.setTypeface(tfBold);
                        tvEventText.setTypeface(tf);
                        
                    } else {
                        // Both branches load the same Lato regular and bold fonts from assets.
                        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Regular.ttf");
                        Typeface tfBold = Typeface.createFromAsset(activity.getAssets(), "fonts/Lato-Bold.ttf");
                        
                        MediaPlayer mPlayer = MediaPlayer.create(activity, R.raw.new_message);
                        mPlayer.setOnCompletionListener(MediaPlayer::release);
                        mPlayer.start();
                        
                        ((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                        popupWindowEvent.showAtLocation(container, Gravity.TOP, 0, 0);
                        
                        // Message popups use the downloaded image and the event title instead of
                        // the category icon and name.
                        CircleImageView civEventImage = (CircleImageView) popupWindowEvent.getContentView().findViewById(R.id.civNewEventImage);
                        OnTrackImageManager.getInstance().downloadImage(civEventImage, event.getImageURL());
                        
                        TextView tvEventTitle = (TextView) popupWindowEvent.getContentView().findViewById(R.id.tvNewEventTitle);
                        tvEventTitle.setText((event.getTitle()));
                        TextView tvEventText = (TextView) popupWindowEvent.getContentView().findViewById(R.id.tvNewEventDescription);
                        tvEventText.setText(event.getDetail());
                        
                        tvEventTitle.setTypeface(tfBold);
                        tvEventText.setTypeface(tf);
                        
                    }
                    
                    // This Handler is created on the UI thread, so the dismiss runs there 5000 ms
                    // later. It is skipped if the activity is already finishing.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!activity.isFinishing()) {
                                popupWindowEvent.dismiss();
                            }
                        }
                    }, 5000);
                }
            });
        }
    }
    
    /**
     * Returns the next notification ID.
     * @return int: notification ID.
     */
    public int getNotificationID() {
        // The counter is incremented before it is returned, so the first ID is 1 and each call
        // yields a new value.
        notificationID = notificationID + 1;
        return notificationID;
    }
    
    public void setEventsLoaded() {
        eventsLoaded = true;
    }
    
    public boolean didEventsLoad() {
        return eventsLoaded;
    }
    
    public void setCurrentProfileRoute(Route route) {
        currentProfileRoute = route;
    }
    
    public Route getCurrentProfileRoute() {
        return currentProfileRoute;
    }
    
    public ArrayList<Refuge> getRefuges() {
        return refuges;
    }
    
    public void loadRefuges(Context context) {
        try {
            InputStream is = context.getAssets().open("data/refuges.csv");
            int size = is.available();
            
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            
            // Bytes are decoded with the platform default charset.
            String text = new String(buffer);
            
            String[] lines = text.split("\n");
            
            // The first line is the CSV header
            for(int i = 1; i < 214; i++) {
                String[] parts = lines[i].split("\\,");
                // Each row splits on every comma, so no field may contain one. Columns 2 and 1 are
                // parsed as doubles and a NumberFormatException is not caught here. A sixth column
                // is optional and becomes "N/A" when absent.
                Refuge refuge = new Refuge(parts[0], parts[4], parts[3], parts.length == 6 ? parts[5] : "N/A", Double.parseDouble(parts[2]), Double.parseDouble(parts[1]));
                refuges.add(refuge);
            }
        } catch(IOException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }
    
    public Refuge getClosestRefuge(LatLng latLng) {
        int distance = 0;
        Refuge closestRefuge = null;
        
        for(Refuge refuge : refuges) {
            LatLng latLngRefuge = new LatLng(refuge.getLatitude(), refuge.getLongitude());
            
            // The null check lets the first refuge seed the running minimum even though distance
            // starts at 0. An empty refuges list returns null. On equal distances the earlier
            // refuge in the list is kept.
            if(closestRefuge == null || latLng.distanceTo(latLngRefuge) < distance) {
                // The distance is truncated to an int before it is stored, e.g. 152.9 is kept as
                // 152.
                distance = (int) latLng.distanceTo(latLngRefuge);
                closestRefuge = refuge;
            }
        }
        
        return closestRefuge;
    }
    
    public void showDirectionsToRefuge(Context context, LatLng location, Refuge refuge) {
        String queryString = "";
        
        queryString += System.getProperty("ontrack.directions", "https://api.mapbox.com/v4/directions/") + "mapbox.driving/";
        // Coordinates go in longitude,latitude order, with a ';' between origin and destination.
        // For example, longitude 2.1 and latitude 41.4 give "2.1,41.4;".
        queryString += location.getLongitude() + "," + location.getLatitude() + ";";
        queryString += refuge.getLongitude() + "," + refuge.getLatitude();
        queryString += ".json?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
        queryString += "&geometry=polyline";
        
        // The request runs asynchronously, so this method returns before any directions arrive.
        GetDirectionsToRefugeTask getDirectionsToRefugeTask = new GetDirectionsToRefugeTask(context);
        getDirectionsToRefugeTask.execute(queryString);
    }
    
    public void clearData() {
        // Unlike clear(), this drops the routes entirely but leaves preferences, events, novelties
        // and refuges untouched.
        routes.clear();
        trackableFloatingItems.clear();
    }
    
    public ArrayList<LatLng> getPointsToRefuge() {
        return pointsToRefuge;
    }
    
    /**
     * Stored by reference. The value is null until this is first called.
     */
    public void setPointsToRefuge(ArrayList<LatLng> pointsToRefuge) {
        this.pointsToRefuge = pointsToRefuge;
    }
    
    public ArrayList<String> getActiveRoutes() {
        return activeRoutes;
    }
    
    /**
     * The list is stored by reference, so later changes by the caller are visible here.
     */
    public void setActiveRoutes(ArrayList<String> activeRoutes) {
        this.activeRoutes = activeRoutes;
    }
}
