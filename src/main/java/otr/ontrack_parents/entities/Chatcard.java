/*
 * Holds one conversation: the other user, its messages, the last message for previews, and the
 * current and total page counts for paged loading.
 */
package otr.ontrack_parents.entities;

import java.util.ArrayList;

public class Chatcard {

    private boolean hasUser;
    private User user;
    private ArrayList<Message> messages;
    private String id;
    private Message lastMessage;
    private int actualPage;
    private int totalPages;

    public Chatcard(){
        this.hasUser = false;
        messages = new ArrayList<>();
    }

    public void setHasUser() {
        this.hasUser = true;
    }

    /**
     * Recomputes the flag from the user's ID, true only for a non-empty ID, so the value set by
     * setHasUser is replaced; a user must be set first.
     */
    public boolean getHasUser() {
        this.hasUser = !user.getID().equals("");
        return this.hasUser;
    }

    public void setID(String id){
        this.id = id;
    }

    public String getID(){
        return this.id;
    }

    public void setUser(User usr){
        this.user = usr;
    }

    public User getUser(){
        return user;
    }

    public void addMessage(Message msg){
        messages.add(msg);
    }

    /**
     * Inserts at index 0, ahead of everything added by addMessage, which appends to the end.
     */
    public void addNewMessage(Message msg) { messages.add(0, msg); }

    public ArrayList<Message> getMessages() {
        return messages;
    }

    public String getLastMessage() {
        // Gives "" instead of null when no last message is set.
        return lastMessage != null ? lastMessage.getMessage() : "";
    }

    public int getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(int totalPages) {
        this.totalPages = totalPages;
    }

    public int getActualPage() {
        return actualPage;
    }

    public void setActualPage(int actualPage) {
        this.actualPage = actualPage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
