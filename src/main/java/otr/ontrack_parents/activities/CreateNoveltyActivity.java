/*
 * Builds and sends a novelty request for one of the parent's trackables. Choosing a trackable
 * fills both route spinners, clears the type spinner and starts two web tasks for the trackable's
 * first organization. setTypes rebuilds typeIds and the type spinner in matching order, and the
 * chosen type shows or hides the route-change and car-exit sections. Picked dates come back
 * through onDialogPositiveClick. send checks the fields in a fixed order, then builds a flat
 * key-value parameter array for CreateNoveltyTask. While the screen exists it also listens for
 * pusher events and messages and for connection changes from OnTrackAppData.
 */
package otr.ontrack_parents.activities;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.dialogs.DatePickerDialog;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Organization;
import otr.ontrack_parents.entities.Trackable;
import otr.ontrack_parents.gui.TermsAndConditionFragment;
import otr.ontrack_parents.params.OnTrackWebService;
import otr.ontrack_parents.tasks.CreateNoveltyTask;
import otr.ontrack_parents.tasks.GetAvailableNoveltiesForParentTask;
import otr.ontrack_parents.tasks.GetDependenciesTask;
import otr.ontrack_parents.tasks.GetTermsAndConditionsTask;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;
import otr.ontrack_parents.util.OnTrackUserData;

/**
 * Form that sends a new novelty request for one of the parent's trackables. The request types and
 * dependencies come from the trackable's first organization; type 1 (route change) adds the routes
 * and stop address, type 3 (leaves by car) the adult's name, identification and hour.
 */
