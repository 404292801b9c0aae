/*
 * Fetches the signed-in parent's profile and trackables from the web service on a background
 * thread and loads them into the OnTrackUserData and OnTrackAppData singletons. It then builds one
 * floating menu item per trackable inside the MainActivity layout. The constructor creates a
 * progress dialog and onPreExecute shows it. doInBackground parses the response, storing status
 * and error in fields and returning an error message or an empty string. On the UI thread,
 * onPostExecute uses those to send the user back to login, show the message, or build the menu.
 * Building the menu also downloads images and starts GetActiveRoutesTask with the same dialog
 * still open. Every cast of cont requires the Activity passed in to be a MainActivity.
 */
package otr.ontrack_parents.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Organization;
import otr.ontrack_parents.entities.Route;
import otr.ontrack_parents.entities.RouteSchedule;
import otr.ontrack_parents.entities.Schedule;
import otr.ontrack_parents.entities.Stop;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.entities.User;
import otr.ontrack_parents.entities.Vehicle;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.WebRequestManager;

/**
 * Asynchronous Task used to load the parent data and the trackables menu
 */
public class LoadTrackableMenuTask extends AsyncTask<String, Integer, String> {

	/**
	 * The Activity given to the constructor, kept as a Context. It is cast to MainActivity for
	 * views, fields and runOnUiThread, so any other Activity fails with a ClassCastException.
	 */
	private Context cont;
    private ProgressDialog progressDialog;
    /**
     * Set in onPostExecute from MainActivity's sidebar photo view, then filled with the parent's
     * image downloaded from the URL stored during doInBackground.
     */
    public CircleImageView ciPhotoSidebar;
    /**
     * Static, so every instance shares it. In the menu loop it holds the image URL of the
     * trackable being inflated and is read by downloadImage in the same pass. The click listeners
     * never read it.
     */
    private static String imageUri;
    /**
     * Looked up in onPostExecute only to apply the Lato typeface to MainActivity's trackable name
     * label.
     */
    private TextView txtTrackableName;
    /**
     * MainActivity's image for the current trackable. Its X and Y place each new floating item,
     * its Y is where hidden items slide back to, and the dialogs make it visible again when closed
     * without a choice.
     */
    private CircleImageView ciSelectedTrackable;
    /**
     * Shared by the click listeners of all floating items, so it holds whichever trackable was
     * tapped last. The route dialog's callback reads it when an option is chosen.
     */
    private Trackable selectedTrackable;
    
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes these writes visible on
	 * the UI thread. status stays empty when the request or parse fails before STATUS is read.
	 */
	String status="", error = "";
	
    /**
     * Builds the ProgressDialog at creation. onPreExecute shows it, and it is handed on to
     * GetActiveRoutesTask at the end of onPostExecute, or dismissed there.
     */
    public LoadTrackableMenuTask(Activity activ)
    {
        // Kept as a Context but used as a MainActivity throughout, so the caller must pass
        // MainActivity.
        cont = activ;
        // MyTheme styles the dialog window. The spinner layout is applied later in onPreExecute,
        // not here.
        progressDialog = new ProgressDialog(activ,  R.style.MyTheme);
    }
    
    
    @Override
    protected void onPreExecute() 
    {
    	// The dialog is shown before setContentView because ProgressDialog installs its own layout
    	// on first show. Setting the content afterwards replaces that layout with
    	// dialog_task_progress.
    	progressDialog.show();
    	progressDialog.setContentView(R.layout.dialog_task_progress);
    	// Not cancelable, so the user cannot back out while the request runs. Only onPostExecute,
    	// or GetActiveRoutesTask after the hand-over, closes it.
    	progressDialog.setCancelable(false);
    }  
    
