/*
 * Holds one event record: its server fields as public strings, a category, a seen flag, and
 * display labels derived from the generation timestamp. setDateGenerated is the only place that
 * parses the timestamp and fills the date and time labels, so those getters return null until it
 * has run. The day label needs the main activity stored in OnTrackAppData to look up its text.
 */
package otr.ontrack_parents.entities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import otr.ontrack_parents.R;
import otr.ontrack_parents.util.OnTrackAppData;

public class Event extends BasicData {

    private String DATE, DETAIL;
    private boolean seen;
    private Date dateGenerated;
    private String dateGeneratedMask;
    private String timeGeneratedMask;
    private String title;


    /**
     * The server fields listed below start as empty strings rather than null, and a fresh Category
     * is attached, so a new Event can be read before any setter runs.
     */
    public Event() {
        this.ASSOCIATED_ROUTE = "";
        this.COPY_COORDINATOR = "";
        this.ASSOCIATED_TRACKABLE = "";
        this.ASSOCIATED_STOP = "";
        this.DATE_GENERATED = "";
        this.DATE_SERVER = "";
        this.DESCRIPTION = "";
        this.DESTINATION_ROLE = "";
        this.FK_FOOTPRINT = "";
        this.FK_ORGANIZATION = "";
        this.FK_ROUTE = "";
        this.FK_STOP = "";
        this.FK_TRACKABLE = "";
        this.FK_TRACKED_STOP = "";
        this.FK_TRACKED_STOP_TRACKABLE = "";
        this.FK_USER_DEVICE = "";
        this.IS_MESSAGE = "";
        this.seen = false;

        this.category = new Category();
    }

    public String ASSOCIATED_ROUTE,
                COPY_COORDINATOR,
                ASSOCIATED_TRACKABLE,
                ASSOCIATED_STOP,
                DESCRIPTION,
                DESTINATION_ROLE,
                FK_FOOTPRINT,
                FK_ORGANIZATION,
                FK_ROUTE,
                FK_STOP,
                FK_TRACKABLE,
                FK_TRACKED_STOP,
                FK_TRACKED_STOP_TRACKABLE,
                FK_USER_DEVICE,
                IS_MESSAGE;

    public String DATE_GENERATED;

    private String DATE_SERVER;

    /**
     * Returns the part before the first space, which is the date of a "yyyy-MM-dd HH:mm:ss" value;
     * a value with no space comes back whole.
     */
    public String getDateGenerated() {
        return DATE_GENERATED.split(" ")[0];
    }

    public String getFullDateGenerated() {
        return DATE_GENERATED;
    }

    public void setDateGenerated(String generated) {

        this.DATE_GENERATED = generated;
        Date eventDate = null, today = null;

        // Today's date is formatted here and parsed back below, which drops the time of day.
        String presentDate = new SimpleDateFormat("yyyy-MM-dd")
                .format(Calendar.getInstance().getTime());

        try {

            this.dateGenerated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(this.DATE_GENERATED);

            // Same text read with a date-only pattern: the parse stops after the day, so this is
            // midnight of the event's day, matching today's midnight on the next line.
            eventDate = new SimpleDateFormat("yyyy-MM-dd").parse(this.DATE_GENERATED);
            today = new SimpleDateFormat("yyyy-MM-dd").parse(presentDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Whole days between midnights. For example, 86,400,000 ms / 86,400,000 = 1 gives
        // "yesterday", whether the event was at 00:01 or at 23:59. Rounded, so a 23- or 25-hour
        // day across a daylight-saving change still counts as one.
        long differenceDays = Math.round((today.getTime() - eventDate.getTime()) / (24 * 60 * 60 * 1000.0));

        // A difference of 0 or 1 picks a localized word. Anything else, including negative values
        // for future timestamps, shows the full month name followed by the day number.
        if(differenceDays == 0){
            this.dateGeneratedMask = OnTrackAppData.getInstance()
                    .getMainActivity().getString(R.string.today);
        }else if(differenceDays == 1){
            this.dateGeneratedMask = OnTrackAppData.getInstance()
                    .getMainActivity().getString(R.string.yesterday);
        }else{
            this.dateGeneratedMask = new SimpleDateFormat("MMMM d").format(this.dateGenerated);
        }

        // 12-hour clock with an AM/PM marker, so a 14:05:00 timestamp gives "2:05 PM".
        this.timeGeneratedMask = new SimpleDateFormat("h:mm a").format(this.dateGenerated);
    }

    public String getDateGeneratedMasked() {
        return dateGeneratedMask;
    }

    public String getTimeGeneratedMasked() { return this.timeGeneratedMask; }

    public void setDate(String date){
        this.DATE = date;
    }

    public String getDate(){
        return this.DATE;
    }

    public void setDetail(String detail){
        this.DETAIL = detail;
    }

    public String getDetail(){
        return this.DETAIL;
    }

    public boolean getSeen(){
        return this.seen;
    }

    /**
     * One-way: nothing shown here clears the flag once it is set.
     */
    public void markAsSeen(){
        this.seen = true;
    }

    public Category category;

    /**
     * The route ID is the same FK_ROUTE field the constructor empties, not a separate value.
     */
    public String getRouteID(){
        return this.FK_ROUTE;
    }

    public void setRouteID(String routeID){
        this.FK_ROUTE = routeID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
