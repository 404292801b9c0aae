/*
 * Shows chat cards, one row per Chatcard, with the other user's full name and image and the last
 * message. Rows are inflated only when no view is given for reuse. The font, view lookups and
 * image request run on every bind, since no holder is kept.
 */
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
import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.util.OnTrackImageManager;

public class ChatListAdapter extends BaseAdapter {

    private ArrayList<Chatcard> chatCards;
    private LayoutInflater inflater;
    private Context context;

    public ChatListAdapter(Context context, ArrayList<Chatcard> chatCards) {
        this.context = context;
        this.chatCards = chatCards;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return chatCards.size();
    }

    @Override
    public Object getItem(int i) {
        return chatCards.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View currentView, ViewGroup viewGroup) {
        if (currentView == null) {
            currentView = inflater.inflate(R.layout.chatcard_element, viewGroup, false);
        }

        // The Lato font is loaded from assets on each call, including for recycled rows.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

        Chatcard chatCard = chatCards.get(i);

        // With no view holder, each bind looks its views up again in the row.
        TextView tvChatCardName = (TextView) currentView.findViewById(R.id.tvChatCardName);
        tvChatCardName.setText(chatCard.getUser().getFullName());

        TextView tvChatCardLastMessage = (TextView) currentView.findViewById(R.id.tvChatCardLastMessage);
        tvChatCardLastMessage.setText(chatCard.getLastMessage());

        CircleImageView civChatCardImage = (CircleImageView) currentView.findViewById(R.id.ciChatCardImage);
        // The image manager loads the user's image URL into the circular view.
        OnTrackImageManager.getInstance().downloadImage(civChatCardImage, chatCard.getUser().getImageURL());

        tvChatCardName.setTypeface(tf);
        tvChatCardLastMessage.setTypeface(tf);

        return currentView;
    }
}