    @Override
	protected String doInBackground(String... params) {

        // An empty string means success or a non-"1" status. onPostExecute checks isEmpty on it,
        // so any error path must put a non-empty message here.
        String strResult = "";

        // Any missing key or wrong-typed value anywhere below throws JSONException and stops the
        // parse at that point. Trackables appended to OnTrackUserData and routes added to
        // OnTrackAppData before the failure stay there. The trackable being parsed is lost because
        // it is appended only after all of its sections finish.
        try {
            // The params go unchanged to WebRequestManager.executeTaskGet, and the whole body must
            // be one JSON object. A body that is not JSON ends in the JSONException branch with
            // the json_error message.
            JSONObject jsonResp = new JSONObject(WebRequestManager.executeTaskGet(params));
            
            // STATUS is stored before ERROR is read. If ERROR is missing, status still holds the
            // server value, so a "-2" response still reaches the session-expired branch in
            // onPostExecute even though the result is json_error.
            status = jsonResp.getString("STATUS");
            error = jsonResp.getString("ERROR");
            
            // Only "1" loads data. Any other status, "-2" included, skips parsing and returns an
            // empty result unless a JSON error occurred above.
            if (status.equals("1")) {

                // A "1" response without PARENT changes nothing and still counts as success.
                if(jsonResp.has("PARENT")){

                    // Process DATA
                    JSONObject jsParent = new JSONObject(jsonResp.getString("PARENT"));

                    //Load information to the current user
                    OnTrackUserData.getInstance().setName(jsParent.getString("FIRST_NAME"));
                    // PARENT's value is read with getString and parsed again. This works whether
                    // the server sends a nested object or a JSON-encoded string, because org.json
                    // turns a nested object into its text. Every field is required, so a missing
                    // one aborts the whole load.
                    OnTrackUserData.getInstance().setLastName(jsParent.getString("LAST_NAME"));
                    // The parent's ID field is what fills the stored email.
                    OnTrackUserData.getInstance().setEmail(jsParent.getString("ID"));
                    OnTrackUserData.getInstance().setAddress(jsParent.getString("CONTACT_ADDRESS"));
                    OnTrackUserData.getInstance().setPhone(jsParent.getString("LAN_PHONE"));
                    OnTrackUserData.getInstance().setCellPhone(jsParent.getString("MOBILE_PHONE"));
                    // IMAGE and IMAGE_DEFAULT arrive as paths relative to the portal. The fixed
                    // production prefix is prepended here and in every other image field below.
                    OnTrackUserData.getInstance().setImageURL("http://portal.busapp.example/production" + jsParent.getString("IMAGE"));
                    OnTrackUserData.getInstance().setUrlDefaultImage("http://portal.busapp.example/production" + jsParent.getString("IMAGE_DEFAULT"));

                    //Load information of the sidebar layout
                    ((MainActivity) cont).runOnUiThread(new Runnable() {
                        // Views may only be touched on the UI thread, and doInBackground runs on a
                        // worker, so the sidebar names are posted. The Runnable reads the
                        // singleton when it runs, and the setters above have completed by then.
                        @Override
                        public void run() {
                            ((MainActivity) cont).tvFirstNameSidebar.setText(OnTrackUserData.getInstance().getName());
                            ((MainActivity) cont).tvLastNameSidebar.setText(OnTrackUserData.getInstance().getLastName());
                        }
                    });


                    // TRACKABLES is optional. Without it, no trackable is added in this run, and
                    // onPostExecute builds the menu from whatever OnTrackUserData already holds.
                    if(jsParent.has("TRACKABLES")){

                        //Load information
                        JSONArray jsTrackables = new JSONArray((jsParent.getString("TRACKABLES")));
                        // Each array entry becomes one Trackable. It is filled from four optional
                        // sections in order: STOPS_WITH_NOVELTIES, STOPS, ROUTES_WITH_NOVELTIES
                        // and ROUTES_WITHOUT_STOPS. It is then appended to the user data.
                        for(int i=0;i<jsTrackables.length();i++){
                            // getJSONObject requires each element to be an object. A string or
                            // number entry aborts the load.
                            JSONObject arrElem =  jsTrackables.getJSONObject(i);

                            //Create Trackable object
                            Trackable trObj = new Trackable();

                            //Add trackable basic info
                            trObj.setName(arrElem.getString("NAME"));
                            trObj.setLastName(arrElem.getString("SUB_NAME"));
                            trObj.setImageURL("http://portal.busapp.example/production" + arrElem.getString("IMAGE"));
                            trObj.setDefaultImageURL("http://portal.busapp.example/production" + arrElem.getString("IMAGE_DEFAULT"));
                            trObj.setID(arrElem.getString("ID"));
                            trObj.setCourse(arrElem.getString("COURSE"));
                            trObj.setContactAddress(arrElem.getString("CONTACT_ADDRESS"));
                            trObj.setContactEmail(arrElem.getString("CONTACT_EMAIL"));
                            trObj.setContactPhone(arrElem.getString("CONTACT_PHONE"));
                            trObj.setMobilePhone(arrElem.getString("MOBILE_PHONE"));
                            // LATITUDE and LONGITUDE are passed on as strings. No numeric parsing
                            // or range check happens here.
                            trObj.setLocation(arrElem.getString("LATITUDE"), arrElem.getString("LONGITUDE"));





                            // Fill STOPS with NOVELTIES info

                            if(arrElem.has("STOPS_WITH_NOVELTIES")) {

                                // Entries of this array are added with addStop, so they appear in
                                // getStops(). The route dialog lists getStops() and searches it
                                // first. Entries of the STOPS array below go through
                                // addStopForNovelties instead.
                                JSONArray arrOfStop = new JSONArray(arrElem.getString("STOPS_WITH_NOVELTIES"));
                                for (int j = 0; j < arrOfStop.length(); j++) {
                                    JSONObject arrStopElem = arrOfStop.getJSONObject(j);
                                    Stop stp = new Stop();//Create Stop object

                                    //Load stop information
                                    stp.setId(arrStopElem.getString("ID"));
                                    stp.setAddress(arrStopElem.getString("ADDRESS"));
                                    stp.setEstimatedTime(arrStopElem.getString("ESTIMATED_TIME"));
                                    stp.setFKRoute(arrStopElem.getString("FK_ROUTE"));
                                    // getInt also accepts a numeric string. 0 gives false and any
                                    // other integer gives true, while a non-numeric value aborts
                                    // the load.
                                    stp.setSpecial(arrStopElem.getInt("SPECIAL")!=0);
                                    stp.setLocation(arrStopElem.getString("LATITUDE"), arrStopElem.getString("LONGITUDE"));
                                    stp.setPosition(arrStopElem.getString("POSITION"));
                                    stp.setAverageTime(arrStopElem.getString("AVERAGE_TIME"));
                                    // TIME_DEVIATION must be numeric or a numeric string. Other
                                    // values throw JSONException.
                                    stp.setTimeDeviation(arrStopElem.getDouble("TIME_DEVIATION"));

                                     //Load Route Information
                                    Route route = new Route();
                                    // Example: with two route schedules where the second has a
                                    // null SCHEDULE, the first is still attached to the route and
                                    // the stop keeps that route. The route is just never added to
                                    // OnTrackAppData.
                                    boolean addRoute=true;//False when a route schedule has no schedule
                                    // ROUTE is required on every stop, and its nested ORGANIZATION
                                    // below is required as well.
                                    JSONObject routeElem = new JSONObject(arrStopElem.getString("ROUTE"));
                                    route.setID(routeElem.getString("ID"));
                                    route.setType(routeElem.getString("TYPE"));

                                    //Load Route Schedules
                                    if(routeElem.has("ROUTESCHEDULES")){
                                        JSONArray arrOfRouteSchedule = new JSONArray(routeElem.getString("ROUTESCHEDULES"));
                                        for (int k = 0; k < arrOfRouteSchedule.length(); k++) {
                                            JSONObject arrRouteScheduleElem = arrOfRouteSchedule.getJSONObject(k);
                                            RouteSchedule routesch = new RouteSchedule();//Create RouteSchedule object
                                            Schedule sch = new Schedule();//Create Schedule object

                                            // Load RouteSchedule information
                                            routesch.setID(arrRouteScheduleElem.getString("ID"));
                                            routesch.setFKRoute(arrRouteScheduleElem.getString("FK_ROUTE"));
                                            routesch.setFKSchedule(arrRouteScheduleElem.getString("FK_SCHEDULE"));

                                            //Load Vehicles
                                            if(arrRouteScheduleElem.has("VEHICLES"))
                                            {
                                                JSONArray arrOfVehicles = new JSONArray(arrRouteScheduleElem.getString("VEHICLES"));
                                                for (int l = 0; l < arrOfVehicles.length(); l++) {
                                                    JSONObject arrVehicleElem = arrOfVehicles.getJSONObject(l);
                                                    Vehicle veh = new Vehicle();//Create Vehicle object

                                                    veh.setID(arrVehicleElem.getString("ID"));
                                                    veh.setImageURL("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE"));
                                                    veh.setImageDefault("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE_DEFAULT"));
                                                    veh.setManufacturer(arrVehicleElem.getString("MANUFACTURER"));
                                                    veh.setCapacity(arrVehicleElem.getString("CAPACITY"));
                                                    veh.setModel(arrVehicleElem.getString("MODEL"));
                                                    routesch.addVehicle(veh); //Save vehicle to Route Schedule
                                                }
                                            }

                                            //Load Users
                                            if(arrRouteScheduleElem.has("USERS")) {
                                                JSONArray arrOfUsers = new JSONArray(arrRouteScheduleElem.getString("USERS"));
                                                for (int l = 0; l < arrOfUsers.length(); l++) {
                                                    JSONObject arrUserElem = arrOfUsers.getJSONObject(l);
                                                    User usr = new User();//Create User object

                                                    usr.setID(arrUserElem.getString("ID"));
                                                    usr.setImageURL("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE"));
                                                    usr.setImageDefault("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE_DEFAULT"));
                                                    usr.setName(arrUserElem.getString("FIRST_NAME"));
                                                    usr.setLastName(arrUserElem.getString("LAST_NAME"));
                                                    usr.setRole(arrUserElem.getString("ROLE"));
                                                    usr.setMobilePhone(arrUserElem.getString("MOBILE_PHONE"));
                                                    routesch.addUser(usr);

                                                }
                                            }

                                            //Load Schedule
                                            if(!arrRouteScheduleElem.getString("SCHEDULE").equals("null")) {

                                                JSONObject schElem = new JSONObject(arrRouteScheduleElem.getString("SCHEDULE"));
                                                sch.setID(schElem.getString("ID"));
                                                sch.setName(schElem.getString("NAME"));
                                                sch.setMonday(schElem.getString("MONDAY"));
                                                sch.setTuesday(schElem.getString("TUESDAY"));
                                                sch.setWednesday(schElem.getString("WEDNESDAY"));
                                                sch.setThrusday(schElem.getString("THURSDAY"));
                                                sch.setFriday(schElem.getString("FRIDAY"));
                                                sch.setSaturday(schElem.getString("SATURDAY"));
                                                sch.setSunday(schElem.getString("SUNDAY"));
                                                sch.setStartTime(schElem.getString("START_TIME"));
                                                sch.setEndTime(schElem.getString("END_TIME"));

                                                //Add Time Stamp information to estimated time (If it has, otherwise leave it as received)
                                                Calendar cal = Calendar.getInstance();
                                                try {
                                                    // Calendar.getInstance supplies today's date, but
                                                    // setTime replaces it with the parsed time on the
                                                    // formatter's base date. A START_TIME without
                                                    // seconds, such as "07:30", fails to parse.
                                                    cal.setTime(new SimpleDateFormat("HH:mm:ss").parse(sch.getStartTime()));
                                                    // ESTIMATED_TIME must be a whole number of minutes.
                                                    // A negative value moves the time earlier, and a
                                                    // decimal such as "15.5" ends in the
                                                    // NumberFormatException branch.
                                                    cal.add(Calendar.MINUTE, Integer.parseInt(stp.getEstimatedTime()));
                                                    // The result uses a 12-hour clock with a
                                                    // locale-dependent AM/PM marker. The original
                                                    // ESTIMATED_TIME stays on the stop next to it.
                                                    stp.setRealEstimatedTime(new SimpleDateFormat("hh:mm a").format(cal.getTime()));
                                                } catch (ParseException | NumberFormatException e) {
                                                    // When START_TIME or ESTIMATED_TIME does not parse,
                                                    // the real estimated time stays unset, and the stop
                                                    // keeps only the raw ESTIMATED_TIME.
                                                    System.out.println(e.toString());
                                                }

                                                // Only route schedules that have a SCHEDULE are
                                                // attached to the route, so every attached entry
                                                // carries a Schedule object.
                                                routesch.setSchedule(sch);
                                                route.addRouteSchedule(routesch); //Save RouteSchedule to Route

                                            }else{//No schedule: the route is not saved
                                                addRoute=false;
                                            }

                                        }
                                    }

                                    //Load Organization
                                    Organization organization = new Organization();
                                    // CREATED_BY is read in both stop sections. The two route-only
                                    // sections below do not read it, so their organizations leave
                                    // it unset.
                                    JSONObject orgElem = new JSONObject(routeElem.getString("ORGANIZATION"));
                                    organization.setAddress(orgElem.getString("ADDRESS"));
                                    organization.setDescription(orgElem.getString("DESCRIPTION"));
                                    organization.setEmail(orgElem.getString("EMAIL"));
                                    organization.setImageURL("http://portal.busapp.example/production" + orgElem.getString("IMAGE"));
                                    organization.setImageDefault("http://portal.busapp.example/production" + orgElem.getString("IMAGE_DEFAULT"));
                                    organization.setLocation(orgElem.getString("LATITUDE"), orgElem.getString("LONGITUDE"));
                                    organization.setID(orgElem.getString("ID"));
                                    organization.setLocalPhone(orgElem.getString("LOCAL_PHONE"));
                                    organization.setMobilePhone(orgElem.getString("MOBILE_PHONE"));
                                    organization.setTitle(orgElem.getString("TITLE"));
                                    organization.setCreatedBy(orgElem.getString("CREATED_BY"));

                                    // A new Organization is built for each stop. The same instance
                                    // is attached to the route and handed to the trackable.
                                    route.setOrganization(organization);
                                    stp.setRoute(route);
                                    // The stop keeps its route whether or not addRoute is true, so
                                    // the route dialog can list a route that was never added to
                                    // OnTrackAppData.
                                    trObj.addStop(stp);
                                    trObj.addOrganization(organization);

                                    // addRoute is decided per stop. Two stops on the same route
                                    // each add their own Route object when both qualify.
                                    if(addRoute) {
                                        OnTrackAppData.getInstance().addRoute(route);//save route to general structure
                                    }
                                }
                            }


                            // Fill STOPS info

                            if(arrElem.has("STOPS")) {

                                // Same per-stop parsing as the section above, but without an
                                // addRoute flag. Route schedules lacking a SCHEDULE are skipped,
                                // and no route from this section is added to OnTrackAppData.
                                JSONArray arrOfStop = new JSONArray(arrElem.getString("STOPS"));
                                for (int j = 0; j < arrOfStop.length(); j++) {
                                    JSONObject arrStopElem = arrOfStop.getJSONObject(j);
                                    Stop stp = new Stop();//Create Stop object

                                    //Load stop information
                                    stp.setId(arrStopElem.getString("ID"));
                                    stp.setAddress(arrStopElem.getString("ADDRESS"));
                                    stp.setEstimatedTime(arrStopElem.getString("ESTIMATED_TIME"));
                                    stp.setFKRoute(arrStopElem.getString("FK_ROUTE"));
                                    stp.setSpecial(arrStopElem.getInt("SPECIAL") != 0);
                                    stp.setLocation(arrStopElem.getString("LATITUDE"), arrStopElem.getString("LONGITUDE"));
                                    stp.setPosition(arrStopElem.getString("POSITION"));
                                    stp.setAverageTime(arrStopElem.getString("AVERAGE_TIME"));
                                    stp.setTimeDeviation(arrStopElem.getDouble("TIME_DEVIATION"));

                                    //Load Route Information
                                    Route route = new Route();
                                    // ROUTE and its ORGANIZATION are required here too. A stop
                                    // missing either aborts the whole load.
                                    JSONObject routeElem = new JSONObject(arrStopElem.getString("ROUTE"));
                                    route.setID(routeElem.getString("ID"));
                                    route.setType(routeElem.getString("TYPE"));

                                    //Load Route Schedules
                                    if(routeElem.has("ROUTESCHEDULES")){
                                        JSONArray arrOfRouteSchedule = new JSONArray(routeElem.getString("ROUTESCHEDULES"));
                                        for (int k = 0; k < arrOfRouteSchedule.length(); k++) {
                                            JSONObject arrRouteScheduleElem = arrOfRouteSchedule.getJSONObject(k);
                                            RouteSchedule routesch = new RouteSchedule();//Create RouteSchedule object
                                            Schedule sch = new Schedule();//Create Schedule object

                                            // Load RouteSchedule information
                                            routesch.setID(arrRouteScheduleElem.getString("ID"));
                                            routesch.setFKRoute(arrRouteScheduleElem.getString("FK_ROUTE"));
                                            routesch.setFKSchedule(arrRouteScheduleElem.getString("FK_SCHEDULE"));

                                            //Load Vehicles
                                            if(arrRouteScheduleElem.has("VEHICLES"))
                                            {
                                                JSONArray arrOfVehicles = new JSONArray(arrRouteScheduleElem.getString("VEHICLES"));
                                                for (int l = 0; l < arrOfVehicles.length(); l++) {
                                                    JSONObject arrVehicleElem = arrOfVehicles.getJSONObject(l);
                                                    Vehicle veh = new Vehicle();//Create Vehicle object

                                                    veh.setID(arrVehicleElem.getString("ID"));
                                                    veh.setImageURL("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE"));
                                                    veh.setImageDefault("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE_DEFAULT"));
                                                    veh.setManufacturer(arrVehicleElem.getString("MANUFACTURER"));
                                                    veh.setCapacity(arrVehicleElem.getString("CAPACITY"));
                                                    veh.setModel(arrVehicleElem.getString("MODEL"));
                                                    routesch.addVehicle(veh); //Save vehicle to Route Schedule
                                                }
                                            }

                                            //Load Users
                                            if(arrRouteScheduleElem.has("USERS")) {
                                                JSONArray arrOfUsers = new JSONArray(arrRouteScheduleElem.getString("USERS"));
                                                for (int l = 0; l < arrOfUsers.length(); l++) {
                                                    JSONObject arrUserElem = arrOfUsers.getJSONObject(l);
                                                    User usr = new User();//Create User object

                                                    usr.setID(arrUserElem.getString("ID"));
                                                    usr.setImageURL("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE"));
                                                    usr.setImageDefault("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE_DEFAULT"));
                                                    usr.setName(arrUserElem.getString("FIRST_NAME"));
                                                    usr.setLastName(arrUserElem.getString("LAST_NAME"));
                                                    usr.setRole(arrUserElem.getString("ROLE"));
                                                    usr.setMobilePhone(arrUserElem.getString("MOBILE_PHONE"));
                                                    routesch.addUser(usr);

                                                }
                                            }

                                            //Load Schedule
                                            if(!arrRouteScheduleElem.getString("SCHEDULE").equals("null")) {

                                                JSONObject schElem = new JSONObject(arrRouteScheduleElem.getString("SCHEDULE"));
                                                sch.setID(schElem.getString("ID"));
                                                sch.setName(schElem.getString("NAME"));
                                                sch.setMonday(schElem.getString("MONDAY"));
                                                sch.setTuesday(schElem.getString("TUESDAY"));
                                                sch.setWednesday(schElem.getString("WEDNESDAY"));
                                                sch.setThrusday(schElem.getString("THURSDAY"));
                                                sch.setFriday(schElem.getString("FRIDAY"));
                                                sch.setSaturday(schElem.getString("SATURDAY"));
                                                sch.setSunday(schElem.getString("SUNDAY"));
                                                sch.setStartTime(schElem.getString("START_TIME"));
                                                sch.setEndTime(schElem.getString("END_TIME"));

                                                //Add Time Stamp information to estimated time (If it has, otherwise leave it as received)
                                                Calendar cal = Calendar.getInstance();
                                                try {
                                                    cal.setTime(new SimpleDateFormat("HH:mm:ss").parse(sch.getStartTime()));
                                                    cal.add(Calendar.MINUTE, Integer.parseInt(stp.getEstimatedTime()));
                                                    stp.setRealEstimatedTime(new SimpleDateFormat("hh:mm a").format(cal.getTime()));
                                                } catch (ParseException | NumberFormatException e) {
                                                    // Same fallback as the first stop section: on a
                                                    // parse failure the stop keeps only its raw
                                                    // ESTIMATED_TIME.
                                                    System.out.println(e.toString());
                                                }

                                                routesch.setSchedule(sch);
                                                route.addRouteSchedule(routesch); //Save RouteSchedule to Route

                                            }

                                        }
                                    }

