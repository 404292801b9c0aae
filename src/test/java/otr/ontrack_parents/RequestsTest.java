/*
 * Drives the requests screen and the new-request form against the test server. The tests cover
 * listing today's requests with their detail alerts, creating a car-exit request and a
 * route-change request, and the form's validation messages in order. They also cover the choices
 * limited to the child's organisation, and a session closed from another device. Each test goes
 * from the main screen to the requests screen through the side menu, then to the form through the
 * options menu. The helpers wait for each asynchronous load (list adapter, spinner adapters,
 * alerts) before touching widgets. A request sent from the form shows up as a fourth row only
 * after the test closes the requests screen and opens it again.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

import otr.ontrack_parents.activities.CreateNoveltyActivity;
import otr.ontrack_parents.activities.LoginActivity;
import otr.ontrack_parents.activities.NoveltiesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: the requests of today and their details; creating a request. */
public class RequestsTest extends AppTestBase {

    @Test
    public void listsTodaysRequestsWithTheirDetails() {
        // The count only includes requests whose date range covers the current day.
        ListView list = requests(main()).findViewById(R.id.list_novelties);
        // N-4 ended five days ago; the other three cover today.
        assertEquals(3, list.getCount());
        // rowText joins the type, the child's name and the change line, skipping hidden fields;
        // only the route-change row shows a change line.
        assertEquals("No asistirá|Mateo Pérez", rowText(list, 0));
        assertEquals("Cambio de ruta|Sofía Pérez|1 -> 3 : Av. Simón Bolívar, entrada a Nayón", rowText(list, 1));
        assertEquals("Salida en auto|Sofía Pérez", rowText(list, 2));

        // A request without a description shows only the built text.
        list.performItemClick(row(list, 1), 1, 1);
        // Each tap opens an alert with the request's built text followed by a newline and the
        // description, if there is one.
        Dialog detail = alert();
        assertEquals("El estudiante cambiará de la ruta 1 a la ruta 3 hoy.\n", message(detail));
        // Dismissing the alert before the next tap keeps alert() from returning this same dialog.
        press(detail, Dialog.BUTTON_POSITIVE);
        list.performItemClick(row(list, 2), 2, 2);
        detail = alert();
        assertEquals("Salida en auto", ((TextView) detail.findViewById(R.id.alertTitle)).getText().toString());
        // The car-exit text gives the route, hour, adult's name and identification, then the
        // parent's description after the newline.
        assertEquals("El estudiante de la ruta 2 saldrá en carro a las 12:30, será recogido por Carlos Pérez con el siguiente "
                + "número de identificación: 1712345678.\nLa recojo a la salida.", message(detail));
    }

    @Test
    public void createsARequestThatTheListThenShows() {
        Activity main = main();
        Activity requests = requests(main);
        Activity create = form(requests);
        // The form first loads for the first child, so its spinners are set before that child's
        // dependency adapter is kept.
        settle();
        Spinner dependencies = create.findViewById(R.id.create_novelty_dependency);
        // The first child's adapter is kept so the wait below can tell when choosing the other
        // child has replaced it.
        Object sofiasDependencies = dependencies.getAdapter();
        select(create, R.id.create_novelty_trackable, 1);
        // Both conditions are needed: the three types prove the new organisation's types arrived,
        // and the new adapter proves the dependencies were reloaded too.
        waitFor("Mateo's organisation", () -> dependencies.getAdapter() != sofiasDependencies
                && count(create, R.id.create_novelty_type) == 3);
        settle();
        assertEquals("Transporte", item(create, R.id.create_novelty_dependency, 0));
        assertEquals("Inspección", item(create, R.id.create_novelty_dependency, 1));
        assertEquals("Salida en auto", item(create, R.id.create_novelty_type, 2));
        // Position 2 is the car-exit type, which needs the adult, identification and hour filled
        // in below.
        select(create, R.id.create_novelty_type, 2);
        select(create, R.id.create_novelty_dependency, 1);
        LocalDate today = LocalDate.now();
        pickDate(create, R.id.create_novelty_from_date, today);
        pickDate(create, R.id.create_novelty_to_date, today.plusDays(1));
        // The date field shows the picked day in ISO form, for example 2024-03-05 for the fifth of
        // March.
        assertEquals(today.plusDays(1).toString(), text(create, R.id.create_novelty_to_date));
        type(create, R.id.create_novelty_parent_name, "Ana Pérez");
        type(create, R.id.create_novelty_identification, "1711111111");
        type(create, R.id.create_novelty_hour, "13:15");
        type(create, R.id.create_novelty_description, "Cita con el dentista.");

        // The terms open in a fragment container that must become VISIBLE; closing them sets it to
        // GONE, not INVISIBLE.
        click(create, R.id.create_novelty_terms);
        View terms = create.findViewById(R.id.create_novelty_fragment_container);
        waitFor("the terms", () -> terms.getVisibility() == View.VISIBLE);
        assertTrue(text(create, R.id.terms_and_conditions).startsWith("La solicitud se envía"));
        click(create, R.id.close);
        assertEquals(View.GONE, terms.getVisibility());

        click(create, R.id.create_novelty_send);
        Dialog sent = alert();
        assertEquals("Tu solicitud fue enviada.", message(sent));
        press(sent, Dialog.BUTTON_POSITIVE);
        // Confirming the sent alert finishes the form, returning to the requests screen.
        assertTrue(create.isFinishing());

        // The requests screen is closed and reopened, and the new request appears as the fourth
        // row.
        close(requests);
        ListView list = requests(main).findViewById(R.id.list_novelties);
        assertEquals(4, list.getCount());
        assertEquals("Salida en auto|Mateo Pérez", rowText(list, 3));
        list.performItemClick(row(list, 3), 3, 3);
        // The route in the text is the second child's route; the hour, adult and identification
        // come from the form.
        assertEquals("El estudiante de la ruta 3 saldrá en carro a las 13:15, será recogido por Ana Pérez con el siguiente "
                + "número de identificación: 1711111111.\nCita con el dentista.", message(alert()));
    }

