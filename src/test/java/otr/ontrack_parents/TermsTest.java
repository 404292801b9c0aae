/*
 * Logs in as a parent whose terms screen opens and checks both of its buttons. Accepting leads to
 * main. Rejecting finishes the terms screen and goes through the splash screen to login, and it
 * clears the stored TOKEN. The server then answers a request made with the old token as after a
 * logout. terms() checks the screen class and its text before either button is pressed.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.activities.TermsAndConditionsActivity;
import otr.ontrack_parents.util.WebRequestManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: a parent whose school sets HAS_MARY sees its terms after logging in; accept opens main, reject logs out. */
public class TermsTest extends AppTestBase {

    @Test
    public void acceptOpensMain() {
        Activity terms = terms();
        click(terms, R.id.b_accept_terms_and_conditions);
        assertEquals(MainActivity.class, follow(terms).getClass());
    }

    @Test
    public void rejectLogsOut() throws Exception {
        Activity terms = terms();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0);
        // The token is read before rejecting, because the logout removes it and the server check
        // below needs it.
        String token = prefs.getString("TOKEN", null);
        click(terms, R.id.b_reject_terms_and_conditions);
        // The logout runs in the background, so the test waits until the terms screen starts
        // finishing.
        waitFor("the logout", terms::isFinishing);
        Activity splash = follow(terms);
        assertEquals(SplashScreen.class, splash.getClass());
        // 600 ms lets the splash screen run its delay and move on to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(LoginActivity.class, follow(splash).getClass());
        assertFalse(prefs.contains("TOKEN"));
        // A request with the old token must come back with STATUS "-2", the answer this test
        // requires once the logout has reached the server.
        String answer = WebRequestManager.executeTaskGet("ApiAuthentication/GetDevices", "TOKEN", token);
        assertEquals("-2", new JSONObject(answer).getString("STATUS"));
    }

    /** Logs in from the launcher as the parent whose school sets HAS_MARY: the terms screen opens with its text. */
    private Activity terms() {
        Activity terms = login("madre@example.com");
        assertEquals(TermsAndConditionsActivity.class, terms.getClass());
        assertEquals(terms.getString(R.string.terms_and_conditions_mary), text(terms, R.id.tv_terms_and_conditions));
        return terms;
    }
}
