/*
 * Launches the app with a stored session and checks what the main screen does at start. The
 * server's version is compared with the installed one part by part as numbers, and a newer one
 * shows a dialog that cannot be cancelled, opens the store and ends the app. The rate prompt
 * depends on the installDate kept in the "preferences" file: it shows from 30 days on, and Later
 * resets the date to today. A crash caught on one run is stored and sent on the next start.
 * startWithSession writes the session before launch; dialogTitled and titled find a showing dialog
 * by its title; exits turns System.exit into a SecurityException.
 */
package otr.ontrack_parents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import otr.ontrack_parents.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 15 and 16: what the main screen checks when it starts (version, rating, stored crash report). */
public class StartChecksTest extends AppTestBase {

    @Test
    public void newerServerVersionForcesUpdate() {
        // The server reports 1.1 while the app is 1.0, so an update is due.
        server.setVersion("1.1");
        MainActivity main = startWithSession();
        AlertDialog update = dialogTitled(main.getString(R.string.version_dialog_title));
        assertEquals(main.getString(R.string.version_dialog_message), shadowOf(update).getMessage().toString());
        // Not cancelable, so Back cannot skip the update.
        assertFalse(shadowOf(update).isCancelable());

        assertTrue("the app ends itself", exits(() -> press(update, AlertDialog.BUTTON_POSITIVE)));
        // The store intent is queued before the exit, because the exception from checkExit aborts
        // the button handler only at the exit call.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=otr.ontrack_parents", store.getDataString());
    }

    @Test
    public void versionPartsCompareAsNumbers() {
        // Compared as strings, "1.9" would sort after "1.10". As numbers the minor parts are 9 and
        // 10, so the installed 1.10 is newer and no update dialog may show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("otr.ontrack_parents").versionName = "1.10";
        server.setVersion("1.9");
        MainActivity main = startWithSession();
        waitFor("the route", main::isTrackableReady);
        settle();
        assertNull(titled(main.getString(R.string.version_dialog_title)));
    }

    @Test
    public void ratePromptAfterThirtyDaysOpensStore() {
        // Thirty days is the boundary: the prompt shows here, but not at 29 days in the test
        // further below.
        preferences().edit().putString("installDate", daysAgo(30)).commit();
        MainActivity main = startWithSession();
        AlertDialog rate = ratePrompt(main);
        press(rate, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=otr.ontrack_parents", store.getDataString());
        // The rated flag is stored as the string "true", not as a boolean.
        assertEquals("true", preferences().getString("rated", null));
    }

    @Test
    public void rateLaterWaitsThirtyDaysMore() {
        preferences().edit().putString("installDate", daysAgo(45)).commit();
        MainActivity main = startWithSession();
        press(ratePrompt(main), AlertDialog.BUTTON_NEGATIVE);
        // Later moves installDate to today, so the next prompt comes 30 days from now, and rated
        // is not written.
        assertEquals(daysAgo(0), preferences().getString("installDate", null));
        assertNull(preferences().getString("rated", null));
    }

    @Test
    public void noPromptBeforeThirtyDaysNorUpdateForSameVersion() {
        preferences().edit().putString("installDate", daysAgo(29)).commit();
        MainActivity main = startWithSession();
        waitFor("the route", main::isTrackableReady);
        // getShownDialogs also lists dismissed dialogs, so each one is only required to be closed
        // by now, progress dialogs included.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse("no prompt: " + shadowOf((AlertDialog) shown).getTitle(), shown.isShowing());
        }
        assertEquals(daysAgo(29), preferences().getString("installDate", null));
    }

    @Test
    public void crashReportIsSentOnNextStart() throws Exception {
        // The exception is not caught on that thread, so it goes to the default uncaught handler;
        // the assertion below shows it was stored under "exception".
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("Fallo de prueba");
        });
        failing.start();
        // Joining makes sure the handler has finished writing before the preference is read.
        failing.join();
        assertTrue(preferences().getString("exception", "").contains("IllegalStateException: Fallo de prueba"));

        startWithSession();
        // The report is sent in the background, so the test waits until the server has recorded
        // one.
        waitFor("the report", () -> !server.exceptions().isEmpty());
        Map<String, String> report = server.exceptions().get(0);
        assertTrue(report.get("EXCEPTION").contains("IllegalStateException: Fallo de prueba"));
        assertEquals("1.0", report.get("APP_VERSION"));
        assertEquals("Android", report.get("LANGUAGE"));
        assertEquals(EMAIL, report.get("USER"));
        // The stored report is removed after sending, so a later start does not send it again.
        assertNull("sent once", preferences().getString("exception", null));
    }

    /** Launches the app with the session of the parent's tablet stored (sample data), which opens the main screen. */
    private MainActivity startWithSession() {
        // The session goes into the "OnTrackParents" file, which is separate from the
        // "preferences" file that holds the rating and crash keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).edit()
                .putString("TOKEN", "token-padre-tablet").putString("USER_LOGIN", EMAIL).putString("USER_DEVICE_ID", "UD-1").commit();
        return (MainActivity) launch();
    }

    private static AlertDialog ratePrompt(MainActivity main) {
        AlertDialog rate = dialogTitled(main.getString(R.string.rate_app_title));
        assertEquals(main.getString(R.string.rate_app_message), shadowOf(rate).getMessage().toString());
        assertFalse(shadowOf(rate).isCancelable());
        return rate;
    }

    /** The dialog with that title, once it shows (the screen's progress dialogs show too). */
    private static AlertDialog dialogTitled(String title) {
        // The title is looked up again after the wait, because other dialogs, such as progress
        // dialogs, may show first.
        waitFor(title, () -> titled(title) != null);
        return titled(title);
    }

    private static AlertDialog titled(String title) {
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Dismissed dialogs stay in the list, so isShowing filters them. String.valueOf turns
            // a missing title into "null" instead of throwing.
            if (shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))) {
                return (AlertDialog) shown;
            }
        }
        return null;
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0);
    }

    /**
     * Gives the date that many days before today in the yyyy-MM-dd form the app stores. Adding a
     * negative DAY_OF_YEAR rolls back across month and year ends.
     */
    private static String daysAgo(int days) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(date.getTime());
    }

    /** Runs the action and tells whether it called System.exit, which is stopped. */
    @SuppressWarnings("removal")
    private static boolean exits(Runnable action) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exit) {
            return true;
        } finally {
            // The previous manager is restored even when the action throws, so later tests run
            // with the usual checks.
            System.setSecurityManager(before);
        }
    }
}
