/*
 * Common ID, first and last name, and image URL for the entities that extend it; the image getter
 * swaps in a default for placeholder URLs.
 */
package otr.ontrack_parents.entities;

public class BasicData {

    private String ID, NAME, IMAGE, LAST_NAME, imageDefault;

    public void setID(String id){
        this.ID = id;
    }

    public String getID(){
        return this.ID;
    }

    public void setName(String name){
        this.NAME = name;
    }

    public String getName(){
        return this.NAME;
    }

    public void setImageURL(String imageURL){
        this.IMAGE = imageURL;
    }

    public String getImageURL(){
        // A URL that ends with the text "null", or that equals the bare portal address, gives
        // imageDefault; anything else is returned unchanged.
        if(this.IMAGE.endsWith("null")){
            return this.imageDefault;
        }else if(this.IMAGE.equals("http://portal.busfleet.example/production")){
            return this.imageDefault;
        }else{
            return this.IMAGE;
        }
    }

    public String getFullName(){
        // Joined with one space; an unset last name prints as the word null after the first name.
        return this.NAME + " " + this.LAST_NAME;
    }

    public void setLastName(String lastname){
        this.LAST_NAME = lastname;
    }

    public String getLastName(){
        return this.LAST_NAME;
    }

    public String getImageDefault() {
        return imageDefault;
    }

    public void setImageDefault(String imageDefault) {
        this.imageDefault = imageDefault;
    }
}
