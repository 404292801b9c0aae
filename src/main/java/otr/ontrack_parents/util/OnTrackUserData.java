/*
 * Holds the logged-in user's profile, session token, device id and lists of trackables, chatcards
 * and user devices in one shared instance created on demand. The email, address and phone getters
 * turn null or the text "null" into an empty string, and the image URL falls back to a default.
 * OnTrackPusher reads the email and session token from here, so they need to be set before the
 * pusher instance is created.
 */
package otr.ontrack_parents.util;

import java.util.ArrayList;

import otr.ontrack_parents.entities.Chatcard;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.entities.UserDevice;

public class OnTrackUserData{

    private static OnTrackUserData instance = null;
    private boolean isLoggedIn;
    private String name;
    private String lastName;
    private String urlImage;
    private String sessionToken;
    private String deviceId;
    private String address;
    private String email;
    private String phone;
    private String cellphone;

    /**
     * Returned by getImageURL when the stored URL carries no usable image; null until
     * setUrlDefaultImage is called.
     */
    private String urlDefaultImage;

    private ArrayList<Trackable> trackables;
    private ArrayList<Chatcard> chatcards;
    private ArrayList<UserDevice> userdevices;
    private boolean hasMary;
    private boolean hasSantaMaria;



    /**
     * Creates the shared instance on first use; clear and clearData only empty its lists and never
     * replace it.
     */
    public static OnTrackUserData getInstance(){
        if(instance == null){
            instance = new OnTrackUserData();
        }

        return instance;
    }

    /**
     * Strings start empty rather than null, except urlDefaultImage, which stays null until it is
     * set.
     */
    public OnTrackUserData(){
        trackables = new ArrayList<>();
        chatcards = new ArrayList<>();
        userdevices = new ArrayList<>();
        isLoggedIn = false;
        name = "";
        lastName = "";
        sessionToken = "";
        deviceId = "";

        email = "";
        address = "";
        phone = "";
        cellphone = "";
        urlImage = "";
    }

    /**
     * Empties the three lists but keeps login state, profile fields and the token, the same as
     * clearData.
     */
    public void clear(){
        trackables.clear();
        chatcards.clear();
        userdevices.clear();
    }

    /**
     * Returns the stored list itself, so changes made by callers change the user's devices.
     */
    public ArrayList<UserDevice> getUserDevices(){
        return userdevices;
    }

    public void clearUserDevices(){
        userdevices.clear();
    }

    public void addUserDevice(UserDevice dev){
        userdevices.add(dev);
    }

    public void setIsLoggedIn(boolean logged){
        isLoggedIn = logged;
    }

    public boolean getIsLoggedIn(){
        return isLoggedIn;
    }

    public void setName(String username){
        name = username;
    }

    public String getName(){
        return name;
    }

    public void setLastName(String userlastname){
        lastName = userlastname;
    }

    public String getLastName(){
        return lastName;
    }

    public void setSessionToken(String token){
        sessionToken = token;
    }

    public String getSessionToken(){
        return sessionToken;
    }

    public void setDeviceId(String id) {
        deviceId = id;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public void addTrackable(Trackable element){
        trackables.add(element);
    }

    public ArrayList<Trackable> getTrackables(){
        return trackables;
    }

    public void clearChatcards(){
        chatcards.clear();
    }

    public void addChatcard(Chatcard element){
        chatcards.add(element);
    }

    public ArrayList<Chatcard> getChatcards(){
        return chatcards;
    }

    /**
     * Linear search that returns the position of the first chatcard with that id, or -1 when none
     * match.
     */
    public int getChatcardIndexById(String chatCardid){
        int index = -1;
        for(int i = 0; i < chatcards.size(); i++){
            Chatcard chatcard = chatcards.get(i);

            if(chatcard.getID().equals(chatCardid)){
                index = i;
                break;
            }
        }
        return index;
    }

    public void setEmail(String em){
        email = em;
    }

    public String getEmail(){
        // Both null and the literal text "null" count as no email and give an empty string.
        return email != null && !email.equals("null") ? email:"";
    }

    public void setAddress(String add){
        address = add;
    }

    public String getAddress(){
        return address != null && !address.equals("null") ? address:"";
    }

    public  void setPhone(String pho){
        phone = pho;
    }

    public String getPhone(){
        return phone != null && !phone.equals("null") ? phone:"";
    }

    public void setCellPhone(String cell){
        cellphone = cell;
    }

    public String getCellPhone(){
        return cellphone != null && !cellphone.equals("null") ? cellphone:"";
    }

    public void setImageURL(String url){
        urlImage = url;
    }

    public String getImageURL(){
        // Falls back to urlDefaultImage when the stored URL ends in "null" or equals the bare
        // prefix that image paths are appended to, that is, when no image path was added.
        return urlImage.endsWith("null") ? urlDefaultImage:urlImage.equals("http://dashboard.example/production") ? urlDefaultImage : urlImage;
    }

    /**
     * Returns the first trackable whose id equals ID, or null when none match.
     */
    public Trackable getTrackableByID(String ID){
        for(Trackable trackable : trackables) {
            if (trackable.getID().equals(ID)) {
                return trackable;
            }
        }

        return null;
    }

    public String getUrlDefaultImage() {
        return urlDefaultImage;
    }

    public void setUrlDefaultImage(String urlDefaultImage) {
        this.urlDefaultImage = urlDefaultImage;
    }

    public boolean hasMary() {
        return hasMary;
    }

    public void setHasMary(boolean hasMary) {
        this.hasMary = hasMary;
    }

    public boolean hasSantaMaria() {
        return hasSantaMaria;
    }

    public void setHasSantaMaria(boolean hasSantaMaria) {
        this.hasSantaMaria = hasSantaMaria;
    }

    /**
     * Empties the same three lists as clear and leaves profile fields and login state untouched.
     */
    public void clearData(){
        trackables.clear();
        chatcards.clear();
        userdevices.clear();
    }
}
