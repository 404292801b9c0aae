/*
 * Describes a user's device by model code, brand and last date, splitting the date on spaces when
 * it is set.
 */
package otr.ontrack_parents.entities;

public class UserDevice extends BasicData {
    private String  MODEL;
    private String  BRAND;
    private String  LAST_DATE;
    private String[]  splittedDate;
    
    public UserDevice() {}
    
    /**
     * setLastDate must run first, because before that splittedDate is null; an empty date gives
     * "".
     */
    public String getLastDatePart() {
        return this.splittedDate[0];
    }
    
    public String getLastDateTimePart() {
        // A date without a space has no second part, and this gives "".
        return this.splittedDate.length > 1 ? this.splittedDate[1] : "";
    }
    
    /**
     * Splitting on single spaces means a value with one space yields two parts, and one with no
     * space yields one part.
     */
    public void setLastDate(String date) {
        this.LAST_DATE = date;
        
        // Split any date and/or time
        this.splittedDate = this.LAST_DATE.split(" ");
    }
    
    public String getLastDate() { return this.LAST_DATE; }
    
    public void setModel(String model) {
        this.MODEL = model;
    }
    
    /**
     * The model holds a code, not a name: "1" marks Apple and "0" marks Android; an unset model
     * throws here.
     */
    public boolean isApple() {
        return this.MODEL.equals("1");
    }
    
    public boolean isAndroid() {
        return this.MODEL.equals("0");
    }
    
    public String getModel() { return this.MODEL; }
    
    public void setBrand(String brand) {
        this.BRAND = brand;
    }
    
    public String getBrand() { return this.BRAND; }
}
