/*
 * Holds one shelter as fixed values. The constructor sets every field once, and the class has only
 * getters.
 */
package otr.ontrack_parents.entities;

/**
 * A shelter ("refugio") read from the asset data/refuges.csv, shown as a map marker.
 */
public class Refuge {

    private String name;
    private String type;
    private String responsible;
    private String mobilePhone;
    private double latitude;
    private double longitude;

    /**
     * No argument is checked, so null strings are stored exactly as given.
     */
    public Refuge(String name, String type, String responsible, String mobilePhone, double latitude, double longitude) {
        this.name = name;
        this.type = type;
        this.responsible = responsible;
        this.mobilePhone = mobilePhone;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getResponsible() {
        return responsible;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
