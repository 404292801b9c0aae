/*
 * Tests the login screen and the way back to it. One activity is reused to try blank fields, a
 * wrong password, an unreachable server and no network, and each case must raise its own alert.
 * Forgot-password messages come from the server for a known and an unknown email. A stored expired
 * token must send the main screen back to login, with the email filled in and the token removed.
 * alert(), which other test classes also call, waits for the latest real alert, returns its text
 * and presses OK so that the next check starts with no dialog showing.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: log in and forgot password from the login screen; an expired session leads back to it. */
public class LoginTest extends AppTestBase {

    @Test
    public void emptyFieldsWrongPasswordAndNoServerAreRefused() {
        Activity login = launch();
        // A single space counts as an empty email.
        type(login, R.id.etEmail, " ");
        type(login, R.id.etPassword, PASSWORD);
        click(login, R.id.buttonLogin);
        assertEquals(login.getString(R.string.login_email_empty), alert());
        type(login, R.id.etEmail, EMAIL);
        type(login, R.id.etPassword, "");
        click(login, R.id.buttonLogin);
        assertEquals(login.getString(R.string.login_password_empty), alert());
        type(login, R.id.etPassword, "otra-clave");
        click(login, R.id.buttonLogin);
        // A wrong password gets the server's own refusal text.
        assertEquals("El correo electrónico o la contraseña son incorrectos.", alert());
        // Port 1 on the local host is unreachable, so the next attempt fails to connect.
        System.setProperty("ontrack.url", "http://127.0.0.1:1/production/");
        click(login, R.id.buttonLogin);
        assertEquals(login.getString(R.string.http_not_found_error), alert());
        ConnectivityManager connectivity = login.getSystemService(ConnectivityManager.class);
        // With no active network, the login is refused before any request is made.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(login, R.id.buttonLogin);
        assertEquals(login.getString(R.string.no_internet_connection), alert());
        assertFalse(login.isFinishing());
    }

    @Test
    public void rightPasswordOpensMainWithTheParentsData() {
        // The parent refused the phone permission that the login screen asks for.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        Activity main = login();
        assertEquals(MainActivity.class, main.getClass());
        TextView name = main.findViewById(R.id.tvFirstNameSidebar);
        // The sidebar name arrives after the main screen opens, so the test waits for it.
        waitFor("the parent's name", () -> name.getText().toString().equals("Carlos"));
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() {
        Activity login = launch();
        type(login, R.id.etEmail, "");
        click(login, R.id.tvForgotPassword);
        assertEquals(login.getString(R.string.login_email_empty), alert());
        type(login, R.id.etEmail, EMAIL);
        click(login, R.id.tvForgotPassword);
        // Both replies carry the email that was typed.
        assertEquals("Se enviaron a padre@example.com las instrucciones para recuperar su contraseña.", alert());
        type(login, R.id.etEmail, "nadie@example.com");
        click(login, R.id.tvForgotPassword);
        assertEquals("El correo nadie@example.com no está registrado.", alert());
    }

    @Test
    public void expiredSessionLeadsBackToLogin() {
        // commit writes synchronously, so the launched screen already sees the expired token and
        // the saved email.
        RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).edit()
                .putString("TOKEN", "expired-token").putString("USER_LOGIN", EMAIL).commit();
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(main.getString(R.string.invalid_session_token_error), alert());
        assertTrue(main.isFinishing());
        Activity login = follow(main);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(EMAIL, text(login, R.id.etEmail));
        // The expired token is removed from the preferences.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).contains("TOKEN"));
    }

    /** The text of the alert shown last (not a progress dialog), once it shows; then presses its OK button. */
    static String alert() {
        // A ProgressDialog is also an AlertDialog, so it is ruled out; the dialog must also be
        // showing.
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = message(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the dialog closes, so a later call cannot return this same dialog.
        waitFor("the alert to close", () -> !dialog.isShowing());
        return text;
    }
}
