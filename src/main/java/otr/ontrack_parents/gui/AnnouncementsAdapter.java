/*
 * Shows announcements, one row per EventUser, with the sender, the description and the date and
 * time the event was generated. A row view is inflated once and its three text views are cached in
 * a ViewHolder stored as the view's tag. A reused row skips the lookups and the font load and only
 * rebinds text. The sender is either a general-announcement label or the associated route's name.
 */
package otr.ontrack_parents.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.EventUser;

public class AnnouncementsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The adapter reads each entry's event for its date, masked time, description and associated
     * route.
     */
    private ArrayList<EventUser> eventsUser;
    private Context context;

    public AnnouncementsAdapter(Context context, ArrayList<EventUser> eventsUser) {
        this.context = context;
        this.eventsUser = eventsUser;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return eventsUser.size();
    }

    @Override
    public Object getItem(int i) {
        return eventsUser.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only new rows pay for inflation, view lookups and loading the Lato font from assets;
        // recycled rows reuse the holder from their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.general_notification_event_element, viewGroup, false);

            holder = new ViewHolder();
            holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFromName);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);

            Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            holder.tvFrom.setTypeface(tf);
            holder.tvContent.setTypeface(tf);
            holder.tvTime.setTypeface(tf);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EventUser eventUser = eventsUser.get(i);

        Date date = null;
        try {
            // The generated date must be "yyyy-MM-dd". A parse failure is only printed, which
            // leaves date null for the formatting step below.
            date = new SimpleDateFormat("yyyy-MM-dd").parse(eventUser.event.getDateGenerated());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reformats the date as full month name plus two-digit day, so day 5 shows as "05" after
        // the month name, in the default locale.
        String showableDate = new SimpleDateFormat("MMMM dd").format(date);

        holder.tvTime.setText(showableDate + ", " + eventUser.event.getTimeGeneratedMasked());

        // An empty associated route marks a general announcement; otherwise the route text up to
        // its first "-" names the sender.
        String fromName = (eventUser.event.ASSOCIATED_ROUTE.equals("")) ?
                context.getString(R.string.general_announcement) :
                eventUser.event.ASSOCIATED_ROUTE.split("-")[0];

        // The sender name fills the format argument of the "from" string resource.
        holder.tvFrom.setText(context.getString(R.string.from, fromName));
        holder.tvContent.setText(eventUser.event.DESCRIPTION);

        return convertView;
    }

    class ViewHolder {
        TextView tvFrom, tvTime, tvContent;
    }
}
