/*
 * Runs the main map screen: onCreate restores the stored login, token and device id, sends any
 * saved crash text, may offer a rating prompt, and wires every tappable view to one
 * View.OnClickListener that dispatches on a string tag. The Mapbox map is requested
 * asynchronously, and only onMapReady starts the first trackable-menu and refuge loads. Background
 * tasks and push callbacks then call back into public methods such as loadRouteDataTask,
 * updateLastPoints, hide/show, the refuge toggles and showSpecial. Connectivity changes arrive
 * through the Observer update, and the rating dialog's answers come back through the
 * DialogInterface onClick. Most state is shared through singletons, plus the static mMap and
 * isActivityRunning.
 */
package otr.ontrack_parents.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.entities.Refuge;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.gui.BottomBarSurfaceView;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.gui.SlidingMenu;
import otr.ontrack_parents.tasks.AddNewExceptionTask;
import otr.ontrack_parents.tasks.GetCurrentAppVersionTask;
import otr.ontrack_parents.tasks.LoadRouteDataTask;
import otr.ontrack_parents.tasks.LoadTrackableMenuTask;
import otr.ontrack_parents.tasks.UpdateLastTrackedPointTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackDateFunctions;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.OntrackLocator;
import otr.ontrack_parents.util.UpdateReceiver;

/*
 * Activity encargado de mostrar el mapa principal de OnTrack.
 * Permite moverse por el mapa, seleccionar una unidad de la flota para ver su ruta,
 * actualizar la última localización manualmente y abrir el menú lateral.
 *
 */

@SuppressWarnings("deprecation")
public class MainActivity extends ActionBarActivity implements OnTrackPusherListener, View.OnClickListener, Observer, DialogInterface.OnClickListener, OnMapReadyCallback {

	// VISTA DE MAPBOX
	private static MapView mMap = null;

	// VISTAS DE RUTAS
	private RelativeLayout llSelectedTrackable;
	/**
	 * Root layout of the screen. Events are shown inside it, and the no-internet overlay is added
	 * to it when the connection drops.
	 */
	private RelativeLayout mainRelativeLayout;

	// VISTAS DE ACTUALIZAR PUNTOS
	private LinearLayout llUpdatePoints;
	/**
	 * Shows the time of the current route's last footprint, reformatted by updateLastPoints.
	 */
	private TextView tvLastUpdatedPoints;
	/**
	 * Label beside the time. It switches between the "last updated" text and the "route not
	 * started" text.
	 */
	private TextView tvLastUpdatedPointsText;

	// VISTAS DE MENU LATERAL
	public TextView tvFirstNameSidebar;
	public TextView tvLastNameSidebar;
	public CircleImageView ciPhotoSidebar;

	// VISTAS
	private ImageView ivRefuges;
	private ImageView ivShowRefuges;
	/**
	 * Whether the refuge toggle is on. hide and show read it, so ivRefuges is restored only if the
	 * user had turned refuges on.
	 */
	private boolean showingRefuges = false;
	/**
	 * Special-stop indicator. showSpecial and show make it visible, and tapping it opens the
	 * explanation dialog under the SPECIAL_STOP tag.
	 */
	private TextView tvSpecial;

	// VISTAS
	private RelativeLayout noInternetRelativeLayout;

	// SIDE MENU
	private SlidingMenu sideMenu;

	// TABLEROWS
	public TableRow trProfile;
	public TableRow trEvents;
	public TableRow trRequests;
	public TableRow trMessages;
	public TableRow trRoute;
	public TableRow trConfig;

	// TEXTVIEWS
	private TextView tvSidemenuPuller;
	private ImageView btnLocateOnMap;
	private ImageView bTutorial;
	private ImageView bEventList;

	// IMAGEVIEWS
	public CircleImageView ciSelectedTrackable;

	// VARIABLES PARA ACTUALIZAR LOS PUNTOS DEL MAPA
	private long lastUpdatedPoints;
	/**
	 * Minimum number of whole seconds between two manual point refreshes.
	 */
	private static final int NEXT_UPDATE_IN_SECONDS = 15;

	// TRACKABLES
	private boolean isTrackableReady;

	// CONST
	private static final String SELECTED_TRACKABLE = "SELECTED_TRACKABLE";
	private static final String CI_SELECTED_TRACKABLE = "CI_SELECTED_TRACKABLE";
	private static final String LOCATE_ON_MAP = "LOCATE_ON_MAP";
	private static final String SIDE_MENU_PULLER = "SIDE_MENU_PULLER";
	private static final String TUTORIAL = "TUTORIAL";
	private static final String EVENT_LIST = "EVENT_LIST";

	private static final String PROFILE = "PROFILE";
	private static final String EVENTS = "EVENTS";
	private static final String REQUESTS = "REQUESTS";
	private static final String CHAT = "CHAT";
	private static final String ROUTE = "ROUTE";
	private static final String LOGO = "LOGO";
	private static final String CONFIG = "CONFIG";
	private static final String UPDATE_POINTS = "UPDATE_POINTS";
	private static final String SHOW_REFUGES = "SHOW_REFUGES";
	private static final String REFUGES = "REFUGES";
	private static final String SPECIAL_STOP = "SPECIAL_STOP";

