package otr.ontrack_parents.params;

public interface OnTrackNumericConstant {
	
	/* Default Timeout to splash screen */
	public static final long SPLASHSCREEN_TIMEOUT = 500;
	
	/* NewEvent Timeout */
	public static final long NEW_EVENT_ACTIVITY_TIMEOUT = 3000;
	
	/* Height and witdh size of profile picture */
	public static final int PROFILE_PHOTO_HEIGHT = 300;
	public static final int PROFILE_PHOTO_WIDTH = 400;
	
}
