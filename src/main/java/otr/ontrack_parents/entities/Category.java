/*
 * Adds description, visibility and alert values to BasicData, all kept as raw strings with no
 * parsing or defaults, so unset ones read as null.
 */
package otr.ontrack_parents.entities;

public class Category extends BasicData {

    private String DESCRIPTION, VISIBLE, ALERT;

    public void setDescription(String des){
        this.DESCRIPTION = des;
    }

    public void setVisible(String vis){
        this.VISIBLE = vis;
    }

    public void setAlert(String aler){
        this.ALERT = aler;
    }

    public String getDescription(){
        return this.DESCRIPTION;
    }

    public String getVisible(){
        return this.VISIBLE;
    }

    public String getAlert(){
        return this.ALERT;
    }




}
