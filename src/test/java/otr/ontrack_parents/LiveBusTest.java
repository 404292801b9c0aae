/*
 * Tests the live bus map for the parent's child. Bus positions are stubbed on the server for a
 * route, and the test waits for their effects: the bottom status text, the bus marker's position,
 * the number of points in the route line, the arrival hour, the toast messages of the refresh
 * button, and the screens shown when connectivity changes. The bus helper finds the marker whose
 * icon came from the bus drawable. The steps helper counts the points of the map's first polyline.
 * The tracking helper tells whether the current route's tracked stops have loaded. Most tests wait
 * for the route channel's subscriber before stubbing positions, so pushes are not sent before the
 * app listens.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OntrackLocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 8 and 14: following the bus live, refreshing it by hand, going offline and back. */
public class LiveBusTest extends AppTestBase {

    /**
     * Several tests expect this status text while the bus heads for the pick-up.
     */
    private static final String AWAITING_PICKUP = "El bus está en camino. Esperando la recogida.";

    @Test
    public void pushedFootprintsStartTheRouteMoveTheBusAndMarkThePickUp() throws Exception {
        Activity main = login();
        map(main);
        waitFor("the route state", () -> text(main, R.id.tv_bottom).equals("La ruta todavía no ha iniciado.") && server.hasSubscriber("R1-Norte"));
        drive("-0.152", "-78.48", "1", "0");
        // The first position starts the route: 5 markers appear, the tracked stops load, and the
        // route line has 6 points.
        waitFor("the started route", () -> text(main, R.id.tv_bottom).equals(AWAITING_PICKUP) && map.getMarkers().size() == 5 && tracking());
        assertEquals("-0.152,-78.48", bus());
        assertEquals(6, steps());

        // Past the second stop: the bus moves and the route is recalculated from the stops not reached.
        drive("-0.164", "-78.476", "2", "0");
        // After the second stop is passed, the route line is rebuilt with 4 points.
        waitFor("the bus at the third stop's steps", () -> bus().equals("-0.164,-78.476") && steps() == 4);
        assertEquals(AWAITING_PICKUP, text(main, R.id.tv_bottom));

        // The school marks the pick-up; the bus reaches Sofía's stop (position 3).
        server.stub("pickup", "TRACKABLE", "T-1", "PICKED", "1");
        drive("-0.17", "-78.473", "3", "0");
        waitFor("the pick-up", () -> text(main, R.id.tv_bottom).equals("El estudiante está en el bus camino al colegio.") && bus().equals("-0.17,-78.473"));
        // The same time flag 3 leaves the route line at 4 points.
        assertEquals(4, steps());

        // The same time flag with distance flag 1 recalculates the route line down to 2 points.
        drive("-0.1775", "-78.4692", "3", "1");
        waitFor("the recalculated route", () -> steps() == 2);
    }

    @Test
    public void anUnchangedDelayStaysInTheArrivalHourAndAStopWithoutEstimateStillMovesTheBus() throws Exception {
        Activity main = login();
        map(main);
        waitFor("the route state", () -> server.hasSubscriber("R1-Norte"));
        drive("-0.152", "-78.48", "1", "0");
        waitFor("the started route", () -> map.getMarkers().size() == 5 && tracking());
        // Three positions late by 0, 10 and again 10 minutes: the hour moves, then stays.
        String[] hours = new String[3];
        for (int i = 0; i < 3; i++) {
            // Each step's latitude is different (-0.153, -0.154, -0.155), so each wait can tell
            // that its own position arrived.
            String latitude = "-0.15" + (i + 3);
            server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", latitude, "LONGITUDE", "-78.48", "TIME_FLAG", "1", "TIME_DELAYED", i == 0 ? "0" : "10");
            waitFor("the bus at " + latitude, () -> bus().equals(latitude + ",-78.48"));
            hours[i] = text(main, R.id.tv_hour);
        }
        // The delay changes from 0 to 10, so the hour moves. The repeated 10 leaves the third hour
        // equal to the second.
        assertNotEquals(hours[0], hours[1]);
        assertEquals(hours[1], hours[2]);

        // A tracked stop that has no estimated time.
        OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId("S-13").setEstimatedTime(null);
        drive("-0.157", "-78.48", "1", "0");
        // The stop now has a null estimated time, yet the next position must still move the
        // marker.
        waitFor("the bus moved", () -> bus().equals("-0.157,-78.48"));
    }

    @Test
    public void aPositionWithoutBearingStillCentresTheMapOnTheBus() {
        Activity main = login();
        map(main);
        waitFor("the route", () -> text(main, R.id.tv_bottom).equals("La ruta todavía no ha iniciado."));
        // A footprint whose bearing is empty is added straight to the app data and drawn. The
        // map's camera must still end up on its point.
        Footprint position = new Footprint();
        position.setLocation("-0.152", "-78.48");
        position.setBearing("");
        OnTrackAppData.getInstance().addRouteFootprint("1-Norte", position);
        OntrackLocator.getInstance().drawCurrentRouteFootprints();
        LatLng camera = map.getCameraPosition().target;
        assertEquals("-0.152,-78.48", camera.getLatitude() + "," + camera.getLongitude());
    }

