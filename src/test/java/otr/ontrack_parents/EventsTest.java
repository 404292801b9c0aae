/*
 * Tests the event list screen and a child's event detail. Each test starts from login and the main
 * screen, with the stub server serving the sample data file, or a copy whose events or
 * announcements were replaced. The rows and events helpers build every adapter row with getView,
 * so off-screen rows count too. The shown helper reads only the children the ListView has laid
 * out. The pull helper makes a synthetic finger drag on a SwipeRefreshLayout and then ends the
 * spinner's animation by reflection, because the refresh only starts then. New events and
 * announcements are stubbed on the server and must appear after a pull or a push.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import otr.ontrack_parents.activities.EventListActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.util.OnTrackAppData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17 and 18: the event list (children and announcements) and a child's events. */
public class EventsTest extends AppTestBase {

    @Before
    public void device() {
        // Runs before each test in this class.
        playRawSounds();
    }

    @Test
    public void eventListShowsChildrenAndAnnouncementsAndRefreshes() throws Exception {
        Activity list = eventList();
        assertEquals(List.of("Sofía Pérez", "Mateo Pérez"), rows(list, R.id.lvTrackables, R.id.tvFullName));
        // Announcements load separately from the children, so the test waits for the two rows
        // before reading them.
        waitFor("the announcements", () -> rows(list, R.id.lvAnnouncements, R.id.tvContent).size() == 2);
        assertEquals(List.of("El lunes no habrá clases ni transporte por el feriado nacional.",
                "El viernes la ruta 1 tomará la Av. 6 de Diciembre por obras en la Av. América."), rows(list, R.id.lvAnnouncements, R.id.tvContent));
        // Each announcement row shows its sender after a "De: " prefix.
        assertEquals(List.of("De: Anuncio general", "De: 1"), rows(list, R.id.lvAnnouncements, R.id.tvFromName));
        // With announcements present, the empty-state view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.no_announcements).getVisibility());

        server.stub("announcement", "USER", EMAIL, "CATEGORY", "CAT-1", "TITLE", "Simulacro", "DETAIL", "Mañana hay simulacro de evacuación.");
        pull(list);
        // The stubbed announcement appears only after the pull. It shows first, at index 0, and
        // the spinner must have stopped once it is listed.
        waitFor("the new announcement", () -> rows(list, R.id.lvAnnouncements, R.id.tvContent).size() == 3);
        assertEquals("Mañana hay simulacro de evacuación.", rows(list, R.id.lvAnnouncements, R.id.tvContent).get(0));
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe)).isRefreshing());

        // With the server down the spinner stops and the screen says why.
        server.stop();
        pull(list);
        // LoginTest.alert also presses OK, so the dialog is closed before the spinner check.
        assertEquals(list.getString(R.string.http_not_found_error), LoginTest.alert());
        assertFalse(((SwipeRefreshLayout) list.findViewById(R.id.swipe)).isRefreshing());
    }

    @Test
    public void childEventsOfTwoWeeksGroupedByDayAndRoute() throws Exception {
        // For the first child (T-1) the expected rows keep the events with an empty child field
        // plus T-1's own. The other child's event and the 16-day-old event are left out.
        serveEvents(new Object[][] {
                {1, 7, 0, "1-Norte", "", "CAT-1", "El bus de la ruta 1 salió."},
                {1, 7, 10, "1-Norte", "T-1", "CAT-2", "Sofía subió al bus."},
                {1, 13, 45, "2-Sur", "T-1", "CAT-2", "Sofía bajó del bus."},
                {1, 6, 20, "3-Valle", "T-2", "CAT-2", "Mateo subió al bus."},
                {3, 13, 50, "2-Sur", "", "CAT-3", "La ruta 2 va con retraso."},
                {16, 7, 5, "1-Norte", "", "CAT-1", "Evento de hace más de dos semanas."}});
        Activity list = eventList();
        server.stub("event", "USER", EMAIL, "CATEGORY", "CAT-2", "ROUTE", "1-Norte", "TRACKABLE", "T-1", "STOP", "S-13",
                "TITLE", "Llegada", "DETAIL", "Sofía llegó al colegio.");
        ListView children = (ListView) list.findViewById(R.id.lvTrackables);
        children.performItemClick(children.getChildAt(0), 0, 0);
        Activity detail = follow(list);
        assertEquals("Eventos - Sofía", ((ActionBarActivity) detail).getSupportActionBar().getTitle().toString());
        // 3 * 86400000 ms is three days. It is formatted in the default locale, the same way the
        // day header is expected to show.
        String threeDaysAgo = new SimpleDateFormat("MMMM d").format(new Date(System.currentTimeMillis() - 3 * 86400000L));
        // One day ago is headed "Ayer" and three days ago by its date. Route 1-Norte groups under
        // "1 Recogida" and 2-Sur under "2 Entrega", each below its day.
        List<String> before = List.of("Ayer", "1 Recogida", "El bus de la ruta 1 salió.", "Sofía subió al bus.", "2 Entrega", "Sofía bajó del bus.",
                threeDaysAgo, "2 Entrega", "La ruta 2 va con retraso.");
        assertEquals(before, events(detail));

        pull(detail);
        // The event stubbed before the pull is from today, so a "Hoy" day with its own route
        // header goes above all the earlier rows.
        List<String> after = new ArrayList<>(List.of("Hoy", "1 Recogida", "Sofía llegó al colegio."));
        after.addAll(before);
        waitFor("the new event", () -> events(detail).equals(after));
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.no_events).getVisibility());
    }

    @Test
    public void eventPushedWhileDetailIsOpenShowsAtTheTop() throws Exception {
        serveEvents(new Object[][] {{1, 7, 0, "1-Norte", "", "CAT-1", "El bus de la ruta 1 salió."}});
        Activity list = eventList();
        ListView children = (ListView) list.findViewById(R.id.lvTrackables);
        children.performItemClick(children.getChildAt(0), 0, 0);
        Activity detail = follow(list);
        // The event is stubbed only after the push subscription exists, so it reaches the open
        // detail through the push and not through a reload.
        waitFor("the personal channel", () -> server.hasSubscriber(EMAIL));
        server.stub("event", "USER", EMAIL, "CATEGORY", "CAT-2", "ROUTE", "1-Norte", "TRACKABLE", "T-1", "STOP", "S-13",
                "TITLE", "Llegada", "DETAIL", "Sofía llegó al colegio.");
        List<String> shown = List.of("Hoy", "1 Recogida", "Sofía llegó al colegio.", "Ayer", "1 Recogida", "El bus de la ruta 1 salió.");
        // Compares the laid-out rows, so the new event must be visible at the top and not only
        // present in the adapter.
        waitFor("the event on screen", () -> shown(detail).equals(shown));
        close(detail);
        close(list);
    }

    @Test
    public void emptyListsSaySo() throws Exception {
        // Keeps the sample data but serves empty EVENTS and ANNOUNCEMENTS arrays.
        serve(new JSONObject(Files.readString(Path.of("stubs", "sample-data.json"))).put("EVENTS", new JSONArray()).put("ANNOUNCEMENTS", new JSONArray()).toString());
        Activity list = eventList();
        waitFor("the announcements", () -> list.findViewById(R.id.no_announcements).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) list.findViewById(R.id.lvAnnouncements)).getCount());
        ListView children = (ListView) list.findViewById(R.id.lvTrackables);
        // Row 1 is the second child, whose detail title the next assertion checks.
        children.performItemClick(children.getChildAt(1), 1, 1);
        Activity detail = follow(list);
        assertEquals("Eventos - Mateo", ((ActionBarActivity) detail).getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.no_events).getVisibility());
        assertEquals(0, ((ListView) detail.findViewById(R.id.lvEvents)).getCount());
    }

    @Test
    public void expiredSessionSendsBackToLogin() throws Exception {
        MainActivity main = (MainActivity) login();
        waitFor("the route", main::isTrackableReady);
        // The parent closes this phone's session from the tablet.
        String device = main.getSharedPreferences("OnTrackParents", 0).getString("USER_DEVICE_ID", null);
        // Opening the stream sends a GET to the stub server's Logout endpoint for this phone's
        // device id, and closing it releases the connection.
        new URL("http://127.0.0.1:" + server.httpPort() + "/production/ApiAuthentication/Logout?TOKEN=token-padre-tablet&USER_DEVICE_ID="
                + device).openStream().close();
        click(main, R.id.bEventList);
        Activity list = follow(main);
        // The session check shows a progress dialog first; the wait ends once the latest dialog is
        // a different one.
        waitFor("the session check", () -> !(dialog() instanceof ProgressDialog));
        AlertDialog expired = (AlertDialog) dialog();
        assertEquals(list.getString(R.string.invalid_session_token_error), shadowOf(expired).getMessage().toString());
        // Pressing OK finishes the list, and the next activity started from main is the login
        // screen.
        press(expired, AlertDialog.BUTTON_POSITIVE);
        assertTrue(list.isFinishing());
        assertEquals(LoginActivity.class, follow(main).getClass());
    }

    /** Serves these events of the parent instead of the sample's: days ago, hour, minute, route, child, category, text. */
    private void serveEvents(Object[][] events) throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs", "sample-data.json")));
        JSONArray list = new JSONArray();
        // The current time is read once, so every event's MINUTES_AGO is measured from the same
        // instant.
        LocalDateTime now = LocalDateTime.now();
        for (Object[] e : events) {
            // An event is placed at the given day offset and hour:minute, with the current second.
            // For example {1, 7, 0} at 10:30 today gives yesterday at 07:00, which is 1530 minutes
            // ago.
            LocalDateTime at = now.toLocalDate().minusDays((Integer) e[0]).atTime((Integer) e[1], (Integer) e[2], now.getSecond());
            // The ids follow the array's length before each put: E-0, E-1, and so on.
            list.put(new JSONObject().put("ID", "E-" + list.length()).put("USER", EMAIL).put("CATEGORY", e[5]).put("TITLE", "")
                    .put("DESCRIPTION", e[6]).put("ASSOCIATED_ROUTE", e[3]).put("ASSOCIATED_TRACKABLE", e[4]).put("ASSOCIATED_STOP", "")
                    .put("MINUTES_AGO", ChronoUnit.MINUTES.between(at, now)));
        }
        serve(data.put("EVENTS", list).toString());
    }

    /** The event detail's rows: day headers, route headers (number and type) and event texts. */
    private static List<String> events(Activity detail) {
        ListView list = (ListView) detail.findViewById(R.id.lvEvents);
        List<String> rows = new ArrayList<>();
        // getView with a null convert view builds each row fresh, so rows off the screen are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(row(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /** The event detail's rows that the list shows on the screen. */
    private static List<String> shown(Activity detail) {
        ListView list = (ListView) detail.findViewById(R.id.lvEvents);
        List<String> rows = new ArrayList<>();
        // Only the laid-out children, which are the rows on the screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(row(list.getChildAt(i)));
        }
        return rows;
    }

    private static String row(View row) {
        // A row's kind follows the view it contains: a date header gives its date, and a route
        // header gives its id and type. Any other row gives its content text.
        if (row.findViewById(R.id.tvNotificationDate) != null) {
            return text(row, R.id.tvNotificationDate);
        } else if (row.findViewById(R.id.tvRouteType) != null) {
            return ((TextView) row.findViewById(R.id.tvRouteId)).getText() + " " + ((TextView) row.findViewById(R.id.tvRouteType)).getText();
        }
        return text(row, R.id.tvContent);
    }

    private Activity eventList() {
        MainActivity main = (MainActivity) login();
        // Waits until the main screen has its route before leaving it for the event list.
        waitFor("the route", main::isTrackableReady);
        click(main, R.id.bEventList);
        Activity list = follow(main);
        assertEquals(EventListActivity.class, list.getClass());
        // The events are loaded once the OnTrackAppData singleton reports it.
        waitFor("the events", OnTrackAppData.getInstance()::didEventsLoad);
        return list;
    }

    /** Pulls the list down with a finger until it refreshes. */
    private static void pull(Activity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe);
        long start = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        // The finger goes down 5 px from the top. MOVEs follow every 20 px from 25 to 405, each
        // timed y ms after the start. The UP comes at 405 after 420 ms, a 400 px drag in all.
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, 5, 0));
        for (int y = 25; y <= 405; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(start, start + 420, MotionEvent.ACTION_UP, x, 405, 0));
        // Fails here if the drag was too short or the list could still scroll up.
        assertTrue("the pull starts the spinner", swipe.isRefreshing());
        // The spinner then slides into place and, when its animation ends, the layout refreshes. Robolectric runs
        // the animation without drawing the spinner, so the spinner never hears that it ended: tell it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Child 1 of the layout is taken as the spinner view and is told its animation ended.
        ReflectionHelpers.callInstanceMethod(swipe.getChildAt(1), "onAnimationEnd");
    }

    /** The texts of one view in each row of the list, as the list shows them. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        ListView list = (ListView) activity.findViewById(listId);
        List<String> texts = new ArrayList<>();
        // A list with no adapter yet gives an empty list, so waitFor conditions see size 0 until
        // loading finishes.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(textId);
            // A row without the wanted view adds null instead of failing.
            texts.add(text == null ? null : text.getText().toString());
        }
        return texts;
    }
}
