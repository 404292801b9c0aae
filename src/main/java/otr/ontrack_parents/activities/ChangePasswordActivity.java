/*
 * Shows a form for changing the signed-in user's password and, while it is open, also displays
 * push notifications on top of its layout. onCreate styles the action bar, fonts and button, and
 * registers the activity with the shared app data (for connection changes) and with the pusher
 * (for events and chat messages); onDestroy undoes both registrations. A tap on the button checks
 * the three fields in order and, only when all pass, starts a ChangePasswordTask with the session
 * token and the passwords. Incoming chat messages are turned into an Event and handed to the
 * shared app data to show, together with whether this screen is currently in the foreground.
 */
package otr.ontrack_parents.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.tasks.ChangePasswordTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class ChangePasswordActivity extends ActionBarActivity implements Observer, View.OnClickListener, OnTrackPusherListener
{
    // Private Static ----------------------------------------------------------------------------------------------------------------------------
    private final static String CHANGE_PASSWORD = "CHANGE_PASSWORD";

    // Private -----------------------------------------------------------------------------------------------------------------------------------
    private EditText etCurrentPwd;
    private EditText etNewPwd;
    private EditText etConfirmPwd;
    private Button bChangePassword;
    private RelativeLayout mainRelativeLayout;
    /**
     * True only between onResume and onPause; it is passed to showEvent so the shared code knows
     * whether this screen is visible when a notification arrives.
     */
    private boolean isActivityRunning;

    // Events ------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_change_password);
        // Registers for connection-state updates delivered to update(); the matching
        // deleteObserver in onDestroy keeps the singleton from holding a destroyed activity.
        OnTrackAppData.getInstance().addObserver(this);

        etCurrentPwd = (EditText)findViewById(R.id.etCurrentPwd);
        etNewPwd = (EditText)findViewById(R.id.etNewPwd);
        etConfirmPwd = (EditText)findViewById(R.id.etConfirmPwd);
        bChangePassword = (Button)findViewById(R.id.bChangePassword);
        bChangePassword.setOnClickListener(this);
        // onClick dispatches on this tag rather than on the view id.
        bChangePassword.setTag(CHANGE_PASSWORD);

        TextView tv1 = (TextView)findViewById(R.id.tv1);
        TextView tv2 = (TextView)findViewById(R.id.tv2);
        TextView tv3 = (TextView)findViewById(R.id.tv3);
        TextView tv4 = (TextView)findViewById(R.id.tv4);

        // The font is loaded once from assets and shared by the four labels and the button.
        Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Lato-Regular.ttf");

        tv1.setTypeface(tf);
        tv2.setTypeface(tf);
        tv3.setTypeface(tf);
        tv4.setTypeface(tf);
        bChangePassword.setTypeface(tf);
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);

        // Registers for both pushed events and pushed chat messages; removeListener in onDestroy
        // drops both.
        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(this);
    }

    @Override
    protected void onResume()
    {
        // Marks the screen as visible so notifications are shown while it is in front.
        isActivityRunning = true;
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        isActivityRunning = false;
        // Unregistering here stops the shared singletons from calling back into an activity whose
        // views are gone.
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        isActivityRunning = false;
        // Plays the slide-out animation, mirroring the slide-in chosen in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // The action-bar up arrow simply closes this screen and returns to whatever screen
            // opened it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Interface Implementations -----------------------------------------------------------------------------------------------------------------
    @Override
    public void update(Observable observable, Object data)
    {
        // The observable is expected to send a Boolean connection flag; a false value closes the
        // screen, and anything other than a Boolean would throw here.
        boolean internetConnection = ((Boolean)data).booleanValue();
        if(!internetConnection) { finish(); }
    }

    // OnClickListener
    @Override
    public void onClick(View v)
    {
        // Get the current tag for the button
        String tag = v.getTag().toString();

        // Change password
        if (tag.equals(CHANGE_PASSWORD))
        {
            // Make sure the current password is not empty
            if(etCurrentPwd.getText().toString().trim().equals(""))
            {
                // The checks run in order and only the first failing one shows a dialog; because
                // the text is trimmed, a field of only spaces counts as empty.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getResources().getString(R.string.dialog_title_error));
                alert.setMessage(getResources().getString(R.string.change_password_current_empty));
                // The OK listener is empty, so the button only dismisses the dialog.
                alert.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alert.show();
            }
            // Make sure the new password is not empty
            else if(etNewPwd.getText().toString().trim().equals(""))
            {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getResources().getString(R.string.dialog_title_error));
                alert.setMessage(getResources().getString(R.string.change_password_new_empty));
                alert.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alert.show();
            }
            // Make sure the confirm new passwor is not empty
            else if(etConfirmPwd.getText().toString().trim().equals(""))
            {
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getResources().getString(R.string.dialog_title_error));
                alert.setMessage(getResources().getString(R.string.change_password_confirm_empty));
                alert.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alert.show();
            }
            // Make sure the new password and the confirm new password are the same
            else if(!etNewPwd.getText().toString().trim().equals(etConfirmPwd.getText().toString().trim()))
            {
                // Both fields are trimmed before comparing, so "abc " and "abc" count as matching.
                AlertDialog alert = new AlertDialog.Builder(this).create();
                alert.setTitle(getResources().getString(R.string.dialog_title_error));
                alert.setMessage(getResources().getString(R.string.change_password_confirm_different));
                alert.setButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });
                alert.show();
            }
            else
            {
                // All fields are filled in and match, fire up the change password task
                ChangePasswordTask cTask = new ChangePasswordTask(this);
                try
                {
                    // The arguments are the endpoint followed by name/value pairs; the passwords
                    // are sent untrimmed, so a value that passed the trimmed checks above is sent
                    // with its spaces.
                    cTask.execute("ApiAuthentication/ChangePassword", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "PASSWORD", etCurrentPwd.getText().toString(), "NEW_PASSWORD", etNewPwd.getText().toString());
                }
                catch(Exception ex)
                {
                    // The task could not be started, tell the user with a toast
                    Toast.makeText(ChangePasswordActivity.this, getResources().getString(R.string.json_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onNewMessage(String receivedMessage)
    {
        try {
            // NOTIFICATION, CHATCARD and USER arrive as JSON text inside strings, so each is
            // parsed again into its own object.
            JSONObject jsonData = new JSONObject(receivedMessage);
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
            String date = notificationJSON.getString("DATE");
            String imagedefault = "";
            String theMessage = "";
            // Only the last entry of the array survives the loop: with three messages the image
            // and text of the third are used; without the key the detail is empty and the image
            // URL is just the base.
            if(chatcard.has("MESSAGE_SENDER_CHATCARDS"))
            {
                JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
                for(int j=0;j< messages.length();j++)
                {
                    JSONObject message = messages.getJSONObject(j);
                    JSONObject senderuser = new JSONObject(message.getString("SENDER_USER"));
                    imagedefault = senderuser.getString("IMAGE_DEFAULT");
                    theMessage = message.getString("MESSAGE");
                }
            }

            JSONObject user = new JSONObject(chatcard.getString("USER"));
            Event evt = new Event();
            // Chat notifications carry no id, so the event gets an empty one.
            evt.setID("");
            evt.setDate(date);
            evt.setTitle(user.getString("FIRST_NAME")+" "+user.getString("LAST_NAME"));
            evt.setDetail(theMessage);
            evt.setImageURL("http://server.example/production" + imagedefault);

            // The event is stored as the latest one before it is shown; false marks it as a chat
            // message, unlike onNewEvent below, which passes true.
            OnTrackAppData.getInstance().setLastEvent(evt);
            OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);

        } catch (Exception ex)
        {
            // Any missing key or bad JSON drops the whole notification; nothing is shown and the
            // error is only printed.
            ex.printStackTrace();
        }
    }

    // OnTrackPusherListener events
    @Override
    public void onNewEvent(Event event)
    {
        // Pushed events are already built, so they are stored and shown directly, flagged true.
        OnTrackAppData.getInstance().setLastEvent(event);
        OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
    }

    /**
     * Route events are ignored on this screen.
     */
    @Override
    public void onNewRouteEvent(){

    }

    /**
     * Footprint updates are ignored on this screen.
     */
    @Override
    public void onNewFootprint(){

    }
}
