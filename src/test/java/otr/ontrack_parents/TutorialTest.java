/*
 * Tests the help behind the special-stop label of the main screen and the tutorial pager that
 * screens open. The label's title and help dialog use the Ecuador strings when the organisation's
 * admin is the superadmin in the sample data, and the plain strings otherwise. An ordinary stop
 * hides the label. The map tutorial is paged with fake drags that check the current item, the
 * filled dot and the shown image, and Back returns a page. The last test walks through the event
 * list, event detail, requests, create request and profile screens, and each opens a one-page
 * tutorial with its own background. The checks read Robolectric shadows: the resource id a
 * drawable came from, and the circles drawn on a canvas.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.ScreenSlidePagerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the special-stop help on the main screen, and the tutorial of every screen that opens one. */
public class TutorialTest extends AppTestBase {

    @Test
    public void specialStopShowsHelpOfSuperadminOrganisation() throws Exception {
        MainActivity main = mainFollowingValleRoute();
        TextView special = (TextView) main.findViewById(R.id.tv_special);
        assertEquals(View.VISIBLE, special.getVisibility());
        // The label is the title with " (?)" appended, which marks it as tappable.
        assertEquals(main.getString(R.string.special_title_ecuador) + " (?)", special.getText().toString());
        special.performClick();
        assertHelp(main.getString(R.string.special_title_ecuador), main.getString(R.string.special_message_ecuador));
    }

    @Test
    public void specialStopShowsPlainHelpForOtherOrganisations() throws Exception {
        // Changing the organisation's admin address in the sample data makes it someone other than
        // the superadmin, so the plain strings apply.
        serve(Files.readString(Path.of("stubs", "sample-data.json"))
                .replace("superadmin@provider.example", "admin@losandes.example"));
        MainActivity main = mainFollowingValleRoute();
        TextView special = (TextView) main.findViewById(R.id.tv_special);
        assertEquals(main.getString(R.string.special_title) + " (?)", special.getText().toString());
        special.performClick();
        assertHelp(main.getString(R.string.special_title), main.getString(R.string.special_message));
    }

    @Test
    public void ordinaryStopHidesSpecialHelp() {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        assertEquals("Sofía", text(main, R.id.txtTrackableName));
        // With the default data, the followed child's stop is not special, so the label is not
        // shown.
        assertFalse(main.findViewById(R.id.tv_special).isShown());
    }

    @Test
    public void mapTutorialPagesWithDots() {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        click(main, R.id.bTutorial);
        Activity pager = follow(main);
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        int[] pages = {R.drawable.tutorial_mapa_1, R.drawable.tutorial_mapa_2, R.drawable.tutorial_mapa_3,
                R.drawable.tutorial_mapa_4, R.drawable.tutorial_mapa_5};
        assertTutorial(pager, R.drawable.tutorial_mapa_fondo, pages);
        // Each pass checks the page before swiping. The fifth swipe happens on the last page and
        // must not move past it.
        for (int page = 0; page < pages.length; page++) {
            assertEquals(page, viewPager.getCurrentItem());
            assertEquals(page, filledDot(pager));
            assertEquals(pages[page], shownImage(viewPager));
            // A swipe to the left turns the page.
            swipeLeft(pager);
        }
        assertEquals("the last page stays", 4, viewPager.getCurrentItem());
        // Back moves one page back instead of closing the tutorial.
        pager.onBackPressed();
        assertEquals("Back goes to the page before", 3, viewPager.getCurrentItem());
        assertEquals(3, filledDot(pager));
        click(pager, R.id.closeTutorial);
        assertTrue(close(pager).isFinishing());
    }

    @Test
    public void everyScreenOpensItsTutorial() {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);

        click(main, R.id.bEventList);
        Activity events = follow(main);
        menu(events, R.id.display_tutorial);
        assertTutorial(follow(events), R.drawable.tutorial_eventos_fondo, R.drawable.tutorial_eventos);

        ListView children = (ListView) events.findViewById(R.id.lvTrackables);
        // Tapping the first child in the list opens that child's event detail.
        children.performItemClick(children.getChildAt(0), 0, 0);
        Activity detail = follow(events);
        menu(detail, R.id.display_tutorial);
        assertTutorial(follow(detail), R.drawable.tutorial_evento_fondo, R.drawable.tutorial_evento);

        Activity requests = sideMenuRow(main, R.id.trRequests);
        menu(requests, R.id.display_tutorial);
        assertTutorial(follow(requests), R.drawable.tutorial_solicitudes_fondo, R.drawable.tutorial_solicitudes);
        // This option item of the requests screen opens the screen for creating a request.
        menu(requests, R.id.event_create_request);
        Activity create = follow(requests);
        menu(create, R.id.display_tutorial);
        assertTutorial(follow(create), R.drawable.tutorial_crear_solicitud_fondo, R.drawable.tutorial_crear_solicitud);

