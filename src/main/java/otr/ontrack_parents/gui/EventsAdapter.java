/*
 * Drives a timeline built from one mixed list. The string "DATE" marks a date header, any other
 * string marks a route header, and EventUser items are events. getItemViewType maps each item to
 * one of four row types, and getView inflates, tags and rebinds a view holder per type. Headers
 * hold no data of their own: a date header reads the event two places after it and a route header
 * reads the next item. So whoever builds the list must order it as "DATE", route marker, event.
 * Route rows also read shared route data and the current profile's estimated times from
 * OnTrackAppData.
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
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.EventUser;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.util.OnTrackAppData;

public class EventsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds only String markers and EventUser items; any other type fails the EventUser cast in
     * getItemViewType.
     */
    private ArrayList<Object> objects;
    /**
     * The four type constants run 0 to 3, matching getViewTypeCount, as the list's view recycling
     * requires.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_ROUTE = 1;
    private static final int TYPE_EVENT_SIMPLE = 2;
    private static final int TYPE_EVENT_COMPLEX = 3;

    public EventsAdapter(Context context, ArrayList<Object> objects) {
        this.context = context;
        this.objects = objects;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = objects.get(position);

        int type;

        // Strings are told apart by value only: exactly "DATE" is a date header, and any other
        // string is a route header.
        if (object instanceof String) {
            if (object.equals("DATE")) {
                type = TYPE_DATE;
            } else {
                type = TYPE_ROUTE;
            }
        } else {
            Event event = ((EventUser) object).event;
            // An event tied to neither a trackable nor a stop is simple; one with either set is
            // complex and gets its own layout.
            if (event.ASSOCIATED_TRACKABLE.equals("") && event.ASSOCIATED_STOP.equals("")) {
                type = TYPE_EVENT_SIMPLE;
            } else {
                type = TYPE_EVENT_COMPLEX;
            }
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct types returned above. The list then hands back only
        // views of the same type, so each tag cast below matches its holder.
        return 4;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int i) {
        return objects.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Object object = objects.get(i);
        // Because convertView comes from rows of the same type, the holder in its tag always fits
        // this branch.
        int rowType = getItemViewType(i);

        if (rowType == TYPE_DATE) {
            ViewHolderDate viewHolderDate;

            if (convertView == null) {
                viewHolderDate = new ViewHolderDate();

                convertView = inflater.inflate(R.layout.general_notification_event_date, viewGroup, false);
                viewHolderDate.tvNotificationDate = (TextView) convertView.findViewById(R.id.tvNotificationDate);

                // The font is loaded only when a row is first inflated; recycled date rows keep
                // it.
                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderDate.tvNotificationDate.setTypeface(tf);

                convertView.setTag(viewHolderDate);
            } else {
                viewHolderDate = (ViewHolderDate) convertView.getTag();
            }

            // The date comes from the event two items ahead. In the list ["DATE", "R1", event],
            // position 0 reads item 2. Fewer than two following items makes get throw.
            Event event = ((EventUser) objects.get(i + 2)).event;
            viewHolderDate.tvNotificationDate.setText(event.getDateGeneratedMasked());
        } else if (rowType == TYPE_ROUTE) {
            ViewHolderRoute viewHolderRoute;

            if (convertView == null) {
                viewHolderRoute = new ViewHolderRoute();

                convertView = inflater.inflate(R.layout.route_event_element, viewGroup, false);
                viewHolderRoute.tvRoute = (TextView)
                        convertView.findViewById(R.id.tvRouteText);
                viewHolderRoute.tvRouteID = (TextView)
                        convertView.findViewById(R.id.tvRouteId);
                viewHolderRoute.tvRouteEstimatedTime = (TextView)
                        convertView.findViewById(R.id.tvRouteEstimatedTime);
                viewHolderRoute.tvRouteTimeInStop = (TextView)
                        convertView.findViewById(R.id.tvRouteEstimatedTimeText);
                viewHolderRoute.tvRouteType = (TextView)
                        convertView.findViewById(R.id.tvRouteType);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderRoute.tvRoute.setTypeface(tf);
                viewHolderRoute.tvRouteID.setTypeface(tf);
                viewHolderRoute.tvRouteEstimatedTime.setTypeface(tf);
                viewHolderRoute.tvRouteTimeInStop.setTypeface(tf);
                viewHolderRoute.tvRouteType.setTypeface(tf);

                convertView.setTag(viewHolderRoute);
            } else {
                viewHolderRoute = (ViewHolderRoute) convertView.getTag();
            }

            // A route header reads the event right after it: in ["DATE", "R1", event], position 1
            // reads item 2. The event's route ID then selects the route from OnTrackAppData.
            Event event = ((EventUser) objects.get(i + 1)).event;
            Route route = OnTrackAppData.getInstance().getRoute(event.getRouteID());

            String routeType;

            // A route type of "0" is shown as delivery; any other value is shown as pickup.
            if (route.getType().equals("0")) {
                routeType = context.getResources().getString(R.string.route_type_delivery);
            } else {
                routeType = context.getResources().getString(R.string.route_type_pickup);
            }

            viewHolderRoute.tvRouteID.setText(route.getIDForScreen());
            viewHolderRoute.tvRouteType.setText(routeType);
            // The estimated time is looked up by route ID on the current profile's trackable, not
            // on the event.
            viewHolderRoute.tvRouteEstimatedTime.setText(OnTrackAppData.getInstance().
                    getCurrentProfileTrackable().getRouteEstimatedTime(route.getID()));
        } else if (rowType == TYPE_EVENT_SIMPLE) {
            ViewHolderEvent viewHolderEvent;

            if (convertView == null) {
                viewHolderEvent = new ViewHolderEvent();

                // Simple events use the pure-route layout and complex ones the trackable-route
                // layout. The view IDs and the binding are the same for both.
                convertView = inflater.inflate(R.layout.route_event_pure_route, viewGroup, false);

                viewHolderEvent.civNotificationImage = (CircleImageView)
                        convertView.findViewById(R.id.ciNotificationImage);
                viewHolderEvent.tvContent = (TextView)
                        convertView.findViewById(R.id.tvContent);
                viewHolderEvent.tvTime = (TextView)
                        convertView.findViewById(R.id.tvTime);

                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderEvent.tvContent.setTypeface(tf);
                viewHolderEvent.tvTime.setTypeface(tf);

                convertView.setTag(viewHolderEvent);
            } else {
                viewHolderEvent = (ViewHolderEvent) convertView.getTag();
            }

            Event event = ((EventUser) object).event;

            viewHolderEvent.tvTime.setText(event.getTimeGeneratedMasked());
            viewHolderEvent.tvContent.setText(event.DESCRIPTION);
            // The icon is the drawable named after the category ID with hyphens removed and
            // lowercased, so "BUS-LATE" looks up drawable "buslate".
            viewHolderEvent.civNotificationImage.setImageResource(context.getResources().
                    getIdentifier(event.category.getID().replace("-", "").toLowerCase(),
                            "drawable", context.getPackageName()));
        } else if (rowType == TYPE_EVENT_COMPLEX) {
            ViewHolderEvent viewHolderEvent;

            if (convertView == null) {
                viewHolderEvent = new ViewHolderEvent();

                convertView = inflater.inflate(R.layout.route_event_trackable_route,
                        viewGroup, false);

                viewHolderEvent.civNotificationImage = (CircleImageView)
                        convertView.findViewById(R.id.ciNotificationImage);
                viewHolderEvent.tvContent = (TextView)
                        convertView.findViewById(R.id.tvContent);
                viewHolderEvent.tvTime = (TextView)
                        convertView.findViewById(R.id.tvTime);


                Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
                viewHolderEvent.tvContent.setTypeface(tf);
                viewHolderEvent.tvTime.setTypeface(tf);

                convertView.setTag(viewHolderEvent);
            } else {
                viewHolderEvent = (ViewHolderEvent) convertView.getTag();
            }

            // Binds exactly like the simple branch; only the layout inflated above differs.
            Event event = ((EventUser) object).event;

            viewHolderEvent.tvTime.setText(event.getTimeGeneratedMasked());
            viewHolderEvent.tvContent.setText(event.DESCRIPTION);
            viewHolderEvent.civNotificationImage.setImageResource(context.getResources().
                    getIdentifier(event.category.getID().replace("-", "").toLowerCase(),
                            "drawable", context.getPackageName()));
        }

        return convertView;
    }

    /**
     * Each holder class pairs with one row type and is stored as that row's tag.
     */
    public static class ViewHolderDate {
        public TextView tvNotificationDate;
    }

    public static class ViewHolderRoute {
        public TextView tvRoute, tvRouteID, tvRouteEstimatedTime, tvRouteTimeInStop, tvRouteType;
    }

    public static class ViewHolderEvent {
        public CircleImageView civNotificationImage;
        public TextView tvTime, tvContent;
    }
}
