/*
 * Drives the settings screen reached from the main screen's side menu against the test server. The
 * tests check that each settings row opens its screen and that log out returns to the login
 * screen. They also cover change password, including what happens after the session was closed
 * elsewhere, and storing a push category's on/off state. Each check pairs what the screens show
 * with what the server returns for the same token, read from the app's shared preferences. The
 * switch test stops the server at the end to check that a failed change shows an error and leaves
 * the switch on.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import otr.ontrack_parents.activities.ChangePasswordActivity;
import otr.ontrack_parents.activities.ConfigActivity;
import otr.ontrack_parents.activities.ConfigNotificationActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.activities.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 22-24: the settings screen from the side menu, its rows, log out, change password, push settings. */
public class SettingsTest extends AppTestBase {

    @Test
    public void rowsOpenTheirScreensAndLogOutEndsTheSession() throws Exception {
        Activity main = login();
        Activity config = settings(main);
        click(config, R.id.tvProfile);
        // The profile row's screen is left open; the change-password and push screens are closed
        // right away and checked through the value close returns.
        assertEquals(ProfileActivity.class, follow(config).getClass());
        click(config, R.id.tvChangePwd);
        assertEquals(ChangePasswordActivity.class, close(follow(config)).getClass());
        click(config, R.id.tvPush);
        Activity push = follow(config);
        // The push screen shows a dialog while it loads, and it must be dismissed before the
        // screen is closed.
        waitFor("the push settings", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ConfigNotificationActivity.class, close(push).getClass());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0);
        // The token is read before logging out so the server can be asked about it afterwards.
        String token = prefs.getString("TOKEN", null);
        click(config, R.id.bCloseSession);
        Dialog confirm = dialog();
        // button2 is the negative button: cancelling closes the dialog and keeps both the settings
        // and main screens open.
        confirm.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing() || config.isFinishing());
        click(config, R.id.bCloseSession);
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the logout", config::isFinishing);
        assertTrue(main.isFinishing());
        close(config);
        close(main);
        // After logout the settings screen starts the splash screen, which opens the login screen
        // after 600 ms of idle time.
        Activity splash = follow(config);
        assertEquals(SplashScreen.class, splash.getClass());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(LoginActivity.class, follow(splash).getClass());
        assertFalse(prefs.contains("TOKEN"));
        // The local token is gone, and the server no longer accepts the old one, answering "-2".
        assertEquals("-2", call("ApiAuthentication/GetDevices", "TOKEN", token).getString("STATUS"));
    }

    @Test
    public void changePasswordRefusesBadInputAndChangesItOnTheServer() throws Exception {
        Activity config = settings(login());
        click(config, R.id.tvChangePwd);
        Activity change = follow(config);
        // Each invalid input brings up its own string resource, and a blank new password counts as
        // empty.
        assertEquals(change.getString(R.string.change_password_current_empty), submit(change, "", "nueva456", "nueva456"));
        assertEquals(change.getString(R.string.change_password_new_empty), submit(change, PASSWORD, " ", "nueva456"));
        assertEquals(change.getString(R.string.change_password_confirm_empty), submit(change, PASSWORD, "nueva456", ""));
        assertEquals(change.getString(R.string.change_password_confirm_different), submit(change, PASSWORD, "nueva456", "nueva457"));
        // A wrong current password passes the local checks and is refused with its own message,
        // invalid_password.
        assertEquals(change.getString(R.string.change_password_invalid_password), submit(change, "otra-clave", "nueva456", "nueva456"));
        assertFalse(change.isFinishing());
        assertEquals(change.getString(R.string.change_password_confirm), submit(change, PASSWORD, "nueva456", "nueva456"));
        assertTrue(change.isFinishing());
        // The old password now fails to authenticate ("0") and the new one succeeds ("1").
        assertEquals("0", call("ApiAuthentication/authenticate", "ID_USER", EMAIL, "PASSWORD", PASSWORD).getString("STATUS"));
        assertEquals("1", call("ApiAuthentication/authenticate", "ID_USER", EMAIL, "PASSWORD", "nueva456").getString("STATUS"));
    }

    @Test
    public void changePasswordAfterTheSessionWasClosedElsewhereLeadsToLogin() throws Exception {
        Activity main = login();
        Activity config = settings(main);
        click(config, R.id.tvChangePwd);
        Activity change = follow(config);
        settle();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0);
        String token = prefs.getString("TOKEN", null);
        // Logging this device out on the server makes the token the form sends invalid.
        call("ApiAuthentication/Logout", "TOKEN", token, "USER_DEVICE_ID", prefs.getString("USER_DEVICE_ID", null));
        // The invalid-token alert also finishes the form, sends the main screen to login and
        // removes the stored token.
        assertEquals(change.getString(R.string.invalid_session_token_error), submit(change, PASSWORD, "nueva456", "nueva456"));
        assertTrue(change.isFinishing());
        assertEquals(LoginActivity.class, follow(main).getClass());
        assertFalse(prefs.contains("TOKEN"));
    }

    @Test
    public void pushCategorySwitchedOffThenOnIsStored() throws Exception {
        Activity config = settings(login());
        click(config, R.id.tvPush);
        Activity push = follow(config);
        ListView list = push.findViewById(R.id.lvNotifications);
        waitFor("the push settings", () -> list.getAdapter() != null);
        // Drawing a frame creates the list rows, then the route-status switch is found by its
        // label.
        drawFrame(push);
        Switch route = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            Switch row = list.getChildAt(i).findViewById(R.id.switch_notification);
            if (row != null && row.getText().toString().equals("Estado de la ruta")) {
                route = row;
            }
        }
        assertTrue(route.isChecked());
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).getString("TOKEN", null);
        // Two clicks switch the category off ("0") and back on ("1"); after each one, the server's
        // first configuration must hold that state and the switch must match.
        for (String state : new String[] {"0", "1"}) {
            route.performClick();
            // Each change shows a dialog while it is sent, and the server is queried only after it
            // closes.
            waitFor("the switch", () -> !ShadowDialog.getLatestDialog().isShowing());
            JSONArray stored = call("ApiNotification/getConfigurationPushCategoryEvent", "TOKEN", token).getJSONArray("CONFIGURATIONS");
            assertEquals("CAT-1", stored.getJSONObject(0).getString("ID"));
            assertEquals(state, stored.getJSONObject(0).getString("STATE"));
            assertEquals(state.equals("1"), route.isChecked());
        }

        // With the server down the category stays on, and the switch shows it again.
        server.stop();
        route.performClick();
        // The failed change shows the not-found error in an alert.
        assertEquals(push.getString(R.string.http_not_found_error), LoginTest.alert());
        // Redrawing the list lets the row show the state the switch is reverted to.
        drawFrame(push);
        assertTrue(route.isChecked());
    }

    /** Opens the settings from the main screen's side menu. */
    private static Activity settings(Activity main) {
        click(main, R.id.tvSidemenuPuller);
        // The side menu must be opened before its config icon can be clicked.
        click(main, R.id.ivCOnfig);
        Activity config = follow(main);
        assertEquals(ConfigActivity.class, config.getClass());
        return config;
    }

    /** Fills the three password fields, presses the button and returns the alert's text. */
    private static String submit(Activity change, String current, String password, String confirm) {
        type(change, R.id.etCurrentPwd, current);
        type(change, R.id.etNewPwd, password);
        type(change, R.id.etConfirmPwd, confirm);
        click(change, R.id.bChangePassword);
        // The alert's text is whatever the button produced: a validation message, a server error
        // or the confirmation.
        return LoginTest.alert();
    }
}