                                    //Load Organization
                                    Organization organization = new Organization();
                                    JSONObject orgElem = new JSONObject(routeElem.getString("ORGANIZATION"));
                                    organization.setAddress(orgElem.getString("ADDRESS"));
                                    organization.setDescription(orgElem.getString("DESCRIPTION"));
                                    organization.setEmail(orgElem.getString("EMAIL"));
                                    organization.setImageURL("http://portal.busapp.example/production" + orgElem.getString("IMAGE"));
                                    organization.setImageDefault("http://portal.busapp.example/production" + orgElem.getString("IMAGE_DEFAULT"));
                                    organization.setLocation(orgElem.getString("LATITUDE"), orgElem.getString("LONGITUDE"));
                                    organization.setID(orgElem.getString("ID"));
                                    organization.setLocalPhone(orgElem.getString("LOCAL_PHONE"));
                                    organization.setMobilePhone(orgElem.getString("MOBILE_PHONE"));
                                    organization.setTitle(orgElem.getString("TITLE"));
                                    organization.setCreatedBy(orgElem.getString("CREATED_BY"));

                                    route.setOrganization(organization);
                                    stp.setRoute(route);
                                    // Stops from this section never reach getStops(), so the route
                                    // dialog and its search do not include them.
                                    trObj.addStopForNovelties(stp);

                                }
                            }




                            // Fill ROUTES WITH NOVELTIES info

                            if (arrElem.has("ROUTES_WITH_NOVELTIES")) {

                                // getJSONArray needs a real JSON array. The string-then-reparse
                                // used for the other arrays would also accept JSON text, but here
                                // a string value throws.
                                JSONArray arrOfRoutesWithNovelties = arrElem.getJSONArray("ROUTES_WITH_NOVELTIES");

                                for (int z = 0; z < arrOfRoutesWithNovelties.length(); z++) {
                                    Route route = new Route();//Create Route object

                                    boolean addRoute = true;//False when a route schedule has no schedule

                                    //Load Route Basic Information that does not vary
                                    JSONObject routeElem = arrOfRoutesWithNovelties.getJSONObject(z);
                                    // These entries are route objects themselves, with no stop
                                    // wrapper, so no real estimated time is computed in this
                                    // section.
                                    route.setID(routeElem.getString("ID"));
                                    route.setType(routeElem.getString("TYPE"));

                                    //Load Route Schedules
                                    if (routeElem.has("ROUTESCHEDULES")) {
                                        JSONArray arrOfRouteSchedule = new JSONArray(routeElem.getString("ROUTESCHEDULES"));
                                        for (int k = 0; k < arrOfRouteSchedule.length(); k++) {
                                            JSONObject arrRouteScheduleElem = arrOfRouteSchedule.getJSONObject(k);
                                            RouteSchedule routesch = new RouteSchedule();//Create RouteSchedule object
                                            Schedule sch = new Schedule();//Create Schedule object

                                            // Load RouteSchedule information
                                            routesch.setID(arrRouteScheduleElem.getString("ID"));
                                            routesch.setFKRoute(arrRouteScheduleElem.getString("FK_ROUTE"));
                                            routesch.setFKSchedule(arrRouteScheduleElem.getString("FK_SCHEDULE"));

                                            //Load Vehicles
                                            if(arrRouteScheduleElem.has("VEHICLES"))
                                            {
                                                JSONArray arrOfVehicles = new JSONArray(arrRouteScheduleElem.getString("VEHICLES"));
                                                for (int l = 0; l < arrOfVehicles.length(); l++) {
                                                    JSONObject arrVehicleElem = arrOfVehicles.getJSONObject(l);
                                                    Vehicle veh = new Vehicle();//Create Vehicle object

                                                    veh.setID(arrVehicleElem.getString("ID"));
                                                    veh.setImageURL("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE"));
                                                    veh.setImageDefault("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE_DEFAULT"));
                                                    veh.setManufacturer(arrVehicleElem.getString("MANUFACTURER"));
                                                    veh.setCapacity(arrVehicleElem.getString("CAPACITY"));
                                                    veh.setModel(arrVehicleElem.getString("MODEL"));
                                                    routesch.addVehicle(veh); //Save vehicle to Route Schedule
                                                }
                                            }

                                            //Load Users
                                            if(arrRouteScheduleElem.has("USERS")) {
                                                JSONArray arrOfUsers = new JSONArray(arrRouteScheduleElem.getString("USERS"));
                                                for (int l = 0; l < arrOfUsers.length(); l++) {
                                                    JSONObject arrUserElem = arrOfUsers.getJSONObject(l);
                                                    User usr = new User();//Create User object

                                                    usr.setID(arrUserElem.getString("ID"));
                                                    usr.setImageURL("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE"));
                                                    usr.setImageDefault("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE_DEFAULT"));
                                                    usr.setName(arrUserElem.getString("FIRST_NAME"));
                                                    usr.setLastName(arrUserElem.getString("LAST_NAME"));
                                                    usr.setRole(arrUserElem.getString("ROLE"));
                                                    usr.setMobilePhone(arrUserElem.getString("MOBILE_PHONE"));
                                                    routesch.addUser(usr);

                                                }
                                            }

                                            //Load Schedule
                                            if(!arrRouteScheduleElem.getString("SCHEDULE").equals("null")) {

                                                // The schedule is copied field by field as in the
                                                // stop sections. START_TIME and END_TIME stay raw
                                                // strings because there is no stop time to add.
                                                JSONObject schElem = new JSONObject(arrRouteScheduleElem.getString("SCHEDULE"));
                                                sch.setID(schElem.getString("ID"));
                                                sch.setName(schElem.getString("NAME"));
                                                sch.setMonday(schElem.getString("MONDAY"));
                                                sch.setTuesday(schElem.getString("TUESDAY"));
                                                sch.setWednesday(schElem.getString("WEDNESDAY"));
                                                sch.setThrusday(schElem.getString("THURSDAY"));
                                                sch.setFriday(schElem.getString("FRIDAY"));
                                                sch.setSaturday(schElem.getString("SATURDAY"));
                                                sch.setSunday(schElem.getString("SUNDAY"));
                                                sch.setStartTime(schElem.getString("START_TIME"));
                                                sch.setEndTime(schElem.getString("END_TIME"));


                                                routesch.setSchedule(sch);
                                                route.addRouteSchedule(routesch); //Save RouteSchedule to Route

                                            }else{//No schedule: the route is not saved
                                                addRoute=false;
                                            }

                                        }
                                    }

                                    //Load Organization
                                    Organization organization = new Organization();
                                    JSONObject orgElem = new JSONObject(routeElem.getString("ORGANIZATION"));
                                    organization.setAddress(orgElem.getString("ADDRESS"));
                                    organization.setDescription(orgElem.getString("DESCRIPTION"));
                                    organization.setEmail(orgElem.getString("EMAIL"));
                                    organization.setImageURL("http://portal.busapp.example/production" + orgElem.getString("IMAGE"));
                                    organization.setImageDefault("http://portal.busapp.example/production" + orgElem.getString("IMAGE_DEFAULT"));
                                    organization.setLocation(orgElem.getString("LATITUDE"), orgElem.getString("LONGITUDE"));
                                    organization.setID(orgElem.getString("ID"));
                                    organization.setLocalPhone(orgElem.getString("LOCAL_PHONE"));
                                    organization.setMobilePhone(orgElem.getString("MOBILE_PHONE"));
                                    organization.setTitle(orgElem.getString("TITLE"));

                                    route.setOrganization(organization);
                                    trObj.addOrganization(organization);
                                    // Routes from this section get the same without-stops flag as
                                    // those from ROUTES_WITHOUT_STOPS.
                                    route.setWithoutStops(true);//Flag to know it's a route without stops

                                    // A route with any route schedule lacking a SCHEDULE is left
                                    // out of both app data and the trackable's list. This makes it
                                    // absent from the route dialog too.
                                    if (addRoute) {
                                        OnTrackAppData.getInstance().addRoute(route);//save route to general structure
                                        trObj.getRoutesWithNovelties().add(route);//Add Route to the trackable
                                    }
                                }
                            }



                            // Fill ROUTES WITHOUT STOPS info

                            if (arrElem.has("ROUTES_WITHOUT_STOPS")) {

                                // Same parsing as the novelties section above, but kept routes go
                                // to getRoutesWithoutStops() instead.
                                JSONArray arrOfRoutesWithoutStops = arrElem.getJSONArray("ROUTES_WITHOUT_STOPS");

                                for (int z = 0; z < arrOfRoutesWithoutStops.length(); z++) {
                                    Route route = new Route();//Create Route object

                                    boolean addRoute = true;//False when a route schedule has no schedule

                                    //Load Route Basic Information that does not vary
                                    JSONObject routeElem = arrOfRoutesWithoutStops.getJSONObject(z);
                                    route.setID(routeElem.getString("ID"));
                                    route.setType(routeElem.getString("TYPE"));

                                    //Load Route Schedules
                                    if (routeElem.has("ROUTESCHEDULES")) {
                                        JSONArray arrOfRouteSchedule = new JSONArray(routeElem.getString("ROUTESCHEDULES"));
                                        for (int k = 0; k < arrOfRouteSchedule.length(); k++) {
                                            JSONObject arrRouteScheduleElem = arrOfRouteSchedule.getJSONObject(k);
                                            RouteSchedule routesch = new RouteSchedule();//Create RouteSchedule object
                                            Schedule sch = new Schedule();//Create Schedule object

                                            // Load RouteSchedule information
                                            routesch.setID(arrRouteScheduleElem.getString("ID"));
                                            routesch.setFKRoute(arrRouteScheduleElem.getString("FK_ROUTE"));
                                            routesch.setFKSchedule(arrRouteScheduleElem.getString("FK_SCHEDULE"));

                                            //Load Vehicles
                                            if(arrRouteScheduleElem.has("VEHICLES"))
                                            {
                                                JSONArray arrOfVehicles = new JSONArray(arrRouteScheduleElem.getString("VEHICLES"));
                                                for (int l = 0; l < arrOfVehicles.length(); l++) {
                                                    JSONObject arrVehicleElem = arrOfVehicles.getJSONObject(l);
                                                    Vehicle veh = new Vehicle();//Create Vehicle object

                                                    veh.setID(arrVehicleElem.getString("ID"));
                                                    veh.setImageURL("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE"));
                                                    veh.setImageDefault("http://portal.busapp.example/production" + arrVehicleElem.getString("IMAGE_DEFAULT"));
                                                    veh.setManufacturer(arrVehicleElem.getString("MANUFACTURER"));
                                                    veh.setCapacity(arrVehicleElem.getString("CAPACITY"));
                                                    veh.setModel(arrVehicleElem.getString("MODEL"));
                                                    routesch.addVehicle(veh); //Save vehicle to Route Schedule
                                                }
                                            }

                                            //Load Users
                                            if(arrRouteScheduleElem.has("USERS")) {
                                                JSONArray arrOfUsers = new JSONArray(arrRouteScheduleElem.getString("USERS"));
                                                for (int l = 0; l < arrOfUsers.length(); l++) {
                                                    JSONObject arrUserElem = arrOfUsers.getJSONObject(l);
                                                    User usr = new User();//Create User object

                                                    usr.setID(arrUserElem.getString("ID"));
                                                    usr.setImageURL("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE"));
                                                    usr.setImageDefault("http://portal.busapp.example/production" + arrUserElem.getString("IMAGE_DEFAULT"));
                                                    usr.setName(arrUserElem.getString("FIRST_NAME"));
                                                    usr.setLastName(arrUserElem.getString("LAST_NAME"));
                                                    usr.setRole(arrUserElem.getString("ROLE"));
                                                    usr.setMobilePhone(arrUserElem.getString("MOBILE_PHONE"));
                                                    routesch.addUser(usr);

                                                }
                                            }

                                            //Load Schedule
                                            if(!arrRouteScheduleElem.getString("SCHEDULE").equals("null")) {

                                                JSONObject schElem = new JSONObject(arrRouteScheduleElem.getString("SCHEDULE"));
                                                sch.setID(schElem.getString("ID"));
                                                sch.setName(schElem.getString("NAME"));
                                                sch.setMonday(schElem.getString("MONDAY"));
                                                sch.setTuesday(schElem.getString("TUESDAY"));
                                                sch.setWednesday(schElem.getString("WEDNESDAY"));
                                                sch.setThrusday(schElem.getString("THURSDAY"));
                                                sch.setFriday(schElem.getString("FRIDAY"));
                                                sch.setSaturday(schElem.getString("SATURDAY"));
                                                sch.setSunday(schElem.getString("SUNDAY"));
                                                sch.setStartTime(schElem.getString("START_TIME"));
                                                sch.setEndTime(schElem.getString("END_TIME"));


                                                routesch.setSchedule(sch);
                                                route.addRouteSchedule(routesch); //Save RouteSchedule to Route

                                            }else{//No schedule: the route is not saved
                                                addRoute=false;
                                            }

                                        }
                                    }

                                    //Load Organization
                                    Organization organization = new Organization();
                                    // ORGANIZATION is required on each route entry, and its
                                    // CREATED_BY is not read in this section.
                                    JSONObject orgElem = new JSONObject(routeElem.getString("ORGANIZATION"));
                                    organization.setAddress(orgElem.getString("ADDRESS"));
                                    organization.setDescription(orgElem.getString("DESCRIPTION"));
                                    organization.setEmail(orgElem.getString("EMAIL"));
                                    organization.setImageURL("http://portal.busapp.example/production" + orgElem.getString("IMAGE"));
                                    organization.setImageDefault("http://portal.busapp.example/production" + orgElem.getString("IMAGE_DEFAULT"));
                                    organization.setLocation(orgElem.getString("LATITUDE"), orgElem.getString("LONGITUDE"));
                                    organization.setID(orgElem.getString("ID"));
                                    organization.setLocalPhone(orgElem.getString("LOCAL_PHONE"));
                                    organization.setMobilePhone(orgElem.getString("MOBILE_PHONE"));
                                    organization.setTitle(orgElem.getString("TITLE"));

                                    route.setOrganization(organization);
                                    trObj.addOrganization(organization);
                                    route.setWithoutStops(true);//Flag to know it's a route without stops

                                    // Excluded routes are not attached anywhere. Only their
                                    // organization still reaches the trackable, through the call
                                    // above.
                                    if (addRoute) {
                                        OnTrackAppData.getInstance().addRoute(route);//save route to general structure
                                        trObj.getRoutesWithoutStops().add(route);//Add Route to the trackable
                                    }
                                }
                            }

                            // Appended only after all four sections parsed, so a trackable that
                            // fails partway is never half-added.
                            OnTrackUserData.getInstance().addTrackable(trObj);

                        }
                    }
                }

            }//If the request was executed correctly

        } catch (JSONException e) {
            // The stack trace goes to the log, and the user sees only the localized json_error
            // text.
            e.printStackTrace();
            strResult = cont.getResources().getString(R.string.json_error);
        } catch (IOException e) {
            // Network failures reported as IOException become the http_not_found_error text.
            // status keeps whatever value was read before the failure, which is the empty default
            // if the request itself failed.
            strResult = cont.getResources().getString(R.string.http_not_found_error);
        }

        // Empty on success or on any status other than "1". Otherwise it holds the localized error
        // text chosen above.
        return strResult;
	}

    @Override
    protected void onPostExecute(String result) {

        // A failed request or parse shows its message. Every other status than "-2" builds the
        // menu from the trackables already held.
        if (status.equals("-2")) {

            // The progress dialog is dismissed before the error dialog so the two do not overlap.
            // GetActiveRoutesTask is not started on this path.
            progressDialog.dismiss();
            AlertDialog loginIncorrectDialog;
            loginIncorrectDialog = new AlertDialog.Builder(cont).create();

            loginIncorrectDialog.setTitle(cont.getResources().getString(R.string.dialog_title_error));
            loginIncorrectDialog.setMessage(cont.getResources().getString(R.string.invalid_session_token_error));
            // The OK handler captures the main activity from app data before both singletons are
            // cleared. It builds the login intent from that reference, finishes this activity,
            // then starts login. The start call therefore does not depend on what clear() leaves
            // behind.
            loginIncorrectDialog.setButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity mainActivity = OnTrackAppData.getInstance().getMainActivity();
                            Intent loginIntent = new Intent().setClass(mainActivity, LoginActivity.class);
                            ((MainActivity)cont).finish();
                            OnTrackAppData.getInstance().clear();
                            OnTrackUserData.getInstance().clear();
                            mainActivity.startActivity(loginIntent);
                        }
                    });

            loginIncorrectDialog.show();

        } else if (!result.isEmpty()) {

            // Not ready, so onResume loads the menu again.
            progressDialog.dismiss();
            // The result text is shown as is. The null listener makes OK simply close the dialog,
            // and no menu items are built on this path.
            new AlertDialog.Builder(cont).setTitle(R.string.dialog_title_error).setMessage(result).setPositiveButton("OK", null).show();

        } else {

            // The font file must exist in the app's assets, or createFromAsset throws. It is
            // loaded once per run and shared by the label and every floating item.
            final Typeface tf = Typeface.createFromAsset(cont.getAssets(), "fonts/Lato-Regular.ttf");

            //Set Trackable box message
            txtTrackableName = (TextView) ((MainActivity) cont).findViewById(R.id.txtTrackableName);
            txtTrackableName.setTypeface(tf);

            //Selected Trackable image
            ciSelectedTrackable = ((MainActivity) cont).ciSelectedTrackable;

            // Create RelativeLayout for every trackable
            OnTrackAppData.getInstance().getTrackableFloatingItems().clear();
            // Each trackable held in user data gets one floating item, including trackables kept
            // from earlier runs when this run added none. The item list in app data is emptied
            // first so it matches this loop.
            for (Trackable elem : OnTrackUserData.getInstance().getTrackables()) {

                //Trackable as a RelativeLayout child
                LayoutInflater inflater = (LayoutInflater) cont.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, so the layout's root parameters are not applied.
                // addView below gives it the container's default wrap-content size.
                View trView2 = inflater.inflate(R.layout.trackable_floating_item, null);

                //Position children
                trView2.setX(ciSelectedTrackable.getX());
                trView2.setY(ciSelectedTrackable.getY());
                trView2.setVisibility(View.INVISIBLE);
                trView2.setClickable(false);

                // The container is looked up on every iteration. Each item becomes a direct child
                // of mainRelativeLayout.
                RelativeLayout mainRelativeLayout = (RelativeLayout) ((MainActivity) cont).findViewById(R.id.mainRelativeLayout);
                mainRelativeLayout.addView(trView2);

                //Set the name of the Trackable
                TextView textView2 = (TextView) trView2.findViewById(R.id.txtTrackableFloatingItemName);
                textView2.setText(elem.getName());
                textView2.setTypeface(tf);


                /* Update Trackable image */
                //// CircleImageView implementation
                imageUri = elem.getImageURL();
                CircleImageView trCircleImage2 = (CircleImageView) trView2.findViewById(R.id.civTrackableFloatingItemImage);
                // The cast requires trackable_floating_item's root to be a RelativeLayout. The
                // list order follows the trackables' order in user data.
                OnTrackAppData.getInstance().getTrackableFloatingItems().add((RelativeLayout) trView2);//Save Trackable item
                // The tag carries the Trackable to the click listener, which reads it back with
                // getTag rather than capturing the loop variable.
                trCircleImage2.setTag(elem);

                trCircleImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Every listener writes the same selectedTrackable field. The route
                        // dialog's callback later reads the trackable tapped most recently.
                        Trackable track = (Trackable) v.getTag();//Get selected Trackable

                        //Save selected trackable to async task var
                        selectedTrackable = track;


                        // Three cases: more than one route id opens a chooser, none shows a
                        // notice, and exactly one goes straight to the closest route. Example:
                        // route ids of size 2 open the chooser.
                        if (track.getRouteIds().size() > 1) {//The trackable has more than one route

                            //Prepare elements for routes dialog
                            ArrayList<String> options = new ArrayList<String>();
                            String routeText;

                            /* Add ROUTES to list */
                            //Add Routes with Stops
                            for (Stop elem : track.getStops()) {

                                // Labels read as the route's screen ID, a space, and the type word
                                // in parentheses. TYPE "0" gives the delivery word and any other
                                // value gives pickup. The route search below depends on this exact
                                // shape.
                                routeText = elem.getRoute().getIDForScreen();
                                if (elem.getRoute().getType().equals("0")) {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_delivery) + ")";
                                } else {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_pickup) + ")";
                                }
                                options.add(routeText);
                            }

                            //Add Routes with novelties
                            for (Route route : track.getRoutesWithNovelties()) {

                                // Same label shape for routes with novelties, which are listed
                                // after every stop's route.
                                routeText = route.getIDForScreen();
                                if (route.getType().equals("0")) {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_delivery) + ")";
                                } else {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_pickup) + ")";
                                }
                                options.add(routeText);

                            }

                            //Add Routes without stops
                            for (Route route : track.getRoutesWithoutStops()) {

                                // Routes without stops are listed last and searched last, so an
                                // earlier label with the same screen ID wins.
                                routeText = route.getIDForScreen();
                                if (route.getType().equals("0")) {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_delivery) + ")";
                                } else {
                                    routeText += " (" + cont.getResources().getString(R.string.route_type_pickup) + ")";
                                }
                                options.add(routeText);

                            }

                            //Add Cancel button at the end
                            options.add(cont.getResources().getString(R.string.user_photo_cancel));
                            //Convert array list to CharSequence list
                            final CharSequence[] items = options.toArray(new CharSequence[options.size()]);


                            //Create and show Route Dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder((MainActivity) cont);//Has to be activity
                            // The title comes from a string resource. The Cancel entry appended
                            // above is the last option, after every route label.
                            builder.setTitle(cont.getResources().getString(R.string.title_trackable_select_route));
                            // Not cancelable, so the dialog closes only through an item. The
                            // Cancel item is what restores the selected trackable image.
                            builder.setCancelable(false);
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {

                                    // Cancel is recognised by comparing text, not by position. Any
                                    // other choice stores the trackable and route, then reloads
                                    // route data.
                                    if (!items[item].equals(cont.getResources().getString(R.string.user_photo_cancel))) {//If it's not Cancel, then process dialog data, otherwise just dismiss it

                                        /* Create data structure to store values from the selected trackable and route */
                                        // Trackable
                                        OnTrackAppData.getInstance().setCurrentTrackable(selectedTrackable);//Save selected trackable in data class


                                        // Route

                                        boolean found = false;

                                        //Find correct route
                                        Route route = null;
                                        // The chosen label must start with a route's screen ID
                                        // and " (", so the label "12 (...)" does not match "1".
                                        // Stops are searched first, then routes with novelties,
                                        // then routes without stops, and the first hit wins. If
                                        // nothing matches, route stays null and null becomes the
                                        // current route.
                                        for (Stop stop : OnTrackAppData.getInstance().getCurrentTrackable().getStops()) {
                                            // The cast holds because every option was built from a
                                            // String.
                                            if (((String) items[item]).startsWith(stop.getRoute().getIDForScreen() + " (")) {
                                                route = stop.getRoute();
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found) {

                                            for (Route route2 : OnTrackAppData.getInstance().getCurrentTrackable().getRoutesWithNovelties()) {
                                                if (((String) items[item]).startsWith(route2.getIDForScreen() + " (")) {
                                                    route = route2;
                                                    found = true;
                                                    break;
                                                }
                                            }

                                            if (!found) {

                                                for (Route route2 : OnTrackAppData.getInstance().getCurrentTrackable().getRoutesWithoutStops()) {
                                                    if (((String) items[item]).startsWith(route2.getIDForScreen() + " (")) {
                                                        route = route2;
                                                        break;
                                                    }
                                                }

                                            }

                                        }

                                        // Set before loadRouteDataTask runs, because that call
                                        // works from the current trackable and route stored in app
                                        // data.
                                        OnTrackAppData.getInstance().setCurrentRoute(route);

                                        //Load Route Information
                                        MainActivity main = (MainActivity) OnTrackAppData.getInstance().getMainActivity();
                                        // The task starts after both current trackable and route
                                        // are stored. Then the last points are refreshed and their
                                        // counter reset.
                                        main.loadRouteDataTask(null);

                                        //Update points
                                        main.updateLastPoints();
                                        main.resetLastUpdatedPointsSeconds();
                                        // Pusher values are reset only on this chooser path. The
                                        // single-route path below skips this call.
                                        OnTrackPusher.getInstance().resetValues();

                                    } else {
                                        // Cancel changes no app data. It only closes the chooser
                                        // and shows the selected trackable image again.
                                        dialog.dismiss();
                                        ciSelectedTrackable.setVisibility(View.VISIBLE);
                                    }

                                }
                            });
                            builder.show();


                        } else if (track.getRouteIds().size() == 0) {

                            // With no route ids, nothing is stored in app data. The notice's
                            // button just shows the selected trackable image again.
                            AlertDialog noRoutesDialog = new AlertDialog.Builder(cont).create();
                            noRoutesDialog.setTitle(cont.getResources().getString(R.string.no_routes_title));
                            noRoutesDialog.setMessage(cont.getResources().getString(R.string.no_routes));

                            noRoutesDialog.setButton(cont.getResources().getString(R.string.confirm_accept), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ciSelectedTrackable.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                }
                            });

                            noRoutesDialog.show();

                        } else {//Use closest route

                            //Set Route ID
                            OnTrackAppData.getInstance().setCurrentRoute(track.getClosestRoute());

                            //Save selected trackable
                            selectedTrackable = track;


                            //Save info
                            OnTrackAppData.getInstance().setCurrentTrackable(selectedTrackable);

                            //Set the closest route as current
                            OnTrackAppData.getInstance().setCurrentRoute(track.getClosestRoute());

                            //Load Route Information
                            MainActivity main = (MainActivity) OnTrackAppData.getInstance().getMainActivity();
                            // By this point the current trackable and the closest route are both
                            // stored, so the route load uses them. The pusher is not reset on this
                            // path.
                            main.loadRouteDataTask(null);

                            //Show points
                            main.updateLastPoints();
                            main.resetLastUpdatedPointsSeconds();

                        }

                        // Hide floating items
                        ArrayList<RelativeLayout> relativeLayouts = OnTrackAppData.getInstance().getTrackableFloatingItems();
                        // builder.show does not block, so the items are hidden straight after any
                        // of the three branches, while a chooser may still be open.
                        for (RelativeLayout relativeLayout : relativeLayouts) {
                            // The slide back to the selected image's Y is started on a view made
                            // invisible in the next line, so the hide looks immediate.
                            relativeLayout.animate().translationY(ciSelectedTrackable.getY()).setDuration(300);
                            relativeLayout.setVisibility(View.INVISIBLE);
                            relativeLayout.setClickable(false);
                        }

                        //We restore grayLayout
                        RelativeLayout grayLayout = (RelativeLayout) ((MainActivity) cont).findViewById(R.id.main_activity_gray_layout);
                        // Alpha 0 and not clickable make the gray overlay transparent and let
                        // touches through to the views below again.
                        grayLayout.setAlpha(0);
                        grayLayout.setClickable(false);


                        ((MainActivity) cont).show();

                    }//End OnClick


                });

                // Loads this item's image from the URL read above in the same iteration. The item
                // is already in the layout and listed in app data by then.
                OnTrackImageManager.getInstance().downloadImage(trCircleImage2, imageUri);


            }



            /**
             * Get current GPS points of each trackable
             */
            MainActivity cont = (MainActivity) this.cont;
            // The local cont shadows the field from here on. Active-route loading starts only
            // while the activity is running, and it receives the same progress dialog shown in
            // onPreExecute. Otherwise the dialog is dismissed, and onResume loads the menu again.
            if (cont.isActivityRunning){

                GetActiveRoutesTask getActiveRoutesTask;
                // this.cont is used because the local cont declared above shadows the field. The
                // same dialog is passed on so it stays up until that task ends.
                getActiveRoutesTask = new GetActiveRoutesTask((Activity) this.cont, progressDialog);
                // The request path is followed by the TOKEN key and the session token held in user
                // data. It runs only after this onPostExecute returns.
                getActiveRoutesTask.execute(new String[]{"ApiServices/getActiveRoutes",
                        "TOKEN", OnTrackUserData.getInstance().getSessionToken()
                });
            } else {
                progressDialog.dismiss();
            }


            /**
             * Load parent image
             */
            ciPhotoSidebar = cont.ciPhotoSidebar;
            // Runs whether or not active-route loading started. It uses the parent image URL
            // stored in user data, set by this run or kept from an earlier one.
            OnTrackImageManager.getInstance().downloadImage(ciPhotoSidebar, OnTrackUserData.getInstance().getImageURL());

        }


    }
}
