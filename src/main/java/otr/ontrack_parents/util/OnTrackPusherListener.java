/*
 * Callback interface through which OnTrackPusher delivers footprint, route, event and message
 * notifications.
 */
package otr.ontrack_parents.util;

import otr.ontrack_parents.entities.Event;

public interface OnTrackPusherListener {
    void onNewFootprint();
    void onNewRouteEvent();
    void onNewEvent(Event evt);
    void onNewMessage(String mes);
}
