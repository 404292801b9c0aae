/*
 * Lists the users tied to a route, each with a picture, full name, role and mobile phone. The
 * adapter is also the click listener for every phone field, and tapping a number that is not empty
 * opens the dialer with that number filled in. Rows are recycled without a holder, so each bind
 * finds the child views again and resets their content.
 */
package otr.ontrack_parents.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.User;
import otr.ontrack_parents.util.OnTrackImageManager;

public class RouteProfileKeepersAdapter extends BaseAdapter implements View.OnClickListener {

	/**
	 * Kept as an Activity rather than a plain Context because onClick starts the dialer from it.
	 */
	private Activity activity;
	private ArrayList<User> users;
	private LayoutInflater inflater;

	public RouteProfileKeepersAdapter(Activity activity, ArrayList<User> users) {
		this.activity = activity;
		this.users = users;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.users.size();
	}

	@Override
	public Object getItem(int location) {
		return this.users.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.manager_route_element,
					parent, false);

		// obtain the fonts
		Typeface tf = Typeface.createFromAsset(this.activity.getAssets(),
				"fonts/Lato-Regular.ttf");

		// obtain the object
		User user = this.users.get(position);

		// manager profile picture
		CircleImageView ciRouteProfileManagerImage = (CircleImageView) convertView
				.findViewById(R.id.ciRouteProfileManagerImage);
		OnTrackImageManager.getInstance().downloadImage(
				ciRouteProfileManagerImage, user.getImageURL());

		// manager name
		TextView tvProfileVehicleManagerName = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleManagerName);
		tvProfileVehicleManagerName.setText(user.getFullName());

		// manager role
		TextView tvProfileVehicleManagerRole = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleManagerRole);
		tvProfileVehicleManagerRole.setText(user.getRoleName());

		// manager phone
		TextView tvProfileVehicleManagerPhone = (TextView) convertView
				.findViewById(R.id.tvProfileVehicleManagerPhone);
		tvProfileVehicleManagerPhone.setText(user.getMobilePhone());

		// set fonts
		tvProfileVehicleManagerName.setTypeface(tf);
		tvProfileVehicleManagerRole.setTypeface(tf);
		tvProfileVehicleManagerPhone.setTypeface(tf);
		
		// Every phone view shares this adapter as its listener. No position is needed because
		// onClick reads the number straight from the tapped view.
		tvProfileVehicleManagerPhone.setOnClickListener(this);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		// Only phone views get this listener, so the cast to TextView holds.
		TextView tvPhone = (TextView) v;
		
		if (!tvPhone.getText().equals("")) {
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			// ACTION_DIAL with a tel: URI opens the dialer with the number entered but does not
			// place the call; the text 12345 becomes tel:12345.
			callIntent.setData(Uri.parse("tel:" + tvPhone.getText()));
			activity.startActivity(callIntent);
		}
	}

}
