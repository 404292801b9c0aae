package otr.ontrack_parents.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Message;
import otr.ontrack_parents.util.OnTrackUserData;

/**
 * Lists the messages of the open chat, newest first. The list is kept by reference: the chat
 * screen changes it and calls notifyDataSetChanged. The user's own messages are shown on the
 * right, the other party's on the left, each with its text and time.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    private static final int TYPE_OWN = 0;
    private static final int TYPE_OTHER = 1;

    private ArrayList<Message> messages;
    private LayoutInflater inflater;
    private Typeface tf;

    public ChatMessagesAdapter(Context context, ArrayList<Message> messages) {
        this.messages = messages;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int i) {
        // Messages written here carry the user's e-mail as sender.
        return messages.get(i).getFkUser().equals(OnTrackUserData.getInstance().getEmail()) ? TYPE_OWN : TYPE_OTHER;
    }

    @Override
    public View getView(int i, View currentView, ViewGroup viewGroup) {
        if (currentView == null) {
            int layout = getItemViewType(i) == TYPE_OWN ? R.layout.chat_message_own_row : R.layout.chat_message_other_row;
            currentView = inflater.inflate(layout, viewGroup, false);
        }

        Message message = messages.get(i);

        // A message not yet confirmed by the server has the text "null" as server date.
        String date = message.getDateServer();
        if (date.equals("null") || date.isEmpty()) {
            date = message.getDateWrote();
        }

        TextView tvChatMessageText = (TextView) currentView.findViewById(R.id.tvChatMessageText);
        tvChatMessageText.setText(message.getMessage());

        TextView tvChatMessageTime = (TextView) currentView.findViewById(R.id.tvChatMessageTime);
        tvChatMessageTime.setText(date);

        tvChatMessageText.setTypeface(tf);
        tvChatMessageTime.setTypeface(tf);

        return currentView;
    }
}
