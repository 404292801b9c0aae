/*
 * String keys shared by code that reads and writes the app's stored preferences.
 */
package otr.ontrack_parents.application;

public class PreferenceKeys {

    public final static String PREFERENCES_KEY = "preferences";
    public final static String INSTALL_DATE = "installDate";
    public final static String RATED = "rated";
    public final static String EXCEPTION = "exception";
}