    @Test
    public void aRouteCheckThatFailsIsShownNotTakenForARouteNotStarted() throws Exception {
        Activity main = login();
        waitFor("the route state", () -> text(main, R.id.tv_bottom).equals("La ruta todavía no ha iniciado.") && server.hasSubscriber("R1-Norte"));
        System.setProperty("ontrack.url", "http://127.0.0.1:1/production/"); // the app no longer reaches the server
        drive("-0.152", "-78.48", "1", "0");
        // The failed check shows the not-found error, and the status stays at "checking" instead
        // of turning to the route-not-started text.
        assertEquals(main.getString(R.string.http_not_found_error), LoginTest.alert());
        assertEquals("Consultando el estado de la ruta…", text(main, R.id.tv_bottom));
    }

    @Test
    public void aDeliveryRouteTurnsToDeliveredAtTheChildsStop() throws Exception {
        // Stubbed before login, so route 2-Sur has already started when the screen first loads.
        server.stub("footprint", "ROUTE", "2-Sur", "LATITUDE", "-0.1807", "LONGITUDE", "-78.4678", "TIME_FLAG", "1");
        Activity main = login();
        map(main);
        waitFor("the route", () -> text(main, R.id.tv_bottom).equals("El bus está en camino a tu parada.") && server.hasSubscriber("R2-Sur") && tracking());
        server.stub("pickup", "TRACKABLE", "T-1", "PICKED", "1");
        // Time flag 3 after the pick-up turns the status to delivered and moves the bus to the
        // child's stop.
        server.stub("footprint", "ROUTE", "2-Sur", "LATITUDE", "-0.198", "LONGITUDE", "-78.493", "TIME_FLAG", "3");
        waitFor("the delivery", () -> text(main, R.id.tv_bottom).equals("El estudiante fue entregado.") && bus().equals("-0.198,-78.493"));
    }

    @Test
    @Config(instrumentedPackages = "otr.ontrack_parents.activities") // its clock then follows the looper's
    public void refreshingByHandWaitsFifteenSeconds() throws Exception {
        // The route is started before login, so the screen opens with the bus already tracked.
        drive("-0.152", "-78.48", "1", "0");
        Activity main = login();
        map(main);
        waitFor("the bus", () -> map.getMarkers().size() == 5 && tracking());
        // A position whose push the phone missed.
        server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", "-0.155", "LONGITUDE", "-78.479", "PUSH", "0");
        click(main, R.id.update_points_button);
        // A manual refresh finds the position that was never pushed and moves the bus to it.
        waitFor("the refresh", () -> "Ubicación del bus actualizada.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("-0.155,-78.479", bus());

        click(main, R.id.update_points_button);
        // A second press within 15 seconds only shows the wait toast.
        assertEquals("Espera 15 segundos antes de volver a actualizar.", ShadowToast.getTextOfLatestToast());
        // Advances the looper clock 15 seconds, which the instrumented activities use as their
        // clock, so the next press is allowed. No new position exists, so it reports none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        click(main, R.id.update_points_button);
        waitFor("the second refresh", () -> "No hay una ubicación nueva del bus.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void losingTheConnectionCoversTheMapAndItsReturnRestartsTheScreen() {
        Activity main = login();
        waitFor("the route", () -> text(main, R.id.tv_bottom).equals("La ruta todavía no ha iniciado."));
        ViewGroup layout = main.findViewById(R.id.mainRelativeLayout);
        // The child count is taken before going offline; the offline cover is expected as one more
        // child at this index.
        int views = layout.getChildCount();

        setNetwork(NetworkInfo.State.DISCONNECTED);
        assertEquals(views + 1, layout.getChildCount());
        assertTrue(layout.getChildAt(views).isShown());
        assertEquals("Revisa tu conexión a internet.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        setNetwork(NetworkInfo.State.CONNECTED);
        // Reconnecting finishes this MainActivity and starts a new one.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** The driver's device sends a position of route 1-Norte. */
    private void drive(String latitude, String longitude, String timeFlag, String distanceFlag) throws Exception {
        server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", latitude, "LONGITUDE", longitude, "TIME_FLAG", timeFlag, "DISTANCE_FLAG", distanceFlag);
    }

    /** Sets Wi-Fi and mobile data to the state, and broadcasts the change as Android does. */
    private static void setNetwork(NetworkInfo.State state) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The detailed state follows the plain state: CONNECTED for CONNECTED and DISCONNECTED
        // otherwise.
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, type, 0, true, state);
            shadowOf(manager).setNetworkInfo(type, info);
            // Each loop pass sets the active network, so mobile, set last, ends up active.
            shadowOf(manager).setActiveNetworkInfo(info);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the receivers of the broadcast before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the route's tracked stops have loaded (pushed positions move the bus from then on). */
    private static boolean tracking() {
        // Null tracked stops mean they have not loaded yet.
        return OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops() != null;
    }

    /** Where the bus marker is. */
    private String bus() {
        for (Marker marker : map.getMarkers()) {
            // Only the bus marker's icon was created from this drawable. With no such marker the
            // method returns null.
            if (shadowOf(marker.getIcon().getDrawable()).getCreatedFromResId() == R.drawable.bus_mapa_new) {
                LatLng at = marker.getPosition();
                return at.getLatitude() + "," + at.getLongitude();
            }
        }
        return null;
    }

    /** Points of the route line. */
    private int steps() {
        return map.getPolylines().get(0).getPoints().size();
    }

}
