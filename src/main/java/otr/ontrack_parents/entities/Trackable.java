/*
 * Models a tracked person: name, contacts, image, location, and pickup and delivery flags, along
 * with the stops and routes that serve them. It answers route questions from four lists: stops,
 * stopsForNovelties, routesWithNovelties and routesWithoutStops. Each lookup searches these lists
 * in a fixed order and returns the first match. getClosestRoute picks one route by its schedule
 * and caches that route and its stop in fields that getClosestRouteStop reads, so getClosestRoute
 * must run first. getRouteEstimatedTime turns a route's stop timing into a display string, and the
 * phone and email setters turn null or the text "null" into "".
 */
package otr.ontrack_parents.entities;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Trackable {
    private ArrayList<Organization> organizations;
    private ArrayList<Stop> stops;
    /**
     * Kept apart from stops; only the ForNovelties lookups read it, and they pair it with
     * routesWithoutStops but never with routesWithNovelties.
     */
    private ArrayList<Stop> stopsForNovelties;
    /**
     * Written only by getClosestRoute and kept between calls, so a later call starts from the
     * previous pick.
     */
    private Route             closestRoute;
    /**
     * Set only by the stops loop of getClosestRoute; the fallback branches leave it untouched, so
     * it stays null until a stop has been picked.
     */
    private Stop closestStop;
    private String ID;
    private LatLng location;
    private boolean hasLocation, hasBeenPicked, hasBeenDelivered;
    private boolean hasOrganization;
    private Date    pickedUpDate;
    private String NAME;
    private String SUB_NAME;
    private String       IMAGE;
    private String       DEFAULT_IMAGE;
    private String       ALTITUDE;
    private String       BIRTH_DATE;
    private String       CITY;
    private String       CONTACT_ADDRESS;
    private String       CONTACT_EMAIL;
    private String       CONTACT_PHONE;
    private String       COUNTRY;
    private String       COURSE;
    private String       DESCRIPTION;
    private String       DISTRICT;
    private String       LATITUDE;
    private String       LEVEL;
    private String       LONGITUDE;
    private String MOBILE_PHONE;
    private String NEIGHBORHOOD;
    private String VERIFIED;
    private ArrayList<Route> routesWithNovelties;
    private ArrayList<Route> routesWithoutStops;
    
    public Trackable() {
        this.organizations   = new ArrayList<>();
        this.stops           = new ArrayList<>();
        this.stopsForNovelties = new ArrayList<>();
        this.ID              = "";
        this.NAME            = "";
        this.SUB_NAME        = "";
        this.IMAGE           = "";
        this.DEFAULT_IMAGE   = "";
        this.ALTITUDE        = "";
        this.BIRTH_DATE      = "";
        this.CITY            = "";
        this.CONTACT_ADDRESS = "";
        this.CONTACT_EMAIL   = "";
        this.CONTACT_PHONE   = "";
        this.COUNTRY         = "";
        this.COURSE          = "";
        this.DESCRIPTION     = "";
        this.DISTRICT        = "";
        this.LATITUDE        = "";
        this.LEVEL           = "";
        this.LONGITUDE       = "";
        this.MOBILE_PHONE    = "";
        this.NEIGHBORHOOD    = "";
        this.VERIFIED        = "";
        this.hasOrganization  = false;
        this.hasBeenPicked    = false;
        this.hasBeenDelivered = false;
        // Defaults to the construction time, so the getter returns null only if a caller sets
        // null.
        this.pickedUpDate = Calendar.getInstance().getTime();
        this.routesWithNovelties = new ArrayList<>();
        this.routesWithoutStops = new ArrayList<>();
    }
    
    public void setPickedUpDate(Date pickedUpDate)
    {
        try {
            this.pickedUpDate = pickedUpDate;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public Date getPickedUpDate()
    {
        return this.pickedUpDate;
    }
    
    public boolean getHasBeenDelivered() {
        return hasBeenDelivered;
    }
    
    public void wasDelivered(){
        hasBeenDelivered = true;
    }
    
    public boolean getHasBeenPicked() {
        return hasBeenPicked;
    }
    
    public void wasPicked(){
        hasBeenPicked = true;
    }
    
    public Stop getClosestRouteStop() {
        return this.closestStop;
    }
    
    /**
     * Returns the first stop whose route has this id; when none matches it returns a fresh empty
     * Stop, never null, so absence cannot be tested with null.
     */
    public Stop getStopByRouteId(String routeId) {
        Stop stop = new Stop();
        for (Stop currentStop: this.getStops()) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                stop = currentStop;
                break;
            }
        }
        
        return stop;
    }
    
    /**
     * Same search as getStopByRouteId, but over stopsForNovelties.
     */
    public Stop getStopForNoveltiesByRouteId(String routeId) {
        Stop stop = new Stop();
        for (Stop currentStop: this.stopsForNovelties) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                stop = currentStop;
                break;
            }
        }
        
        return stop;
    }
    
    /**
     * Matches on the stop's own id; a miss again gives a fresh empty Stop.
     */
    public Stop getStopById(String stopId) {
        Stop stop = new Stop();
        for (Stop currentStop: this.getStops()) {
            if (currentStop.getId().equals(stopId)) {
                stop = currentStop;
                break;
            }
        }
        
        return stop;
    }
    
    /**
     * Builds a display time for the first stop on the given route, either from its average time
     * and deviation or from the route's start time plus summed stop estimates; returns "" when no
     * stop is on the route.
     */
    public String getRouteEstimatedTime(String routeId) {
        String estimatedtime = "";
        
        for (Stop currentStop: this.getStops()) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                // Only the first matching stop counts because of the break below; this branch
                // needs an average that is neither null nor the text "null" and a nonzero
                // deviation.
                if ((currentStop.getAverageTime() != null) && !currentStop.getAverageTime().equals("null") && (currentStop.getTimeDeviation() != 0)) {
                    SimpleDateFormat sdf     = new SimpleDateFormat("hh:mm aa");
                    Calendar c = Calendar.getInstance();
                    try {
                        // Example: average "07:30" with deviation 300 gives "07:30 AM ± 5 mins";
                        // the deviation is divided by 60 and truncated, so 299 would show 4 mins.
                        c.setTime(new SimpleDateFormat("KK:mm").parse(currentStop.getAverageTime()));
                        estimatedtime = sdf.format(c.getTime()) + " ± " + (int) (currentStop.getTimeDeviation() / 60) + " mins";
                    } catch ( ParseException ex) {
                        // On a parse failure the result stays "".
                        ex.printStackTrace();
                    }
                } else {
                    // No average time: add up the estimated minutes of the route's stops up to this one
                    Route route = currentStop.getRoute();
                    int minutes = 0;
                    // Sums in route order up to and including the matching stop; if that stop is
                    // not in the route's list, every stop is summed. A non-numeric estimate throws
                    // NumberFormatException out of this method.
                    for (Stop stop: route.getStops()) {
                        minutes += Integer.parseInt(stop.getEstimatedTime());
                        if (stop.getId().equals(currentStop.getId())) {
                            break;
                        }
                    }
                    
                    if (minutes > 0) {
                        Calendar cal = Calendar.getInstance();
                        try {
                            SimpleDateFormat sdf     = new SimpleDateFormat("HH:mm:ss");
                            // Example: start "07:00:00" and stop estimates 5, 10, 7 with the
                            // second as current give 15 minutes and "07:15 AM".
                            cal.setTime(sdf.parse(route.getFirstRouteSchedule().getSchedule().getStartTime()));
                            cal.add(Calendar.MINUTE, minutes);
                            sdf     = new SimpleDateFormat("hh:mm a");
                            estimatedtime = sdf.format(cal.getTime());
                        } catch (final ParseException e) {
                            System.out.println(e.toString());
                        }
                    } else {
                        // A sum of zero or less shows "--:--" rather than the bare start time.
                        return "--:--";
                    }
                }
                break;
            }
        }
        
        return estimatedtime;
    }
    
    /**
     * One id per stop in list order, duplicates kept.
     */
    public ArrayList<String> getStopIds() {
        ArrayList<String> stopIds = new ArrayList<>();
        for (Stop currentStop: this.getStops()) {
            stopIds.add(currentStop.getId());
        }
        
        return stopIds;
    }
    
    /**
     * Concatenates stop routes, then routes with novelties, then routes without stops, with no
     * deduplication; a route served by two stops appears twice.
     */
    public ArrayList<String> getRouteIds() {
        ArrayList<String> routeIds = new ArrayList<>();
        for (Stop currentStop: this.getStops()) {
            routeIds.add(currentStop.getRoute().getID());
        }
        
        for (Route route: this.routesWithNovelties) {
            routeIds.add(route.getID());
        }
        
        for (Route route: this.routesWithoutStops) {
            routeIds.add(route.getID());
        }
        
        return routeIds;
    }
    
    public ArrayList<String> getRouteIdsForNovelties() {
        ArrayList<String> routeIds = new ArrayList<>();
        for (Stop currentStop: this.stopsForNovelties) {
            routeIds.add(currentStop.getRoute().getID());
        }
        
        for (Route route: this.routesWithoutStops) {
            routeIds.add(route.getID());
        }
        
        return routeIds;
    }
    
    /**
     * Searches stops, then routesWithNovelties, then routesWithoutStops, and returns the first
     * match or null.
     */
    public Route getRouteFromId(String routeId) {
        Route route = null;
        for (Stop currentStop: this.getStops()) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                route = currentStop.getRoute();
                break;
            }
        }
        
        if (route == null) {
            for (Route currentRoute: this.routesWithNovelties) {
                if (currentRoute.getID().equals(routeId)) {
                    route = currentRoute;
                    break;
                }
            }
        }
        
        if (route == null) {
            for (Route currentRoute: this.routesWithoutStops) {
                if (currentRoute.getID().equals(routeId)) {
                    route = currentRoute;
                    break;
                }
            }
        }
        
        return route;
    }
    
    /**
     * Searches stopsForNovelties, then routesWithoutStops, skipping routesWithNovelties; returns
     * null on a miss.
     */
    public Route getRouteFromIdForNovelties(String routeId) {
        Route route = null;
        for (Stop currentStop: this.stopsForNovelties) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                route = currentStop.getRoute();
                break;
            }
        }
        
        if (route == null) {
            for (Route currentRoute: this.routesWithoutStops) {
                if (currentRoute.getID().equals(routeId)) {
                    route = currentRoute;
                    break;
                }
            }
        }
        
        return route;
    }
    
    /**
     * Picks a route by preferring one that runs today and, among those, the earliest start time.
     * Stops are tried first, then routes without stops, then routes with novelties.
     */
    public Route getClosestRoute() {
        String   start_hour    = "";
        boolean  today         = false;
        
        // Example: stops A (not today, 08:00:00), B (today, 07:30:00) and C (today, 06:45:00) pick
        // A, then B, then C.
        for (Stop currentStop: this.getStops()) {
            // start_hour is "" only before the first pick, or when the picked route's start time
            // is itself "", so the first stop is always taken.
            if (start_hour.equals("")) {
                this.closestRoute = currentStop.getRoute();
                this.closestStop = currentStop;
            } else if (!currentStop.getRoute().getRouteSchedules().isEmpty() && currentStop.getRoute().getFirstRouteSchedule().getSchedule().getRunsToday() && (!today)) {
                // Reached when this stop's route runs today and the current pick does not.
                this.closestRoute = currentStop.getRoute();
                this.closestStop = currentStop;
            } else if (!currentStop.getRoute().getRouteSchedules().isEmpty() && currentStop.getRoute().getFirstRouteSchedule().getSchedule().getRunsToday() && today &&
                    (currentStop.getRoute().getFirstRouteSchedule().getSchedule().getStartTime().compareTo(this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime()) < 0)) {
                // Reached when both run today and this start time sorts earlier as a string, which
                // matches clock order for zero-padded times such as "06:45:00" before "07:30:00".
                this.closestRoute = currentStop.getRoute();
                this.closestStop = currentStop;
            }
            // today and start_hour track the current pick, so the next stop is compared against
            // it.
            today = this.closestRoute.getFirstRouteSchedule().getSchedule().getRunsToday();
            start_hour = this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime();
        }
        
        // Fallbacks run only while the field is still null, so a route cached by an earlier call
        // skips them; since stops were empty here, today is still false.
        if (this.closestRoute == null) {
            start_hour = "";
            for (Route routeWithoutStops: this.routesWithoutStops) {
                if (start_hour.equals("")) {
                    this.closestRoute = routeWithoutStops;
                } else if (!routeWithoutStops.getRouteSchedules().isEmpty() && routeWithoutStops.getFirstRouteSchedule().getSchedule().getRunsToday() && (!today)) {
                    this.closestRoute = routeWithoutStops;
                } else if (!routeWithoutStops.getRouteSchedules().isEmpty() && routeWithoutStops.getFirstRouteSchedule().getSchedule().getRunsToday() && today &&
                        (routeWithoutStops.getFirstRouteSchedule().getSchedule().getStartTime().compareTo(this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime()) < 0)) {
                    this.closestRoute = routeWithoutStops;
                }
                today = this.closestRoute.getFirstRouteSchedule().getSchedule().getRunsToday();
                start_hour = this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime();
            }
        }
        
        if (this.closestRoute == null) {
            start_hour = "";
            for (Route routeWithNovelties: this.routesWithNovelties) {
                if (start_hour.equals("")) {
                    this.closestRoute = routeWithNovelties;
                } else if (!routeWithNovelties.getRouteSchedules().isEmpty() && routeWithNovelties.getFirstRouteSchedule().getSchedule().getRunsToday() && (!today)) {
                    this.closestRoute = routeWithNovelties;
                } else if (!routeWithNovelties.getRouteSchedules().isEmpty() && routeWithNovelties.getFirstRouteSchedule().getSchedule().getRunsToday() && today &&
                        (routeWithNovelties.getFirstRouteSchedule().getSchedule().getStartTime().compareTo(this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime()) < 0)) {
                    this.closestRoute = routeWithNovelties;
                }
                today = this.closestRoute.getFirstRouteSchedule().getSchedule().getRunsToday();
                start_hour = this.closestRoute.getFirstRouteSchedule().getSchedule().getStartTime();
            }
        }
        
        return closestRoute;
    }
    
    public boolean getCurrentStopHasLocation() {
        // True when at least one stop exists; this guards getCurrentStopLocation, which reads the
        // first stop and throws on an empty list.
        return this.stops.size() > 0;
    }
    
    /**
     * Location of the first stop on the route, or null when none matches.
     */
    public LatLng getStopLocationFromRouteId(String routeId) {
        LatLng location = null;
        for (Stop currentStop: this.getStops()) {
            if (currentStop.getRoute().getID().equals(routeId)) {
                location = currentStop.getLocation();
                break;
            }
        }
        
        return location;
    }
    
    public LatLng getCurrentStopLocation() {
        return this.stops.get(0).getLocation();
    }
    
    public String getCurrentOrganizationTitle() {
        // Title of the first organization added, or "" when there is none.
        return this.getHasOrganization() ? this.organizations.get(0).getTitle() : "";
    }
    
    public ArrayList<Organization> getOrganizations() {
        return this.organizations;
    }
    
    public void addOrganization(Organization org) {
        this.organizations.add(org);
    }
    
    /**
     * Recomputes the flag from the list size on every call, so it reflects organizations added
     * since the last call.
     */
    public boolean getHasOrganization() {
        if (this.organizations.size() > 0) {
            this.hasOrganization = true;
        } else {
            this.hasOrganization = false;
        }
        
        return this.hasOrganization;
    }
    
    public ArrayList<Stop> getStops() {
        return this.stops;
    }
    
    public int getStopsCount() {
        return this.stops.size();
    }
    
    public void addStop(Stop stp) {
        this.stops.add(stp);
    }
    
    public void addStopForNovelties(Stop stp) {
        this.stopsForNovelties.add(stp);
    }
    
    /**
     * Null or non-numeric text is caught here; it clears hasLocation but leaves any earlier
     * location in place.
     */
    public void setLocation(String latitude, String longitude) {
        try{
            location = new LatLng( Double.parseDouble(latitude) , Double.parseDouble(longitude));
            hasLocation = true;
        } catch ( Exception e) {
            hasLocation= false;
        }
    }
    
    public LatLng getLocation() { return location; }
    
    public boolean getHasLocation() { return hasLocation; }
    
    /**
     * Null and the literal text "null" both become ""; any other value is stored as given.
     */
    public void setContactEmail(String email) {
        this.CONTACT_EMAIL = email;
        
        if (this.CONTACT_EMAIL == null) {
            this.CONTACT_EMAIL = "";
        } else if (this.CONTACT_EMAIL.equals("null")) {
            this.CONTACT_EMAIL = "";
        }
    }
    
    public String getContactEmail() { return this.CONTACT_EMAIL; }
    
    /**
     * Same normalization as setContactEmail.
     */
    public void setContactPhone(String phone) {
        this.CONTACT_PHONE = phone;
        
        if (this.CONTACT_PHONE == null) {
            this.CONTACT_PHONE = "";
        } else if (this.CONTACT_PHONE.equals("null")) {
            this.CONTACT_PHONE = "";
        }
    }
    
    public String getContactPhone() { return this.CONTACT_PHONE; }
    
    public void setCourse(String coursename) {
        this.COURSE = coursename;
    }
    
    public String getCourse() { return this.COURSE; }
    
    /**
     * Same normalization as setContactEmail.
     */
    public void setMobilePhone(String phone) {
        this.MOBILE_PHONE = phone;
        
        if (this.MOBILE_PHONE == null) {
            this.MOBILE_PHONE = "";
        } else if (this.MOBILE_PHONE.equals("null")) {
            this.MOBILE_PHONE = "";
        }
    }
    
    public String getMobilePhone() { return this.MOBILE_PHONE; }
    
    public void setContactAddress(String address) {
        this.CONTACT_ADDRESS = address;
    }
    
    public String getContactAddress() { return this.CONTACT_ADDRESS; }
    
    public void setName(String name) {
        this.NAME = name;
    }
    
    public String getName() { return this.NAME; }
    
    /**
     * An empty last name leaves a trailing space.
     */
    public String getFullName() { return this.NAME + " " + this.SUB_NAME; }
    
    public void setLastName(String lastname) {
        this.SUB_NAME = lastname;
    }
    
    public String getLastName() { return this.SUB_NAME; }
    
    public void setImageURL(String imageurl) {
        this.IMAGE = imageurl;
    }
    
    public void setDefaultImageURL(String imageurl) {
        this.DEFAULT_IMAGE = imageurl;
    }
    
    /**
     * Falls back to the default image when the stored URL ends in "null" or equals one fixed URL
     * string; the text "null" on its own is covered by the first test.
     */
    public String getImageURL() {
        if (this.IMAGE.endsWith("null")) {
            return this.DEFAULT_IMAGE;
        } else if (this.IMAGE.equals("http://dashboard.sample-host.example/production")) {
            return this.DEFAULT_IMAGE;
        } else {
            return this.IMAGE;
        }
    }
    
    public void setID(String id) {
        this.ID = id;
    }
    
    public String getID() { return this.ID; }

    public ArrayList<Route> getRoutesWithNovelties() {
        return routesWithNovelties;
    }

    public ArrayList<Route> getRoutesWithoutStops() {
        return routesWithoutStops;
    }
}
