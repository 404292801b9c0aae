/*
 * Drives the bottom bar of the main activity: a bus icon slides along a precomputed path while
 * start and stop icons mark the two ends of the current leg and recenter the map when tapped. The
 * first getInstance call builds the bar from views that must already exist in the main activity's
 * layout, and it adds the start and stop icons to that layout. All state is static, so the static
 * methods read whatever the last constructed instance set up. The lists of path points and angles
 * start empty; setBusPercentage needs both filled with 100 entries, through the getters, before it
 * is called.
 */
package otr.ontrack_parents.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

import otr.ontrack_parents.R;

/**
 * Lazy singleton whose fields are all static, shared by the static and instance methods alike.
 */
public class OnTrackBottomBar {
	private static OnTrackBottomBar instance;
	private static LatLng locationStart;
	private static ImageView ivStart;
	private static ImageView ivBus;
	private static ImageView ivStop;
	private static LatLng locationStop;
	private static TextView hourText;
	private static TextView routeText;
	private static TextView stopAddress;
	/**
	 * Last clamped bus position, from 1 to 100; the posted UI runnable reads it when it runs, not
	 * when it is posted.
	 */
	private static int per;
	/**
	 * Screen points for each percentage step, indexed by percent minus one.
	 */
	private static ArrayList<Point> percentLocations;
	private static ArrayList<Float> angles;

	public static Runnable mHandlerTask;