	// LÍNEA PARA PINTAR EL PATH
	private PolylineOptions line;

	// VARIABLE PARA IDENTIFICAR SI LA ACTIVITY HA CORRIDO POR PRIMERA VEZ O NO
	private boolean runningFirstTime;

	// ACTUALIZACIÓN DE UI
	public static boolean isActivityRunning;

	Context context;

	public Menu menu2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden, so the screen relies on its own top controls and the side
		// menu.
		getSupportActionBar().hide();
		setContentView(R.layout.activity_main);

		tvSpecial = (TextView) findViewById(R.id.tv_special);
		tvSpecial.setTag(SPECIAL_STOP);
		tvSpecial.setOnClickListener(this);

		BottomBarSurfaceView bottomBarSurfaceView = (BottomBarSurfaceView) findViewById(R.id.svBottomBar);
		bottomBarSurfaceView.invalidate();

		// Registers this activity with the image manager and app data singletons. UpdateReceiver
		// below reaches the activity through getMainActivity, so this must come first.
		OnTrackImageManager.getInstance().setContext(this);

		OnTrackAppData.getInstance().setMainActivity(this);
		// Copies the stored login, token and device id into the user singleton before the tasks
		// below read getSessionToken.
		if (OnTrackAppData.getInstance().containsPreference("USER_LOGIN"))
			OnTrackUserData.getInstance().setEmail(OnTrackAppData.getInstance().getStringPreference("USER_LOGIN"));
		if (OnTrackAppData.getInstance().containsPreference("TOKEN")) {
			OnTrackUserData.getInstance().setSessionToken(OnTrackAppData.getInstance().getStringPreference("TOKEN"));
		}
		if (OnTrackAppData.getInstance().containsPreference("USER_DEVICE_ID"))
			OnTrackUserData.getInstance().setDeviceId(OnTrackAppData.getInstance().getStringPreference("USER_DEVICE_ID"));

		// Each task here takes a String array: the endpoint path first, then alternating key and
		// value pairs.
		GetCurrentAppVersionTask getCurrentAppVersionTask = new GetCurrentAppVersionTask(this);
		getCurrentAppVersionTask.execute(new String[] {"ApiVersion/currentVersion", "TOKEN", OnTrackUserData.getInstance().getSessionToken()});

		// The Lato typeface is loaded once from assets and applied to the labels at the end of
		// onCreate.
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");

		runningFirstTime = true;

