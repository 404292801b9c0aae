/*
 * Fills a list with one row per string entry, each holding a trackable ID and a route ID joined by
 * "#". getView splits the entry and looks the trackable up in the OnTrackUserData singleton. It
 * then finds the route on that trackable and shows the trackable's image and the route ID up to
 * its first "-". Rows are inflated only when the list passes no view to reuse, but the lookup runs
 * on every bind.
 */
package otr.ontrack_parents.gui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackUserData;

public class ActiveRouteAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Each entry must have text after a "#": split drops trailing empty strings, so "T1#" yields
     * one element and reading index 1 throws.
     */
    private ArrayList<String> activeRoutes;

    public ActiveRouteAdapter(Activity activity, ArrayList<String> activeRoutes) {
        this.activity = activity;
        this.activeRoutes = activeRoutes;
    }

    @Override
    public int getCount() {
        return activeRoutes.size();
    }

    @Override
    public Object getItem(int position) {
        return activeRoutes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs follow list order rather than the entry itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) activity
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = new View(activity);
            convertView = mInflater.inflate(R.layout.list_row_select_route, null);
        }

        // For an entry "T1#R5-am", the trackable ID is "T1" and the route ID is "R5-am".
        String trackableID = activeRoutes.get(position).split("#")[0];
        System.out.println("YAY tr id: " + trackableID);
        String routeID = activeRoutes.get(position).split("#")[1];
        System.out.println("YAY r id: " + routeID);

        // The trackable for this ID must already be loaded in the user-data singleton, because its
        // routes and image are read next.
        Trackable trackable = OnTrackUserData.getInstance().getTrackableByID(trackableID);

        // This loop and the next only print route IDs; they do not change the row.
        for (Route route : trackable.getRoutesWithNovelties()) {
            System.out.println("YAY tengo esta con novedades: " + route.getID());
        }

        for (Route route : trackable.getRoutesWithoutStops()) {
            System.out.println("YAY tengo esta sin paraderos: " + route.getID());
        }

        Route route = trackable.getRouteFromId(routeID);

        System.out.println("YAY the route: " + route);

        CircleImageView civTrackableImage =
                (CircleImageView) convertView.findViewById(R.id.list_row_select_route_trackable_image);

        TextView tvRouteName = (TextView) convertView.findViewById
                (R.id.list_row_select_route_route_name);

        OnTrackImageManager.getInstance().downloadImage(civTrackableImage, trackable.getImageURL());

        // Shows the route ID only up to its first "-", so "R5-am" appears as "R5".
        tvRouteName.setText(route.getID().split("-")[0]);

        return convertView;
    }
}