    @Test
    public void routeChangeGoesFromTheChildsRouteToAnotherWithItsStop() {
        Activity main = main();
        Activity requests = requests(main);
        Activity create = form(requests);
        // The route-change section stays hidden until type 1 is chosen, and then the car-exit
        // section is hidden in its place.
        View routeChange = create.findViewById(R.id.create_novelty_route_change);
        assertEquals(View.GONE, routeChange.getVisibility());
        select(create, R.id.create_novelty_type, 1);
        assertEquals(View.VISIBLE, routeChange.getVisibility());
        assertEquals(View.GONE, create.findViewById(R.id.create_novelty_car_exit).getVisibility());
        // Sofía rides routes 1 and 2; route 3 has the stop she may change to.
        assertEquals("1", item(create, R.id.create_novelty_route_origin, 0));
        assertEquals("2", item(create, R.id.create_novelty_route_origin, 1));
        assertEquals("3", item(create, R.id.create_novelty_route_destination, 0));
        TextView stopAddress = create.findViewById(R.id.create_novelty_stop_address);
        // The stop address is filled in asynchronously from the destination route, so the test
        // polls for it.
        waitFor("the destination's stop address", () -> stopAddress.getText().toString().equals("Av. Simón Bolívar, entrada a Nayón"));
        // Choosing origin 2 makes the saved row read 2 -> 3 instead of 1 -> 3.
        select(create, R.id.create_novelty_route_origin, 1);
        pickDate(create, R.id.create_novelty_from_date, LocalDate.now());
        pickDate(create, R.id.create_novelty_to_date, LocalDate.now());
        type(create, R.id.create_novelty_description, "Va a casa de sus abuelos.");
        click(create, R.id.create_novelty_send);
        press(alert(), Dialog.BUTTON_POSITIVE);

        close(requests);
        ListView list = requests(main).findViewById(R.id.list_novelties);
        assertEquals("Cambio de ruta|Sofía Pérez|2 -> 3 : Av. Simón Bolívar, entrada a Nayón", rowText(list, 3));
    }

    @Test
    public void aSendWithARequiredFieldLeftEmptyIsRefused() {
        Activity main = main();
        Activity requests = requests(main);
        Activity create = form(requests);
        // Checks run in a fixed order: dates, description, car-exit fields, then route-change
        // fields, so each message shows only once the fields before it are valid.
        click(create, R.id.create_novelty_send);
        assertEquals("Seleccione las fechas de inicio y fin.", message(alert()));
        pickDate(create, R.id.create_novelty_from_date, LocalDate.now());
        pickDate(create, R.id.create_novelty_to_date, LocalDate.now());
        click(create, R.id.create_novelty_send);
        assertEquals("Ingrese una descripción.", message(alert()));
        // A description of only spaces is refused like an empty one.
        type(create, R.id.create_novelty_description, "   ");
        click(create, R.id.create_novelty_send);
        assertEquals("Ingrese una descripción.", message(alert()));
        type(create, R.id.create_novelty_description, "Sale temprano.");
        // Car-exit type with the identification left empty, so only the adult-and-hour message can
        // appear.
        select(create, R.id.create_novelty_type, 2);
        type(create, R.id.create_novelty_parent_name, "Ana Pérez");
        type(create, R.id.create_novelty_hour, "13:15");
        click(create, R.id.create_novelty_send);
        assertEquals("Ingrese el nombre y la identificación del adulto y la hora de salida.", message(alert()));
        select(create, R.id.create_novelty_type, 1);
        // Clearing the stop address is enough to refuse a route change, even with both routes
        // selected.
        type(create, R.id.create_novelty_stop_address, "");
        click(create, R.id.create_novelty_send);
        assertEquals("Seleccione las rutas de origen y destino e ingrese la dirección de la parada.", message(alert()));
        assertTrue(!create.isFinishing());

        close(create);
        close(requests);
        // None of the refused sends reached the server: the list still holds the three original
        // requests.
        assertEquals(3, ((ListView) requests(main).findViewById(R.id.list_novelties)).getCount());
    }

