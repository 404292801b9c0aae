/*
 * Drives the parents' main map screen in Robolectric against the local test server. Each test
 * stubs or edits the data that the server answers with, logs in, and waits for the map's markers,
 * polylines, camera and labels to settle before comparing them with fixed coordinates and texts.
 * Positions are compared as strings built by the helpers at the end, so a marker list reads as
 * latitude,longitude pairs in the order the map holds them. Routes are switched through the route
 * picker dialog or the floating child avatars. Steps that depend on location call setMyLocation
 * first, which grants fine location and seeds the GPS provider's last known fix.
 */
package otr.ontrack_parents;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5, 7, 9 and 10: the main map after login, switching child or route, centring the map, refuges. */
public class MainMapTest extends AppTestBase {

    /**
     * Bottom-bar text for a route that has not started. Several tests wait for it as the sign that
     * the first route has finished loading.
     */
    private static final String NOT_STARTED = "La ruta todavía no ha iniciado.";
    /**
     * Relative to the test run's working directory. Tests that edit the data read this file,
     * change the JSON and pass the result to serve().
     */
    private static final Path SAMPLE = Path.of("stubs", "sample-data.json");
    /**
     * Marker positions for the first route when no bus is on it, its four stops, in the format
     * positions() produces.
     */
    private static final String NORTE_STOPS = "[-0.152,-78.48, -0.161,-78.477, -0.17,-78.473, -0.1807,-78.4678]";

    @Test
    public void severalActiveRoutesOpenThePickerAndTheChosenRouteIsDrawn() throws Exception {
        // Footprints on both routes make two routes active, so login opens the route picker
        // instead of choosing a route itself.
        server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", "-0.152", "LONGITUDE", "-78.48");
        server.stub("footprint", "ROUTE", "2-Sur", "LATITUDE", "-0.1807", "LONGITUDE", "-78.4678");
        // The later footprint on 2-Sur is where the bus marker and the route line are expected to
        // begin, not the earlier one.
        server.stub("footprint", "ROUTE", "2-Sur", "LATITUDE", "-0.183", "LONGITUDE", "-78.473");
        Activity main = login();
        ListView routes = routePicker();
        assertEquals(2, routes.getCount());
        // Row 1 is the second active route. getView builds it fresh, and the same view is then
        // passed to performItemClick as the tapped row.
        View row = routes.getAdapter().getView(1, null, routes);
        assertEquals("2", text(row, R.id.list_row_select_route_route_name));
        routes.performItemClick(row, 1, 1);
        // Advances the main looper half a second so the dismissal and route load queued by the tap
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        map(main);
        // Four markers are three stops plus the bus. Waiting on the bottom text as well makes sure
        // the bus state was applied and not only the stops drawn.
        waitFor("the bus on route 2", () -> map.getMarkers().size() == 4 && text(main, R.id.tv_bottom).equals("El bus está en camino a tu parada."));
        assertEquals("Ruta 2 - Entrega", text(main, R.id.tvSelectedRouteName));
        assertEquals("Sofía", text(main, R.id.txtTrackableName));
        assertEquals("Mi parada: Av. 12 de Octubre y Madrid", text(main, R.id.tv_stop_address));
        // the three stops, then the bus at the driver's last position
        assertEquals("[-0.1807,-78.4678, -0.189,-78.485, -0.198,-78.493, -0.183,-78.473]", positions(map.getMarkers()));
        // The first polyline starts at the bus's last position, -0.183,-78.473, rather than at the
        // first stop.
        assertEquals("[-0.183,-78.473, -0.186,-78.479, -0.192,-78.488, -0.195,-78.4905]", line(map.getPolylines().get(0)));
    }

    @Test
    public void closingThePickerRightAfterATapKeepsTheRouteTapped() throws Exception {
        // Only the footprints that make both routes active; no later position is needed because
        // only the route name is checked.
        server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", "-0.152", "LONGITUDE", "-78.48");
        server.stub("footprint", "ROUTE", "2-Sur", "LATITUDE", "-0.1807", "LONGITUDE", "-78.4678");
        Activity main = login();
        ListView routes = routePicker();
        routes.performItemClick(routes.getAdapter().getView(1, null, routes), 1, 1);
        // Cancelling straight after the tap, before the looper runs, checks that the dismissal
        // does not drop the pending selection.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor("route 2", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 2 - Entrega"));
    }

