/*
 * Keeps one shared Pusher connection that listens on the user's personal channel for new events
 * and messages and, after suscribeRoute, on one route channel for footprint updates. Incoming JSON
 * is parsed into Event and Footprint objects, footprints are stored through OnTrackAppData, and
 * the registered OnTrackPusherListener lists are called back. Route updates can also move the
 * route mode forward, start a RecalculateRouteTask when the distance flag changes, and push a
 * progress percentage and an approximate hour to OnTrackBottomBar. The constructor connects and
 * subscribes at once, so OnTrackUserData must hold the email before getInstance is first called;
 * unsuscribeChannels disconnects and drops the shared instance.
 */
package otr.ontrack_parents.util;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import otr.ontrack_parents.entities.Event;
import otr.ontrack_parents.entities.Footprint;
import otr.ontrack_parents.tasks.RecalculateRouteTask;

public class OnTrackPusher{

    /**
     * Created on demand by getInstance; set back to null by unsuscribeChannels and reset, so the
     * next getInstance builds a new connection.
     */
    private static OnTrackPusher instance = null;

    /**
     * True from suscribeRoute until unsuscribeChannels; tells both of them that suscribedRouteId
     * must be unsubscribed first.
     */
    private boolean isSuscribedToRoute;
    private Channel personalChannel;
    private Channel routeChannel;
    private String suscribedRouteId; // ie. R123

    //used for manage new event's on current route
    private CopyOnWriteArrayList<OnTrackPusherListener> newRouteEventListeners;
    /**
     * Each list is a CopyOnWriteArrayList, so a listener can be added or removed while a Pusher
     * callback is iterating over it; removeListener drops a listener from all four lists.
     */
    private CopyOnWriteArrayList<OnTrackPusherListener> newEventListeners;
    private CopyOnWriteArrayList<OnTrackPusherListener> newFootprintListeners;
    private CopyOnWriteArrayList<OnTrackPusherListener> newMessageListeners;

    /**
     * Distance of the current leg, recomputed on each route update and used as the divisor for the
     * bus percentage; 0 skips the percentage.
     */
    private int distance;
    /**
     * Final footprint of the latest route message on a route with stops; it is compared with the
     * current footprint id and read for flags, distance covered and delay.
     */
    private Footprint lastFootprint;
    /**
     * Estimated minutes from the start to the trackable's stop on the current route, parsed in
     * suscribeRoute.
     */
    private int minutesFromStartToTrackableStop;
    private int minutesFromTrackableStopToFinish;
    /**
     * Set true on each suscribeRoute and cleared by the first route message that gets that far, so
     * onNewFootprint fires at most once per subscription.
     */
    private boolean footprintIsDifferent;
    /**
     * Copied from minutesFromTrackableStopToFinish and read only in route mode 3.
     */
    private int minutesFromFinishToTrackableStop;

    /**
     * -1 means no distance flag has been seen yet, so the first footprint that arrives with a
     * current footprint id triggers a recalculation; resetValues restores it.
     */
    private int distanceFlag = -1;
    /**
     * -1 means no delay has been recorded; the first update only stores the delay without adding
     * it to the shown hour.
     */
    private int timeDelayed = -1;

    private Pusher pusher;

