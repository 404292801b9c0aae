/*
 * Lists the user's chatcards with their last message, opens a chat window for the tapped one, and
 * shows push notifications while open. On creation it registers with the shared app data and the
 * pusher, and either binds the chatcards already held in the shared user data or starts a
 * ChatListTask to fetch them. A pull-to-refresh empties that shared list and fetches again;
 * setAdapter and stopRefreshing are public so the list can be bound and the spinner stopped once a
 * load finishes. onDestroy undoes every registration, including the reference handed to the shared
 * app data.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.gui.ChatListAdapter;
import otr.ontrack_parents.tasks.ChatListTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class ChatListActivity extends ActionBarActivity implements Observer, AdapterView.OnItemClickListener, OnTrackPusherListener, SwipeRefreshLayout.OnRefreshListener
{
    // Private -----------------------------------------------------------------------------------------------------------------------------------
    private ListView lvChatList;
    /**
     * Wraps the same chatcard list held by the shared user data, so changes to that list appear
     * after notifyDataSetChanged.
     */
    private ChatListAdapter chatListAdapter;
    private RelativeLayout mainRelativeLayout;
    /**
     * Passed to showEvent; true only between onResume and onPause.
     */
    private boolean isActivityRunning;
    private SwipeRefreshLayout swipe;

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

        setContentView(R.layout.activity_chat_list);

        lvChatList = (ListView)findViewById(R.id.lv_chat_list);
        lvChatList.setOnItemClickListener(this);
        OnTrackAppData.getInstance().addObserver(this);
        // Gives the shared app data a reference to this activity; it is set back to null in
        // onDestroy.
        OnTrackAppData.getInstance().setChatListActivity(this);

            // Check if the chatcards where already set. If they have, just set the adapter into the list, if not, search for them
            if(OnTrackUserData.getInstance().getChatcards().isEmpty())
            {
                // Execute the task that will search for the last message in every chatcard
                ChatListTask mTask = new ChatListTask(this, false);
                // QUANTITY 1 asks for one message per chatcard; the false flag marks this as the
                // first load, while onRefresh passes true.
                mTask.execute("ApiMessage/getLastMessages", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "QUANTITY", "1");
            }
            else
            {
                // Set the adapter
                setAdapter();
            }

        // The layout and swipe view are looked up after the load starts, but before any callback
        // can reach the main thread, so they are set by the time it returns.
        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(this);

        swipe = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipe.setOnRefreshListener(this);
    }

    @Override
    protected void onResume()
    {
            // Marks the screen as visible for incoming notifications.
            isActivityRunning = true;
            super.onResume();
    }

    @Override
    protected void onPause()
    {
        isActivityRunning = false;
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        isActivityRunning = false;
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        // Clearing the reference stops the shared app data from reaching this activity after it is
        // destroyed.
        OnTrackAppData.getInstance().setChatListActivity(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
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
        // A false connection flag closes the list; a value that is not a Boolean would throw.
        boolean internetConnection = ((Boolean)data).booleanValue();
        if(!internetConnection) { finish(); }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Save the selected chatcard as the current one and start the chat window activity
        OnTrackAppData.getInstance().setCurrentChatcard(OnTrackUserData.getInstance().getChatcards().get(position));
        // The position indexes straight into the shared chatcard list, so the adapter must show
        // that list in the same order.
        startActivity(new Intent().setClass(this, ChatWindowActivity.class));
    }

    @Override
    public void onNewMessage(String receivedMessage)
    {
        try {
            // Same parsing as the password screen: nested JSON strings are parsed in turn, and the
            // last sender entry supplies the image and text.
            JSONObject jsonData = new JSONObject(receivedMessage);
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
            String date = notificationJSON.getString("DATE");
            String imagedefault = "";
            String theMessage = "";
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
            evt.setID("");
            evt.setDate(date);
            evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
            evt.setDetail(theMessage);
            evt.setImageURL("http://server.example/production" + imagedefault);

            // Stored first, then shown with false to mark a chat message.
            OnTrackAppData.getInstance().setLastEvent(evt);
            OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);

        } catch (Exception ex)
        {
            // A parse failure drops the notification and only prints the error.
            ex.printStackTrace();
        }
    }

    // OnTrackPusherListener events
    @Override
    public void onNewEvent(Event event)
    {
        // Pushed events are stored and shown with true, as opposed to chat messages.
        OnTrackAppData.getInstance().setLastEvent(event);
        OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
    }

    /**
     * Route events are not handled here.
     */
    @Override
    public void onNewRouteEvent(){

    }

    /**
     * Footprint updates are not handled here.
     */
    @Override
    public void onNewFootprint(){

    }

    /**
     * Builds a new adapter each call over the shared list; in this file it runs only when
     * chatcards were already loaded.
     */
    public void setAdapter()
    {
        // Set the adapter
        chatListAdapter = new ChatListAdapter(this, OnTrackUserData.getInstance().getChatcards());
        lvChatList.setAdapter(chatListAdapter);
    }


    @Override
    public void onRefresh()
    {
        // The list is emptied first so the reload starts from nothing, and the visible list is
        // told to redraw empty.
        OnTrackUserData.getInstance().getChatcards().clear();
        // The adapter is not set yet while the first load is still running
        if (lvChatList.getAdapter() != null)
        {
            ((ChatListAdapter)lvChatList.getAdapter()).notifyDataSetChanged();
        }

        // Execute the task that will search for the last message in every chatcard
        ChatListTask mTask = new ChatListTask(this, true);
        // The true flag marks this load as a pull-to-refresh.
        mTask.execute("ApiMessage/getLastMessages", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "QUANTITY", "1");
    }

    public void stopRefreshing()
    {
        // Hides the pull-to-refresh spinner; it is not called within this file.
        swipe.setRefreshing(false);
    }
}
