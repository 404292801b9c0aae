/*
 * Plain holder for one chat message: its ID, text, FK_USER value, and the written and server
 * dates, all stored as given with no parsing. Unset fields read as null; Chatcard keeps these in
 * its message list.
 */
package otr.ontrack_parents.entities;

public class Message {

    private String ID, MESSAGE, FK_USER, DATE_WROTE, DATE_SERVER;


    public void setId(String id){
        this.ID = id;
    }

    public String getId(){
        return this.ID;
    }

    public void setMessage(String message){
        this.MESSAGE = message;
    }

    public String getMessage(){
        return this.MESSAGE;
    }

    public void setFkUser(String fkuser){
        this.FK_USER = fkuser;
    }

    public String getFkUser(){
        return this.FK_USER;
    }

    public void setDateWrote(String date){
        this.DATE_WROTE = date;
    }

    public String getDateWrote(){
        return this.DATE_WROTE;
    }

    public void setDateServer(String date){
        this.DATE_SERVER = date;
    }

    public String getDateServer(){
        return this.DATE_SERVER;
    }
}