		// Falls back to "N/A" when package info cannot be read. The value is shown in the
		// side-menu version label and sent with crash reports.
		String appVersion = "N/A";
		try {
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		// The same "preferences" file is read again in the rating dialog
		// callback.
		SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// A stored exception text is sent at most once. It is removed from preferences right after
		// the upload task is started, whatever the outcome of the upload.
		String exception = prefs.getString("exception", null);
		if (exception != null) {
			String androidVersion = Build.VERSION.RELEASE;
			String deviceType = Build.MANUFACTURER + " " + Build.MODEL;
			String language = "Android";

			AddNewExceptionTask addNewExceptionTask = new AddNewExceptionTask();
			addNewExceptionTask.execute(new String[] {"ApiExceptions/addNewException", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "EXCEPTION", exception, "APP_VERSION", appVersion, "OS_VERSION", androidVersion, "DEVICE_TYPE", deviceType, "LANGUAGE", language});

			editor.remove("exception");
			editor.commit();
		}

		// The rating check runs only while "rated" is absent. The first launch stores today's date
		// as installDate, and later launches compare it with today.
		if (prefs.getString("rated", null) == null) {
			String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

			String installDateStr = prefs.getString("installDate", null);
			if (installDateStr == null) {
				editor.putString("installDate", dateStr);
				editor.commit();
			} else {
				try {
					Date installDate = new SimpleDateFormat("yyyy-MM-dd").parse(installDateStr);
					Date currentDate = new SimpleDateFormat("yyyy-MM-dd").parse(dateStr);
					// Whole days between the two parsed dates, using integer division. For
					// example, 30 days apart gives 30 × 86,400,000 ms / 86,400,000 = 30, which
					// meets the 30-day threshold.
					long days = (currentDate.getTime() - installDate.getTime()) / (1000 * 60 * 60 * 24);
					if (days >= 30) {
						// installDate is cleared before the dialog opens, so a launch that ends
						// without an answer starts a fresh 30-day count.
						editor.remove("installDate");
						editor.commit();

						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.rate_app_title));
						builder.setMessage(getString(R.string.rate_app_message));
						builder.setPositiveButton(getString(R.string.rate_app_yes), this);
						builder.setNegativeButton(getString(R.string.rate_app_no), this);
						// The dialog cannot be cancelled, so one of the two buttons, both handled
						// by onClick(DialogInterface), always decides the result.
						builder.setCancelable(false);
						builder.create().show();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

			}
		}

		context = this.getApplicationContext();

		isActivityRunning = true;

		mainRelativeLayout = (RelativeLayout) findViewById(R.id.mainRelativeLayout);

		// OBTENER VISTA NO INTERNET CONNECTION
		noInternetRelativeLayout = new RelativeLayout(this);
		noInternetRelativeLayout.setClickable(true);
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		relativeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		noInternetRelativeLayout.setBackgroundColor(0xCC000000);
		noInternetRelativeLayout.setLayoutParams(relativeParams);
		noInternetRelativeLayout.setVisibility(View.INVISIBLE);

		OnTrackUserData.getInstance();
		OnTrackAppData.getInstance();

		// Current connectivity is read once here. update later receives the connection state as a
		// Boolean from the app data singleton this activity observes.
		boolean internetConnection = UpdateReceiver.hasActiveInternetConnection(OnTrackAppData.getInstance().getMainActivity());
		OnTrackAppData.getInstance().addObserver(this);
		OnTrackAppData.getInstance().setConnectedToInternet(internetConnection);

		OnTrackPusher.getInstance();
		OnTrackBottomBar.getInstance();

		// BOTON PARA CAMBIAR DE ESCOGER ENTRE FAMILIA AGREGADA
		llSelectedTrackable = (RelativeLayout) findViewById(R.id.llSelectedTrackable);
		// Tapping either the selected-trackable row or its photo goes through onClick. Only the
		// photo's tag, CI_SELECTED_TRACKABLE, opens the trackable list.
		llSelectedTrackable.setTag(SELECTED_TRACKABLE);
		llSelectedTrackable.setOnClickListener(this);

		bTutorial = (ImageView) findViewById(R.id.bTutorial);
		bTutorial.setTag(TUTORIAL);
		bTutorial.setOnClickListener(this);

		bEventList = (ImageView) findViewById(R.id.bEventList);
		bEventList.setTag(EVENT_LIST);
		bEventList.setOnClickListener(this);

		// IMAGEN PARA CAMBIAR DE ESCOGER ENTRE FAMILIA AGREGADA
		ciSelectedTrackable = (CircleImageView) findViewById(R.id.ciSelectedTrackable);
		ciSelectedTrackable.setTag(CI_SELECTED_TRACKABLE);
		ciSelectedTrackable.setOnClickListener(this);
		ciSelectedTrackable.bringToFront();

		// SE OBTIENE LA VISTA DEL MAPA
		mMap = (MapView) findViewById(R.id.mapview);
		mMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
		mMap.onCreate(savedInstanceState);
		mMap.getMapAsync(this);

		OntrackLocator.getInstance();

		// BOTON PARA BUSCAR LOCALIZACION DEL USUARIO
		btnLocateOnMap = (ImageView) findViewById(R.id.btnLocateOnMap);
		btnLocateOnMap.setTag(LOCATE_ON_MAP);
		btnLocateOnMap.setOnClickListener(this);

		// TEXTVIEW PARA ABRIR SIDEMENU
		tvSidemenuPuller = (TextView) findViewById(R.id.tvSidemenuPuller);
		tvSidemenuPuller.setTag(SIDE_MENU_PULLER);
		tvSidemenuPuller.setOnClickListener(this);

		// The sidebar rows and labels are looked up only after setMenu is given sidebar_menu.
		sideMenu = new SlidingMenu(this);
		sideMenu.setMode(0);
		sideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sideMenu.setFadeEnabled(true);
		sideMenu.setFadeDegree(0.35f);

		sideMenu.attachToActivity(this, 1);
		sideMenu.setTouchModeAbove(0);
		sideMenu.setMenu(R.layout.sidebar_menu);

		// VISTAS DEL MENU LATERAL
		tvFirstNameSidebar = (TextView) findViewById(R.id.tvFirstNameSidebar);
		tvLastNameSidebar = (TextView) findViewById(R.id.tvLastNameSidebar);
		ciPhotoSidebar = (CircleImageView) findViewById(R.id.ciPhotoSidebar);

		trProfile = (TableRow) findViewById(R.id.trProfile);
		trProfile.setTag(PROFILE);
		trProfile.setOnClickListener(this);

		trEvents = (TableRow) findViewById(R.id.trEvents);
		trEvents.setTag(EVENTS);
		trEvents.setOnClickListener(this);

		trRequests = (TableRow) findViewById(R.id.trRequests);
		trRequests.setTag(REQUESTS);
		trRequests.setOnClickListener(this);

		trMessages = (TableRow) findViewById(R.id.trMessages);
		trMessages.setTag(CHAT);
		trMessages.setOnClickListener(this);

		trRoute = (TableRow) findViewById(R.id.trRoute);
		trRoute.setTag(ROUTE);
		trRoute.setOnClickListener(this);

		ImageView ivLogo = (ImageView) findViewById(R.id.imageView1);
		ivLogo.setTag(LOGO);
		ivLogo.setOnClickListener(this);

		TextView tvVersion = (TextView) findViewById(R.id.tv_version);
		tvVersion.setText(getString(R.string.side_menu_version, appVersion));

		ImageView ivConfig = (ImageView) findViewById(R.id.ivCOnfig);
		ivConfig.setTag(CONFIG);
		ivConfig.setOnClickListener(this);

		// SE AGREGAN LISTENERS DE ACTUALIZACIÓN DE RUTAS, EVENTOS, FOOTPRINTS Y MENSAJES
		OnTrackPusher.getInstance().addNewRouteEventListener(this);
		OnTrackPusher.getInstance().addNewEventListener(this);
		OnTrackPusher.getInstance().addNewFootprintListeners(this);
		OnTrackPusher.getInstance().addNewMessageListeners(this);

		OnTrackAppData.getInstance().clearData();
		OnTrackUserData.getInstance().clearData();

		// CONFIGURAR VISTA DE ACTUALIZAR PUNTOS
		llUpdatePoints = (LinearLayout) findViewById(R.id.update_points_layout);
		// Keeps the update-points panel drawn above the map.
		llUpdatePoints.bringToFront();

		// BOTON PARA ACTUALIZAR PUNTOS
		ImageView bUpdatePoints = (ImageView) findViewById(R.id.update_points_button);
		bUpdatePoints.setTag(UPDATE_POINTS);
		bUpdatePoints.setOnClickListener(this);

		// TEXTO DE LA ÚLTIMA HORA ACTUALIZADA DE LOS PUNTOS
		tvLastUpdatedPoints = (TextView) findViewById(R.id.last_updated_points);
		tvLastUpdatedPoints.setTypeface(tf);

		tvLastUpdatedPointsText = (TextView) findViewById(R.id.last_updated_points_text);
		tvLastUpdatedPointsText.setTypeface(tf);

		TextView tvProfile = (TextView) findViewById(R.id.tvProfile);
		TextView tvEvents = (TextView) findViewById(R.id.tvEvents);
		TextView tvNovelties = (TextView) findViewById(R.id.tvRequests);
		TextView tvMessages = (TextView) findViewById(R.id.tvMessages);
		TextView tvRoute = (TextView) findViewById(R.id.tvRoute);

		// ivShowRefuges switches refuge markers on and off. ivRefuges asks for directions to the
		// nearest refuge and is visible only while the toggle is on.
		ivShowRefuges = (ImageView) findViewById(R.id.show_refuges);
		ivShowRefuges.setTag(SHOW_REFUGES);
		ivShowRefuges.setOnClickListener(this);

		ivRefuges = (ImageView) findViewById(R.id.go_to_refuge);
		ivRefuges.setTag(REFUGES);
		ivRefuges.setOnClickListener(this);

		// SETEAR FUENTES
		tvFirstNameSidebar.setTypeface(tf);
		tvLastNameSidebar.setTypeface(tf);
		tvProfile.setTypeface(tf);
		tvEvents.setTypeface(tf);
		tvNovelties.setTypeface(tf);
		tvMessages.setTypeface(tf);
		tvRoute.setTypeface(tf);
		tvVersion.setTypeface(tf);
	}

