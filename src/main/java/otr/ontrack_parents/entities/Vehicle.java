/*
 * Holds a vehicle's capacity, model and manufacturer as strings on top of BasicData, through plain
 * setters and getters. None of them validates its input, so each value is null until it is set.
 */
package otr.ontrack_parents.entities;

public class Vehicle extends BasicData {
    private String CAPACITY;
    private String ENGINE;
    private String MANUFACTURER;
    private String MODEL;
    private String TYPE;
    private String YEAR;
    
    public Vehicle () {
        super();
    }
    
    public void setCapacity(String cap) {
        this.CAPACITY = cap;
    }
    
    public String getCapacity() {
        return this.CAPACITY;
    }
    
    public void setModel(String mod) {
        this.MODEL = mod;
    }
    
    public String getModel() {
        return this.MODEL;
    }
    
    public void setManufacturer(String manuf) {
        this.MANUFACTURER = manuf;
    }
    
    public String getManufacturer() {
        return this.MANUFACTURER;
    }
}
