/*
 * Binds each Vehicle of a route to a profile row. Each row has a circular picture loaded through
 * OnTrackImageManager and four labelled lines for plate, model, brand and capacity. Each label
 * comes from a formatted string resource filled with the vehicle's value, so the wording lives in
 * resources. Rows are recycled without a holder, and every field is rewritten on each bind.
 */
package otr.ontrack_parents.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Vehicle;
import otr.ontrack_parents.util.OnTrackImageManager;

public class RouteProfileVehiclesAdapter extends BaseAdapter {

	/**
	 * Supplies both the font assets and the formatted string resources used while binding.
	 */
	private Activity activity;
	private ArrayList<Vehicle> vehicles;
	private LayoutInflater inflater;

	public RouteProfileVehiclesAdapter(Activity activity,
			ArrayList<Vehicle> vehicles) {
		this.activity = activity;
		this.vehicles = vehicles;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.vehicles.size();
	}

	@Override
	public Object getItem(int location) {
		return this.vehicles.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when no recycled row is given.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.vehicle_profile_element,
					parent, false);

		// obtain the fonts
		Typeface tf = Typeface.createFromAsset(this.activity.getAssets(),
				"fonts/Lato-Regular.ttf");

		// obtain the object
		Vehicle vehicle = this.vehicles.get(position);

		// vehicle picture
		CircleImageView ciProfileVehicleImage = (CircleImageView) convertView
				.findViewById(R.id.ciProfileVehicleImage);
		OnTrackImageManager.getInstance().downloadImage(ciProfileVehicleImage,
				vehicle.getImageURL());

		// vehicle id
		TextView tvProfileVehicleId = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleId);
		// getString with an argument fills the plate resource's placeholder with the vehicle ID.
		// The model, brand and capacity lines follow the same pattern.
		tvProfileVehicleId.setText(this.activity.getString(R.string.plate, vehicle.getID()));

		// vehicle model
		TextView tvProfileVehicleModel = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleModel);
		tvProfileVehicleModel.setText(this.activity.getString(R.string.model, vehicle.getModel()));

		// vehicle manufacturer
		TextView tvProfileVehicleManufacturer = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleManufacturer);
		tvProfileVehicleManufacturer.setText(this.activity.getString(R.string.brand, vehicle.getManufacturer()));
		
		//vehicle capacity
		TextView tvProfileVehicleCapacity = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleCapacity);
		// Capacity goes in as a format argument, not directly to setText, so its type must suit
		// the placeholder in the capacity resource or formatting throws.
		tvProfileVehicleCapacity.setText(this.activity.getString(R.string.capacity, vehicle.getCapacity()));
		
		// set fonts
		tvProfileVehicleId.setTypeface(tf);
		tvProfileVehicleModel.setTypeface(tf);
		tvProfileVehicleManufacturer.setTypeface(tf);
		tvProfileVehicleCapacity.setTypeface(tf);

		return convertView;
	}

}
