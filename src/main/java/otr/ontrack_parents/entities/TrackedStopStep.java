package otr.ontrack_parents.entities;

/**
 * One path point of a tracked stop, from an entry of TRACKED_STOP_STEPS. The *_KEY constants give
 * the field name for each value.
 */
public class TrackedStopStep {

    public static final String ID_KEY = "ID";
    public static final String LATITUDE_KEY = "LATITUDE";
    public static final String LONGITUDE_KEY = "LONGITUDE";
    public static final String POSITION_KEY = "POSITION";
    public static final String FK_TRACKED_STOP_KEY = "FK_TRACKED_STOP";

    private String id;
    private double latitude;
    private double longitude;
    private int position;
    private String trackedStopId;

    public TrackedStopStep(String id, double latitude, double longitude, int position, String trackedStopId) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.position = position;
        this.trackedStopId = trackedStopId;
    }
}