        Activity profile = sideMenuRow(main, R.id.trProfile);
        menu(profile, R.id.display_tutorial);
        assertTutorial(follow(profile), R.drawable.tutorial_perfil_fondo, R.drawable.tutorial_perfil);
    }

    /** Starts with the route 3-Valle running, so the main screen follows Mateo, whose stop there is special. */
    private MainActivity mainFollowingValleRoute() throws Exception {
        // A footprint on route 3-Valle with these coordinates makes that route the running one, so
        // main follows the child whose stop on it is special.
        server.stub("footprint", "ROUTE", "3-Valle", "LATITUDE", "-0.205", "LONGITUDE", "-78.43");
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        assertEquals("Mateo", text(main, R.id.txtTrackableName));
        return main;
    }

    private static void assertHelp(String title, String message) {
        AlertDialog help = (AlertDialog) dialog();
        assertEquals(title, shadowOf(help).getTitle().toString());
        assertEquals(message, shadowOf(help).getMessage().toString());
        // The positive button must dismiss the help dialog.
        press(help, AlertDialog.BUTTON_POSITIVE);
        assertFalse(help.isShowing());
    }

    /** The opened tutorial shows its background and one page per image, with as many dots; close ends it. */
    private static void assertTutorial(Activity pager, int background, int... pages) {
        assertEquals(ScreenSlidePagerActivity.class, pager.getClass());
        // The background is identified by the resource id its drawable was created from.
        assertEquals(background, shadowOf(pager.findViewById(R.id.pagerLayout).getBackground()).getCreatedFromResId());
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        assertEquals(pages.length, viewPager.getAdapter().getCount());
        assertEquals(pages[0], shownImage(viewPager));
        assertEquals(0, filledDot(pager));
        // A one-page tutorial is closed here. The map test closes its own after paging.
        if (pages.length == 1) {
            click(pager, R.id.closeTutorial);
            assertTrue(pager.isFinishing());
        }
    }

    /** Drags the pager a half page to the left, as a finger does. */
    private static void swipeLeft(Activity pager) {
        ViewPager viewPager = (ViewPager) pager.findViewById(R.id.pager);
        viewPager.beginFakeDrag();
        // Four moves of an eighth of the width make half a page. With a width of 480 px, that is 4
        // × 60 = 240 px. That is enough for the pager to settle on the next page when the drag
        // ends.
        for (int step = 0; step < 4; step++) {
            // Spacing the moves 20 ms apart gives the drag a finger's timing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            viewPager.fakeDragBy(-viewPager.getWidth() / 8f);
        }
        viewPager.endFakeDrag();
        // One second lets the pager finish scrolling to the page it settles on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawFrame(pager);
        drawFrame(pager);
    }

    /** The image of the page in view. */
    private static int shownImage(ViewPager viewPager) {
        // The adapter gives the fragment of the current item, whose view holds the page image.
        Fragment page = (Fragment) viewPager.getAdapter().instantiateItem(viewPager, viewPager.getCurrentItem());
        ImageView image = (ImageView) page.getView().findViewById(R.id.tutorial_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Draws the dots and returns the index of the one drawn in the fill colour (there must be one per page). */
    private static int filledDot(Activity pager) {
        View dots = pager.findViewById(R.id.circles);
        // The canvas has no bitmap; its shadow only records the draw calls made on it.
        Canvas canvas = new Canvas();
        dots.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        int count = ((ViewPager) pager.findViewById(R.id.pager)).getAdapter().getCount();
        // The dot view must draw exactly one circle per page.
        assertEquals(count, drawn.getCirclePaintHistoryCount());
        int filled = -1;
        for (int i = 0; i < count; i++) {
            // A dot counts as filled only when its paint has exactly this opaque fill colour; the
            // assertion below allows just one such dot, and -1 comes back when none is filled.
            if (drawn.getDrawnCircle(i).paint.getColor() == 0xFF00A2E6) {
                assertEquals("one filled dot", -1, filled);
                filled = i;
            }
        }
        return filled;
    }

    /** Opens the side menu and taps the row; the row opens its screen 250 ms later. */
    private static Activity sideMenuRow(MainActivity main, int row) {
        // The row is tapped right after the puller, with no wait for the slide, and the 300 ms
        // advance below covers the row's 250 ms delay.
        click(main, R.id.tvSidemenuPuller);
        click(main, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return follow(main);
    }
}
