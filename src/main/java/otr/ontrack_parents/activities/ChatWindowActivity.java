/*
 * Shows one chat conversation, the one held as the current chatcard in the shared app data, and
 * lets the user send messages in it. The list messages backs the adapter: onCreate fills it from
 * the chatcard's cached messages or starts a load of the last 20, showMessages copies it again
 * from the chatcard, and both sending and a matching push notification insert at index 0. Pulling
 * the bottom swipe layout requests the next page. The activity registers with the app data as an
 * Observer and with the pusher for messages and events in onCreate, undoes both in onDestroy, and
 * closes when told the connection is gone.
 */
package otr.ontrack_parents.activities;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Message;
import otr.ontrack_parents.gui.ChatMessagesAdapter;
import otr.ontrack_parents.gui.SwipeRefreshLayoutBottom;
import otr.ontrack_parents.tasks.LoadMessagesTask;
import otr.ontrack_parents.tasks.SendChatMessageTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackDateFunctions;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

public class ChatWindowActivity extends ActionBarActivity implements OnTrackPusherListener, Observer, View.OnClickListener, SwipeRefreshLayoutBottom.OnRefreshListener {

    /**
     * Tag set on the send view in onCreate; onClick acts only when the clicked view carries this
     * tag.
     */
    private static final String SEND = "SEND";

    /**
     * Text and timestamp of the message being sent; onClick stores them here before validating and
     * building the JSON payload from them.
     */
    private String writtenMessage;
    private String dateWrote;
    public ListView lvChatMessages;
    private TextView tvSendChat;
    private EditText etChatContent;
    private ChatMessagesAdapter chatMessagesAdapter;
    /**
     * Backing list handed to chatMessagesAdapter; it is only assigned in onCreate and afterwards
     * changed in place, so the adapter sees each change once notifyDataSetChanged is called.
     */
    ArrayList<Message> messages;

    private RelativeLayout mainRelativeLayout;
    /**
     * True between onResume and onPause; passed to showEvent as the screen's foreground state.
     */
    private boolean isActivityRunning;

    private SwipeRefreshLayoutBottom swipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the current chatcard's user, so onCreate needs a current chatcard
        // already set in the app data.
        getSupportActionBar().setTitle(OnTrackAppData.getInstance().getCurrentChatcard().getUser().getFullName());

        setContentView(R.layout.activity_chat_window);

        // Must be matched by deleteObserver in onDestroy, or the destroyed activity would keep
        // receiving connectivity updates.
        OnTrackAppData.getInstance().addObserver(this);

        OnTrackPusher.getInstance().addNewMessageListeners(ChatWindowActivity.this);

        lvChatMessages = (ListView)findViewById(R.id.lvMessages);
        lvChatMessages.setDivider(null);
        lvChatMessages.setDividerHeight(0);

        swipe = (SwipeRefreshLayoutBottom)findViewById(R.id.swipe_chat);   
        swipe.setOnRefreshListener(  ChatWindowActivity.this );

        messages = new ArrayList<>();
        // Cached messages are shown directly; otherwise the last 20 are fetched, with the task
        // flag false, the same flag onRefresh passes as true.
        if( OnTrackAppData.getInstance().getCurrentChatcard().getMessages().isEmpty() ){
            String chatcardID = OnTrackAppData.getInstance().getCurrentChatcard().getID();
            LoadMessagesTask loadMessagesTask = new LoadMessagesTask( ChatWindowActivity.this, false);
            // After the endpoint path the arguments come as name/value pairs: TOKEN, QUANTITY set
            // to 20, and ID_CHATCARD.
            loadMessagesTask.execute("ApiMessage/getLastMessages", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "QUANTITY", String.valueOf(20), "ID_CHATCARD", chatcardID );
        }
        else{
            // false means the list scrolls to index 0 rather than keeping a swipe position.
            showMessages( false );
        }

        tvSendChat = (TextView)findViewById(R.id.tvSendChat);
        tvSendChat.setOnClickListener(this);
        tvSendChat.setTag(SEND);
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        tvSendChat.setTypeface(tf);

        mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);

        OnTrackPusher.getInstance().addNewEventListener(this);
    }

    @Override
    public void onResume(){
        this.isActivityRunning = true;
        super.onResume();
    }

    @Override
    public void onPause(){
        this.isActivityRunning = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        this.isActivityRunning = false;
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        super.onDestroy();
    }


    /**
     * A message is valid unless it is empty; onClick trims the text first, so input of only
     * spaces, such as "   ", becomes "" and is rejected.
     */
    private boolean isMesageValid( String message ){
        boolean isValid = true;

        if( writtenMessage.equals("") ){
            isValid = false;
        }

        return isValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch ( item.getItemId() ){
            // The settings item is consumed without doing anything.
            case R.id.action_settings:
                handled = true;
                break;
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /*
    Builds a JSON array string holding the current chatcard with a single message
     */
    public String getMessagesToSendFromSelectedChatCardJSONString( String written, String date) throws JSONException {
        // accumulate on a key not yet present stores the chatcard object as is, so getString
        // returns that single chatcard's JSON text, and the brackets turn it into a one-element
        // array such as [{"ID":"7","MESSAGES":[{"MESSAGE":"hi","DATE_WROTE":d}]}], where
        // JSONObject decides the key order.
        JSONObject jsonObject=new JSONObject();

        //This code creates a chatcard with one message
        JSONObject jsonChatCard = new JSONObject();
        JSONObject jsonMessage = new JSONObject();
        jsonMessage.put("MESSAGE", written);
        jsonMessage.put("DATE_WROTE", date);

        // MESSAGES is always an array; here it holds exactly the one message being sent.
        JSONArray jsonHack = new JSONArray();
        jsonHack.put(jsonMessage);

        jsonChatCard.put("MESSAGES", jsonHack );
        jsonChatCard.put("ID", OnTrackAppData.getInstance().getCurrentChatcard().getID() );

        jsonObject.accumulate("CHATCARDS", jsonChatCard );

        return "[" + jsonObject.getString("CHATCARDS") + "]";
    }


    @Override
    public void onNewMessage(String receivedMessage) {

        try {
            // NOTIFICATION and CHATCARD arrive as JSON text inside strings, so each level is
            // parsed again from its string; a missing key or malformed JSON throws and the catch
            // drops the whole notification.
            JSONObject jsonData = new JSONObject(receivedMessage);
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject( notificationJSON.getString("CHATCARD") );
            String chatcardid = chatcard.getString("ID");

            // Notifications for chatcards unknown to the user data, where the index is below 0,
            // are ignored.
            int index = OnTrackUserData.getInstance().getChatcardIndexById( chatcardid );
            if( index >= 0 ){
                if( chatcard.has("MESSAGE_SENDER_CHATCARDS" )){
                    JSONArray messages = new JSONArray( chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
                    // only the first message of the notification is taken
                    int j = 0;
                    // An empty sender array adds nothing.
                    if( j < messages.length() ){
                        Message mObj = new Message();
                        JSONObject message = messages.getJSONObject(j);
                        mObj.setId(message.getString("ID"));
                        // Incoming messages are attributed to the chatcard's user ID, while
                        // onClick marks sent messages with the own email.
                        mObj.setFkUser(OnTrackUserData.getInstance().getChatcards().get(index).getUser().getID());
                        mObj.setDateServer(message.getString("DATE_SERVER"));
                        mObj.setMessage(message.getString("MESSAGE"));
                        // The message is stored on the user data's chatcard and becomes its last
                        // message whether or not this chat is the one open.
                        OnTrackUserData.getInstance().getChatcards().get(index).addNewMessage(mObj);
                        OnTrackUserData.getInstance().getChatcards().get(index).setLastMessage(mObj);

                        // Only when the notification belongs to the open chat is the visible list
                        // updated as well.
                        if( chatcardid.equals(  OnTrackAppData.getInstance().getCurrentChatcard().getID() ) ){
                            // The adapter's list is changed and notified on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The class name is required because the local JSONArray named
                                    // messages shadows the field.
                                    ChatWindowActivity.this.messages.add(0, mObj);
                                    ((ChatMessagesAdapter) lvChatMessages.getAdapter()).notifyDataSetChanged();
                                    // post runs the scroll after the pending layout, so the list
                                    // already contains the new row when index 0 is selected.
                                    lvChatMessages.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            lvChatMessages.setSelection(0);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }
            }
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onNewEvent( Event event ){
        // The event is stored as the latest one before it is shown over the main layout.
        OnTrackAppData.getInstance().setLastEvent(event);
        OnTrackAppData.getInstance().showEvent( event,
                                true, mainRelativeLayout, this,
                                isActivityRunning);
    }

    @Override
    public void onNewRouteEvent(){
    }

    @Override
    public void onNewFootprint() {
    }

    @Override
    public void update( Observable observable, Object data ){
        // data is unboxed as a boolean, so the observable must notify with a Boolean; false means
        // no internet connection and closes the chat.
        boolean internetConnection = (boolean)data;

        if( !internetConnection ){
           finish();
        }
    }

    @Override
    public void onClick(View v) {
        if( v.getTag().toString().equals( SEND ) ){

            // The input field is looked up again on each click rather than kept from onCreate.
            etChatContent = (EditText)findViewById(R.id.etChatContent);
            writtenMessage = etChatContent.getText().toString().trim();

            if( isMesageValid( writtenMessage )){

                //get the date in the desired format  : "yyyy-MM-dd HH:mm:ss"
                dateWrote = OnTrackDateFunctions.getCurrentDate("yyyy-MM-dd HH:mm:ss");

                SendChatMessageTask cTask = new SendChatMessageTask();
                try {
                    // If building the JSON throws, the send task is not started, but the message
                    // is still added locally below.
                    cTask.execute("ApiMessage/sendMessages", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "CHATCARDS", getMessagesToSendFromSelectedChatCardJSONString(writtenMessage, dateWrote));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.setDateServer("null");
                msg.setDateWrote(dateWrote);
                msg.setFkUser(OnTrackUserData.getInstance().getEmail());
                msg.setMessage(writtenMessage);

                // Adding it to the chatcard cache as well keeps it after showMessages copies the
                // list again from the chatcard.
                OnTrackAppData.getInstance().getCurrentChatcard().addNewMessage(msg);

                messages.add(0, msg);

                // onClick already runs on the UI thread, so runOnUiThread runs the block at once;
                // the post defers the scroll until after layout.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ChatMessagesAdapter) lvChatMessages.getAdapter()).notifyDataSetChanged();
                        lvChatMessages.post(new Runnable() {
                            @Override
                            public void run() {
                                lvChatMessages.setSelection(0);
                            }
                        });
                    }
                });

                // The field is cleared only after a valid send; rejected input stays in place.
                etChatContent.setText("");
            }
        }
    }

    //Reloads the list from the current chatcard; keeps the previous position while swiping
    public void showMessages(final boolean swiping){

        // Taken before the list is refilled: with 20 rows shown, past is 19, and after a page load
        // grows the list to 40 the swipe case selects row 19, the row that was last before the
        // load.
        final int past = lvChatMessages.getCount() - 1;

        messages.clear();
        messages.addAll(OnTrackAppData.getInstance().getCurrentChatcard().getMessages());
        // The adapter is created on the first call and reused afterwards, since it holds the same
        // messages list.
        if( chatMessagesAdapter == null){
            chatMessagesAdapter = new ChatMessagesAdapter(this, messages);
            lvChatMessages.setAdapter(chatMessagesAdapter);
        }
        else{
            chatMessagesAdapter.notifyDataSetChanged();
        }
        // Stops the bottom refresh indicator after any load, swipe or not.
        swipe.setRefreshing(false);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ChatMessagesAdapter) lvChatMessages.getAdapter()).notifyDataSetChanged();
                lvChatMessages.post(new Runnable() {
                    @Override
                    public void run() {
                        if( !swiping ){
                            lvChatMessages.setSelection(0);
                        }
                        else{
                            lvChatMessages.setSelection(past);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onRefresh() {

        Chatcard chatcard = OnTrackAppData.getInstance().getCurrentChatcard();
        // The page is increased before the check: with total 3, page 1 becomes 2 and is loaded,
        // while page 2 becomes 3, fails the check, and only stops the indicator; each later pull
        // keeps raising the page.
        chatcard.setActualPage( chatcard.getActualPage() + 1 );

        if( chatcard.getActualPage() < chatcard.getTotalPages() ){
            String chatcardID = chatcard.getID();
            LoadMessagesTask loadMessagesTask = new LoadMessagesTask( ChatWindowActivity.this, true);
            // Same request as in onCreate plus a PAGE pair with the new page number.
            loadMessagesTask.execute("ApiMessage/getLastMessages", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "QUANTITY", String.valueOf(20), "ID_CHATCARD", chatcardID, "PAGE", String.valueOf( chatcard.getActualPage() )  );
        }
        else{
            // No more pages, so the spinner is stopped without a request.
            swipe.setRefreshing( false );
        }
    }
}
