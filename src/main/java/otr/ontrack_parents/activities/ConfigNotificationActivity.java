/*
 * Shows the user's push-notification settings in a list. onCreate starts LoadNotificationTask for
 * the push category configuration with the session token, and refreshAdapter redraws the list
 * through the NotificationsAdapter found on lvNotifications. The foreground flag follows onResume
 * and onPause, a false connectivity update closes the screen, and chat notifications and pushed
 * events are shown over the layout, with all registrations undone in onDestroy.
 */
package otr.ontrack_parents.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.gui.NotificationsAdapter;
import otr.ontrack_parents.tasks.LoadNotificationTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class ConfigNotificationActivity extends ActionBarActivity implements Observer, OnTrackPusherListener{

    private ListView lvNotifications;

    private RelativeLayout mainRelativeLayout;
    private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides in from the right; onPause sets the matching slide-out animation.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_config_notification);

        lvNotifications = (ListView)findViewById(R.id.lvNotifications);

        OnTrackAppData.getInstance().addObserver(this);

        // The configuration is requested once, when the screen is created; refreshAdapter only
        // redraws and does not fetch again.
        LoadNotificationTask lTask = new LoadNotificationTask(this);
        lTask.execute("ApiNotification/getConfigurationPushCategoryEvent", "TOKEN", OnTrackUserData.getInstance().getSessionToken());

        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch ( item.getItemId() ){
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
    protected void onResume(){
        this.isActivityRunning = true;
        super.onResume();
    }

    @Override
    protected void onPause(){
        this.isActivityRunning = false;
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        this.isActivityRunning = false;
        OnTrackAppData.getInstance().deleteObserver(this);
        // Undoes both registrations from onCreate so the closed screen gets no further updates.
        OnTrackPusher.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void update( Observable observable, Object data ){
        // data is unboxed as a boolean; false means no connection and closes the screen.
        boolean internetConnection = (boolean)data;

        if( !internetConnection ){
            finish();
        }
    }

    @Override
    public void onNewMessage( String receivedMessage ){

        try {
            JSONObject jsonData = new JSONObject(receivedMessage);
            // Each nested level arrives as JSON text and is parsed again; a missing key throws and
            // the catch drops the notification.
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject( notificationJSON.getString("CHATCARD") );
            String date = notificationJSON.getString("DATE");
            String imagedefault = "";
            String theMessage = "";

            if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
                JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));

                // Later messages overwrite earlier ones, so the event shows the last message's
                // text and sender image.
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

            // The sender image path is appended to a fixed base URL; an empty path leaves only the
            // base.
            evt.setImageURL( "http://dashboard.example/production" + imagedefault );

            OnTrackAppData.getInstance().setLastEvent(evt);

            // Chat notifications are shown with false as the second argument, pushed events with
            // true.
            OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewEvent( Event event ){

        OnTrackAppData.getInstance().setLastEvent(event);

        OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
    }

    @Override
    public void onNewRouteEvent() {
    }

    @Override
    public void onNewFootprint() {
    }

    /**
     * Call only after an adapter has been set on lvNotifications: getAdapter returns null before
     * that and the cast call would throw.
     */
    public void refreshAdapter(){
        ((NotificationsAdapter) lvNotifications.getAdapter()).notifyDataSetChanged();
    }
}
