/*
 * Links one route to one schedule through foreign-key strings and holds the users and vehicles
 * attached to that pairing, with the Schedule object itself set separately.
 */
package otr.ontrack_parents.entities;

import java.util.ArrayList;

public class RouteSchedule extends BasicData{

    private String FK_SCHEDULE, FK_ROUTE;

    /**
     * Both lists start empty and grow only through addUser and addVehicle; the getters hand out
     * the live lists.
     */
    private ArrayList<User> users = new ArrayList<User>();
    private ArrayList<Vehicle> vehicles = new ArrayList<Vehicle>();

    private Schedule schedule;

    public void addUser(User usr){
        users.add(usr);
    }

    public ArrayList<User> getUsers(){
        return users;
    }

    public void addVehicle(Vehicle veh){
        vehicles.add(veh);
    }

    public ArrayList<Vehicle> getVehicles(){
        return vehicles;
    }

    public void setSchedule(Schedule sch){
        this.schedule = sch;
    }

    public Schedule getSchedule(){
        return this.schedule;
    }

    public void setFKRoute(String route){
        this.FK_ROUTE = route;
    }

    public String getFKRoute(){
        return this.FK_ROUTE;
    }

    public void setFKSchedule(String sch){
        this.FK_SCHEDULE = sch;
    }

    public String getFKSchedule(){
        return this.FK_SCHEDULE;
    }
}
