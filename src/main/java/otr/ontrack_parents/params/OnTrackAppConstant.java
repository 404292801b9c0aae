/*
 * Constants shared across the app: brand and user-type codes, push-message keys, preference keys,
 * the map's starting position and camera values, status codes compared against server STATUS
 * fields, date patterns, font asset paths, hex color strings and layout sizes. Fields declared in
 * an interface are implicitly public, static and final, and any class implementing it, such as
 * OnTrackConstant, can use them by simple name. Status codes are strings, not numbers, because the
 * tasks compare them with equals against strings read from server JSON.
 */
package otr.ontrack_parents.params;

public interface OnTrackAppConstant {
	
	/* App branding */
	public static final String BRAND_ANDROID = "0";
	
	/* Users */
	public static final String USER_TYPE_DRIVER = "0";
	/**
	 * User-type codes are strings; driver is "0" and tracking is "1".
	 */
	public static final String USER_TYPE_TRACKING = "1";
	
	/* GCM */
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Action and extra names for delivering a push message; the values are plain keys and only
	 * need to match wherever they are read.
	 */
	public static final String GCM_DISPLAY_MESSAGE_ACTION = "com.ontrack_parents.gcm.DISPLAY_MESSAGE";
	public static final String GCM_EXTRA_MESSAGE = "message";
	public static final String GCM_EXTRA_NOTIFICATION_ID = "notification_id";
	
	/* Shared Preferences keys */
	public static final String SHARED_PREFERENCES_ID = "OnTrackParents";
	/**
	 * Keys under the SHARED_PREFERENCES_ID store for the login, session token and device id.
	 */
	public static final String SHARED_PREFERENCES_USER_LOGIN_KEY = "USER_LOGIN";
	public static final String SHARED_PREFERENCES_TOKEN_KEY = "TOKEN";
	public static final String SHARED_PREFERENCES_USER_DEVICE_ID_KEY = "USER_DEVICE_ID";
	
	/* WEB */
	public static final String WEB_SITE = "http://www.parents-app.example";
	
	
	/* PUSHER */
	public static final String PUSHER_API_KEY = "YOUR_PUSHER_API_KEY";
	/**
	 * Event names for real-time pushes; each only has to equal the name sent by the server.
	 */
	public static final String PUSHER_PARAM_NEW_REQUEST = "NEW_REQUEST";
	public static final String PUSHER_PARAM_NEW_REPORT = "NEW_REPORT";
	public static final String PUSHER_PARAM_NEW_REPORT_RESPONSE = "NEW_REPORT_RESPONSE";
    public static final String PUSHER_PARAM_NEW_EVENT = "NEW_EVENT";
	public static final String PUSHER_PARAM_NEW_ROUTE_EVENT = "NEW_ROUTE_EVENT";
	public static final String PUSHER_PARAM_NEW_MESSAGE = "NEW_MESSAGE";
	
	/* GMap keys */
	public static final double MAP_INITIAL_LAT = 4.5988888888889;
	/**
	 * Latitude and longitude are in decimal degrees, where negative longitude means west; tilt and
	 * zoom are longs, so they are widened if passed where a float is expected.
	 */
	public static final double MAP_INITIAL_LON = -74.080833333333;
	public static final long MAP_INITIAL_TILT = 80;
	public static final long MAP_INITIAL_TILT_ZOOM = 50;
	public static final long MAP_INITIAL_ZOOM = 15;
	
	/* Status field */
	public static final String STATUS_CORRECT = "1";
	public static final String STATUS_INCORRECT = "0";
	/**
	 * A STATUS of "-2" makes the task classes show a session error, clear the stored app and user
	 * data and reopen the login screen.
	 */
	public static final String STATUS_VALUE_INVALID_SESSION_TOKEN = "-2";
	
	/**
	 * This has the same value as STATUS_CORRECT, so a comparison against either one matches the
	 * same replies.
	 */
	public static final String STATUS_LOGOUT_CORRECT = "1";
	
	/* Date */
	public static final String DATE_DEFAULT_PARAMETER = "yyyy-MM-dd HH:mm:ss";
    /**
     * Date-only pattern; the pattern above also carries a 24-hour time.
     */
    public static final String DATE_DEFAULT_PARAMETER_2 = "yyyy-MM-dd";
	/**
	 * MMMM gives the full month name in the formatter's locale, dd a two-digit day, 'de' the
	 * literal word de, and yyyy a four-digit year.
	 */
	public static final String DATE_ONTRACK_PARAMETER = "MMMM dd 'de' yyyy";
	
	/* Lato font */
	public static final String LATO_FONT = "fonts/Lato-Regular.ttf";
	public static final String LATO_FONT_BOND = "fonts/Lato-Bold.ttf";
	
	/* Application color */
	public static final String ACTIONBAR_COLOR = "#4CB1E7";
	/**
	 * Colors are "#RRGGBB" strings, suited to a parser of that form.
	 */
	public static final String MAIN_ACTIONBAR_COLOR = "#FFFFFF";
	public static final String ROUTE_COLOR = "#43B0D1";
	public static final String ROUTE_FOOTPRINT_COLOR = "#FFC164";
	
	public static final String SCROLL_VIEW_EVENT_DETAIL_COLOR = "#2D2A2B";
	
	/* login Page (Button) */
	public static final String LOGIN_BUTTON_COLOR = "#00ACE6";
	public static final String LOGIN_BUTTON_FONT_COLOR = "#FFFFFF";
	
	/* login confi. Page */
	public static final String LOGIN_FONT_COLOR = "#666666";
	
	/* Config account */
	public static final String CONFIG_BUTTON_COLOR = "#FF0000";
	public static final String CONFIG_BUTTON_FONT_COLOR = "#FFFFFF";
	
	/* Change password Page */
	public static final String CHANGE_PASSWORD_BUTTON_COLOR = "#00FF40";
	public static final String CHANGE_PASSWORD_BUTTON_FONT_COLOR = "#FFFFFF";
	
	/* Plus responses */
	public static final String STATUS_LOGIN_CORRECT = "1";
	/**
	 * The password-change codes match the general ones, "1" for success and "0" for failure;
	 * ChangeProfilePictureTask also compares against the "0" code.
	 */
	public static final String STATUS_CHANGE_PASSWORD_CORRECT = "1";
	public static final String STATUS_CHANGE_PASSWORD_INCORRECT = "0";
	
	/* Map marker */
	public static final int CIRCLE_IMAGE_SELECTED_TRACKABLE_WIDTH = 130;
	/**
	 * The selected-trackable image is square, 130 by 130; its margins offset it inside the marker.
	 */
	public static final int CIRCLE_IMAGE_SELECTED_TRACKABLE_HEIGHT = 130;
	public static final int CIRCLE_IMAGE_SELECTED_TRACKABLE_TOP_MARGIN = 19;
	public static final int CIRCLE_IMAGE_SELECTED_TRACKABLE_LEFT_MARGIN = 54;
	
	/**
	 * The profile-edit photo uses the same left margin as the marker image above but a larger top
	 * margin.
	 */
	public static final int PROFILE_EDIT_PHOTO_TOP_MARGIN = 180;
	public static final int PROFILE_EDIT_PHOTO_LEFT_MARGIN = 54;
	
	/* Float menu location */
	public static final int FLOAT_MENU_TOP_MARGIN = 15;
	public static final int FLOAT_MENU_LEFT_MARGIN = 50;
}
