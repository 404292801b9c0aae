/*
 * Adds a mobile phone and a numeric role code on top of BasicData, with the role defaulting to
 * "0".
 */
package otr.ontrack_parents.entities;

public class User extends BasicData {
    private String MOBILE_PHONE;
    private String ROLE;
    private String ROLE_NAME;
    
    
    public User() {
        super();
        this.ROLE = "0";
    }
    
    public void setMobilePhone(String phone) {
        this.MOBILE_PHONE = phone;
    }
    
    public String getMobilePhone() { return this.MOBILE_PHONE; }
    
    public void setRole(String role) {
        this.ROLE = role;
    }
    
    /**
     * Maps the role code to a label: 0 gives "Conductor(a)", 3 gives "Monitor(a)", other numbers
     * give "", and non-numeric text throws NumberFormatException.
     */
    public String getRoleName() {
        switch (Integer.parseInt(this.ROLE)) {
            case 0:
                this.ROLE_NAME = "Conductor(a)";
                break;
            case 3:
                this.ROLE_NAME = "Monitor(a)";
                break;
            default:
                this.ROLE_NAME = "";
                break;
        }
        
        return this.ROLE_NAME;
    }
}
