/*
 * Checks which screen the launcher opens. It opens login with no stored session, and main when
 * TOKEN and USER_LOGIN are in the "OnTrackParents" preferences. After a login the server refuses,
 * no session is kept, so the next launch opens login again.
 */
package otr.ontrack_parents;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;

import static org.junit.Assert.assertEquals;

/** Job 1: the launcher opens the login screen, or the main screen when a session is stored (not a refused one). */
public class StartTest extends AppTestBase {

    @Test
    public void withoutSessionOpensLogin() {
        Activity next = launch();
        assertEquals(LoginActivity.class, next.getClass());
    }

    @Test
    public void withStoredSessionOpensMain() {
        // Only the token and the login are stored; these two keys are enough to reach main.
        RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).edit()
                .putString("TOKEN", "some-token").putString("USER_LOGIN", EMAIL).commit();
        Activity next = launch();
        assertEquals(MainActivity.class, next.getClass());
    }

    @Test
    public void afterARefusedLoginOpensLogin() {
        Activity login = launch();
        type(login, R.id.etEmail, EMAIL);
        type(login, R.id.etPassword, "otra-clave");
        click(login, R.id.buttonLogin);
        // The wrong password is refused with this message, and nothing may be kept for the launch
        // below.
        assertEquals("El correo electrónico o la contraseña son incorrectos.", LoginTest.alert());
        Activity next = launch();
        assertEquals(LoginActivity.class, next.getClass());
    }
}
