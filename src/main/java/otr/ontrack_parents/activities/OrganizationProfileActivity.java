/*
 * Shows the profile of the organization tied to the stop or route held in the shared app data. The
 * profile includes its image, name, phones, email and address, plus a map marker at its location.
 * Tapping the phone icon opens the dialer with the mobile number, and tapping the mail icon opens
 * an email chooser. The screen registers as an observer of the shared app data and as a listener
 * on the push client, and passes incoming events and chat messages to the shared showEvent call
 * along with whether it is in the foreground. Lifecycle calls are forwarded to the map view, and
 * losing internet connectivity closes the screen.
 */
package otr.ontrack_parents.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Organization;
import otr.ontrack_parents.gui.CircleImageView;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackPusherListener;

/**
 * Activity para mostrar la informacion de una organizacion
 */
public class OrganizationProfileActivity extends ActionBarActivity implements Observer, View.OnClickListener, OnTrackPusherListener,
        OnMapReadyCallback {
    private MapView mMap;
    private MapboxMap mapboxMap;
    private TextView tvOrganizationName;
    private TextView tvOrganizationPhone;
    private TextView tvOrganizationCellPhone;
    private TextView tvOrganizationEmail;
    private TextView tvOrganizationAddress;
    private ImageView ivOrganizationTel;
    private ImageView ivOrganizationMail;
    private CircleImageView ciOrganizationImage;
    private Organization organization;
    /**
     * Tags set on the two icons so onClick can tell which one was tapped.
     */
    private static final String CALL = "CALL";
    private static final String EMAIL = "EMAIL";
    private RelativeLayout mainRelativeLayout;
    /**
     * True between onResume and onPause, and passed to showEvent with every incoming event or
     * message.
     */
    private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        // A current stop takes priority and its route's organization is used. The current route's
        // organization is used only when no stop is set, so one of the two must be present.
        if(OnTrackAppData.getInstance().getCurrentProfileStop() != null){
            this.organization = OnTrackAppData.getInstance().getCurrentProfileStop().getRoute().getOrganization();
        }else{
            this.organization = OnTrackAppData.getInstance().getCurrentProfileRoute().getOrganization();
        }

        //Configuramos ActionBar
        ColorDrawable draw = new ColorDrawable();
        draw.setColor(Color.parseColor("#4CB1E7"));
        getSupportActionBar().setBackgroundDrawable(draw);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The organization must be resolved before this point, since its title also labels the
        // action bar.
        getSupportActionBar().setTitle(this.organization.getTitle());

        // The layout must be inflated before any of the findViewById calls below, which would
        // otherwise return null.
        setContentView(R.layout.activity_organization_profile);
        //Agregamos el Observer
        OnTrackAppData.getInstance().addObserver(this);
        this.ciOrganizationImage = (CircleImageView) findViewById(R.id.ciOrganizationImage);
        // The shared image loader fetches the organization image and places it into the circular
        // view.
        ImageLoader.getInstance().displayImage(this.organization.getImageURL(), this.ciOrganizationImage);

        this.tvOrganizationName = (TextView) findViewById(R.id.tvOrganizationName);
        this.tvOrganizationName.setText(this.organization.getTitle());

        this.tvOrganizationPhone = (TextView) findViewById(R.id.tvOrganizationPhone);
        this.tvOrganizationPhone.setText(organization.getLocalPhone());

        this.tvOrganizationCellPhone = (TextView) findViewById(R.id.tvOrganizationCellPhone);
        this.tvOrganizationCellPhone.setText(organization.getMobilePhone());

        this.tvOrganizationEmail = (TextView) findViewById(R.id.tvOrganizationEmail);
        this.tvOrganizationEmail.setText(organization.getEmail());

        this.tvOrganizationAddress = (TextView) findViewById(R.id.tvOrganizationAddress);
        this.tvOrganizationAddress.setText(organization.getAddress());

        this.ivOrganizationTel = (ImageView) findViewById(R.id.ivOrganizationTel);
        this.ivOrganizationTel.setOnClickListener(this);
        this.ivOrganizationTel.setTag(CALL);

        this.ivOrganizationMail = (ImageView) findViewById(R.id.ivOrganizationMail);
        this.ivOrganizationMail.setOnClickListener(this);
        this.ivOrganizationMail.setTag(EMAIL);

        //Configuramos el mapa
        this.mMap = ((MapView) findViewById(R.id.organization_profile_map));
        this.mMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        // The map view must receive onCreate with the saved state before use, and getMapAsync
        // later calls onMapReady once the map is ready.
        this.mMap.onCreate(savedInstanceState);
        this.mMap.getMapAsync(this);

        //Obtenemos la fuente de los labels
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        this.tvOrganizationName.setTypeface(tf);
        this.tvOrganizationPhone.setTypeface(tf);
        this.tvOrganizationCellPhone.setTypeface(tf);
        this.tvOrganizationEmail.setTypeface(tf);
        this.tvOrganizationAddress.setTypeface(tf);

        this.mainRelativeLayout = (RelativeLayout) findViewById(R.id.main_relative_layout);
        // Both listeners are registered here and removed in onDestroy, so events still arrive
        // while the screen is paused, and isActivityRunning tells showEvent about that case.
        OnTrackPusher.getInstance().addNewEventListener(this);
        OnTrackPusher.getInstance().addNewMessageListeners(this);
    }

    @Override
    protected void onResume() {
        // The flag is set before super.onResume, and the map view then gets its matching resume
        // call.
        this.isActivityRunning = true;
        super.onResume();
        this.mMap.onResume();
    }

    @Override
    protected void onDestroy() {
        this.isActivityRunning = false;
        // Unregisters from both shared singletons so they stop calling this activity, then lets
        // the map release its resources before the superclass tears down.
        OnTrackAppData.getInstance().deleteObserver(this);
        OnTrackPusher.removeListener(this);
        this.mMap.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        this.isActivityRunning = false;
        // Plays the slide-out animation that mirrors the slide-in set in onCreate.
        this.overridePendingTransition(R.anim.hold, R.anim.pull_out_to_right);
        this.mMap.onPause();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate simply closes this screen.
            case android.R.id.home: //Se dio click al boton Atras de la ActionBar
                finish();
                toReturn = true;
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }
        return toReturn;
    }
    /**
     * Recibe el cambio en el estado de conexion a internet
     * @param observable objeto observado
     * @param data estado de conexion a internet
     */
    @Override
    public void update(Observable observable, Object data) {
        // The notified value is cast to a boolean. False means connectivity was lost and closes
        // the screen, while true is ignored.
        boolean internetConnection = (boolean) data;
        if(!internetConnection){
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the CALL or EMAIL constant set on the icons in onCreate.
        String tag = v.getTag().toString();
        if(tag.equals(CALL)){
            // Dialing uses the mobile number, not the local phone, and starts only when that field
            // has text. ACTION_DIAL opens the dialer prefilled without placing the call.
            if(!this.tvOrganizationCellPhone.getText().equals("")){
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + this.tvOrganizationCellPhone.getText()));
                startActivity(callIntent);
            }
        }else if(tag.equals(EMAIL)){
            // The address shown on screen becomes a mailto URI, the subject comes from resources
            // and the body is empty, and a chooser lets the user pick the mail app.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", (String) this.tvOrganizationEmail.getText(), null));
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_organization_subject));
            intent.putExtra(Intent.EXTRA_TEXT, "");
            startActivity(Intent.createChooser(intent, getString(R.string.choose_email_client)));
        }
    }

    /**
     * Procesa un mensaje response via ChatCard
     * @param receivedMessage mensaje recibido en formato JSON
     */
    @Override
    public void onNewMessage(String receivedMessage){
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(receivedMessage);
            // The payload nests JSON inside strings. NOTIFICATION is itself a JSON string holding
            // CHATCARD and DATE, so each level is parsed again.
            JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));
            JSONObject chatcard = new JSONObject(notificationJSON.getString("CHATCARD"));
            String date = notificationJSON.getString("DATE");
            JSONObject user;
            String imagedefault = "";
            String theMessage = "";
            // Each pass of the loop overwrites the image path and the text, so only the last entry
            // is used. With messages A then B, the event shows B's text and B's sender image.
            if(chatcard.has("MESSAGE_SENDER_CHATCARDS")){
                JSONArray messages = new JSONArray(chatcard.getString("MESSAGE_SENDER_CHATCARDS"));
                for(int j = 0 ; j<messages.length() ; j++){
                    JSONObject message = messages.getJSONObject(j);
                    JSONObject senderuser = new JSONObject(message.getString("SENDER_USER"));
                    imagedefault = senderuser.getString("IMAGE_DEFAULT");
                    theMessage = message.getString("MESSAGE");
                }
            }
            // The event title is built from the chat card's USER first and last name, not from the
            // message sender.
            user = new JSONObject(chatcard.getString("USER"));
            // The event built from the chat message gets an empty ID and is stored as the last
            // event before it is shown.
            Event evt = new Event();
            evt.setID("");
            evt.setDate(date);
            evt.setTitle(user.getString("FIRST_NAME") + " " + user.getString("LAST_NAME"));
            evt.setDetail(theMessage);
            // The sender's image path is appended to a fixed base address.
            evt.setImageURL("http://dashboard.company.example/production" +  imagedefault);
            OnTrackAppData.getInstance().setLastEvent(evt);
            OnTrackAppData.getInstance().showEvent(evt, false, mainRelativeLayout, this, isActivityRunning);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onNewEvent(Event event) {
        //Mostrar el evento en la activity
        OnTrackAppData.getInstance().setLastEvent(event);
        // Unlike chat messages, pushed events are shown with true as the second argument.
        OnTrackAppData.getInstance().showEvent(event, true, mainRelativeLayout, this, isActivityRunning);
    }

    /**
     * Route event notifications need no handling on this screen.
     */
    @Override
    public void onNewRouteEvent() {

    }

    /**
     * Footprint notifications need no handling on this screen.
     */
    @Override
    public void onNewFootprint() {

    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
        // Zoom 16 applies in every case. Without a location no target is set, so the camera keeps
        // its current center and only zooms.
        cameraPositionBuilder.zoom(16);
        if (this.organization.getHasLocation()) {
            IconFactory iconFactory = IconFactory.getInstance(this);
            Icon icon = iconFactory.fromDrawable(this.getResources().getDrawable(R.drawable.marker_fin));
            mapboxMap.addMarker(new MarkerOptions()
                    .position(this.organization.getLocation())
                    .icon(icon));
            cameraPositionBuilder.target(this.organization.getLocation());
        }
        // The camera animates to the built position over 500 milliseconds, with no completion
        // callback.
        mapboxMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);
    }
}