	/*
	 * Función para cargar un LoadRouteDataTask.
	 */
	public void loadRouteDataTask(ProgressDialog progressDialog) {
		LoadRouteDataTask lTask;
		// Passing null builds the task without a dialog, as onNewFootprint does. Otherwise the
		// given dialog is handed to the task.
		if (progressDialog == null) {
			lTask = new LoadRouteDataTask(this);
		} else {
			lTask = new LoadRouteDataTask(this, progressDialog);
		}
		// Requires a current route in OnTrackAppData, since its ID is sent as ID_ROUTE.
		lTask.execute(new String[] {"ApiServices/GetFullRoute", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "ID_ROUTE", OnTrackAppData.getInstance().getCurrentRoute().getID()});
	}

	@Override
	public void onPause() {
		super.onPause();
		mMap.onPause();
		isActivityRunning = false;
	}

	/*
	 * Al volver a la actividad, recarga los trackables si todavía no están listos.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mMap.onResume();
		isActivityRunning = true;
		// The first resume right after onCreate is skipped because onMapReady starts the first
		// trackable load. Later resumes reload only if the trackables are not ready yet.
		if (!runningFirstTime) {
			if (!isTrackableReady) {
				LoadTrackableMenuTask mTask = new LoadTrackableMenuTask(this);
				mTask.execute(new String[] {"ApiServices/GetTrackables", "TOKEN", OnTrackUserData.getInstance().getSessionToken()});
			}
		} else {
			runningFirstTime = false;
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMap.onLowMemory();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMap.onDestroy();
		isActivityRunning = false;
		// Unregistering here stops the singletons from calling back into a destroyed activity.
		OnTrackAppData.getInstance().deleteObserver(this);
		OnTrackPusher.removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMap.onSaveInstanceState(outState);
	}

	/*
	 * Notificación de nuevo evento de ruta: actualiza la hora de los últimos puntos y dibuja las footprints de la ruta actual
	 */
	@Override
	public void onNewRouteEvent() {
		// Both steps update views, so they are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateLastPoints();
				OntrackLocator.getInstance().drawCurrentRouteFootprints();
			}
		});
	}

	/*
	 * Notificación de nuevo evento: se guarda como último evento y se muestra
	 */
	@Override
	public void onNewEvent(Event event) {
		OnTrackAppData.getInstance().setLastEvent(event);
		OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
	}

	/*
	 * Notificación de nueva footprint: se recargan los datos de la ruta
	 */
	@Override
	public void onNewFootprint() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A new footprint triggers a full reload of the current route, with no progress
				// dialog.
				loadRouteDataTask(null);
			}
		});
	}

	@Override
	public void onBackPressed() {
		OnTrackBottomBar.clear();
		super.onBackPressed();
	}

	@Override
	public void onNewMessage(String receivedMessage) {
		try {
			// The payload nests JSON objects inside string fields, so each level is parsed again
			// from getString.
			JSONObject jsonData = new JSONObject(receivedMessage);

			JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
			JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));

			String date = notificationJSON.getString("DATE");
			String imagedefault = "";
			String theMessage = "";
			if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
				JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));

				// The loop overwrites both values on each pass, so the event shows the last
				// message in the array and that message's sender image. If the key is missing,
				// both stay empty strings.
				for (int j = 0; j < messages.length(); j++) {
					JSONObject message = messages.getJSONObject(j);
					JSONObject senderuser = new JSONObject(message.getString("SENDER_USER"));
					imagedefault = senderuser.getString("IMAGE_DEFAULT");
					theMessage = message.getString("MESSAGE");
				}
			}

			JSONObject user = new JSONObject(chatcard.getString("USER"));

			Event evt = new Event();
			evt.setID("");
			evt.setDate(date);
			evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
			evt.setDetail(theMessage);
			// The image URL is the fixed base followed by the sender's IMAGE_DEFAULT path.
			evt.setImageURL("http://dashboard.provider.example/production" + imagedefault);

			OnTrackAppData.getInstance().setLastEvent(evt);
			// Shown with false, where onNewEvent passes true. Any malformed payload falls into the
			// catch below and is only logged.
			OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * OnClickListeners de la actividad principal de mapa
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(final View v) {
		// Every view registered with this listener carries one of the String tags, and each branch
		// below handles exactly one tag.
		String tag = (String) v.getTag();

		// TUTORIAL
		if (tag.equals(TUTORIAL)) {
			Intent intent = new Intent().setClass(this, ScreenSlidePagerActivity.class);
			// Opens the five-page tutorial in its map variant.
			intent.putExtra("NUM_PAGES", 5);
			intent.putExtra("TYPE", "MAP");
			startActivity(intent);
		}
		// Event List
		else if (tag.equals(EVENT_LIST)) {
			startActivity(new Intent().setClass(this, EventListActivity.class));
		} else if (tag.equals(CI_SELECTED_TRACKABLE)) {
			// Hides the map controls and covers the map before listing trackables. Below API 18
			// the cover is a flat gray layer at 60% alpha; otherwise it is a blurred snapshot of
			// the map.
			ciSelectedTrackable.setVisibility(View.INVISIBLE);
			hide();

			RelativeLayout grayLayout = (RelativeLayout) findViewById(R.id.main_activity_gray_layout);
			if (Build.VERSION.SDK_INT < 18) {
				grayLayout.setAlpha(0.6f);
				grayLayout.setBackgroundColor(Color.parseColor("#C1C1C1"));
				grayLayout.setClickable(true);
			} else {
				grayLayout.setAlpha(1.0f);
				mMap.setDrawingCacheEnabled(true);
				// The bitmap is copied before the drawing cache is disabled, because disabling the
				// cache releases the cached bitmap.
				Bitmap bitmap = Bitmap.createBitmap(mMap.getDrawingCache());
				mMap.setDrawingCacheEnabled(false);
				blur(bitmap, grayLayout);
			}

			ArrayList<RelativeLayout> relativeLayouts = OnTrackAppData.getInstance().getTrackableFloatingItems();
			// Each item slides down by the first item's height plus its own height times its
			// index. With 100 px rows, items 0, 1 and 2 land at 100, 200 and 300, so the list
			// starts one row below the top.
			float height = 0;
			for (int i = 0; i < relativeLayouts.size(); i++) {
				RelativeLayout relativeLayout = relativeLayouts.get(i);

				if (i == 0) {
					height = relativeLayout.getHeight();
				}

				relativeLayout.setVisibility(View.VISIBLE);
				relativeLayout.setClickable(true);
				relativeLayout.animate().translationY((relativeLayout.getHeight() * i) + height).setDuration(300);
			}
		}
		// Locate on Map
		else if (tag.equals(LOCATE_ON_MAP)) {
			OntrackLocator.getInstance().locateCurrentPosition();
		}
		// Side Menu Puller
		else if (tag.equals(SIDE_MENU_PULLER)) {
			sideMenu.toggle(true);
		}
		// Profile
		else if (tag.equals(PROFILE)) {
			// Side-menu rows are highlighted at once. After 250 ms the menu closes, the target
			// screen opens, and the background is reset to the same RGB with zero alpha, which is
			// transparent.
			v.setBackgroundColor(0xFF02A3E6);
			final View clickedView = v;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					sideMenu.toggle(true);
					startActivity(new Intent().setClass(MainActivity.this, ProfileActivity.class));
					clickedView.setBackgroundColor(0x0002A3E6);
				}
			}, 250);
		}
		// Events
		else if (tag.equals(EVENTS)) {
			v.setBackgroundColor(0xFF02A3E6);
			final View clickedView = v;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sideMenu.toggle(true);
					startActivity(new Intent().setClass(MainActivity.this, EventListActivity.class));
					clickedView.setBackgroundColor(0x0002A3E6);
				}
			}, 250);
		}
		// Requests
		else if (tag.equals(REQUESTS)) {
			v.setBackgroundColor(0xFF02A3E6);
			final View clickedView = v;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sideMenu.toggle(true);
					startActivity(new Intent().setClass(MainActivity.this, NoveltiesActivity.class));
					clickedView.setBackgroundColor(0x0002A3E6);
				}
			}, 250);
		} else if (tag.equals(CHAT)) {
			v.setBackgroundColor(0xFF02A3E6);
			final View clickedView = v;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						sideMenu.toggle(true);
						startActivity(new Intent().setClass(MainActivity.this, ChatListActivity.class));
						clickedView.setBackgroundColor(0x0002A3E6);
					}
				}, 250);
		}
		// Route
		else if (tag.equals(ROUTE)) {
			v.setBackgroundColor(0xFF02A3E6);
			final View clickedView = v;
			Handler handler = new Handler();
			handler.postDelayed((new Runnable() {
				@Override
				public void run() {
					sideMenu.toggle(true);
					// With stops on a route that has them, the profile uses the stop whose route
					// ID matches the current route, and the last match wins. A route without stops
					// sets the profile route instead, so only one of the two is ever non-null. A
					// trackable with no stops at all gets an error dialog.
					if (OnTrackAppData.getInstance().getCurrentTrackable().getStopsCount() > 0) {
						if (!OnTrackAppData.getInstance().getCurrentRoute().withoutStops()) {
							Stop currentStop = null;

							for (Stop stop : OnTrackAppData.getInstance().getCurrentTrackable().getStops()) {
								if (stop.getRoute().getID().equals(OnTrackAppData.getInstance().getCurrentRoute().getID())) {
									currentStop = stop;
								}
							}

							OnTrackAppData.getInstance().setCurrentProfileStop(currentStop);
							OnTrackAppData.getInstance().setCurrentProfileRoute(null);
						} else {
							OnTrackAppData.getInstance().setCurrentProfileStop(null);
							OnTrackAppData.getInstance().setCurrentProfileRoute(OnTrackAppData.getInstance().getCurrentRoute());
						}

						Intent intent = new Intent().setClass(MainActivity.this, RouteProfileActivity.class);
						intent.putExtra("TRACKABLE_ID", OnTrackAppData.getInstance().getCurrentTrackable().getID());
						startActivity(intent);
					} else {
						AlertDialog noroute = new AlertDialog.Builder(MainActivity.this).create();
						noroute.setTitle(getString(R.string.dialog_title_error));
						noroute.setMessage(getString(R.string.trackable_no_route));
						noroute.setButton(getString(R.string.confirm_accept), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {}
						});
						noroute.show();
					}
					clickedView.setBackgroundColor(0x0002A3E6);
				}
			}), 250);
		} else if (tag.equals(LOGO)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.provider.example"));
			startActivity(intent);
		} else if (tag.equals(CONFIG)) {
			sideMenu.toggle(true);
			startActivity(new Intent().setClass(this, ConfigActivity.class));
		}
		// Update Points
		else if (tag.equals(UPDATE_POINTS)) {
			// Throttle for manual refreshes. If the last refresh was at time t, a tap at t+9 s
			// gives 9 < 15 and shows a toast, while a tap at t+15 s sends a new request. Integer
			// division makes 14.9 s count as 14, which is still blocked.
			long now = System.currentTimeMillis();

			// Segundos transcurridos desde la última actualización manual
			long seconds = (now - lastUpdatedPoints) / 1000;

			if (lastUpdatedPoints != 0 && seconds < NEXT_UPDATE_IN_SECONDS) {
				if (lastUpdatedPoints != 0) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.time_for_next_update), Toast.LENGTH_LONG).show();
				}
			} else {
				// The timestamp is set before the request, so a failed request still starts the
				// 15-second wait.
				lastUpdatedPoints = now;
				UpdateLastTrackedPointTask updateLastTrackedPointTask = new UpdateLastTrackedPointTask(this);
				// Asks for the last tracked point of the current footprint, sending the device's
				// local time in the given pattern.
				updateLastTrackedPointTask.execute(new String[] {"ApiTracker/GiveLastTrackedPoint", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "ID_FOOTPRINT", OnTrackAppData.getInstance().getCurrentFootprintId(), "DATE", OnTrackDateFunctions.getCurrentDate("yyyy-MM-dd HH:mm:ss")});
			}
		} else if (tag.equals(SHOW_REFUGES)) {
			// The toggle reads ivRefuges visibility rather than showingRefuges. Turning it off
			// also removes any route drawn to a refuge.
			if (ivRefuges.getVisibility() == View.INVISIBLE) {
				ivShowRefuges.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.con_refugios));
				ivRefuges.setVisibility(View.VISIBLE);
				showingRefuges = true;

				OntrackLocator.getInstance().showRefuges();
			} else {
				ivShowRefuges.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sin_refugios));
				ivRefuges.setVisibility(View.INVISIBLE);
				showingRefuges = false;

				OntrackLocator.getInstance().hideRefuges();
				removeRouteToRefuge();
			}
		} else if (tag.equals(REFUGES)) {
			// Find Closest Refuge

			LatLng latLng = OntrackLocator.getInstance().getMyLocation();
			Refuge closestRefuge = OnTrackAppData.getInstance().getClosestRefuge(latLng);

			// Get Directions to Refuge
			OnTrackAppData.getInstance().showDirectionsToRefuge(this, latLng, closestRefuge);
		} else if (tag.equals(SPECIAL_STOP)) {
			String title;
			String message;

			// Picks one of two title and message pairs depending on who created the current
			// route's organization. hide, show and showSpecial use the same test.
			if (OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")) {
				title = getString(R.string.special_title_ecuador);
				message = getString(R.string.special_message_ecuador);
			} else {
				title = getString(R.string.special_title);
				message = getString(R.string.special_message);
			}

			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setTitle(title);
			confirm.setMessage(message);
			confirm.setPositiveButton(R.string.confirm_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			confirm.show();
		}
	}

	/**
	 * Función encargada de actualizar el texto que indica la última actualización de los puntos.
	 *
	 */
	public void updateLastPoints() {
		// Uses the last entry in the current route's footprint list. When that list is empty, it
		// shows the default text and leaves the label unchanged.
		if (!OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).isEmpty()) {
			Footprint lastFootprint = OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).get(OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()).size() - 1);
			String time = lastFootprint.getDate();
			if (time != null) {
				SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
				java.util.Calendar calendar = java.util.Calendar.getInstance();
				try {
					// Reparses the stored date and reformats it to a 12-hour clock, so "09:05:09"
					// becomes "09:05:09 AM". A null date or a parse failure leaves both texts as
					// they were.
					calendar.setTime(new SimpleDateFormat("yyyy-MM-dd KK:mm:ss").parse(time));
					time = sdf.format(calendar.getTime());
					tvLastUpdatedPoints.setText(time);
					tvLastUpdatedPointsText.setText(getString(R.string.last_updated_points));
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		} else {
			tvLastUpdatedPoints.setText(getResources().getString(R.string.last_updated_points_default));
		}
	}

	/**
	 * Actualiza el texto para indicar que no se puede actualizar los puntos porque la ruta todavía no inicia.
	 *
	 */
	public void setLastUpdatedPointsRouteNotStarted() {
		tvLastUpdatedPointsText.setText(getString(R.string.last_updated_points_route_not_started));
	}

	/**
	 * Resetea los segundos de la última actualización de puntos a cero.
	 *
	 */
	public void resetLastUpdatedPointsSeconds() {
		// Lets the next tap on the update button pass the 15-second throttle immediately.
		lastUpdatedPoints = 0;
	}

	@Override
	public void update(Observable observable, Object data) {
		// data must be a Boolean. On false the overlay is shown, the pusher and bottom bar are
		// reset, and an alert appears.
		boolean internetConnection = (Boolean) data;
		if (!internetConnection) {
			noInternetRelativeLayout.setVisibility(View.VISIBLE);
			mainRelativeLayout.addView(noInternetRelativeLayout);
			OnTrackPusher.getInstance().reset();
			OnTrackBottomBar.getInstance().reset();

			AlertDialog.Builder confirm = new AlertDialog.Builder(this);
			confirm.setIcon(android.R.drawable.ic_dialog_alert);
			confirm.setTitle(R.string.no_internet_connection_title);
			confirm.setMessage(R.string.no_internet_connection);
			confirm.setPositiveButton(R.string.confirm_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			confirm.show();
		} else {
			// A true value acts only after a disconnect made the overlay visible. It then restarts
			// the screen with the same intent and ends the current process.
			if (noInternetRelativeLayout.getVisibility() == View.VISIBLE) {
				finish();
				startActivity(getIntent());
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}

	public boolean isTrackableReady() {
		return isTrackableReady;
	}

	public void setTrackableReady(boolean isTrackableReady) {
		this.isTrackableReady = isTrackableReady;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences prefs = getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Yes marks the app as rated, so onCreate never checks again, and opens the store app,
		// falling back to the store web page if no app handles the market URI.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			editor.putString("rated", "true");
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException e) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
			}
		} else {
			// No stores today as the new install date, so the prompt returns after another 30
			// days. The single commit at the end saves either branch.
			String dateStr = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());

			editor.remove("installDate");
			editor.putString("installDate", dateStr);
		}
		editor.commit();
	}

	public void loadBitmapFromView() {

	}

	@TargetApi(17)
	private void blur(Bitmap bkg, View view) {
		// 25 is the largest radius ScriptIntrinsicBlur accepts.
		float radius = 25;

		// The overlay is sized to the target view. Shifting the canvas by the view's left and top
		// puts the part of the map snapshot under the view at the overlay's origin.
		Bitmap overlay = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		canvas.translate(-view.getLeft(), -view.getTop());
		canvas.drawBitmap(bkg, 0, 0, null);

		RenderScript rs = RenderScript.create(this);

		Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

		ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());

		blur.setInput(overlayAlloc);

		blur.setRadius(radius);

		// The blur reads from and writes to the same allocation. The result is copied back into
		// the overlay bitmap before it becomes the view background.
		blur.forEach(overlayAlloc);

		overlayAlloc.copyTo(overlay);

		view.setBackground(new BitmapDrawable(getResources(), overlay));

		rs.destroy();
	}

	public void hide() {
		llUpdatePoints.setVisibility(View.INVISIBLE);
		tvSidemenuPuller.setVisibility(View.INVISIBLE);
		btnLocateOnMap.setVisibility(View.INVISIBLE);

		// The current trackable must have a stop for the current route, because isSpecial is
		// called on the result. The indicator is hidden only for special stops.
		if (OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).isSpecial()) {
			tvSpecial.setVisibility(View.INVISIBLE);
		}

		// The refuge buttons are touched only for the organization matched here. ivRefuges is
		// hidden only while the toggle is on.
		if (OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")) {
			ivShowRefuges.setVisibility(View.INVISIBLE);
			if (showingRefuges) {
				ivRefuges.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void show() {
		llUpdatePoints.setVisibility(View.VISIBLE);
		tvSidemenuPuller.setVisibility(View.VISIBLE);
		btnLocateOnMap.setVisibility(View.VISIBLE);

		// Mirror of hide: it restores exactly the views hide removed, under the same conditions.
		if (OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).isSpecial()) {
			tvSpecial.setVisibility(View.VISIBLE);
		}

		if (OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")) {
			ivShowRefuges.setVisibility(View.VISIBLE);
			if (showingRefuges) {
				ivRefuges.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideRefugeButton() {
		// Both refuge-button methods reset the toggle to its off icon and state. They differ only
		// in whether ivShowRefuges itself is visible.
		ivShowRefuges.setVisibility(View.INVISIBLE);
		ivShowRefuges.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sin_refugios));
		ivRefuges.setVisibility(View.INVISIBLE);
		showingRefuges = false;
	}

	public void showRefugeButton() {
		ivShowRefuges.setVisibility(View.VISIBLE);
		ivShowRefuges.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.sin_refugios));
		ivRefuges.setVisibility(View.INVISIBLE);
		showingRefuges = false;
	}

	public void drawRouteToRefuge() {
		System.out.println("YAY pintado: " + OnTrackAppData.getInstance().getPointsToRefuge().size());
		// A fresh PolylineOptions is created for each drawing and kept in line, so
		// removeRouteToRefuge can remove it later.
		line = new PolylineOptions();
		OntrackLocator.getInstance().drawRouteToRefuge(this, line);
	}

	public void removeRouteToRefuge() {
		// The null check makes repeated calls harmless, for example when refuges are toggled off
		// with no route drawn.
		if (line != null) {
			OntrackLocator.getInstance().removeRouteToRefuge(line);
			line = null;
		}
	}

	public void showSpecial() {
		tvSpecial.setVisibility(View.VISIBLE);

		if (OnTrackAppData.getInstance().getCurrentRoute().getOrganization().getCreatedBy().equals("superadmin@provider.example")) {
			// The " (?)" suffix marks the text as tappable for the explanation dialog opened under
			// SPECIAL_STOP.
			tvSpecial.setText(getString(R.string.special_title_ecuador) + " (?)");
		} else {
			tvSpecial.setText(getString(R.string.special_title) + " (?)");
		}
	}

	public void hideSpecial() {
		tvSpecial.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onMapReady(MapboxMap mapboxMap) {
		// The locator gets the map before the loads below start. This trackable load is the
		// initial one that the first onResume skips.
		OntrackLocator.getInstance().setMapReference(mapboxMap);

		// OBTENER LA LISTA DE MENU DE TRACKABLES ASOCIADOS A LA FAMILIA
		LoadTrackableMenuTask mTask = new LoadTrackableMenuTask(this);
		mTask.execute(new String[] {"ApiServices/GetTrackables", "TOKEN", OnTrackUserData.getInstance().getSessionToken()});

		OnTrackAppData.getInstance().loadRefuges(this);
	}
}
