/*
 * Tests the main screen's side menu under Robolectric by tapping views and reading the intents the
 * activity starts. The first test opens and closes the menu with the puller, checks the sidebar's
 * name and version text, and checks that each row starts its screen, that the route row carries
 * the child's trackable id, and that the logo and the settings icon start a browse intent and the
 * settings screen. The second test edits the sample data so the child's route has no stop of her
 * own; the route row then starts nothing and shows an error dialog. The helpers all move the main
 * looper's clock forward so that slides and delayed starts run.
 */
package otr.ontrack_parents;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import otr.ontrack_parents.activities.ChatListActivity;
import otr.ontrack_parents.activities.ConfigActivity;
import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.NoveltiesActivity;
import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.activities.RouteProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the side menu of the main screen. */
public class SideMenuTest extends AppTestBase {

    @Test
    public void menuShowsParentAndOpensEachScreen() {
        MainActivity main = mainScreen();
        // The visibility of the profile row is the test's signal for the whole menu: hidden means
        // closed.
        assertFalse(main.findViewById(R.id.trProfile).isShown());
        toggle(main);
        assertTrue(main.findViewById(R.id.trProfile).isShown());
        assertEquals("Carlos", text(main, R.id.tvFirstNameSidebar));
        assertEquals("Pérez", text(main, R.id.tvLastNameSidebar));
        assertEquals("Versión 1.0", text(main, R.id.tv_version));
        toggle(main);
        assertFalse("the puller closes it again", main.findViewById(R.id.trProfile).isShown());

        // Each row call opens the menu and leaves it closed, so the menu must be closed first, as
        // the toggle before this line makes it.
        assertEquals(ProfileActivity.class.getName(), row(main, R.id.trProfile).getComponent().getClassName());
        assertEquals(EventListActivity.class.getName(), row(main, R.id.trEvents).getComponent().getClassName());
        assertEquals(NoveltiesActivity.class.getName(), row(main, R.id.trRequests).getComponent().getClassName());
        assertEquals(ChatListActivity.class.getName(), row(main, R.id.trMessages).getComponent().getClassName());
        Intent route = row(main, R.id.trRoute);
        assertEquals(RouteProfileActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("T-1", route.getStringExtra("TRACKABLE_ID"));

        // The logo and the settings icon sit in the menu, and row left it closed, so it is opened
        // again.
        toggle(main);
        click(main, R.id.imageView1);
        // getNextStartedActivity takes the intent off the queue, so the next call below sees only
        // the settings screen.
        Intent website = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("http://www.provider.example", website.getDataString());
        click(main, R.id.ivCOnfig);
        assertEquals(ConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The settings tap also slides the menu shut; 300 ms covers the slide before the profile
        // row is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(main.findViewById(R.id.trProfile).isShown());
    }

    @Test
    public void routeRowOfChildWithoutStopShowsError() throws Exception {
        // Sofía rides route 1-Norte without a stop of her own.
        serve(Files.readString(Path.of("stubs", "sample-data.json"))
                .replace("\"STOPS\": [\"S-13\", \"S-23\"],", "\"STOPS\": [], \"ROUTES_WITHOUT_STOPS\": [\"1-Norte\"],"));
        MainActivity main = mainScreen();
        assertEquals("Sofía", text(main, R.id.txtTrackableName));

        // No screen starts for a child whose route has no stop, so row gets null and the error
        // dialog shows instead.
        assertNull(row(main, R.id.trRoute));
        AlertDialog error = (AlertDialog) dialog();
        assertEquals(main.getString(R.string.dialog_title_error), shadowOf(error).getTitle().toString());
        assertEquals(main.getString(R.string.trackable_no_route), shadowOf(error).getMessage().toString());
    }

    private MainActivity mainScreen() {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        // The empty body is intended: the loop takes queued intents until none is left, so later
        // checks see only intents started by the menu.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the login screen's permission requests
        }
        return main;
    }

    /** Taps the side-menu puller and lets the menu slide. */
    private static void toggle(MainActivity main) {
        click(main, R.id.tvSidemenuPuller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Opens the menu and taps the row; returns the screen it started (250 ms later), once the menu has closed. */
    private static Intent row(MainActivity main, int row) {
        toggle(main);
        click(main, row);
        // Right after the tap nothing has started yet, because the row starts its screen only
        // after a delay.
        assertNull("the row waits to show its press", shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A second advance gives tasks posted during the first one, such as the close slide, their
        // own 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(main.findViewById(R.id.trProfile).isShown());
        return shadowOf(main).getNextStartedActivity();
    }
}