    @Test
    public void offersOnlyTheTypesAndDependenciesOfTheChildsOrganisation() {
        // Another account must accept the terms before the main screen opens, and its route name
        // must load before the requests screen is used.
        Activity terms = login("madre@example.com");
        click(terms, R.id.b_accept_terms_and_conditions);
        Activity main = follow(terms);
        TextView route = main.findViewById(R.id.tvSelectedRouteName);
        waitFor("the route on the main screen", () -> route.getText().length() > 0);

        Activity create = form(requests(main));
        // This account's organisation offers two types and two dependencies, not the three types
        // seen for the other account's second child.
        assertEquals(2, count(create, R.id.create_novelty_type));
        assertEquals("No asistirá", item(create, R.id.create_novelty_type, 0));
        assertEquals("Salida en auto", item(create, R.id.create_novelty_type, 1));
        assertEquals(2, count(create, R.id.create_novelty_dependency));
        assertEquals("Rectorado", item(create, R.id.create_novelty_dependency, 1));
    }

    @Test
    public void aSessionClosedElsewhereSendsTheRequestsScreenToTheLogin() throws Exception {
        Activity main = main();
        // The parent's other device closes this one's session.
        String otherToken = call("ApiAuthentication/authenticate", "ID_USER", EMAIL, "PASSWORD", PASSWORD).getString("TOKEN");
        // Mode 0 is Context.MODE_PRIVATE; the device id is read from the same preferences file the
        // app writes.
        String thisDevice = main.getSharedPreferences("OnTrackParents", 0).getString("USER_DEVICE_ID", null);
        assertEquals("1", call("ApiAuthentication/Logout", "TOKEN", otherToken, "USER_DEVICE_ID", thisDevice).getString("STATUS"));

        click(main, R.id.trRequests);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity requests = follow(main);
        Dialog expired = alert();
        // The expired-session alert appears on the requests screen once it tries to load with the
        // revoked session.
        assertEquals("Tu sesión ha expirado. Por favor, inicia sesión de nuevo.", message(expired));
        press(expired, Dialog.BUTTON_POSITIVE);
        assertTrue(requests.isFinishing());
        // Confirming the alert finishes the requests screen, and the next activity started from
        // the main screen is the login screen.
        assertEquals(LoginActivity.class, follow(main).getClass());
    }

    // Helpers

    /** Opens the requests screen from the side menu and waits for its list. */
    private Activity requests(Activity main) {
        click(main, R.id.trRequests);
        // Lets the main thread run up to 300 ms of virtual time so the requests screen has been
        // started before follow looks it up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity requests = follow(main);
        assertEquals(NoveltiesActivity.class, requests.getClass());
        ListView list = requests.findViewById(R.id.list_novelties);
        // The adapter is set only once the requests have loaded, so a non-null adapter marks the
        // list as ready.
        waitFor("the requests", () -> list.getAdapter() != null);
        return requests;
    }

    /** Opens the new-request form from the requests screen's menu and waits for its types and dependencies. */
    private static Activity form(Activity requests) {
        // menu must report the create item as handled, or no form is started.
        assertTrue(menu(requests, R.id.event_create_request));
        Activity create = follow(requests);
        assertEquals(CreateNoveltyActivity.class, create.getClass());
        // Both spinners are empty until their lists load, and the validation tests need both
        // filled.
        waitFor("the types and dependencies", () -> count(create, R.id.create_novelty_type) > 0
                && count(create, R.id.create_novelty_dependency) > 0);
        return create;
    }

    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Drawing a frame lets the spinner report its new selection, so the form reacts before the
        // next step.
        drawFrame(activity);
    }

    /** The number of items the spinner's adapter offers (0 without one). */
    private static int count(Activity activity, int spinnerId) {
        Spinner spinner = activity.findViewById(spinnerId);
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    private static String item(Activity activity, int spinnerId, int position) {
        // The spinners' adapters hold plain strings, so the cast always gives the label shown.
        return (String) ((Spinner) activity.findViewById(spinnerId)).getItemAtPosition(position);
    }

    /** Taps the date field, sets the date in the DatePickerDialog and confirms it. */
    private static void pickDate(Activity activity, int fieldId, LocalDate date) {
        click(activity, fieldId);
        AlertDialog dialog = (AlertDialog) dialog();
        ((DatePicker) dialog.findViewById(R.id.requestDate)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        press(dialog, Dialog.BUTTON_POSITIVE);
    }

    /** The visible texts of a row, joined by "|". */
    private static String rowText(ListView list, int position) {
        StringBuilder out = new StringBuilder();
        // The three fields are read in display order; a hidden change line gives just "type|name".
        for (int id : new int[] {R.id.novelty_type, R.id.novelty_trackable_name, R.id.novelty_change}) {
            TextView text = row(list, position).findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                out.append(out.length() > 0 ? "|" : "").append(text.getText());
            }
        }
        return out.toString();
    }

    /** The alert dialog shown last (not a task's progress spinner), once it shows. */
    private static Dialog alert() {
        // The latest dialog must exist, be showing and have a message view, because only alerts
        // carry android.R.id.message.
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return ShadowDialog.getLatestDialog();
    }
}