    @Test
    public void withoutActiveRouteTheFirstChildsRouteWaitsToStart() {
        // Without footprints no route is active, so no picker appears and the first child's first
        // route loads directly.
        Activity main = login();
        map(main);
        // Four markers here are only the four stops, since there is no bus.
        waitFor("the route state", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED) && map.getMarkers().size() == 4);
        assertEquals("Ruta 1 - Recogida", text(main, R.id.tvSelectedRouteName));
        assertEquals("La ruta no ha iniciado", text(main, R.id.last_updated_points_text));
        assertEquals(NORTE_STOPS, positions(map.getMarkers()));
        // The route line holds more points than the route has stops.
        assertEquals(6, map.getPolylines().get(0).getPoints().size());
        // The app must be subscribed on the server to the channel named after the current route.
        assertTrue(server.hasSubscriber("R1-Norte"));
        List<String> children = new ArrayList<>();
        // Collects the names on the floating avatars in list order, which must match the
        // children's order in the data.
        for (RelativeLayout item : OnTrackAppData.getInstance().getTrackableFloatingItems()) {
            children.add(text(item, R.id.txtTrackableFloatingItemName));
        }
        assertEquals(Arrays.asList("Sofía", "Mateo"), children);
        // Sofía's stop is third: about 1.05 km and 1.09 km from stop to stop after the first.
        assertEquals(2.141, OnTrackAppData.getInstance().getCurrentRoute().getRouteDistanceFromParkingToTrackableStop(3), 0.0005);
        // The bottom bar's arc, drawn on each frame, keeps one point per percent.
        assertEquals(100, OnTrackBottomBar.getInstance().getPercentLocations().size());
    }

    @Test
    public void aRouteThatDoesNotRunTodayGivesWayWithItsStop() throws Exception {
        // Setting every weekday of the first route's first schedule to "0" keeps it from running
        // on whatever day the test runs.
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs", "sample-data.json")));
        JSONObject norte = data.getJSONArray("ROUTES").getJSONObject(0).getJSONArray("ROUTESCHEDULES").getJSONObject(0).getJSONObject("SCHEDULE");
        for (String day : new String[] {"MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY", "SUNDAY"}) {
            norte.put(day, "0");
        }
        // The edited data is served before login so the app loads it from the start.
        serve(data.toString());
        Activity main = login();
        // The child falls back to her second route without a picker.
        waitFor("Sofía's route 2", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 2 - Entrega"));
        // The child's closest stop follows the route change to a stop on the other route.
        assertEquals("S-23", OnTrackAppData.getInstance().getCurrentTrackable().getClosestRouteStop().getId());
    }

    @Test
    public void aRouteWithoutStepsLeavesTheCameraWhereItWas() throws Exception {
        JSONObject data = new JSONObject(Files.readString(Path.of("stubs", "sample-data.json")));
        // The third route in the data. Each of its stops gets an empty STEPS array.
        JSONArray valle = data.getJSONArray("ROUTES").getJSONObject(2).getJSONArray("STOPS");
        for (int i = 0; i < valle.length(); i++) {
            valle.getJSONObject(i).put("STEPS", new JSONArray());
        }
        serve(data.toString());
        Activity main = login();
        map(main);
        waitFor("the first route", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED) && map.getMarkers().size() == 4);
        // The camera target is captured after the first route settles so that it can be compared
        // after the switch.
        String camera = position(map.getCameraPosition().target);
        pickChild(main, 1);
        // Three markers are the third route's stops with no bus.
        waitFor("Mateo's route", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 3 - Recogida") && map.getMarkers().size() == 3);
        // An unchanged target shows that switching to a route without steps does not move the
        // camera.
        assertEquals(camera, position(map.getCameraPosition().target));
    }

    @Test
    public void floatingAvatarsSwitchTheChildThenTheRoute() {
        Activity main = login();
        map(main);
        waitFor("the first route", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED));
        // Index 1 is the second child. The route loads without any dialog, as the wait shows.
        pickChild(main, 1);
        waitFor("Mateo's route", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 3 - Recogida") && map.getMarkers().size() == 3);
        assertEquals("Mateo", text(main, R.id.txtTrackableName));
        assertEquals("[-0.205,-78.43, -0.195,-78.445, -0.1807,-78.4678]", positions(map.getMarkers()));
        // This route has a special stop, so its label shows. It goes invisible again once a route
        // without one is chosen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_special).getVisibility());
        assertEquals("Parada de encuentro (?)", text(main, R.id.tv_special));

        // The first child has two routes, so tapping that avatar opens an alert list of them that
        // ends with a cancel item.
        pickChild(main, 0);
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[1 (Recogida), 2 (Entrega), Cancelar]", Arrays.toString(shadowOf(routes).getItems()));
        // Item 2 is the cancel entry. The selection stays on the previous child, and the selected
        // avatar shows again.
        shadowOf(routes).clickOnItem(2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ciSelectedTrackable).getVisibility());
        assertEquals("Mateo", text(main, R.id.txtTrackableName));
        pickChild(main, 0);
        // Item 1 is the first child's second route.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor("Sofía's route 2", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 2 - Entrega") && map.getMarkers().size() == 3);
        assertEquals("Sofía", text(main, R.id.txtTrackableName));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_special).getVisibility());
    }

    @Test
    public void aStopWithoutEstimatedTimeStillLoadsTheChildren() throws Exception {
        // Nayón's stop: on Mateo's route, and a request stop of Sofía's.
        JSONObject data = new JSONObject(Files.readString(SAMPLE));
        // The stop's ESTIMATED_TIME becomes an empty string. Neither child's loading may fail on
        // it.
        data.getJSONArray("ROUTES").getJSONObject(2).getJSONArray("STOPS").getJSONObject(1).put("ESTIMATED_TIME", "");
        serve(data.toString());
        Activity main = main();
        // The first route is still selected, as with unchanged data.
        assertEquals("Ruta 1 - Recogida", text(main, R.id.tvSelectedRouteName));
        assertEquals(2, OnTrackAppData.getInstance().getTrackableFloatingItems().size());
    }

    @Test
    public void aRouteNumberThatBeginsWithAnothersPicksItsOwnRoute() throws Exception {
        // Renaming 2-Sur to 12-Sur gives a route number that starts with route 1's. A match on the
        // number's beginning would then pick route 1.
        serve(Files.readString(SAMPLE).replace("\"2-Sur\"", "\"12-Sur\""));
        Activity main = login();
        waitFor("the first route", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED));
        pickChild(main, 0);
        AlertDialog routes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[1 (Recogida), 12 (Entrega), Cancelar]", Arrays.toString(shadowOf(routes).getItems()));
        // Item 1 is route 12. The screen must end on it, not on route 1.
        shadowOf(routes).clickOnItem(1);
        waitFor("route 12", () -> text(main, R.id.tvSelectedRouteName).equals("Ruta 12 - Entrega"));
    }

    @Test
    public void childrenWithoutRoutesLeaveNoSpinner() throws Exception {
        JSONObject data = new JSONObject(Files.readString(SAMPLE));
        for (int i = 0; i < 2; i++) {
            // Both children lose their regular and novelty stops, so neither has a route to load.
            data.getJSONArray("TRACKABLES").getJSONObject(i).put("STOPS", new JSONArray()).put("NOVELTY_STOPS", new JSONArray());
        }
        serve(data.toString());
        login();
        waitFor("the children", () -> OnTrackAppData.getInstance().getTrackableFloatingItems().size() == 2);
        // After pending work settles, no dialog, including a loading spinner, may still be
        // showing.
        settle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void childrenThatCannotLoadSaySo() {
        Activity login = loggedIn(EMAIL);
        // The server stops between login and the main screen, so the children's request fails.
        server.stop();
        Activity main = follow(login);
        // The failure shows the not-found error text in an alert, read through LoginTest's helper.
        assertEquals(main.getString(R.string.http_not_found_error), LoginTest.alert());
        // No progress dialog may be left open after the failure.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void leftBeforeTheChildrenLoadTheScreenKeepsNoSpinner() {
        Activity login = loggedIn(EMAIL);
        // The reply can only arrive after this block exits, which is after the pause.
        synchronized (ReflectionHelpers.getField(server, "backend")) { // the server answers once the screen is left
            Activity main = follow(login);
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        }
        // The children still load after the pause, and the spinner raised for the request must not
        // stay up.
        waitFor("the children", () -> OnTrackAppData.getInstance().getTrackableFloatingItems().size() == 2);
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void centresTheMapOnTheStartTheStopTheBusAndMe() throws Exception {
        // A footprint on route 1-Norte puts the bus on the map as a fifth marker beside the four
        // stops.
        server.stub("footprint", "ROUTE", "1-Norte", "LATITUDE", "-0.158", "LONGITUDE", "-78.478");
        Activity main = login();
        map(main);
        waitFor("the bus", () -> map.getMarkers().size() == 5);
        // The device position is set before the locate button is pressed.
        setMyLocation(-0.1702, -78.4735);
        ViewGroup bar = main.findViewById(R.id.main_activity_content_layout);
        // The content layout's second-to-last child centres on the route's first stop at zoom 17.
        // The last child centres on the child's stop.
        bar.getChildAt(bar.getChildCount() - 2).performClick();
        assertCamera(-0.152, -78.48, 17);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertCamera(-0.17, -78.473, 17);
        click(main, R.id.ivBus);
        // The bus button zooms one step closer, to 18.
        assertCamera(-0.158, -78.478, 18);
        click(main, R.id.btnLocateOnMap);
        assertCamera(-0.1702, -78.4735, 17);
    }

    @Test
    public void refugesShowAndTheWayLeadsToTheNearest() {
        Activity main = login();
        map(main);
        waitFor("the route", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED));
        // Refuges can be shown for this school, but the way button stays hidden until they are.
        assertEquals(View.VISIBLE, main.findViewById(R.id.show_refuges).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.go_to_refuge).getVisibility());
        click(main, R.id.show_refuges);
        List<Marker> markers = map.getMarkers();
        // Showing refuges adds 213 markers after the route's four, so the first refuge is at index
        // 4.
        assertEquals(4 + 213, markers.size());
        assertEquals("Refugio 001 Albergue-Responsable 001-Cel:0990000001", markers.get(4).getTitle());
        assertEquals(View.VISIBLE, main.findViewById(R.id.go_to_refuge).getVisibility());

        // Refugio 075 is 160 m away, the next nearest (109) 585 m.
        setMyLocation(-0.15, -78.47);
        click(main, R.id.go_to_refuge);
        // The way to the refuge is drawn as a second polyline after the route line.
        waitFor("the way to the refuge", () -> map.getPolylines().size() == 2);
        List<LatLng> way = map.getPolylines().get(1).getPoints();
        assertEquals("-0.15,-78.47", position(way.get(0)));
        // The way starts at the device position and ends at the nearest refuge.
        assertEquals("-0.151269,-78.470672", position(way.get(way.size() - 1)));

        // Pressing show refuges again turns them off and removes the way as well, leaving the
        // route's markers and line.
        click(main, R.id.show_refuges);
        assertEquals(4, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void aSchoolTheProviderDidNotCreateHasNoRefuges() {
        // This account first meets the terms screen, which must be accepted before the main screen
        // opens.
        Activity terms = login("madre@example.com");
        click(terms, R.id.b_accept_terms_and_conditions);
        Activity main = follow(terms);
        waitFor("the route", () -> text(main, R.id.tv_bottom).equals(NOT_STARTED));
        assertEquals("Ruta 4 - Recogida", text(main, R.id.tvSelectedRouteName));
        // This child's route shows an empty stop address.
        assertEquals("", text(main, R.id.tv_stop_address));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.show_refuges).getVisibility());
        pickChild(main, 0);
        // Picking the child again reloads the route. The locate button becoming visible marks the
        // reload as done before the refuge buttons are checked again.
        waitFor("the route again", () -> main.findViewById(R.id.btnLocateOnMap).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.show_refuges).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.go_to_refuge).getVisibility());
    }

    /** The list of the route picker, once it shows. */
    private static ListView routePicker() {
        // Waits for both the dialog and the list inside it, since another dialog, such as a
        // spinner, may be the latest one at first.
        waitFor("the route picker", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_route_active_routes_list) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_route_active_routes_list);
    }

    /** Opens the floating avatars and taps the child's one. */
    private static void pickChild(Activity main, int index) {
        // Tapping the selected child's avatar opens the floating ones. The chosen one must be
        // visible before it is tapped.
        click(main, R.id.ciSelectedTrackable);
        RelativeLayout item = OnTrackAppData.getInstance().getTrackableFloatingItems().get(index);
        assertEquals(View.VISIBLE, item.getVisibility());
        item.findViewById(R.id.civTrackableFloatingItemImage).performClick();
    }

    private void setMyLocation(double latitude, double longitude) {
        // Fine location is granted before the GPS provider is seeded so the app can read the last
        // known location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last known location is set.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private void assertCamera(double latitude, double longitude, double zoom) {
        CameraPosition camera = map.getCameraPosition();
        // Latitude, longitude and zoom are compared as one printed string, so doubles must match
        // exactly as Java prints them. For example, 17 gives "-0.152,-78.48 z17.0".
        assertEquals(latitude + "," + longitude + " z" + zoom, position(camera.target) + " z" + camera.zoom);
    }

    private static String position(LatLng at) {
        // Uses Java's default double printing, so trailing zeros are dropped, as in -0.17 for
        // -0.1700.
        return at.getLatitude() + "," + at.getLongitude();
    }

    private static String positions(List<Marker> markers) {
        List<String> out = new ArrayList<>();
        for (Marker marker : markers) {
            out.add(position(marker.getPosition()));
        }
        // List.toString gives the bracketed, comma-separated form that the expected strings use.
        return out.toString();
    }

    private static String line(Polyline line) {
        List<String> out = new ArrayList<>();
        for (LatLng point : line.getPoints()) {
            out.add(position(point));
        }
        return out.toString();
    }
}
