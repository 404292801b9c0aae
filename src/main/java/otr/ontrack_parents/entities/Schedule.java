/*
 * Turns per-day flags given as strings into booleans and answers whether the schedule runs today
 * and which days it runs, as localized text. Each day setter parses an integer string: 0 or
 * unparsable input gives false, any other integer gives true. "Today" is the weekday captured when
 * the object was created, not when the question is asked. getRouteDays resolves its day names
 * through the main activity held by OnTrackAppData.
 */
package otr.ontrack_parents.entities;

import java.util.Calendar;

import otr.ontrack_parents.R;
import otr.ontrack_parents.util.OnTrackAppData;

public class Schedule extends BasicData{

    private String START_TIME, END_TIME;
    private boolean MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY;

    /**
     * Captured once at construction from Calendar.DAY_OF_WEEK (1 for Sunday through 7 for
     * Saturday), so an object kept past midnight still answers for its creation day.
     */
    private int theDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

    private String routedays;

    public void setStartTime(String startTime){
        this.START_TIME = startTime;
    }

    public String getStartTime(){
        return this.START_TIME;
    }

    public void setEndTime(String endTime){
        this.END_TIME = endTime;
    }

    public String getEndTime(){
        return this.END_TIME;
    }

    public boolean getRunsToday(){
        // Stays false unless the case for the current weekday finds that day's flag set.
        boolean today = false;

        switch(theDay){
            case Calendar.SUNDAY:
                if(SUNDAY){
                    today = true;
                }
                break;
            case Calendar.MONDAY:
                if(MONDAY){
                    today = true;
                }
                break;
            case Calendar.TUESDAY:
                if(TUESDAY){
                    today = true;
                }
                break;
            case Calendar.WEDNESDAY:
                if(WEDNESDAY){
                    today = true;
                }
                break;
            case Calendar.THURSDAY:
                if(THURSDAY){
                    today = true;
                }
                break;
            case Calendar.FRIDAY:
                if(FRIDAY){
                    today = true;
                }
                break;
            case Calendar.SATURDAY:
                if(SATURDAY){
                    today = true;
                }
                break;
        }

        return today;
    }

    /**
     * "1" or "-3" set true, "0" sets false, and "abc" or null make parseInt throw, which the catch
     * also turns into false.
     */
    public void setMonday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.MONDAY = false;
            }
            else{
                this.MONDAY = true;
            }
        }
        catch(Exception e){
            this.MONDAY = false;
        }
    }

    public void setTuesday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.TUESDAY = false;
            }
            else{
                this.TUESDAY = true;
            }
        }
        catch(Exception e){
            this.TUESDAY = false;
        }
    }

    public void setWednesday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.WEDNESDAY = false;
            }
            else{
                this.WEDNESDAY = true;
            }
        }
        catch(Exception e){
            this.WEDNESDAY = false;
        }
    }

    /**
     * Sets the THURSDAY flag with the same parsing rules as the other day setters.
     */
    public void setThrusday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.THURSDAY = false;
            }
            else{
                this.THURSDAY = true;
            }
        }
        catch(Exception e){
            this.THURSDAY = false;
        }
    }

    public void setFriday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.FRIDAY = false;
            }
            else{
                this.FRIDAY = true;
            }
        }
        catch(Exception e){
            this.FRIDAY = false;
        }
    }

    public void setSaturday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.SATURDAY = false;
            }
            else{
                this.SATURDAY = true;
            }
        }
        catch(Exception e){
            this.SATURDAY = false;
        }
    }

    public void setSunday(String enabled){
        try{
            if(Integer.parseInt(enabled) == 0){
                this.SUNDAY = false;
            }
            else{
                this.SUNDAY = true;
            }
        }
        catch(Exception e){
            this.SUNDAY = false;
        }
    }

    public String getRouteDays(){
        // Reset on every call so a second call does not append to the previous result.
        routedays = "";

        if(MONDAY){
            // Each enabled day is appended with a trailing ", " in Monday-to-Sunday order.
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.monday)+", ";
        }

        if(TUESDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.tuesday)+", ";
        }

        if(WEDNESDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.wednesday)+", ";
        }

        if(THURSDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.thursday)+", ";
        }

        if(FRIDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.friday)+", ";
        }

        if(SATURDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.saturday)+", ";
        }

        if(SUNDAY){
            routedays+= OnTrackAppData.getInstance().getMainActivity().getString(R.string.sunday)+", ";
        }

        // Three exact patterns replace the built list with one summary word: all seven days,
        // Monday to Friday only, or Saturday and Sunday only; any other mix, such as Monday and
        // Wednesday, keeps the list, and no days at all leaves an empty string.
        if(MONDAY && TUESDAY && WEDNESDAY && THURSDAY && FRIDAY && SATURDAY && SUNDAY){
            routedays = OnTrackAppData.getInstance().getMainActivity().getString(R.string.all_days);
        }
        else if(MONDAY && TUESDAY && WEDNESDAY && THURSDAY && FRIDAY && !SATURDAY && !SUNDAY){
            routedays = OnTrackAppData.getInstance().getMainActivity().getString(R.string.week_days);
        }
        else if(!MONDAY && !TUESDAY && !WEDNESDAY && !THURSDAY && !FRIDAY && SATURDAY && SUNDAY){
            routedays = OnTrackAppData.getInstance().getMainActivity().getString(R.string.week_end);
        }

        // The regex strips the ", " left after the last appended day, turning "Monday, Wednesday,
        // " into "Monday, Wednesday".
        routedays = routedays.replaceAll(", $", "");

        return routedays;
    }
}
