/*
 * Draws the current route on a Mapbox map and steers its camera. Route steps become a polyline,
 * stops become markers whose icon depends on their position and on the trackable's assigned stop,
 * and the latest footprint becomes the bus marker; refuges and a red route to one can be shown
 * too. It is one lazily built instance, and setMapReference must run before any drawing or camera
 * call. The canGetLocation flag is shared: it decides whether the camera follows the bus and is
 * changed by map taps, locate and locateLastBusPosition.
 */
package otr.ontrack_parents.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.Iterator;

import otr.ontrack_parents.R;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.entities.Refuge;
import otr.ontrack_parents.entities.Stop;

/**
 * Main class to view ontrack information inside a map.
 * It handle the bus marker, routes, stops, refuges and others.
 */
public class OntrackLocator implements MapboxMap.OnMarkerClickListener,MapboxMap.OnMapClickListener {

    private MapboxMap mMap;

    /**
     * Built on the first getInstance call and reused afterwards.
     */
    private static OntrackLocator instance;

    /**
     * Resolved once, when the instance is constructed, so the main activity must already be set in
     * OnTrackAppData by the first getInstance call.
     */
    private Drawable
            inicio = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.marker_inicio_new),
            fin = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.marker_fin_new),
            paradero = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.marker_paradero_new),
            pin = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.pin_new),
            bus = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.bus_mapa_new),
            refuge = ContextCompat.getDrawable(OnTrackAppData.getInstance().getMainActivity(), R.drawable.refuge_marker);

    /**
     * Options of the bus marker now on the map; its getMarker is used to remove the old bus before
     * a new one is drawn.
     */
    private MarkerOptions busMarker;

    /**
     * Set from the last footprint read by drawCurrentRouteFootprints; stays null until then, which
     * blocks camera following.
     */
    private LatLng lastBusPosition;
    private Float lastBearing = 0f;

    private PolylineOptions line;

    /**
     * True means the camera follows the bus. A map tap or locate clears it, and
     * locateLastBusPosition flips it on each call.
     */
    private boolean canGetLocation = true;

    private IconFactory iconFactory;

    /**
     * Refuge marker options, kept apart from markers so refuges can be hidden without touching
     * route markers.
     */
    private ArrayList<MarkerOptions> refugeMarkers = new ArrayList<>();
    /**
     * Every marker added through addMarker, so removeMarkers can take them all off.
     */
    private ArrayList<Marker> markers = new ArrayList<>();

    public static OntrackLocator getInstance() {
        if (instance == null)
            instance = new OntrackLocator();
        return instance;
    }

    /**
     * Must run before any drawing or camera method, since mMap and iconFactory stay null until
     * then.
     */
    public void setMapReference(MapboxMap map) {
        mMap = map;
        // Taps on markers and on the map are routed to this instance's onMarkerClick and
        // onMapClick.
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        iconFactory = IconFactory.getInstance(OnTrackAppData.getInstance().getMainActivity());
    }

    /**
     * Draw all the footprints from the current route
     */
    public void drawCurrentRouteFootprints() {
        // Any exception here, such as a bearing string that does not parse, ends the loop and
        // skips addBusMarker. The camera step after the try block still runs.
        try {
            // The previous bus marker goes first, so only one bus is shown after the redraw.
            if (busMarker != null)
                mMap.removeAnnotation(busMarker.getMarker());

            Iterator<Footprint> itr = OnTrackAppData.getInstance()
                    .getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID())
                    .iterator();

            Footprint lastOldFootprint = null;
            float bearing = 0;
            while (itr.hasNext()) {
                Footprint fp = itr.next();

                lastBusPosition = fp.getLocation();

                // The bearing of each footprint overwrites the last one, so the bus takes the
                // bearing of the final footprint in the list.
                bearing = Float.parseFloat(fp.getBearing());

                if (fp.isNewFootprint()) {

                    if (lastOldFootprint != null) {
                        lastOldFootprint = null;
                    }

                    // Flags the footprint so later passes take the else branch; resetFootprint
                    // turns all of them back to new.
                    fp.oldFootprint();
                } else {
                    lastOldFootprint = fp;
                }
            }
            lastBearing = bearing;

            addBusMarker();

        } catch (Exception e) {

        }

        // Runs even when drawing failed, moving the camera to the last known bus position if
        // following is on.
        locateLastBusPositionAfterFootprint();
    }

    /**
     * Draw all the stops of the current route
     */
    public void drawCurrentRouteStops(boolean animate) {
        int cont = 0;

        Iterator<Stop> itr = OnTrackAppData.getInstance().getCurrentRoute().getStops().iterator();
        int cant = OnTrackAppData.getInstance().getCurrentRoute().getStops().size();

        while (itr.hasNext()) {
            Stop stp = itr.next();

            Drawable drawable;

            // The first stop gets the start icon and the last gets the end icon. With 4 stops,
            // indexes 0 and 3 get those icons, and 1 and 2 get paradero or pin. A route with a
            // single stop gets only the start icon.
            if (cont == 0)
                drawable = inicio;
            else if (cont == cant - 1) // last item
                drawable = fin;
            else {
                // A middle stop is marked when its id equals the id of the trackable's stop for
                // the current route.
                if (OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getId().equals(stp.getId()))
                    drawable = paradero; // stop assigned to the current trackable
                else
                    drawable = pin; // a normal stop
            }

            addMarker(stp.getLocation(), drawable);

            cont++;
        }

        // The camera bounds come from the route steps rather than the stops, padded by 0.0005
        // degrees on each side; with no steps the camera stays where it is.
        if (animate && OnTrackAppData.getInstance().getCurrentTrackable().getStopsCount() > 0
                && OnTrackAppData.getInstance().getCurrentRoute().getSteps().size() > 0) {

            // South-west corner from the lowest latitude and smallest longitude, north-east from
            // the highest latitude and largest longitude, each already padded.
            LatLng sw = new LatLng(getBottomLatitude(), getLeftLongitude());
            LatLng ne = new LatLng(getTopLatitude(), getRightLongitude());
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .include(sw)
                    .include(ne)
                    .build();

            // Zero padding in pixels, eased over 500 ms.
            mMap.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0), 500);
        }
    }

    /**
     * Draw all the steps of the current route
     */
    public void drawCurrentRouteSteps() {

        // Wipes every annotation, markers and polylines alike. Steps therefore have to be drawn
        // before stops and the bus marker, or those are erased.
        clearMap();

        if (OnTrackAppData.getInstance().getCurrentRoute().getSteps().size() > 0) {
            line = new PolylineOptions();
            line.color(Color.parseColor("#43B0D1"));
            line.width(6);

            for (LatLng step : OnTrackAppData.getInstance().getCurrentRoute().getSteps())
                line.add(step);

            mMap.addPolyline(line);
        }
    }

    public void clearMap() {
        // Tracked markers go first and the list is emptied. removeAnnotations then clears whatever
        // else is left, such as polylines and refuge markers.
        removeMarkers();
        mMap.removeAnnotations();
    }

    public void locateLastBusPosition() {

        // Alternates modes. When following, it turns following off and zooms out to 15 with no
        // tilt; the call below then does nothing. When not following, it turns following on and
        // the call below zooms to 18 on the bus with a 60 degree tilt.
        if (canGetLocation) {
            canGetLocation = false;

            CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
            cameraPositionBuilder.zoom(15);
            cameraPositionBuilder.tilt(0);

            mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);

        } else
            canGetLocation = true;

        locateLastBusPositionAfterFootprint();
    }

    public void locateLastBusPositionAfterFootprint() {

        CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();

        // Moves only while following and once a bus position is known.
        if (canGetLocation && lastBusPosition != null) {

            if (mMap.getCameraPosition().zoom != 18)
                cameraPositionBuilder.zoom(18);

            cameraPositionBuilder.tilt(60);
            // Turns the map to the bus's last bearing so the view faces its direction of travel.
            cameraPositionBuilder.bearing(lastBearing);
            cameraPositionBuilder.target(lastBusPosition);

            mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);

        }
    }

    public void locate(LatLng location) {

        CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();

        // Stops following so later footprint updates don't pull the camera back to the bus.
        canGetLocation = false;
        if (mMap.getCameraPosition().zoom != 17)
            cameraPositionBuilder.zoom(17);

        cameraPositionBuilder.target(location);

        mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);

    }

    public void locateCurrentPosition() {

        // Does nothing when the map has no location fix yet.
        if (mMap.getMyLocation() != null) {
            LatLng myPosition = new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());

            CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
            cameraPositionBuilder.zoom(17);
            cameraPositionBuilder.target(myPosition);

            mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);
        }
    }

    /**
     * Marks every footprint of the current route as new again; errors are printed and otherwise
     * ignored.
     */
    public void resetFootprint() {
        try {
            for (Footprint fp : OnTrackAppData.getInstance().getRouteFootprints(OnTrackAppData.getInstance().getCurrentRoute().getID()))
                fp.newFootprint();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addBusMarker() {

        if (busMarker != null) {
            mMap.removeMarker(busMarker.getMarker());
        }

        // The returned options are kept so the next call can remove this marker.
        busMarker = addMarker(lastBusPosition, bus);

        if (canGetLocation) {
            CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();

            // A bearing in [0, 180) is negated and any other is subtracted from 360. For example,
            // 90 gives -90 and 270 gives 90.
            cameraPositionBuilder.bearing((lastBearing >= 0 && lastBearing < 180) ? -lastBearing : 360 - lastBearing);

            mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);
        }
    }

    public double getTopLatitude() {
        // Starts below any real latitude so the first step always replaces it. The result is
        // padded by 0.0005 degrees; for steps at -12.05 and -12.10 this returns -12.0495. Callers
        // check first that steps exist.
        double latitude = -Double.MAX_VALUE;
        for (LatLng latLng : OnTrackAppData.getInstance().getCurrentRoute().getSteps()) {
            if (latLng.getLatitude() > latitude)
                latitude = latLng.getLatitude();
        }

        return latitude + 0.0005;
    }

    public double getBottomLatitude() {
        // Mirror of getTopLatitude. With the same steps it returns -12.1005.
        double latitude = Double.MAX_VALUE;
        for (LatLng latLng : OnTrackAppData.getInstance().getCurrentRoute().getSteps()) {
            if (latLng.getLatitude() < latitude)
                latitude = latLng.getLatitude();
        }
        return latitude - 0.0005;
    }

    public double getRightLongitude() {
        double longitude = -Double.MAX_VALUE;
        for (LatLng latLng : OnTrackAppData.getInstance().getCurrentRoute().getSteps()) {
            if (latLng.getLongitude() > longitude)
                longitude = latLng.getLongitude();
        }
        return longitude + 0.0005;
    }

    public double getLeftLongitude() {
        double longitude = Double.MAX_VALUE;
        for (LatLng latLng : OnTrackAppData.getInstance().getCurrentRoute().getSteps()) {
            if (latLng.getLongitude() < longitude)
                longitude = latLng.getLongitude();
        }
        return longitude - 0.0005;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {

        CameraPosition.Builder cameraPositionBuilder = new CameraPosition.Builder();
        cameraPositionBuilder.zoom(17);
        cameraPositionBuilder.target(marker.getPosition());

        mMap.easeCamera(CameraUpdateFactory.newCameraPosition(cameraPositionBuilder.build()), 500, null);

        // False leaves the tap unconsumed, so the map's default marker handling still runs after
        // the camera move. Following is left as it was.
        return false;
    }

    @Override
    public void onMapClick(LatLng point) {
        // Any tap on the map stops the camera from following the bus.
        canGetLocation = false;
    }

    private MarkerOptions addMarker(LatLng latLng, Drawable drawable) {

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLng);
        markerOptions.icon(iconFactory.fromDrawable(drawable));

        // The added marker is recorded for removeMarkers. The options are returned so callers can
        // reach that marker later through getMarker.
        markers.add(mMap.addMarker(markerOptions));

        return markerOptions;
    }

    private void removeMarkers() {

        for (Marker marker : markers)
            mMap.removeMarker(marker);

        markers.clear();
    }

    public void showRefuges() {

        // One icon is built and shared by every refuge marker.
        Icon icon = iconFactory.fromDrawable(refuge);

        for (Refuge refuge : OnTrackAppData.getInstance().getRefuges()) {

            MarkerOptions marker = new MarkerOptions();

            marker.position(new LatLng(refuge.getLatitude(), refuge.getLongitude()));

            // The title reads name, a space, type, a dash, responsible, a dash, then "Cel:" and
            // the mobile phone.
            marker.title(refuge.getName() + " " + refuge.getType() + "-" + refuge.getResponsible() + "-Cel:" + refuge.getMobilePhone());
            marker.icon(icon);

            refugeMarkers.add(marker);
        }

        mMap.addMarkers(refugeMarkers);
    }

    public void hideRefuges() {
        // Each refuge marker is reached through its options' getMarker, then the list is emptied.
        for (MarkerOptions marker : refugeMarkers)
            mMap.removeMarker(marker.getMarker());
        refugeMarkers.clear();
    }

    public void removeRouteToRefuge(PolylineOptions line){
        // A null line is ignored, so it is fine to call before any refuge route has been drawn.
        if (line != null)
            mMap.removeAnnotation(line.getPolyline());
    }

    public void drawRouteToRefuge(Context context, PolylineOptions line){

            // The caller's line is filled in place. The caller keeps it so it can later pass the
            // same object to removeRouteToRefuge.
            line.color(context.getResources().getColor(android.R.color.holo_red_dark));
            line.width(6);

            for (LatLng latLng : OnTrackAppData.getInstance().getPointsToRefuge())
                line.add(latLng);

            mMap.addPolyline(line);
    }

    public LatLng getMyLocation(){
        // Needs a location fix on the map; unlike locateCurrentPosition there is no check for a
        // missing one.
        return new LatLng(mMap.getMyLocation().getLatitude(), mMap.getMyLocation().getLongitude());
    }
}
