/*
 * Drives the app through Robolectric from the main screen down a chain of profile screens,
 * checking each screen's texts and the intents its taps start. The chain is the profile screen's
 * children tab, one child's profile, one of that child's routes with its keeper, vehicle and stop
 * tabs, and the route's organisation. Each step works on the activity the previous step started,
 * so the order of calls matters. The route's see-on-map item then finishes every stacked screen,
 * and the main screen switches to the chosen child and route. Private helpers tap list rows, check
 * dial intents and read the single marker off a Mapbox map.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;

import java.time.Duration;
import java.util.List;

import otr.ontrack_parents.activities.OrganizationProfileActivity;
import otr.ontrack_parents.activities.RouteProfileActivity;
import otr.ontrack_parents.activities.TrackableProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: child profile, its route's profile (keepers, vehicles, stop, see on map) and the school's profile. */
public class ProfilesTest extends AppTestBase {

    @Test
    public void fromTheChildToItsRouteAndSchool() {
        // The main screen starts on the first child, so the name check at the end proves that
        // see-on-map switched the selection to the second one.
        Activity main = main();
        assertEquals("Sofía", text(main, R.id.txtTrackableName));
        click(main, R.id.trProfile);
        // Lets posted main-thread work due within 300 ms of virtual time run, so the profile
        // screen is started before it is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity profile = leave(main);
        click(profile, R.id.tabMyTrackables);
        // Position 1 is the second row of the children tab, the child whose route and organisation
        // the rest of the test follows.
        Activity child = tap(profile, R.id.lvMyTrackables, 1);
        assertEquals(TrackableProfileActivity.class, child.getClass());
        assertEquals("Mateo|Av. 10 de Agosto N37-20, Quito|Unidad Educativa Los Andes",
                texts(child, R.id.tvTrackableProfileName, R.id.tvTrackableProfileAddress, R.id.tvOrganizationName));
        // The route list's first row carries the route id that the route screen shows next.
        assertEquals("3", text(row(child, R.id.lvRoutes, 0), R.id.tvRouteId));

        Activity route = tap(child, R.id.lvRoutes, 0);
        assertEquals(RouteProfileActivity.class, route.getClass());
        assertEquals("3|Unidad Educativa Los Andes|Av. Simón Bolívar, entrada a Nayón",
                texts(route, R.id.tvRouteProfileId, R.id.tvRouteOrganization, R.id.tvRouteProfileAddress));
        View keeper = row(route, R.id.lvKeepers, 0);
        assertEquals("Luis Vega|0997778899", texts(keeper, R.id.tvProfileVehicleManagerName, R.id.tvProfileVehicleManagerPhone));
        // Tapping the phone text starts a dial intent rather than placing a call, and assertDial
        // takes it from the screen's started-intent queue.
        keeper.findViewById(R.id.tvProfileVehicleManagerPhone).performClick();
        assertDial(route, "tel:0997778899");

        click(route, R.id.tab_vehicles);
        assertEquals(View.VISIBLE, route.findViewById(R.id.route_profile_tab2).getVisibility());
        assertEquals("Placa: V-3|Modelo: Sprinter|Marca: Mercedes-Benz", texts(row(route, R.id.lvVehicles, 0),
                R.id.tvProfileVehicleId, R.id.tvProfileVehicleModel, R.id.tvProfileVehicleManufacturer));
        click(route, R.id.tab_stop);
        assertEquals(View.VISIBLE, route.findViewById(R.id.route_profile_tab3).getVisibility());
        // Switching to the stop tab leaves the vehicles panel INVISIBLE, not GONE, so it keeps its
        // space in the layout.
        assertEquals(View.INVISIBLE, route.findViewById(R.id.route_profile_tab2).getVisibility());
        assertMarkerAt(route, R.id.route_profile_map, -0.195, -78.445);

        click(route, R.id.tvRouteOrganization);
        Activity school = leave(route);
        assertEquals(OrganizationProfileActivity.class, school.getClass());
        // The picture arrives asynchronously, so the test polls until the image view holds a
        // BitmapDrawable before checking the texts.
        waitFor("the school's picture from the server", () ->
                ((ImageView) school.findViewById(R.id.ciOrganizationImage)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Unidad Educativa Los Andes|022987654|0987654321|info@losandes.example", texts(school,
                R.id.tvOrganizationName, R.id.tvOrganizationPhone, R.id.tvOrganizationCellPhone, R.id.tvOrganizationEmail));
        // The call icon dials the cell number, the second of the two numbers shown, not the
        // landline.
        click(school, R.id.ivOrganizationTel);
        assertDial(school, "tel:0987654321");
        click(school, R.id.ivOrganizationMail);
        // The mail icon starts a chooser; the real SENDTO intent travels inside it as
        // EXTRA_INTENT, and its mailto URI's scheme-specific part is the bare address.
        Intent chooser = shadowOf(school).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("info@losandes.example", mail.getData().getSchemeSpecificPart());
        assertMarkerAt(school, R.id.organization_profile_map, -0.1807, -78.4678);
        // Closing the organisation screen makes the route screen the top activity again.
        close(school);

        // Puts the route screen into the resumed state before its see-on-map item is clicked.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(route);
        click(route, R.id.tvSeeInMap);
        // One tap finishes the route, child and profile screens together, leaving only the main
        // screen.
        assertTrue(route.isFinishing() && child.isFinishing() && profile.isFinishing());
        close(route);
        waitFor("Mateo's route on the main screen", () -> text(main, R.id.txtTrackableName).equals("Mateo"));
        // The spaces around the id keep a route named 13 or 30 from passing the check.
        assertTrue(text(main, R.id.tvSelectedRouteName).contains(" 3 "));
    }

    // Helpers

    /** Taps the list's row and follows the screen it opens. */
    private static Activity tap(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The third argument, the item id, reuses the position.
        list.performItemClick(row(activity, listId, position), position, position);
        // Returns the screen that the item click started.
        return leave(activity);
    }

    private static void assertDial(Activity activity, String number) {
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(number, dial.getDataString());
    }

    /** The map of the view holds one marker, at the given place. */
    private static void assertMarkerAt(Activity activity, int mapId, double latitude, double longitude) {
        // A one-element array lets the callback store the map, since a lambda may only capture
        // effectively final locals.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(mapId)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through a callback; idling runs it, so map[0] is set before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Marker> markers = map[0].getMarkers();
        assertEquals(1, markers.size());
        // The 1e-9 tolerance allows only floating-point rounding, so the marker must sit on
        // exactly the stored stop.
        assertEquals(latitude, markers.get(0).getPosition().getLatitude(), 1e-9);
        assertEquals(longitude, markers.get(0).getPosition().getLongitude(), 1e-9);
    }

    private static View row(Activity activity, int listId, int position) {
        // A ListView creates its child views only during layout, so a frame is drawn before the
        // row is looked up.
        drawFrame(activity);
        return row((ListView) activity.findViewById(listId), position);
    }
}
