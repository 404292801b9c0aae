/*
 * Feeds a list view with one row per Novelty and reuses rows through a ViewHolder kept in each
 * row's tag. For each row it finds the novelty's Trackable in the OnTrackUserData singleton by ID
 * and loads that trackable's picture through OnTrackImageManager. It also maps the numeric novelty
 * type to a string resource. Only route-change novelties show a third line describing the change;
 * that line is hidden for every other type.
 */
package otr.ontrack_parents.gui;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Novelty;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackUserData;

public class NoveltiesListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Held by reference, so the count and the rows follow whatever the caller's list holds at the
     * time of each call.
     */
    private List<Novelty> requestItems;
    private LayoutInflater inflater;

    public NoveltiesListAdapter(Activity activity, List<Novelty> requestItems) {
        super();
        this.activity = activity;
        this.requestItems = requestItems;
        this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return requestItems.size();
    }

    @Override
    public Object getItem(int position) {
        return requestItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the ID, so an ID stays tied to a place in the list, not to a
        // novelty.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle. A new row is inflated, its child
        // views are found once and kept in a ViewHolder stored as the view's tag, so recycled rows
        // skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_row_novelty, parent, false);
            holder = new ViewHolder();
            holder.image = (CircleImageView) convertView.findViewById(R.id.ciTrackableImage);
            holder.type = (TextView) convertView.findViewById(R.id.novelty_type);
            holder.name = (TextView) convertView.findViewById(R.id.novelty_trackable_name);
            holder.change = (TextView) convertView.findViewById(R.id.novelty_change);

            // Fonts are loaded from assets only when a new row is inflated; recycled rows keep the
            // typefaces set here.
            Typeface tf = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Lato-Regular.ttf");
            Typeface tfBold = Typeface.createFromAsset(this.activity.getAssets(), "fonts/Lato-Bold.ttf");
            holder.type.setTypeface(tfBold);
            holder.name.setTypeface(tfBold);
            holder.change.setTypeface(tf);

            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();


        Novelty novelty = requestItems.get(position);
        // The trackable is read without a null check, so every novelty's trackable ID must be
        // known to OnTrackUserData before the row is drawn.
        Trackable trackable = OnTrackUserData.getInstance().getTrackableByID(novelty.getTrackableID());


        OnTrackImageManager.getInstance().downloadImage(holder.image, trackable.getImageURL());

        String type;
        // Type 0 shows not attending, type 1 shows route change, and any other value, negatives
        // included, falls through to car exit.
        if (novelty.getType() == 0) {
            type = this.activity.getString(R.string.novelty_type_not_attending);
        }
        else if (novelty.getType() == 1) {
            type = this.activity.getString(R.string.novelty_type_route_change);
        }
        else {
            type = this.activity.getString(R.string.novelty_type_car_exit);
        }


        holder.type.setText(type);
        holder.name.setText(trackable.getFullName());

        // Example: origin "A", destination "B" and address "null" give "A -> B". The literal
        // string "null" marks a missing destination or address, and that part is dropped together
        // with its separator.
        if (novelty.getType() == 1) {
            // route change
            String change = novelty.getRouteOrigin() + (novelty.getRouteDestination().equals("null") ? "" : " -> " + novelty.getRouteDestination()) + (novelty.getAddress().equals("null") ? "" : " : " + novelty.getAddress());
            holder.change.setVisibility(View.VISIBLE);
            holder.change.setText(change);
        }
        else {
            // A recycled row may come from a route-change row, so the change line must be hidden
            // explicitly here.
            holder.change.setVisibility(View.GONE);
        }


        return convertView;
    }


    /**
     * Caches one row's child views so that getView binds data without searching the layout again.
     */
    class ViewHolder {
        CircleImageView image;
        TextView type;
        TextView name;
        TextView change;
    }
}
