/*
 * Pairs an Event, created empty in the constructor, with sent and read date strings that are
 * stored as given.
 */
package otr.ontrack_parents.entities;

public class EventUser extends BasicData {

    private String DATE_SENT, DATE_READ;

    public Event event;

    public EventUser(){
        this.event = new Event();
    }

    public void setDateSent(String date){
        this.DATE_SENT = date;
    }

    public String getDateSent(){
        return this.DATE_SENT;
    }

    public void setDateRead(String date){
        this.DATE_READ = date;
    }

    public String getDateRead(){
        return this.DATE_READ;
    }



}
