/*
 * Keeps alert and state as strings and reports each as true only for exactly "1"; both start as
 * "0", so a new notification reads false.
 */
package otr.ontrack_parents.entities;

public class Notification extends BasicData {

    private String ALERT;
    private String STATE;

    public Notification() {
        ALERT = "0";
        STATE = "0";
    }


    public void setIsAlert(String alert){
        this.ALERT = alert;
    }

    public boolean getIsAlert(){
        return this.ALERT.equals("1");
    }

    public void setState(String state){
        this.STATE = state;
    }

    public boolean getState(){
        return this.STATE.equals("1");
    }
}
