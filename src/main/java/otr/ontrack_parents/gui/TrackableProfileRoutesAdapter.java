/*
 * Fills route rows from a mixed list holding Stop and Route objects. A Stop row shows its route's
 * screen ID, the days of that route's first schedule and the stop's real estimated time. A Route
 * row shows the same ID and days with a fixed label in place of the time. Both kinds share one
 * layout, recycled without a holder, so each bind rewrites the fields.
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
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.Stop;

public class TrackableProfileRoutesAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Any element that is not a Stop is cast to Route in getView, so an element of another type
	 * throws ClassCastException.
	 */
	private ArrayList<Object> objects;
	private LayoutInflater inflater;

	public TrackableProfileRoutesAdapter(Context context,
			ArrayList<Object> objects) {
		this.context = context;
		this.objects = objects;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.objects.size();
	}

	@Override
	public Object getItem(int location) {
		return this.objects.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when there is none to recycle; both item kinds use the same
		// layout.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.route_profile_element,
					parent, false);

		// obtain the fonts
		Typeface tf = Typeface
				.createFromAsset(this.context.getAssets(),
						"fonts/Lato-Regular.ttf");

		// obtain the object
		if (this.objects.get(position) instanceof Stop) {
			
			Stop stop = (Stop) this.objects.get(position);
			
			// id
			TextView tvRouteId = (TextView) convertView
					.findViewById(R.id.tvRouteId);
			tvRouteId.setText(stop.getRoute()
					.getIDForScreen());
			
			// route days
			TextView tvRouteDays = (TextView) convertView
					.findViewById(R.id.tvRouteDays);
			// Days come from the route's first schedule only; any further schedules of that route
			// are not shown.
			tvRouteDays.setText(stop.getRoute().getFirstRouteSchedule().getSchedule().getRouteDays());

			// real time aproximation
			TextView tvRouteEstimatedTime = (TextView) convertView
					.findViewById(R.id.tvRouteEstimatedTime);
			tvRouteEstimatedTime.setText(stop.getRealEstimatedTime());

			// type
			TextView tvType = (TextView) convertView
					.findViewById(R.id.tvRouteType);

			// set fonts
			tvType.setTypeface(tf);
			tvRouteId.setTypeface(tf);
			tvRouteEstimatedTime.setTypeface(tf);
			tvRouteDays.setTypeface(tf);
		} else {
			// in case this is a route
			
			Route route = (Route) this.objects.get(position);

			// id
			TextView tvRouteId = (TextView) convertView
					.findViewById(R.id.tvRouteId);
			tvRouteId.setText(route.getIDForScreen());
			
			// route days
			TextView tvRouteDays = (TextView) convertView
					.findViewById(R.id.tvRouteDays);
			tvRouteDays.setText(route.getFirstRouteSchedule().getSchedule().getRouteDays());

			// real time aproximation
			TextView tvRouteEstimatedTime = (TextView) convertView
					.findViewById(R.id.tvRouteEstimatedTime);
			// Plain routes show the fixed label Modo libre where stops show an estimated time, and
			// the label is written here directly rather than taken from a resource.
			tvRouteEstimatedTime.setText("Modo libre");

			// type
			TextView tvType = (TextView) convertView
					.findViewById(R.id.tvRouteType);

			// set fonts
			tvType.setTypeface(tf);
			// In both branches the type view only gets its font; its text stays as the layout sets
			// it.
			tvRouteId.setTypeface(tf);
			tvRouteEstimatedTime.setTypeface(tf);
			tvRouteDays.setTypeface(tf);
		}

		return convertView;
	}

}
