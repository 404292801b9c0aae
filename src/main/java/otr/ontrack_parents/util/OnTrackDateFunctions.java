package otr.ontrack_parents.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers.
 */
public class OnTrackDateFunctions {

    /**
     * The device's current time in the given SimpleDateFormat pattern, e.g. "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
