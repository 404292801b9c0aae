/*
 * Holds one stop's identity, position, time and distance estimates and coordinates, mostly as
 * strings, with a back-reference to its Route. Coordinates arrive as strings and setLocation
 * parses them once into a LatLng, recording in hasLocation whether that worked.
 */
package otr.ontrack_parents.entities;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Stop {

    /**
     * These start as empty strings, so their getters return "" rather than null before being set.
     */
    private String FK_ROUTE = "", ID = "", LATITUDE = "", LONGITUDE = "", NAME = "", POSITION = "", ALTITUDE = "";
    private String TRACKED_STOP_ID = "";

    private Route ROUTE;

    private String ADDRESS = "";
    /**
     * The two estimates default to "0", while REAL_ESTIMATED_TIME stays null until
     * setRealEstimatedTime is called.
     */
    private String ESTIMATED_TIME = "0", ESTIMATED_DISTANCE = "0", REAL_ESTIMATED_TIME;
    private String averageTime = "";
    private double timeDeviation = 0.0;
    private String estimatedTimeDate;
    private LatLng location;

    private boolean hasLocation, SPECIAL;

    /**
     * On a parse failure, including null input, hasLocation becomes false but location keeps
     * whatever it held before, null if never set, so callers should check getHasLocation before
     * using getLocation.
     */
    public void setLocation(String latitude, String longitude){

        try{
            location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            hasLocation = true;
        }
        catch(Exception e){
            hasLocation = false;
        }

    }

    public LatLng getLocation(){
        return this.location;
    }

    public boolean getHasLocation(){
        return this.hasLocation;
    }

    public void setTrackedStopId(String id){
        this.TRACKED_STOP_ID = id;
    }

    public String getTrackedStopId(){
        return this.TRACKED_STOP_ID;
    }

    public void setAddress(String add){
        this.ADDRESS = add;
    }

    public String getAddress(){
        return this.ADDRESS;
    }

    public void setPosition(String pos){
        this.POSITION = pos;
    }

    public String getPosition(){
        return this.POSITION;
    }

    public void setEstimatedDistance(String estimated){
        this.ESTIMATED_DISTANCE = estimated;
    }

    public String getEstimatedDistance(){
        return this.ESTIMATED_DISTANCE;
    }

    public void setEstimatedTime(String estimated){
        this.ESTIMATED_TIME = estimated;
    }

    public String getEstimatedTime(){
        return this.ESTIMATED_TIME;
    }

    public void setRealEstimatedTime(String real){
        this.REAL_ESTIMATED_TIME = real;
    }

    public String getRealEstimatedTime(){
        return this.REAL_ESTIMATED_TIME;
    }

    /**
     * Route.addStop does not set this back-reference, so it has to be assigned separately.
     */
    public void setRoute(Route rt){
        this.ROUTE = rt;
    }

    public Route getRoute(){
        return this.ROUTE;
    }

    public void setFKRoute(String fk_route){
        this.FK_ROUTE = fk_route;
    }

    public String getFKRoute(){
        return this.FK_ROUTE;
    }

    public void setId(String id){
        this.ID = id;
    }

    public String getId(){
        return this.ID;
    }

    public String getAverageTime() {
        return averageTime;
    }

    public void setAverageTime(String averageTime) {
        this.averageTime = averageTime;
    }

    public double getTimeDeviation() {
        return timeDeviation;
    }

    public void setTimeDeviation(double timeDeviation) {
        this.timeDeviation = timeDeviation;
    }

    public String getEstimatedTimeDate() {
        return estimatedTimeDate;
    }

    public void setEstimatedTimeDate(String estimatedTimeDate) {
        this.estimatedTimeDate = estimatedTimeDate;
    }

    public boolean isSpecial() {
        return SPECIAL;
    }

    public void setSpecial(boolean special) {
        this.SPECIAL = special;
    }
}
