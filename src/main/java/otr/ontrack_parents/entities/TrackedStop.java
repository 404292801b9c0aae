/*
 * Holds one tracked stop record: its own id, the stop and footprint ids it refers to, the real and
 * estimated times, the estimated distance, an integer state and its list of steps. It has only
 * plain accessors and does no validation, and every field stays as passed to the constructor until
 * a setter replaces it.
 */
package otr.ontrack_parents.entities;

import java.util.ArrayList;
import java.util.Date;

public class TrackedStop {

    /**
     * Key names that pair one-to-one with the fields below; no code in this class reads them.
     */
    public static final String ID_KEY = "ID";
    public static final String FK_STOP_KEY = "FK_STOP";
    public static final String FK_FOOTPRINT_KEY = "FK_FOOTPRINT";
    public static final String REAL_TIME_KEY = "REAL_TIME";
    public static final String ESTIMATED_TIME_KEY = "ESTIMATED_TIME";
    public static final String ESTIMATED_DISTANCE_KEY = "ESTIMATED_DISTANCE";
    public static final String STATE_KEY = "STATE";

    private String id;
    private String stopId;
    private String footprintId;
    private Date realTime;
    private Date estimatedTime;
    private double estimatedDistance;
    private int state;

    private ArrayList<TrackedStopStep> trackedStopSteps;

    /**
     * Stores the steps list reference as given, and getTrackedStopSteps returns that same list, so
     * changes made through either reference are visible to both.
     */
    public TrackedStop(String id, String stopId, String footprintId, Date realTime, Date estimatedTime, double estimatedDistance, int state, ArrayList<TrackedStopStep> trackedStopSteps) {
        this.id = id;
        this.stopId = stopId;
        this.footprintId = footprintId;
        this.realTime = realTime;
        this.estimatedTime = estimatedTime;
        this.estimatedDistance = estimatedDistance;
        this.state = state;
        this.trackedStopSteps = trackedStopSteps;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStopId() {
        return stopId;
    }

    public void setStopId(String stopId) {
        this.stopId = stopId;
    }

    public String getFootprintId() {
        return footprintId;
    }

    public void setFootprintId(String footprintId) {
        this.footprintId = footprintId;
    }

    public Date getRealTime() {
        return realTime;
    }

    public void setRealTime(Date realTime) {
        this.realTime = realTime;
    }

    public Date getEstimatedTime() {
        return estimatedTime;
    }

    public void setEstimatedTime(Date estimatedTime) {
        this.estimatedTime = estimatedTime;
    }

    public double getEstimatedDistance() {
        return estimatedDistance;
    }

    public void setEstimatedDistance(double estimatedDistance) {
        this.estimatedDistance = estimatedDistance;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public ArrayList<TrackedStopStep> getTrackedStopSteps() {
        return trackedStopSteps;
    }

    public void setTrackedStopSteps(ArrayList<TrackedStopStep> trackedStopSteps) {
        this.trackedStopSteps = trackedStopSteps;
    }
}
