package otr.ontrack_parents.entities;

/**
 * Record built in one constructor call and read through getters; nothing changes it afterwards.
 * The KEY constants, such as ROUTE_ORIGIN_KEY and ROUTE_DESTINATION_KEY, are string field names
 * kept beside the class so code that maps keyed data into a Novelty can name them in one place.
 */
public class Novelty {

    public final static String ID_KEY = "ID";
    public final static String TYPE_KEY = "TYPE";
    public final static String ROUTE_ORIGIN_KEY = "FK_ROUTE_ORIGIN";
    public final static String ROUTE_DESTINATION_KEY = "FK_ROUTE_DESTINATION";
    public final static String FK_TRACKABLE_KEY = "FK_TRACKABLE";
    public final static String ADDRESS_KEY = "STOP_ADDRESS";
    public final static String DESCRIPTION_KEY = "DESCRIPTION";
    public final static String PARENT_NAME_KEY = "PARENT_NAME";
    public final static String IDENTIFICATION_PARENT_KEY = "IDENTIFICATION_PARENT";
    public final static String HOUR_KEY = "HOUR";

    private String id;
    /**
     * Stored as a plain int; this class attaches no meaning or range check to it.
     */
    private int type;
    private String routeOrigin;
    private String routeDestination;
    private String address;
    private String description;
    private String trackableID;

    /**
     * Arguments are stored in field order as given, with no null checks or trimming, so the caller
     * decides every stored value.
     */
    public Novelty(String id, int type, String routeOrigin, String routeDestination, String address, String description, String trackableID) {
        this.id = id;
        this.type = type;
        this.routeOrigin = routeOrigin;
        this.routeDestination = routeDestination;
        this.address = address;
        this.description = description;
        this.trackableID = trackableID;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getRouteOrigin() {
        return routeOrigin;
    }

    public String getRouteDestination() {
        return routeDestination;
    }

    public String getAddress() {
        return address;
    }

    public String getDescription() {
        return description;
    }

    public String getTrackableID() {
        return trackableID;
    }
}