    public OnTrackPusher(){
        newRouteEventListeners = new CopyOnWriteArrayList<>();
        newEventListeners = new CopyOnWriteArrayList<>();
        newFootprintListeners = new CopyOnWriteArrayList<>();
        newMessageListeners = new CopyOnWriteArrayList<>();
        isSuscribedToRoute = false;

        // The ontrack.pusher system property, in host:port form, points the client at another host
        // over an unencrypted websocket; without it the default options are used, and a value with
        // no colon makes the index [1] throw.
        String pusherHost = System.getProperty("ontrack.pusher");
        pusher = pusherHost == null ? new Pusher("YOUR_PUSHER_APP_KEY") : new Pusher("YOUR_PUSHER_APP_KEY", new PusherOptions()
                .setHost(pusherHost.split(":")[0]).setWsPort(Integer.parseInt(pusherHost.split(":")[1])).setEncrypted(false));
        // State changes and errors are received but not acted on.
        ConnectionEventListener connectionEventListener = new ConnectionEventListener() {

            @Override
            public void onConnectionStateChange(final ConnectionStateChange change) {
            }

            @Override
            public void onError(final String message, final String code, final Exception e) {
            }
        };

        // Pusher connect
        pusher.connect(connectionEventListener, ConnectionState.ALL);

        // Suscribes to personal channel, used for receiving new event notifications.
        personalChannel = pusher.subscribe(OnTrackUserData.getInstance().getEmail());

        // Binds personal channel and manages new event logic.
        personalChannel.bind("NEW_EVENT", new SubscriptionEventListener() {
            @Override
            public void onEvent(final String channel, final String event, final String data) {
                // A missing key or bad JSON at any level lands in the catch, and then no listener
                // hears about the event.
                try {
                    String messageId;
                    String messageTitle;
                    String messageDetail;
                    String messageDate;

                    Event evtObj = new Event();

                    //get's the "notification" object of the JSON
                    JSONObject jsonData = new JSONObject(data);
                    // The payload nests JSON inside strings: NOTIFICATION holds EVENT_USER, which
                    // holds EVENT, which holds CATEGORY, so each level is parsed again with new
                    // JSONObject.
                    JSONObject notificationJSON = new JSONObject(jsonData.getString("NOTIFICATION"));

                    messageId = notificationJSON.getString("ID");
                    messageDate = notificationJSON.getString("DATE");
                    messageDetail = notificationJSON.getString("DETAIL");
                    messageTitle = notificationJSON.getString("TITLE");

                    evtObj.setID(messageId);
                    evtObj.setDate(messageDate);
                    evtObj.setDetail(messageDetail);
                    evtObj.setTitle(messageTitle);

                    // get's the "event_user" object of notification JSON
                    JSONObject eventuserJSON = new JSONObject(notificationJSON.getString("EVENT_USER"));

                    //get's the "event" object of the eventuser JSON
                    JSONObject eventJSON = new JSONObject(eventuserJSON.getString("EVENT"));

                    // convert category data
                    evtObj.category.setID(eventJSON.getString("FK_CATEGORY"));

                    JSONObject categoryJSON = new JSONObject(eventJSON.getString("CATEGORY"));

                    evtObj.category.setName(categoryJSON.getString("NAME"));
                    // The category's IMAGE path is appended to a fixed prefix to build the image
                    // URL.
                    evtObj.setImageURL("http://dashboard.example/production" + categoryJSON.getString("IMAGE"));

                    // Listeners are called only after every field above has parsed.
                    for(OnTrackPusherListener listener : newEventListeners){
                        listener.onNewEvent(evtObj);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Binds personal channel and manages new message logic.
        personalChannel.bind("NEW_MESSAGE", new SubscriptionEventListener() {
            @Override
            public void onEvent(final String channel, final String event, final String data) {

                    // The raw message string is passed on unparsed.
                    for(OnTrackPusherListener listener : newMessageListeners){
                        listener.onNewMessage(data);
                    }
            }
        });
    }

    /**
     * The first call builds the connection, which reads the email from OnTrackUserData to name the
     * personal channel.
     */
    public static OnTrackPusher getInstance(){
        if(instance == null){
            instance = new OnTrackPusher();
        }

        return instance;
    }

    /**
     * Tears down route and personal subscriptions and disconnects; the listener lists stay with
     * the old object, so a later getInstance starts with none.
     */
    public void unsuscribeChannels(){
        if(personalChannel != null) {
            personalChannel.unbind("NEW_EVENT", new SubscriptionEventListener() {
                @Override
                public void onEvent(final String channel, final String event, final String data) {
                }
            });
        }

        if(routeChannel != null){
            routeChannel.unbind("NEW_ROUTE_EVENT", new SubscriptionEventListener() {
                @Override
                public void onEvent(final String channel, final String event, final String data) {
                }
            });
        }

        // The route channel is unsubscribed by its prefixed name, for example R123.
        if(isSuscribedToRoute == true) {
            pusher.unsubscribe(suscribedRouteId);
            isSuscribedToRoute = false;
        }

        // The personal channel name is read again from OnTrackUserData, so it matches only if the
        // email has not changed since the constructor subscribed.
        pusher.unsubscribe(OnTrackUserData.getInstance().getEmail());
        pusher.disconnect();

        instance = null;
    }

    //listener for new messages on a route channel. ie, new footprint.
    public void suscribeRoute(String routeId){
        // Route channels are named with an R prefix, so routeId 123 subscribes to R123; the
        // handler strips the prefix again with channel.substring(1).
        String newRouteId = "R" + routeId;

        if(isSuscribedToRoute){
            // Only one route channel is kept: the previous one is unsubscribed first, and any
            // failure doing so is ignored.
            try {
                pusher.unsubscribe(suscribedRouteId);
            } catch (Exception e){
            }
        }

        routeChannel = pusher.subscribe(newRouteId);
        isSuscribedToRoute = true;
        // Re-arms the single onNewFootprint notification for this route.
        footprintIsDifferent = true;

        // Needs the current trackable to have a stop on the current route with a numeric estimated
        // time; otherwise the exception leaves suscribeRoute after subscribing but before binding.
        minutesFromStartToTrackableStop = Integer.parseInt(OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getEstimatedTime());

        try {
            // The last stop's estimated time stands for the finish; an empty stop list or any
            // failure counts as 0.
            if (OnTrackAppData.getInstance().getCurrentRoute().getStops().size() > 0) {
                minutesFromTrackableStopToFinish = Integer.parseInt(OnTrackAppData.getInstance().getCurrentRoute().getStops().get(OnTrackAppData.getInstance().getCurrentRoute().getStops().size() - 1).getEstimatedTime());
            } else {
                minutesFromTrackableStopToFinish = 0;
            }
        } catch (Exception e){
            minutesFromTrackableStopToFinish = 0;
        }

        // Turns the finish time into minutes left after the trackable's stop; for example, finish
        // 40 and stop 15 give 25, while the fallback 0 gives -15.
        minutesFromTrackableStopToFinish = minutesFromTrackableStopToFinish - minutesFromStartToTrackableStop;
        minutesFromFinishToTrackableStop = minutesFromTrackableStopToFinish;
        routeChannel.bind("NEW_ROUTE_EVENT", new SubscriptionEventListener() {

           @Override
        public void onEvent(final String channel, final String event, final String data) {

               // Routes with stops get the full tracking logic; routes without stops only store
               // footprints and notify route listeners.
               if(OnTrackAppData.getInstance().getCurrentRoute().withoutStops() == false) {
                   JSONArray footprints;
                   try {
                       JSONObject jsonData = new JSONObject(data);
                       // MESSAGE is a string that holds a JSON array of footprints, so it is
                       // parsed a second time.
                       footprints = new JSONArray(jsonData.getString("MESSAGE"));

                       // Each footprint is stored under the route id without its R prefix, and
                       // lastFootprint ends as the last element; an empty array keeps the previous
                       // lastFootprint, and with none the code below throws into the catch.
                       for (int i = 0; i < footprints.length(); i++) {
                           JSONObject arrElem = footprints.getJSONObject(i);

                           Footprint fpObj = new Footprint();

                           fpObj.setFKFootprint(arrElem.getString("FK_FOOTPRINT"));
                           fpObj.setDate(arrElem.getString("DATE"));
                           fpObj.setLocation(arrElem.getString("LATITUDE"), arrElem.getString("LONGITUDE"));
                           fpObj.setBearing(arrElem.getString("BEARING"));
                           fpObj.setDistanceCovered(arrElem.getString("DISTANCE_COVERED"));
                           fpObj.setTimeDelayed(arrElem.getString("TIME_DELAYED"));
                           fpObj.setTimeFlag(arrElem.getString("TIME_FLAG"));
                           fpObj.setDistanceFlag(arrElem.getString("DISTANCE_FLAG"));

                           OnTrackAppData.getInstance().addRouteFootprint(channel.substring(1), fpObj);

                           lastFootprint = fpObj;
                       }

                       //only notify when the last footprint differs from the current one
                       if (lastFootprint.getFKFootprint().equals(OnTrackAppData.getInstance().getCurrentFootprintId()) == false) {

                           //notify listeners that a new footprint has been received
                           if (footprintIsDifferent == true) {
                               // Cleared before notifying, so later messages with a new footprint
                               // id do not notify again until the next suscribeRoute.
                               footprintIsDifferent = false;
                               for (OnTrackPusherListener listener : newFootprintListeners) {
                                   listener.onNewFootprint();
                               }
                           }
                       } else {
                           // When the newest footprint is the current one, notification is
                           // switched off for this subscription and the route mode may advance
                           // instead.
                           footprintIsDifferent = false;

                           // Modes 1 and 3 advance once the footprint's time flag reaches the
                           // trackable stop's position: mode 1 records the pick-up time and moves
                           // to 2, mode 3 moves to 4; for example, time flag 5 against position 4
                           // advances.
                           if (OnTrackAppData.getInstance().getRouteMode() < 4 && Integer.parseInt(lastFootprint.getTimeFlag()) >= Integer.parseInt(OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getPosition())) {

                               if (OnTrackAppData.getInstance().getRouteMode() == 1) {

                                   OnTrackAppData.getInstance().getCurrentTrackable().setPickedUpDate(Calendar.getInstance().getTime());

                                   OnTrackAppData.getInstance().setRouteMode(2);
                               } else if (OnTrackAppData.getInstance().getRouteMode() == 3) {
                                   OnTrackAppData.getInstance().setRouteMode(4);
                               }
                           }
                       }

                       // A changed distance flag, once a current footprint id is known, starts a
                       // RecalculateRouteTask with the session token and footprint id to reload
                       // the tracked stops.
                       if (Integer.parseInt(lastFootprint.getDistanceFlag()) != distanceFlag && OnTrackAppData.getInstance().getCurrentFootprintId() != null) {
                           distanceFlag = Integer.parseInt(lastFootprint.getDistanceFlag());

                           RecalculateRouteTask recalculateRouteTask = new RecalculateRouteTask(OnTrackAppData.getInstance().getMainActivity());
                           recalculateRouteTask.execute(new String[]{"ApiServices/GetTrackedStops", "TOKEN", OnTrackUserData.getInstance().getSessionToken(), "ID_FOOTPRINT", OnTrackAppData.getInstance().getCurrentFootprintId()});
                       }

                       //only update bottom bar and notify when trackedstops are loaded
                       if (OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops() != null) {
                           // Mode 4 and above skip the bottom bar update but still notify route
                           // listeners below.
                           if (OnTrackAppData.getInstance().getRouteMode() < 4) {
                               if (OnTrackAppData.getInstance().getCurrentRoute().withoutStops() == false) {
                                   // Each mode picks a target: modes 1 and 3 use the trackable's
                                   // stop, and mode 2 uses the last tracked stop; hita starts as
                                   // now and becomes the target's estimated time when tracked
                                   // stops exist.
                                   distance = 0;
                                   String stopId = OnTrackAppData.getInstance().getCurrentTrackable().getStopByRouteId(OnTrackAppData.getInstance().getCurrentRoute().getID()).getId();
                                   Date hita = Calendar.getInstance().getTime();
                                   Calendar cal = Calendar.getInstance();

                                   if (OnTrackAppData.getInstance().getRouteMode() == 1) {
                                       int timeRemaining = minutesFromStartToTrackableStop;

                                       if (OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops() != null && !OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().isEmpty()) {
                                           distance = (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();
                                           hita = OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedTime();

                                           if (hita != null) {
                                               cal.setTime(hita);
                                           }
                                       }
                                   } else if (OnTrackAppData.getInstance().getRouteMode() == 2) {
                                       int timeRemaining = minutesFromTrackableStopToFinish;
                                       // Mode 2 starts the calendar from the recorded pick-up
                                       // date, which the last stop's estimated time replaces when
                                       // it is known.
                                       cal.setTime(OnTrackAppData.getInstance().getCurrentTrackable().getPickedUpDate());


                                       if (OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops() != null && !OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().isEmpty()) {

                                           // Mode 2 distance is the last tracked stop's estimated
                                           // distance minus the trackable stop's, for example 9000
                                           // minus 3000 gives 6000.
                                           distance = (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().get(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().size() - 1).getEstimatedDistance();
                                           distance = distance - (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();

                                           hita = OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().get(OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().size() - 1).getEstimatedTime();
                                           if (hita != null) {
                                               cal.setTime(hita);
                                           }
                                       }
                                   } else if (OnTrackAppData.getInstance().getRouteMode() == 3) {
                                       int timeRemaining = minutesFromFinishToTrackableStop;

                                       if (OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops() != null && !OnTrackAppData.getInstance().getCurrentRoute().getTrackedStops().isEmpty()) {
                                           distance = (int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance();
                                           hita = OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedTime();
                                           if (hita != null) {
                                               cal.setTime(hita);
                                           }
                                       }
                                   }


                                   // A zero or negative distance skips the percentage, which also
                                   // keeps the division below from dividing by zero.
                                   if (distance > 0) {

                                       double distanceCovered = 0;
                                       if (OnTrackAppData.getInstance().getRouteMode() == 2) {
                                           distanceCovered = Double.parseDouble(lastFootprint.getDistanceCovered());
                                           // In mode 2 the distance already driven to the
                                           // trackable's stop is subtracted, so progress counts
                                           // only the second leg; that stop distance is truncated
                                           // to int first.
                                           distanceCovered = distanceCovered - (double) ((int) OnTrackAppData.getInstance().getCurrentRoute().getTrackedStopByStopId(stopId).getEstimatedDistance());
                                       } else {
                                           distanceCovered = Double.parseDouble(lastFootprint.getDistanceCovered());
                                       }

                                       // The percentage is ceil(covered * 100 / distance); for
                                       // example, 2500 of 6000 gives 41.67, shown as 42.
                                       distanceCovered = distanceCovered * 100;
                                       int percentage = (int) Math.ceil(distanceCovered / (double) distance);

                                       OnTrackBottomBar.setBusPercentage(percentage);
                                   }


                                   Date date = new Date();

                                   // Minutes until hita by integer division, then reduced modulo
                                   // 60; a hita in the past gives a negative value.
                                   long minutes = hita != null ? (hita.getTime() - date.getTime()) / 60000 : 0;

                                   minutes = minutes % 60;

                                   System.out.println("YAYY time delayed " + lastFootprint.getTimeDelayed());

                                   // The first update after subscription or resetValues only
                                   // records the delay; later ones add the stored delay to the
                                   // shown hour.
                                   boolean veryFirst = false;
                                   if (timeDelayed == -1) {
                                       timeDelayed = Integer.parseInt(lastFootprint.getTimeDelayed());
                                       veryFirst = true;
                                   } else if (timeDelayed != Integer.parseInt(lastFootprint.getTimeDelayed())) {
                                       timeDelayed = Integer.parseInt(lastFootprint.getTimeDelayed());
                                   } else if (timeDelayed == Integer.parseInt(lastFootprint.getTimeDelayed())) {
                                       // An unchanged delay still applies.
                                       veryFirst = false;
                                   }

                                   if (!veryFirst) {
                                       if (timeDelayed + minutes > 0) {
                                           minutes = minutes + timeDelayed;
                                       }

                                       // Shifts the estimated hour by the delay in minutes, for
                                       // example 08:10 AM with delay 5 is shown as 08:15 AM in the
                                       // 12-hour hh:mm a format.
                                       cal.add(Calendar.MINUTE, timeDelayed);
                                       OnTrackBottomBar.setApproximatedHour(new SimpleDateFormat("hh:mm a").format(cal.getTime()));
                                   } else {
                                       if (minutes > 0) {

                                       }

                                       OnTrackBottomBar.setApproximatedHour(new SimpleDateFormat("hh:mm a").format(cal.getTime()));
                                   }
                               }
                           }

                           // Route listeners are told about each message that reaches this point,
                           // which needs the tracked stops to be loaded.
                           for(OnTrackPusherListener listener : newRouteEventListeners){
                               listener.onNewRouteEvent();

                           }
                       }
                   } catch (Exception e) {
                       System.out.println("YAY pusher exception");
                       e.printStackTrace();
                   }
               }else{

                   // Routes without stops keep only position, bearing and distance covered; flags
                   // and delay are not read and lastFootprint is not updated.
                   JSONArray footprints;
                   try {
                       JSONObject jsonData = new JSONObject(data);
                       footprints = new JSONArray(jsonData.getString("MESSAGE"));
                       for (int i = 0; i < footprints.length(); i++) {
                           JSONObject arrElem = footprints.getJSONObject(i);

                           Footprint fpObj = new Footprint();

                           fpObj.setFKFootprint(arrElem.getString("FK_FOOTPRINT"));
                           fpObj.setDate(arrElem.getString("DATE"));
                           fpObj.setLocation(arrElem.getString("LATITUDE"), arrElem.getString("LONGITUDE"));
                           fpObj.setBearing(arrElem.getString("BEARING"));
                           fpObj.setDistanceCovered(arrElem.getString("DISTANCE_COVERED"));

                           OnTrackAppData.getInstance().addRouteFootprint(channel.substring(1), fpObj);
                       }

                       for(OnTrackPusherListener listener : newRouteEventListeners){
                           listener.onNewRouteEvent();
                       }

                   }catch(Exception e){
                       // Failures here print only a message, without a stack trace, and skip the
                       // notification.
                       System.out.println("YAY una esepsion");
                   }

               }
            }
        });
        // Set only after binding, so an exception earlier leaves the previous id stored while
        // isSuscribedToRoute is already true.
        suscribedRouteId = newRouteId;
    }

    public void addNewRouteEventListener(OnTrackPusherListener listener){
        newRouteEventListeners.add(listener);
    }

    public void addNewEventListener(OnTrackPusherListener listener){
        newEventListeners.add(listener);
    }

    public void addNewFootprintListeners(OnTrackPusherListener listener){
        newFootprintListeners.add(listener);
    }

    public void addNewMessageListeners(OnTrackPusherListener listener){
        newMessageListeners.add(listener);
    }

    // Static, so that a screen closed after a logout or a lost connection doesn't connect again.
    public static void removeListener(OnTrackPusherListener listener){
        // With no instance there is nothing to remove; all four lists are checked because one
        // listener may be registered in several.
        if(instance != null){
            instance.newRouteEventListeners.remove(listener);
            instance.newEventListeners.remove(listener);
            instance.newFootprintListeners.remove(listener);
            instance.newMessageListeners.remove(listener);
        }
    }

    /**
     * Drops the shared instance without unsubscribing or disconnecting this connection; the next
     * getInstance opens a new one.
     */
    public void reset(){
        instance = null;
    }

    /**
     * Makes the next route update recalculate the route again and treat the delay as first seen.
     */
    public void resetValues(){
        distanceFlag = -1;
        timeDelayed = -1;
    }
}
