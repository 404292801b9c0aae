/*
 * Checks that events and chat messages pushed through the test server pop up over whichever
 * activity is in front, with a raw sound and a 500 ms vibration. Each test logs in and waits until
 * the route is ready and the user's own channel is subscribed, so pushed items reach the app, and
 * then stubs an event or a message. The media players created during the test are recorded by the
 * listener set before each test, and the latest one is checked for the sound. Pop-ups are found by
 * scanning the activity's window manager for views that hold the event title and share the
 * activity's window token.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 13: Pusher NEW_EVENT and NEW_MESSAGE show a pop-up, with sound and vibration, on the screen in front. */
public class PopupTest extends AppTestBase {

    /**
     * Shadows of every media player created during the test, in creation order. The last one
     * belongs to the latest pop-up.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void device() {
        playRawSounds();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void eventAndMessagePopUpOnMainScreen() throws Exception {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        // The user's channel must exist on the server before the stub, or the pushed event would
        // have no subscriber.
        waitFor("the personal channel", () -> server.hasSubscriber(EMAIL));

        server.stub("event", "USER", EMAIL, "CATEGORY", "CAT-3", "TITLE", "Retraso", "DETAIL", "El bus va diez minutos tarde.");
        View popup = popup(main);
        // The title comes from the event's category, not from its TITLE field.
        assertEquals("Retrasos e incidentes", text(popup, R.id.tvNewEventTitle));
        assertEquals("El bus va diez minutos tarde.", text(popup, R.id.tvNewEventDescription));
        ImageView icon = (ImageView) popup.findViewById(R.id.ivNewEventImage);
        assertEquals(R.drawable.cat3, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertSoundAndVibration(R.raw.new_event);

        // Five seconds of looper time let the pop-up's timer close it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("the pop-up closes after 5 s", popupOrNull(main));

        server.stub("message", "CHATCARD", "CC-1", "MESSAGE", "Sofía ya está en el bus.");
        popup = popup(main);
        // For a message, the title is the chat card's sender name, not the message text.
        assertEquals("María Torres", text(popup, R.id.tvNewEventTitle));
        assertEquals("Sofía ya está en el bus.", text(popup, R.id.tvNewEventDescription));
        assertSoundAndVibration(R.raw.new_message);
    }

    @Test
    public void popUpsShowOnTheScreenInFrontOnly() throws Exception {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        waitFor("the personal channel", () -> server.hasSubscriber(EMAIL));
        click(main, R.id.bEventList);
        // Pausing the main activity by hand puts it behind the event list as the test expects.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        Activity list = follow(main);
        assertEquals(EventListActivity.class, list.getClass());

        server.stub("event", "USER", EMAIL, "CATEGORY", "CAT-1", "TITLE", "Ruta iniciada", "DETAIL", "La ruta 2 salió del colegio.");
        View popup = popup(list);
        assertEquals("Estado de la ruta", text(popup, R.id.tvNewEventTitle));
        assertSoundAndVibration(R.raw.new_event);
        // Only the screen in front shows the pop-up.
        assertNull("the main screen, behind, shows none", popupOrNull(main));

        server.stub("message", "CHATCARD", "CC-1", "MESSAGE", "Mañana no hay recorrido.");
        // Also waits for the message title, since the event's pop-up may still be on this window.
        waitFor("the message pop-up", () -> popupOrNull(list) != null && text(popupOrNull(list), R.id.tvNewEventTitle).equals("María Torres"));
        assertEquals("Mañana no hay recorrido.", text(popupOrNull(list), R.id.tvNewEventDescription));
        assertSoundAndVibration(R.raw.new_message);
        assertNull(popupOrNull(main));
    }

    private void assertSoundAndVibration(int sound) {
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(sound, player.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        ShadowVibrator vibrator = shadowOf((Vibrator) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(500, vibrator.getMilliseconds());
        // The vibrator shadow's state is reset so the next check sees only the next vibration.
        ShadowVibrator.reset();
    }

    /** The pop-up shown over the activity's window, once there is one. */
    private static View popup(Activity activity) {
        waitFor("a pop-up", () -> popupOrNull(activity) != null);
        return popupOrNull(activity);
    }

    private static View popupOrNull(Activity activity) {
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getWindowManager());
        View last = null;
        for (View view : windows.getViews()) {
            // The token check keeps out pop-ups belonging to other activities. When several match,
            // the last one added wins.
            if (view.findViewById(R.id.tvNewEventTitle) != null
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).token == activity.getWindow().getDecorView().getWindowToken()) {
                last = view;
            }
        }
        return last;
    }
}
