/*
 * Lists the user's devices with model, last session date, last session time and a close-session
 * button per row. The adapter itself is the click listener for every button. getView stores the
 * row position in the button's tag, and onClick reads it back to find the device. After the user
 * confirms, a device whose ID matches this app's own device ID gets LogoutTask, and any other
 * device gets CloseSessionTask. Both tasks receive the same endpoint, session token and device ID.
 */
package otr.ontrack_parents.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import otr.ontrack_parents.entities.UserDevice;
import otr.ontrack_parents.tasks.CloseSessionTask;
import otr.ontrack_parents.tasks.LogoutTask;
import otr.ontrack_parents.util.OnTrackUserData;

public class ProfileDevicesAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private ArrayList<UserDevice> devices;
	private LayoutInflater inflater;

	public ProfileDevicesAdapter(Context context, ArrayList<UserDevice> devices) {
		this.context = context;
		this.devices = devices;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return this.devices.size();
	}

	@Override
	public Object getItem(int location) {
		return this.devices.get(location);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled without a holder, so every child view is found again and every field
		// is reset on each call.
		if (convertView == null)
			convertView = inflater.inflate(R.layout.device_profile_element,
					parent, false);

		// obtain the fonts
		Typeface tf = Typeface
				.createFromAsset(this.context.getAssets(),
						"fonts/Lato-Regular.ttf");

		// obtain the object
		UserDevice device = this.devices.get(position);

		// update the display
		// name
		TextView tvDeviceName = (TextView) convertView
				.findViewById(R.id.tvDeviceName);
		tvDeviceName.setText(device.getModel());

		// last session date
		TextView tvLastDate = (TextView) convertView
				.findViewById(R.id.tvLastDate);
		tvLastDate.setText(device.getLastDatePart());

		// last session hour
		TextView tvLastHour = (TextView) convertView
				.findViewById(R.id.tvLastHour);
		// The stored hour is 24-hour "HH:mm:ss" and is shown as 12-hour with an AM/PM marker. KK
		// runs 0 to 11, so "14:05:00" shows as "02:05 PM" and "00:30:00" as "00:30 AM". An hour in
		// another form shows as stored.
		SimpleDateFormat sdfOrigin = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat sdfDestination = new SimpleDateFormat("KK:mm aa");
		Date date = null;
		try {
			// A parse failure leaves date null, and the next line then shows the stored text
			// unchanged.
			date = sdfOrigin.parse(device.getLastDateTimePart());
		} catch (ParseException ex) {
		}
		tvLastHour.setText(date != null ? sdfDestination.format(date) : device.getLastDateTimePart());

		// closing session button
		TextView tvLogOut = (TextView) convertView
				.findViewById(R.id.btnCloseSession);
		tvLogOut.setOnClickListener(this);
		// The tag is rewritten on every bind because a recycled button may still carry the
		// position of the row it showed before.
		tvLogOut.setTag(position);

		// set the fonts
		tvDeviceName.setTypeface(tf);
		tvLastDate.setTypeface(tf);
		tvLastHour.setTypeface(tf);
		tvLogOut.setTypeface(tf);

		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The device is looked up when the click happens, so the list must still hold the tagged
		// index at that moment.
		final int position = (Integer) view.getTag();
		final String deviceID = this.devices.get(position).getID();

		// confirm closing session
		AlertDialog.Builder confirm = new AlertDialog.Builder(context);
		confirm.setIcon(android.R.drawable.ic_dialog_alert);
		confirm.setTitle(context.getResources().getString(
				R.string.dialog_title_confirm));
		confirm.setMessage(context.getResources().getString(
				R.string.message_confirm_close_device_session));
		// The task is started only from the yes button; closing the dialog any other way sends
		// nothing.
		confirm.setPositiveButton(context.getResources().getString(
				R.string.confirm_yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// if current session
						if (deviceID.equals(OnTrackUserData.getInstance()
								.getDeviceId())) {
							// This cast requires the adapter to have been built with an Activity;
							// any other Context throws ClassCastException when yes is chosen.
							LogoutTask lTask = new LogoutTask((Activity) context);
							lTask.execute("ApiAuthentication/Logout", "TOKEN",
									OnTrackUserData.getInstance()
											.getSessionToken(),
									"USER_DEVICE_ID", deviceID);

						} else {
							// closing session
							CloseSessionTask cTask = new CloseSessionTask(
									(Activity) context);
							cTask.execute("ApiAuthentication/Logout", "TOKEN",
									OnTrackUserData.getInstance()
											.getSessionToken(),
									"USER_DEVICE_ID", deviceID);
						}

					}
				});

		confirm.show();
	}

}