public class CreateNoveltyActivity extends ActionBarActivity implements Observer, OnTrackPusherListener,
        DatePickerDialog.DatePickerDialogListener, AdapterView.OnItemSelectedListener, View.OnClickListener {

    // Values handed to DatePickerDialog to tell which date is being picked.
    private static final int FROM_DATE = 0;
    private static final int TO_DATE = 1;

    private Spinner spTrackables, spTypes, spDependencies, spRouteOrigin, spRouteDestination;
    private TextView tvFromDate, tvToDate;
    private EditText etDescription, etStopAddress, etParentName, etIdentification, etHour;
    /**
     * Sections shown or hidden by the selected type, and the container that holds the terms
     * fragment.
     */
    private View routeChangeLayout, carExitLayout, fragmentContainer;
    private RelativeLayout mainRelativeLayout;

    /**
     * Set by selectTrackable. The destination spinner and send read it.
     */
    private Trackable trackable;
    /**
     * The trackable's first organization, or null when it has none. send and the terms button both
     * check it.
     */
    private Organization organization;
    // Type ids in the order of spTypes.
    private ArrayList<String> typeIds = new ArrayList<>();
    // Route ids in the order of spRouteOrigin (the trackable's routes) and spRouteDestination
    // (the routes of its novelty stops).
    private ArrayList<String> originIds = new ArrayList<>();
    private ArrayList<String> routeIds = new ArrayList<>();
    // "yyyy-MM-dd", null until picked.
    private String fromDate, toDate;
    /**
     * Kept so that closeFragment can remove the same fragment that showFragment added.
     */
    private TermsAndConditionFragment termsFragment;
    /**
     * True between onResume and onPause. It is passed to showEvent with each incoming event or
     * message.
     */
    private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides this screen in from the right. onPause plays the matching slide-out.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_create_novelty);

        mainRelativeLayout = (RelativeLayout) findViewById(R.id.create_novelty_main_layout);
        spTrackables = (Spinner) findViewById(R.id.create_novelty_trackable);
        spTypes = (Spinner) findViewById(R.id.create_novelty_type);
        spDependencies = (Spinner) findViewById(R.id.create_novelty_dependency);
        spRouteOrigin = (Spinner) findViewById(R.id.create_novelty_route_origin);
        spRouteDestination = (Spinner) findViewById(R.id.create_novelty_route_destination);
        tvFromDate = (TextView) findViewById(R.id.create_novelty_from_date);
        tvToDate = (TextView) findViewById(R.id.create_novelty_to_date);
        etDescription = (EditText) findViewById(R.id.create_novelty_description);
        etStopAddress = (EditText) findViewById(R.id.create_novelty_stop_address);
        etParentName = (EditText) findViewById(R.id.create_novelty_parent_name);
        etIdentification = (EditText) findViewById(R.id.create_novelty_identification);
        etHour = (EditText) findViewById(R.id.create_novelty_hour);
        routeChangeLayout = findViewById(R.id.create_novelty_route_change);
        carExitLayout = findViewById(R.id.create_novelty_car_exit);
        fragmentContainer = findViewById(R.id.create_novelty_fragment_container);

        // Spinner positions follow the indices of getTrackables, and onItemSelected relies on this
        // to map a position back to a trackable.
        ArrayList<String> names = new ArrayList<>();
        for (Trackable current : OnTrackUserData.getInstance().getTrackables()) {
            names.add(current.getFullName());
        }
        // Once the spinner has an adapter it selects position 0 on layout. That calls
        // onItemSelected, and so selectTrackable, for the first trackable.
        spTrackables.setAdapter(new ArrayAdapter<>(this, R.layout.novelties_spinner_row, names));

        spTrackables.setOnItemSelectedListener(this);
        spTypes.setOnItemSelectedListener(this);
        spRouteDestination.setOnItemSelectedListener(this);
        tvFromDate.setOnClickListener(this);
        tvToDate.setOnClickListener(this);
        findViewById(R.id.create_novelty_terms).setOnClickListener(this);
        findViewById(R.id.create_novelty_send).setOnClickListener(this);

        // These are registered here and removed only in onDestroy, so events and connection
        // changes still reach this screen while it is paused.
        OnTrackAppData.getInstance().addObserver(this);
        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(this);
    }

    @Override
    protected void onResume() {
        isActivityRunning = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        isActivityRunning = false;
        // Mirrors the registrations made in onCreate.
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isActivityRunning = false;
        // Plays the slide-out to the right that matches the slide-in set in onCreate.
        overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tutorial_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.display_tutorial) {
            // Opens a one-page tutorial of the create-request type.
            Intent intent = new Intent().setClass(this, ScreenSlidePagerActivity.class);
            intent.putExtra(ScreenSlidePagerActivity.NUM_PAGES, 1);
            intent.putExtra(ScreenSlidePagerActivity.TYPE, ScreenSlidePagerActivity.CREATE_REQUEST);
            startActivity(intent);
        } else if (id == android.R.id.home) {
            // The up arrow enabled in onCreate simply closes this screen.
            finish();
        } else {
            // Other items go to the superclass, which also decides the return value.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spTrackables) {
            selectTrackable(OnTrackUserData.getInstance().getTrackables().get(position));
        } else if (parent == spTypes) {
            // typeIds is in spinner order, so the position gives the type id. Type "1" shows the
            // route-change section, "3" shows the car-exit one, and any other id hides both.
            String type = typeIds.get(position);
            routeChangeLayout.setVisibility(type.equals("1") ? View.VISIBLE : View.GONE);
            carExitLayout.setVisibility(type.equals("3") ? View.VISIBLE : View.GONE);
        } else if (parent == spRouteDestination) {
            // Prefills the stop address with the stop registered for the chosen destination route.
            // The user may still edit it before sending.
            etStopAddress.setText(trackable.getStopForNoveltiesByRouteId(routeIds.get(position)).getAddress());
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {}

    /**
     * Fills the route spinners from the trackable and loads the types and dependencies of its
     * first organization. A trackable without organization leaves organization null, so sending
     * is refused.
     */
    private void selectTrackable(Trackable selected) {
        trackable = selected;

        // Replaces the list rather than filling it, so each spinner position maps straight to an
        // id in originIds.
        originIds = trackable.getRouteIds();
        ArrayList<String> originNames = new ArrayList<>();
        for (String routeId : originIds) {
            originNames.add(trackable.getRouteFromId(routeId).getIDForScreen());
        }
        spRouteOrigin.setAdapter(new ArrayAdapter<>(this, R.layout.novelties_spinner_row, originNames));
        // The destination routes come from the trackable's novelty routes, not from its own
        // routes, so the two spinners can differ in length.
        routeIds = trackable.getRouteIdsForNovelties();
        ArrayList<String> routeNames = new ArrayList<>();
        for (String routeId : routeIds) {
            routeNames.add(trackable.getRouteFromIdForNovelties(routeId).getIDForScreen());
        }
        spRouteDestination.setAdapter(new ArrayAdapter<>(this, R.layout.novelties_spinner_row, routeNames));

        // The types of the previous trackable's organization must not stay selectable.
        spTypes.setAdapter(null);
        // Only the first organization is used, even when the trackable has several.
        organization = trackable.getHasOrganization() ? trackable.getOrganizations().get(0) : null;
        // Without an organization no task starts, and the type spinner stays empty. send then
        // reports the type error.
        if (organization == null) return;

        String token = OnTrackUserData.getInstance().getSessionToken();
        // Each task takes the API path first, then alternating names and values. Here those are
        // the session token and the organization id.
        new GetDependenciesTask(this, spDependencies, organization).execute("ApiNovelty/GetDependenciesOfOrganization", "TOKEN", token, "ID_ORGANIZATION", organization.getID());
        new GetAvailableNoveltiesForParentTask(this, organization).execute("ApiNovelty/GetAvailableNoveltiesForParent", "TOKEN", token, "ID_ORGANIZATION", organization.getID());
    }

    /**
     * Offers the known types (0, 1 and 3) among the organization's parent permissions.
     */
    public void setTypes(Organization organization) {
        // Fresh lists are built so that typeIds and the adapter's names always have the same
        // length and order.
        typeIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // For example, permissions ["0", "2", "3"] give typeIds ["0", "3"] and two names, because
        // "2" has no label.
        for (String id : organization.getParentPermissions()) {
            if (id.equals("0")) {
                names.add(getString(R.string.novelty_type_not_attending));
            } else if (id.equals("1")) {
                names.add(getString(R.string.novelty_type_route_change));
            } else if (id.equals("3")) {
                names.add(getString(R.string.novelty_type_car_exit));
            } else {
                // Unknown ids skip typeIds.add, which keeps the ids aligned with the names.
                continue;
            }
            typeIds.add(id);
        }
        spTypes.setAdapter(new ArrayAdapter<>(this, R.layout.novelties_spinner_row, names));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.create_novelty_from_date) {
            // The FROM_DATE or TO_DATE value given here comes back in onDialogPositiveClick and
            // tells which field to fill.
            DatePickerDialog.newInstance(FROM_DATE).show(getFragmentManager(), "FROM_DATE");
        } else if (id == R.id.create_novelty_to_date) {
            DatePickerDialog.newInstance(TO_DATE).show(getFragmentManager(), "TO_DATE");
        } else if (id == R.id.create_novelty_terms) {
            // The terms request needs the organization id, so this button does nothing until an
            // organization is set.
            if (organization != null) {
                new GetTermsAndConditionsTask(this).execute("ApiNovelty/GetTermsAndConditions", "TOKEN",
                        OnTrackUserData.getInstance().getSessionToken(), "ID_ORGANIZATION", organization.getID());
            }
        } else if (id == R.id.create_novelty_send) {
            send();
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, DatePicker datePicker, int value) {
        Calendar calendar = Calendar.getInstance();
        // DatePicker and Calendar both count months from 0, so the picked month is passed on
        // unchanged.
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        String date = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

        // Any value other than FROM_DATE is treated as the end date.
        if (value == FROM_DATE) {
            fromDate = date;
            tvFromDate.setText(date);
        } else {
            toDate = date;
            tvToDate.setText(date);
        }
    }

    /**
     * Checks the required fields, showing an error dialog for the first group left empty, and
     * sends the request. CreateNoveltyTask confirms and finishes this screen.
     */
    private void send() {
        // This is -1 when the type spinner has no adapter or no items, for example right after
        // selectTrackable clears it.
        int typePosition = spTypes.getSelectedItemPosition();
        // Maps the displayed dependency name back to its id. It is null when there is no
        // organization.
        String dependencyId = organization == null ? null : organization.getDependencyIDByName((String) spDependencies.getSelectedItem());
        String description = etDescription.getText().toString().trim();

        // The checks run in this order: type and dependency, then both dates, then the
        // description. Only the first failing group is reported.
        if (typePosition < 0 || dependencyId == null) {
            showError(R.string.create_novelty_error_type);
            return;
        }
        if (fromDate == null || toDate == null) {
            showError(R.string.create_novelty_error_dates);
            return;
        }
        if (description.isEmpty()) {
            showError(R.string.create_novelty_error_description);
            return;
        }

        // typePosition indexes typeIds, because setTypes builds the ids and the spinner entries in
        // the same order.
        String type = typeIds.get(typePosition);
        // The first item is the API path. After that the items alternate key and value, in the
        // same format as the other tasks here.
        ArrayList<String> params = new ArrayList<>();
        params.add("ApiNovelty/SendNoveltyRequestNew");
        params.add("TOKEN");
        params.add(OnTrackUserData.getInstance().getSessionToken());
        params.add(OnTrackWebService.NN_FK_TRACKABLE_KEY);
        params.add(trackable.getID());
        params.add(OnTrackWebService.NN_FK_DEPENDENCY_KEY);
        params.add(dependencyId);
        params.add(OnTrackWebService.NN_TYPE_KEY);
        params.add(type);
        params.add(OnTrackWebService.NN_FROM_DATE_KEY);
        params.add(fromDate);
        params.add(OnTrackWebService.NN_TO_DATE_KEY);
        params.add(toDate);
        params.add(OnTrackWebService.NN_DESCRIPTION_KEY);
        params.add(description);

        // Type-specific fields are checked only after the common ones pass. A failure here still
        // returns before any request is sent.
        if (type.equals("1")) {
            int origin = spRouteOrigin.getSelectedItemPosition();
            int destination = spRouteDestination.getSelectedItemPosition();
            String address = etStopAddress.getText().toString().trim();
            if (origin < 0 || destination < 0 || address.isEmpty()) {
                showError(R.string.create_novelty_error_route_change);
                return;
            }
            params.add(OnTrackWebService.NN_FK_ROUTE_ORIGIN_KEY);
            // Both ids are taken from the lists in spinner order. The origin is one of the
            // trackable's routes and the destination one of its novelty routes.
            params.add(originIds.get(origin));
            params.add(OnTrackWebService.NN_FK_ROUTE_DESTINATION_KEY);
            params.add(routeIds.get(destination));
            params.add(OnTrackWebService.NN_STOP_ADDRESS_KEY);
            params.add(address);
        } else if (type.equals("3")) {
            String parentName = etParentName.getText().toString().trim();
            String identification = etIdentification.getText().toString().trim();
            String hour = etHour.getText().toString().trim();
            // All three car-exit fields are required after trimming, so input made only of spaces
            // counts as empty.
            if (parentName.isEmpty() || identification.isEmpty() || hour.isEmpty()) {
                showError(R.string.create_novelty_error_car_exit);
                return;
            }
            params.add(OnTrackWebService.NN_HOUR_KEY);
            params.add(hour);
            params.add(OnTrackWebService.NN_PARENT_NAME_KEY);
            params.add(parentName);
            params.add(OnTrackWebService.NN_IDENTIFICATION_PARENT_KEY);
            params.add(identification);
        }

        // The sized toArray call yields the String[] that the task's varargs execute takes.
        new CreateNoveltyTask(this).execute(params.toArray(new String[params.size()]));
    }

    /**
     * Shows a modal error whose only button dismisses it. The form keeps every value already
     * entered.
     */
    private void showError(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_error);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.confirm_accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the terms over the form. commitNow runs onCreateView first, which setText needs.
     */
    public void showFragment(String text) {
        termsFragment = new TermsAndConditionFragment();
        // The container is made visible before the fragment is added, so the terms appear over the
        // form.
        fragmentContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().add(R.id.create_novelty_fragment_container, termsFragment).commitNow();
        termsFragment.setText(text);
    }

    /**
     * Call this only after showFragment, because it removes the fragment held in termsFragment.
     */
    public void closeFragment() {
        // A plain commit runs the removal later. The container, however, is hidden right away.
        getSupportFragmentManager().beginTransaction().remove(termsFragment).commit();
        fragmentContainer.setVisibility(View.GONE);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Losing the connection closes this screen, as in the other screens.
        boolean internetConnection = (Boolean) data;
        if (!internetConnection) finish();
    }

    @Override
    public void onNewMessage(String receivedMessage) {
        // Any parse failure is caught and printed, so a malformed message is dropped and no event
        // is shown.
        try {
            JSONObject jsonData = new JSONObject(receivedMessage);
            // NOTIFICATION and CHATCARD hold JSON text, so each one is parsed again into an
            // object.
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
            String date = notificationJSON.getString("DATE");
            // These stay empty when there are no sender messages. The event then has an empty
            // detail and only the fixed image prefix.
            String imagedefault = "";
            String theMessage = "";

            // Only the last message of the array is shown.
            if (chatcard.has("MESSAGE_SENDER_CHATCARDS")) {
                JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
                for (int j = 0; j < messages.length(); j++) {
                    JSONObject message = messages.getJSONObject(j);
                    JSONObject senderuser = new JSONObject(message.getString("SENDER_USER"));
                    imagedefault = senderuser.getString("IMAGE_DEFAULT");
                    theMessage = message.getString("MESSAGE");
                }
            }

            // The event title is built from this user's first and last name.
            JSONObject user = new JSONObject(chatcard.getString("USER"));

            Event evt = new Event();
            evt.setID("");
            evt.setDate(date);
            evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
            evt.setDetail(theMessage);
            // The sender's default image path is appended to a fixed server prefix.
            evt.setImageURL("http://dashboard.school-app.example/production" + imagedefault);

            OnTrackAppData.getInstance().setLastEvent(evt);
            // Stored as the last event, then shown with false, whereas onNewEvent passes true.
            OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewEvent(Event event) {
        // Server events are stored and shown the same way as messages, but with true as the second
        // argument.
        OnTrackAppData.getInstance().setLastEvent(event);
        OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
    }

    @Override
    public void onNewRouteEvent() {}

    @Override
    public void onNewFootprint() {}
}
