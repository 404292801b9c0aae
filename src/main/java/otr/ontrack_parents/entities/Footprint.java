/*
 * Holds one tracked position sample as strings, plus a parsed LatLng when the coordinates are
 * numeric. setLocation keeps the raw latitude and longitude either way and records in hasLocation
 * whether parsing worked. A new-or-old flag, true from construction, can be switched with
 * oldFootprint and newFootprint.
 */
package otr.ontrack_parents.entities;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Footprint {

    private String FK_FOOTPRINT, TIME_FLAG, TIME_DELAYED,
            DISTANCE_COVERED, BEARING, DATE, LONGITUDE, LATITUDE;

    private String ACCURACY;
    private String ALTITUDE;
    private String SPEED;

    private boolean hasLocation;
    private boolean newFootprint;
    private LatLng location;
    private String DISTANCE_FLAG;

    /**
     * TIME_FLAG starts as "0" so it is never null before setTimeFlag; the other strings stay null
     * until set.
     */
    public Footprint(){
        this.newFootprint = true;
        this.TIME_FLAG = "0";
    }

    public void setFKFootprint(String footprint){
        this.FK_FOOTPRINT = footprint;
    }

    public String getFKFootprint(){
        return this.FK_FOOTPRINT;
    }

    public void setTimeFlag(String time){
        this.TIME_FLAG = time;
    }

    public String getTimeFlag(){
        return this.TIME_FLAG;
    }

    public void setTimeDelayed(String time){
        this.TIME_DELAYED = time;
    }

    public String getTimeDelayed(){
        return this.TIME_DELAYED;
    }

    public void setDistanceCovered(String distance){
        this.DISTANCE_COVERED = distance;
    }

    public String getDistanceCovered(){
        return this.DISTANCE_COVERED;
    }

    public void setBearing(String bearing){
        this.BEARING = bearing;
    }

    public String getBearing(){
        return this.BEARING;
    }

    public void setDate(String date){
        this.DATE = date;
    }

    public String getDate(){
        return this.DATE;
    }

    public void setLongitude(String longitude){
        this.LONGITUDE = longitude;
    }

    public String getLongitude(){
        return this.LONGITUDE;
    }

    public void setLatitude(String latitude){
        this.LATITUDE = latitude;
    }

    public String getLatitude(){
        return this.LATITUDE;
    }

    /**
     * For "1.5" and "2.5" this builds LatLng(1.5, 2.5) and sets hasLocation. Text like "abc", or
     * null, makes parseDouble throw, which clears hasLocation but leaves any earlier location in
     * place, so check getHasLocation before getLocation.
     */
    public void setLocation(String latitude, String longitude){
        try {
            // The raw strings are stored before parsing, so they are kept even when the parse
            // fails.
            this.setLatitude(latitude);
            this.setLongitude(longitude);
            this.location = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            this.hasLocation = true;

        }catch(Exception e){
            this.hasLocation = false;
        }
    }

    public LatLng getLocation(){
        return this.location;
    }

    public boolean getHasLocation(){
        return this.hasLocation;
    }

    public boolean isNewFootprint() {
        return newFootprint;
    }

    public void oldFootprint() {
        this.newFootprint = false;
    }

    public void newFootprint(){ this.newFootprint = true; }

    public String getDistanceFlag() {
        return DISTANCE_FLAG;
    }

    public void setDistanceFlag(String distanceFlag) {
        this.DISTANCE_FLAG = distanceFlag;
    }

}
