/*
 * Shows trackables as rows, each with a full name and a circular picture loaded through
 * OnTrackImageManager. Rows are recycled without a holder, so each bind finds the two views again
 * and overwrites them.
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

public class TrackablesEventAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Trackable> trackables;
	private LayoutInflater inflater;

	/**
	 * The list is held by reference, so the count and rows follow its current contents.
	 */
	public TrackablesEventAdapter(Context context, ArrayList<Trackable> trackables) {
		this.context = context;
		this.trackables = trackables;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		// A new row is inflated only when the list view passes none to reuse.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.trackable_event_element, parent, false);

		// obtain the fonts
		Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Lato-Regular.ttf");

		// obtain the object
		Trackable trackable = this.trackables.get(position);

		// full name
		TextView tvFullName = (TextView) convertView.findViewById(R.id.tvFullName);
		tvFullName.setText(trackable.getFullName());

		// trackable picture
		CircleImageView ciProfileTrackableImage = (CircleImageView) convertView.findViewById(R.id.ciProfileTrackableImage);
		// The image URL is passed on every bind, so a recycled row is pointed at the current
		// trackable's picture.
		OnTrackImageManager.getInstance().downloadImage(ciProfileTrackableImage, trackable.getImageURL());

		// set the fonts
		tvFullName.setTypeface(tf);

		return convertView;
	}

}