	/**
	 * Needs the main activity to be set and inflated, since every findViewById below depends on
	 * it.
	 */
	protected OnTrackBottomBar() {
		ivStop = new ImageView(OnTrackAppData.getInstance().getMainActivity().getApplicationContext());
		ivStop.setImageResource(R.drawable.paradero);

		ivStart = new ImageView(OnTrackAppData.getInstance().getMainActivity().getApplicationContext());
		ivStart.setImageResource(R.drawable.inicio);

		int margin = Convertions.getDP(5);

		RelativeLayout.LayoutParams paramsStart = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		paramsStart.setMargins(margin, 0, 0, margin);
		paramsStart.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		paramsStart
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ivStart.setLayoutParams(paramsStart);

		RelativeLayout.LayoutParams paramsStop = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		paramsStop.setMargins(0, 0, margin, margin);
		paramsStop
				.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		paramsStop
				.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		ivStop.setLayoutParams(paramsStop);

		WindowManager wm = (WindowManager) OnTrackAppData.getInstance()
				.getMainActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		ivBus = (ImageView) OnTrackAppData.getInstance().getMainActivity()
				.findViewById(R.id.ivBus);
		ivBus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OntrackLocator.getInstance().locateLastBusPosition();
			}
		});

		Typeface tf = Typeface.createFromAsset(OnTrackAppData.getInstance()
				.getMainActivity().getApplicationContext().getAssets(),
				"fonts/Lato-Regular.ttf");

		stopAddress = (TextView) OnTrackAppData.getInstance().getMainActivity()
				.findViewById(R.id.tv_stop_address);
		stopAddress.setTypeface(tf);

		routeText = (TextView) OnTrackAppData.getInstance().getMainActivity()
				.findViewById(R.id.tv_bottom);
		routeText.setTypeface(tf);

		hourText = (TextView) OnTrackAppData.getInstance().getMainActivity()
				.findViewById(R.id.tv_hour);
		hourText.setTypeface(tf);
		hourText.setText("--");

		RelativeLayout relativeLayout = (RelativeLayout) OnTrackAppData
				.getInstance().getMainActivity()
				.findViewById(R.id.main_activity_content_layout);
		// Without these two calls the start and stop icons would never be shown.
		relativeLayout.addView(ivStart);
		relativeLayout.addView(ivStop);

		percentLocations = new ArrayList<Point>();
		angles = new ArrayList<Float>();
	}

	/**
	 * Builds on first use; after clear or reset, the next call constructs again and adds fresh
	 * start and stop icons.
	 */
	public static OnTrackBottomBar getInstance() {
		if (instance == null) {
			instance = new OnTrackBottomBar();
		}
		return instance;
	}

	private static void setStopLocation(LatLng location) {
		locationStop = location;
		// The listener reads locationStop when tapped, so a later call only needs to replace the
		// field.
		ivStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OntrackLocator.getInstance().locate(locationStop);
			}
		});
	}

	private static void setStartLocation(LatLng location) {
		locationStart = location;
		ivStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OntrackLocator.getInstance().locate(locationStart);
			}
		});
	}

	public static void setBottomText(final String text) {
		// Posted to the UI thread so these setters can be called from background threads.
		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				routeText.setText(text);
			}
		});
	}

	public static void setApproximatedHour(final String hour) {
		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hourText.setText(hour);
			}
		});
	}

	public static void setStopAddress(final String address) {
		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopAddress.setText(address);
			}
		});
	}

	/**
	 * Each leg sets the icon images first; if the route has no stops, the icons keep the tap
	 * targets from the previous leg.
	 */
	public static void fromParkingToTrackableStop() {
		resetBusLocation();

		ivStart.setImageResource(R.drawable.inicio);
		ivStop.setImageResource(R.drawable.paradero);

		if (!OnTrackAppData.getInstance().getCurrentRoute().getStops()
				.isEmpty()) {
			// Start is the route's first stop, and the end is the trackable's own stop for the
			// current route ID.
			setStartLocation(OnTrackAppData.getInstance().getCurrentRoute()
					.getStops().get(0).getLocation());
			setStopLocation(OnTrackAppData
					.getInstance()
					.getCurrentTrackable()
					.getStopByRouteId(
							OnTrackAppData.getInstance().getCurrentRoute()
									.getID()).getLocation());
		}
	}

	public static void fromTrackableStopToSchool() {
		resetBusLocation();

		ivStart.setImageResource(R.drawable.paradero);
		ivStop.setImageResource(R.drawable.fin);

		if (!OnTrackAppData.getInstance().getCurrentRoute().getStops()
				.isEmpty()) {
			// Reversed roles: start is the trackable's stop for this route, and the end is the
			// route's last stop.
			setStartLocation(OnTrackAppData
					.getInstance()
					.getCurrentTrackable()
					.getStopByRouteId(
							OnTrackAppData.getInstance().getCurrentRoute()
									.getID()).getLocation());
			setStopLocation(OnTrackAppData
					.getInstance()
					.getCurrentRoute()
					.getStops()
					.get(OnTrackAppData.getInstance().getCurrentRoute()
							.getStops().size() - 1).getLocation());
		}
	}

	public static void fromSchoolToTrackableStop() {
		resetBusLocation();

		ivStart.setImageResource(R.drawable.fin);
		ivStop.setImageResource(R.drawable.paradero);

		if (!OnTrackAppData.getInstance().getCurrentRoute().getStops()
				.isEmpty()) {
			setStartLocation(OnTrackAppData.getInstance().getCurrentRoute()
					.getStops().get(0).getLocation());
			setStopLocation(OnTrackAppData
					.getInstance()
					.getCurrentTrackable()
					.getStopByRouteId(
							OnTrackAppData.getInstance().getCurrentRoute()
									.getID()).getLocation());
		}
	}

	public static void resetBusLocation() {
		setBusPercentage(1);
	}

	/**
	 * Clamps before indexing, so 0 becomes 1 (index 0) and 150 becomes 100 (index 99).
	 */
	public static void setBusPercentage(int percent) {
		per = percent;

		if (per < 1) {
			per = 1;
		} else if (per > 100) {
			per = 100;
		}

		OnTrackAppData.getInstance().getMainActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Subtracting half the icon's width and height centers the bus on the path point
				// instead of placing its top-left corner there.
				ivBus.animate().translationX(
						percentLocations.get(per - 1).x - ivBus.getWidth() / 2);
				ivBus.animate().translationY(
						percentLocations.get(per - 1).y - ivBus.getHeight() / 2);

				ivBus.animate().rotation(angles.get(per - 1));
			}
		});
	}

	public static void animate() {
		// Restarts the counter at the end, so this never returns
		for (int i = 1; i < 101; i++) {
			// Blocks the calling thread for about 100 ms per step, so it must not run on the UI
			// thread.
			setBusPercentage(i);

			SystemClock.sleep(100);

			if (i == 100) {
				// After this reset the loop's increment runs, so every later cycle starts at 2
				// rather than 1.
				i = 1;
			}
		}
	}

	public static void clear() {
		instance = null;
	}

	/**
	 * Only drops the singleton reference; the static views and lists stay as they are.
	 */
	public void reset() {
		instance = null;
	}

	/**
	 * Returns the live list, so callers fill it in place to define the path.
	 */
	public ArrayList<Point> getPercentLocations() {
		return percentLocations;
	}

	public ArrayList<Float> getAngles() {
		return angles;
	}

	/**
	 * Sets the texts directly rather than posting them, so it must be called on the UI thread; the
	 * bus is parked midway at 50.
	 */
	public void setFreeMode() {
		ivStart.setVisibility(View.INVISIBLE);
		ivStop.setVisibility(View.INVISIBLE);
		setBusPercentage(50);

		hourText.setText("MODO LIBRE");
		routeText.setText("No hay informaci\u00f3n de tiempos ni distancia");
		stopAddress.setText("");
	}

	public void unsetFreeMode() {
		ivStart.setVisibility(View.VISIBLE);
		ivStop.setVisibility(View.VISIBLE);
	}
}
