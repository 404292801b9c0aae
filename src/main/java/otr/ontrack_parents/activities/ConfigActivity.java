/*
 * Settings menu screen: three rows open the profile, password and push-notification screens, and a
 * button logs out after a confirmation dialog. Each clickable view carries one of four string tags
 * that onClick compares to pick the action. It observes the shared app data and closes when
 * notified that the internet connection is gone. It also listens to the pusher, turning incoming
 * chat notifications and pushed events into events shown over its layout; registrations made in
 * onCreate are undone in onDestroy.
 */
package otr.ontrack_parents.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.tasks.LogoutTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class ConfigActivity extends ActionBarActivity implements View.OnClickListener, Observer, OnTrackPusherListener{
    /**
     * Tags given to the four clickable views in onCreate and compared in onClick.
     */
    private static final String PROFILE = "PROFILE";
    private static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    private static final String PUSH_NOTIFICATIONS = "PUSH_NOTIFICATIONS";
    private static final String LOG_OUT = "LOG_OUT";

    Button bCloseSession;
    private TextView tvProfile;
    private TextView tvChangePwd;

    private TextView tvPush;
    private RelativeLayout mainRelativeLayout;
    /**
     * True between onResume and onPause; handed to showEvent as the foreground state.
     */
    private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Slides the screen in from the right; onPause sets the matching slide-out.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);

        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_config);

        OnTrackAppData.getInstance().addObserver( this );

        tvProfile = (TextView)findViewById(R.id.tvProfile);
        tvProfile.setTag(PROFILE);
        tvProfile.setOnClickListener(this);

        tvChangePwd = (TextView)findViewById(R.id.tvChangePwd);
        tvChangePwd.setTag(CHANGE_PASSWORD);
        tvChangePwd.setOnClickListener(this);

        tvPush = (TextView)findViewById(R.id.tvPush);
        tvPush.setTag(PUSH_NOTIFICATIONS);
        tvPush.setOnClickListener(this);

        bCloseSession = (Button)findViewById(R.id.bCloseSession);
        bCloseSession.setTag(LOG_OUT);
        bCloseSession.setOnClickListener(this);

        TextView tv1 = (TextView)findViewById(R.id.tv1);
        TextView tv2 = (TextView)findViewById(R.id.tv2);
        // One typeface loaded from the assets is applied to every text view and the logout button.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        tv1.setTypeface(tf);
        tvProfile.setTypeface(tf);
        tvChangePwd.setTypeface(tf);
        tv2.setTypeface(tf);
        tvPush.setTypeface(tf);
        bCloseSession.setTypeface(tf);

        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);

        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(ConfigActivity.this);
    }


    @Override
    protected void onResume(){
        this.isActivityRunning = true;
        super.onResume();
    }

    @Override
    protected void onPause(){
        this.isActivityRunning = false;
        // Sets the slide-out to the right for the transition as the screen is left.
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        this.isActivityRunning = false;
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        super.onDestroy();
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
    public void onClick(View v){
        // The tag decides which screen opens; each row starts a new activity on top of this one.
        if( v.getTag().equals( PROFILE) ){
            startActivity(new Intent().setClass(ConfigActivity.this, ProfileActivity.class));
        }
        else if( v.getTag().equals( CHANGE_PASSWORD ) ){
            startActivity(new Intent().setClass(ConfigActivity.this, ChangePasswordActivity.class));
        }
        else if( v.getTag().equals( PUSH_NOTIFICATIONS ) ){
            startActivity(new Intent().setClass( ConfigActivity.this, ConfigNotificationActivity.class ));
        }
        else if( v.getTag().equals( LOG_OUT ) ){
            AlertDialog.Builder confirm = new AlertDialog.Builder(ConfigActivity.this);
            confirm.setIcon(android.R.drawable.ic_dialog_alert);
            confirm.setTitle(R.string.dialog_title_confirm);
            confirm.setMessage(R.string.message_confirm_close_session);
            // Logout is sent only on the positive answer; the negative button has no listener, so
            // it just closes the dialog.
            confirm.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogoutTask lTask = new LogoutTask(ConfigActivity.this);
                    // Sends the session token and the device ID to the logout endpoint.
                    lTask.execute("ApiAuthentication/Logout", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "USER_DEVICE_ID", OnTrackUserData.getInstance().getDeviceId());
                }
            });
            confirm.setNegativeButton(R.string.confirm_no, null);
            confirm.show();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
      // The notification must carry a Boolean; false closes the screen.
      boolean internetConnection = (boolean)data;

        if( !internetConnection ){
           finish();
        }
    }


    @Override
    public void onNewMessage( String receivedMessage ){

        try {
            JSONObject jsonData = new JSONObject(receivedMessage);
            // NOTIFICATION and CHATCARD are JSON text nested in strings and are parsed again; any
            // missing key throws, and the catch drops the notification without showing anything.
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject( notificationJSON.getString("CHATCARD") );
            String date = notificationJSON.getString("DATE");
            String imagedefault = "";
            String theMessage = "";

            if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
                JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));

                // Each pass overwrites both values, so the event uses the text and sender image of
                // the last message; with no MESSAGE_SENDER_CHATCARDS both stay empty.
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
            // The title is the chatcard user's first and last name joined by one space.
            evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
            evt.setDetail(theMessage);

            // The sender's IMAGE_DEFAULT path is appended to a fixed base URL; when it is empty,
            // the base URL alone is used.
            evt.setImageURL( "http://dashboard.example/production" + imagedefault );

            OnTrackAppData.getInstance().setLastEvent(evt);

            // Chat notifications are shown with false as the second argument, pushed events in
            // onNewEvent with true.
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



}
