/*
 * Shows one profile row per Trackable with its full name, course, number of stops and a circular
 * picture loaded through OnTrackImageManager. Rows are recycled without a holder, so each bind
 * looks up the child views again and overwrites every field.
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
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.util.OnTrackImageManager;

public class ProfileTrackablesAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Trackable> trackables;
	private LayoutInflater inflater;

	public ProfileTrackablesAdapter(Context context,
			ArrayList<Trackable> trackables) {
		this.context = context;
		this.trackables = trackables;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.trackables.size();
	}

	@Override
	public Object getItem(int location) {
		return this.trackables.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list has none to recycle.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.trackable_profile_element,
					parent, false);

		// obtain the fonts
		Typeface tf = Typeface
				.createFromAsset(this.context.getAssets(),
						"fonts/Lato-Regular.ttf");

		// obtain the object
		Trackable trackable = this.trackables.get(position);

		// update the display
		// full name
		TextView tvFullName = (TextView) convertView
				.findViewById(R.id.tvFullName);
		tvFullName.setText(trackable.getFullName());

		// level or day care
		TextView tvLevel = (TextView) convertView.findViewById(R.id.tvLevel);
		// The trackable's course fills the level or day care field.
		tvLevel.setText(trackable.getCourse());

		// cant of routes
		TextView tvCantRoutes = (TextView) convertView
				.findViewById(R.id.tvCantRoutes);
		// The stop count is converted to text first; an int passed straight to setText would be
		// treated as a string resource ID.
		tvCantRoutes.setText(Integer.toString(trackable.getStopsCount()));

		// trackable picture
		CircleImageView ciProfileTrackableImage = (CircleImageView) convertView
				.findViewById(R.id.ciProfileTrackableImage);
		// The image URL is passed on every bind, recycled rows included, so the image view is
		// pointed at this row's trackable.
		OnTrackImageManager.getInstance().downloadImage(
				ciProfileTrackableImage, trackable.getImageURL());

		// descriptions
		TextView tv1 = (TextView) convertView.findViewById(R.id.tv1);
		// tv1 and tv2 keep the text from the layout; only their font is changed here.
		TextView tv2 = (TextView) convertView.findViewById(R.id.tv2);

		// set the fonts
		tvFullName.setTypeface(tf);
		tv1.setTypeface(tf);
		tvCantRoutes.setTypeface(tf);
		tv2.setTypeface(tf);
		tvLevel.setTypeface(tf);

		return convertView;
	}

}
