/*
 * Record of one dependency's ID, name, telephone and extension, set only through the constructor
 * and never changed afterwards. The KEY constants hold the string names of these four fields, for
 * code that reads or writes them by key.
 */
package otr.ontrack_parents.entities;

public class Dependency {

    public final static String ID_KEY = "ID";
    public final static String NAME_KEY = "NAME";
    public final static String TELEPHONE_KEY = "TELEPHONE";
    public final static String EXTENSION_KEY = "EXT";

    private String id;
    private String name;
    private String telephone;
    private String extension;

    public Dependency(String id, String name, String telephone, String extension) {
        this.id = id;
        this.name = name;
        this.telephone = telephone;
        this.extension = extension;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getExtension() {
        return extension;
    }
}
