/*
 * Holds an organization's profile as strings, with an optional map location, a list of Dependency
 * entries and parent permission strings. Most string fields start empty. The phone and email
 * setters turn null or the text "null" into an empty string, so those getters give "" instead of
 * null. The image getter falls back to a default URL for placeholder values, and dependencies can
 * be looked up by name.
 */
package otr.ontrack_parents.entities;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;

public class Organization {

    private String ADDRESS, DESCRIPTION, EMAIL, IMAGE, ID, TITLE, MOBILE_PHONE, LOCAL_PHONE, LATITUDE, LONGITUDE, CREATED_BY;

    private String IMAGE_DEFAULT;

    private LatLng location;
    private boolean hasLocation;

    private ArrayList<Dependency> dependencies;

    private ArrayList<String> parentPermissions;

    /**
     * IMAGE_DEFAULT, dependencies and parentPermissions are not set here and stay null until their
     * setters run.
     */
    public Organization(){
        this.ADDRESS = "";
        this.DESCRIPTION = "";
        this.EMAIL = "";
        this.ID =  "";
        this.IMAGE = "";
        this.LATITUDE = "";
        this.LOCAL_PHONE = "";
        this.LONGITUDE = "";
        this.MOBILE_PHONE = "";
        this.TITLE = "";
        this.CREATED_BY = "";
    }

    /**
     * Only the parsed LatLng is stored; the LATITUDE and LONGITUDE strings keep the empty values
     * from the constructor. A failed parse clears hasLocation and keeps any earlier location.
     */
    public void setLocation(String latitude, String longitude){
        try {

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

    public void setAddress(String address){
        this.ADDRESS = address;
    }

    public String getAddress(){
        return this.ADDRESS;
    }

    public void setDescription(String desc){
        this.DESCRIPTION = desc;
    }

    public String getDescription(){
        return this.DESCRIPTION;
    }

    public void setEmail(String email){
        this.EMAIL = email;
        // Both null and the literal text "null" become ""; any other text, including blanks, is
        // kept as given.
        if(EMAIL == null || EMAIL.equals("null")){
            EMAIL = "";
        }
    }

    public String getEmail(){
        return this.EMAIL;
    }

    public void setImageURL(String imageurl){
        this.IMAGE = imageurl;
    }

    public String getImageURL(){
        // A URL ending in "null", or equal to the bare portal address, gives the default; any
        // other value is returned as stored.
        if(this.IMAGE.endsWith("null")){
            return this.IMAGE_DEFAULT;
        }else if(this.IMAGE.equals("http://portal.busfleet.example/production")){
            return this.IMAGE_DEFAULT;
        }else{
            return this.IMAGE;
        }
    }

    public void setID(String id){
        this.ID = id;
    }

    public String getID(){
        return this.ID;
    }

    public void setTitle(String title){
        this.TITLE = title;
    }

    public String getTitle(){
        return this.TITLE;
    }

    public void setMobilePhone(String phone){
        this.MOBILE_PHONE = phone;
        if(MOBILE_PHONE == null || MOBILE_PHONE.equals("null")){
            MOBILE_PHONE = "";
        }
    }

    public String getMobilePhone(){
        return this.MOBILE_PHONE;
    }

    public void setLocalPhone(String phone){
        this.LOCAL_PHONE = phone;
        if(LOCAL_PHONE == null || LOCAL_PHONE.equals("null")){
            LOCAL_PHONE = "";
        }
    }

    public String getLocalPhone(){
        return this.LOCAL_PHONE;
    }

    public ArrayList<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(ArrayList<Dependency> dependencies) {
        this.dependencies = dependencies;
    }

    /**
     * Linear scan with case-sensitive equals. The first matching name wins when names repeat, and
     * null means no match. setDependencies must have run first.
     */
    public String getDependencyIDByName(String name){

        for(Dependency dependency: this.dependencies){
            if(dependency.getName().equals(name)){
                return dependency.getId();
            }
        }

        return null;
    }

    public String getImageDefault() {
        return IMAGE_DEFAULT;
    }

    public void setImageDefault(String imageDefault) {
        this.IMAGE_DEFAULT = imageDefault;
    }

    public String getCreatedBy() {
        return CREATED_BY;
    }

    public void setCreatedBy(String createdBy) {
        this.CREATED_BY = createdBy;
    }


    public ArrayList<String> getParentPermissions() {
        return parentPermissions;
    }

    public void setParentPermissions(ArrayList<String> parentPermissions) {
        this.parentPermissions = parentPermissions;
    }
}
