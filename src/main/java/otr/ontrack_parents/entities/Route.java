/*
 * Holds a route's stops, schedules, tracked stops and a recorded path of map steps, and derives
 * distances from them. addStep appends a coordinate and adds the rounded-up meter distance from
 * the previous step to a running total, which getRouteDistance reports in kilometers; clearSteps
 * resets the list and the total together. getRouteDistanceFromParkingToTrackableStop sums the
 * segments between stops in list order instead. Both distance methods write into the same two
 * Location fields, so concurrent calls would overwrite each other's coordinates.
 */
package otr.ontrack_parents.entities;

import android.location.Location;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Route extends BasicData{

    private String TYPE, FK_ORGANIZATION, ZONE;

    private Organization organization;
    private ArrayList<RouteSchedule> routeschedules = new ArrayList<RouteSchedule>();
    private ArrayList<Stop> stops = new ArrayList<Stop>();
    private ArrayList<LatLng> steps = new ArrayList<LatLng>();
    /**
     * Not initialized here, so getTrackedStopByStopId throws a NullPointerException unless
     * setTrackedStops has supplied a list.
     */
    private ArrayList<TrackedStop> trackedStops;

    private double distance = 0;
    private Location locationStart = new Location("");
    private Location locationEnd = new Location("");

    private double distanceFromParkingToTrackableStop, distanceFromTrackableStopToSchool;
    private String idForScreen = "";
    /**
     * Defaults to the moment the object was built; setStartedDate keeps the existing value when
     * parsing fails.
     */
    private Date startedDate = Calendar.getInstance().getTime();

    private String ESTIMATED_DISTANCE = "0";
    private String ESTIMATED_DISTANCE_TO_TRACKABLE_STOP = "0";

    private ArrayList<Footprint> footprints = new ArrayList<Footprint>();
    private ArrayList<EventUser> userEvents = new ArrayList<EventUser>();

    private boolean withoutStops;

    /**
     * Returns the first stop whose ID matches, or a freshly built Stop with default fields when
     * none does, so a miss never yields null.
     */
    public Stop getStopById(String id){
        Stop stp = new Stop();

        for(Stop s : getStops()){
            if(s.getId().equals(id)){
                stp = s;
                break;
            }
        }

        return stp;
    }

    /**
     * Unlike getStopById, returns null when no tracked stop matches; with duplicate stop IDs the
     * first one wins.
     */
    public TrackedStop getTrackedStopByStopId(String id){
        TrackedStop tsp = null;

        for(TrackedStop t : trackedStops){
            if(t.getStopId().equals(id)){
                tsp = t;
                break;
            }
        }

        return tsp;
    }

    /**
     * The pattern has colons between the date parts as well as the time parts; a string in any
     * other layout only prints the stack trace.
     */
    public void setStartedDate(String startedDate){
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(startedDate));
            this.startedDate = c.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getIDForScreen(){
        // Keeps the part of the ID before the first hyphen; an ID with no hyphen comes back whole.
        return this.getID().split("-")[0];
    }

    public Date getStartedDate(){
        return this.startedDate;
    }

    public void setEstimatedDistanceToTrackableStop(String e){
        this.ESTIMATED_DISTANCE_TO_TRACKABLE_STOP = e;
    }

    public String getEstimatedDistanceToTrackableStop(){
        return this.ESTIMATED_DISTANCE_TO_TRACKABLE_STOP;
    }

    public void setEstimatedDistance(String e){
        this.ESTIMATED_DISTANCE = e;
    }

    public String getEstimatedDistance(){
        return this.ESTIMATED_DISTANCE;
    }

    public double getRouteDistance(){
        // The total is kept in meters, so 2500 becomes 2.5 kilometers.
        return distance/1000;
    }

    /**
     * Kilometers from the first stop to the stop at position pos (1 for the first), summing the
     * straight segments between consecutive stops, each rounded up to a whole meter.
     */
    public double getRouteDistanceFromParkingToTrackableStop(int pos){
        distanceFromParkingToTrackableStop = 0;
        int i = 1;
        for(Stop s : getStops()){
            // i is the 1-based position of s, and stops.get(i-2) is the stop before it, so
            // segments ending at positions 2 through pos are summed: pos 3 gives stop 1 to 2 plus
            // stop 2 to 3, pos 1 or less gives 0, and a pos past the end sums the whole list.
            if(i <= pos && i > 1){
                locationStart.setLatitude(stops.get(i-2).getLocation().getLatitude());
                locationStart.setLongitude(stops.get(i-2).getLocation().getLongitude());

                locationEnd.setLatitude(s.getLocation().getLatitude());
                locationEnd.setLongitude(s.getLocation().getLongitude());

                distanceFromParkingToTrackableStop+= Math.ceil(locationStart.distanceTo(locationEnd));
            }

            i++;
        }

        distanceFromParkingToTrackableStop = distanceFromParkingToTrackableStop/1000;

        return distanceFromParkingToTrackableStop;
    }

    public void addStep(String lat, String log){
        steps.add(new LatLng(Double.parseDouble(lat), Double.parseDouble(log)));

        if(steps.size() > 1){
            // Accumulates the distance in meters between the last two steps
            locationStart.setLatitude(steps.get(steps.size()-1).getLatitude());
            locationStart.setLongitude(steps.get(steps.size()-1).getLongitude());

            locationEnd.setLatitude(steps.get(steps.size()-2).getLatitude());
            locationEnd.setLongitude(steps.get(steps.size()-2).getLongitude());

            // Steps must arrive in path order, since each adds only its segment from the previous
            // one; segments of 10.3 m and 4.1 m add 11 + 5 = 16 m.
            distance+= Math.ceil(locationStart.distanceTo(locationEnd));
        }
    }

    public void clearSteps(){
        // The total is cleared together with the list so it always matches the steps held.
        steps.clear();
        distance = 0;
    }

    /**
     * Returns the live list; adding to it directly skips the distance accumulation done in
     * addStep.
     */
    public ArrayList<LatLng> getSteps(){
        return steps;
    }

    public void addStop(Stop stp){
        stops.add(stp);
    }

    public ArrayList<Stop> getStops(){
        return stops;
    }

    public void clearStops(){
        stops.clear();
    }

    public RouteSchedule getFirstRouteSchedule(){
        // Throws IndexOutOfBoundsException when no schedule has been added.
        return routeschedules.get(0);
    }

    public void addRouteSchedule(RouteSchedule rs){
        routeschedules.add(rs);
    }

    public void setOrganization(Organization org){
        this.organization = org;
    }

    public Organization getOrganization(){
        return this.organization;
    }

    public void setType(String type){
        this.TYPE = type;
    }

    public String getType(){
        return this.TYPE;
    }

    public ArrayList<TrackedStop> getTrackedStops(){
        return trackedStops;
    }

    public void setTrackedStops(ArrayList<TrackedStop> trackedStops){
        this.trackedStops = trackedStops;
    }

    public ArrayList<RouteSchedule> getRouteSchedules(){
        return routeschedules;
    }

    public ArrayList<Footprint> getFootprints(){
        return footprints;
    }

    public ArrayList<EventUser> getUserEvents(){
        return userEvents;
    }

    public boolean withoutStops(){
        return withoutStops;
    }

    public void setWithoutStops(boolean withoutStops){
        this.withoutStops = withoutStops;
    }
}
