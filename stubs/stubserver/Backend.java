// Stand-in: replaces the service's server (and Pusher, and the directions service, see StubServer) for running the app here.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data of the replacement server (loaded from the data file, plus what was stored since) and one
 * handler per path. Every answer is a JSON object with STATUS and ERROR; calls are serialized on this
 * object.
 */
class Backend {

    /** One path: the request parameters and the caller's session (null where no TOKEN is needed). */
    interface Handler {
        JSONObject handle(Map<String, String> p, JSONObject session) throws Exception;
    }

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DAY = "yyyy-MM-dd";
    private static final String[] PARENT_KEYS = {"FIRST_NAME", "LAST_NAME", "ID", "CONTACT_ADDRESS", "LAN_PHONE", "MOBILE_PHONE", "IMAGE", "IMAGE_DEFAULT"};
    private static final String[] TRACKABLE_KEYS = {"NAME", "SUB_NAME", "IMAGE", "IMAGE_DEFAULT", "ID", "COURSE", "CONTACT_ADDRESS",
            "CONTACT_EMAIL", "CONTACT_PHONE", "MOBILE_PHONE", "LATITUDE", "LONGITUDE"};
    private static final String[] STOP_KEYS = {"ID", "ADDRESS", "ESTIMATED_TIME", "FK_ROUTE", "SPECIAL", "LATITUDE", "LONGITUDE", "POSITION",
            "AVERAGE_TIME", "TIME_DEVIATION"};
    private static final String[] ORGANIZATION_KEYS = {"ID", "TITLE", "DESCRIPTION", "ADDRESS", "EMAIL", "IMAGE", "IMAGE_DEFAULT", "LATITUDE",
            "LONGITUDE", "LOCAL_PHONE", "MOBILE_PHONE", "CREATED_BY"};
    private static final String[] MESSAGE_KEYS = {"ID", "FK_USER", "DATE_SERVER", "DATE_WROTE", "MESSAGE"};
    private static final String[] NOVELTY_KEYS = {"TYPE", "FK_TRACKABLE", "FK_DEPENDENCY", "FK_ROUTE_ORIGIN", "FK_ROUTE_DESTINATION",
            "STOP_ADDRESS", "DESCRIPTION", "HOUR", "PARENT_NAME", "IDENTIFICATION_PARENT", "FROM_DATE", "TO_DATE"};
    private static final String[] POINT_KEYS = {"BEARING", "LATITUDE", "LONGITUDE", "DATE", "DISTANCE_COVERED"};
    /** The placeholders' colours: blue, red, green, orange, purple, cyan, yellow, brown. */
    private static final int[] PALETTE = {0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00ACC1, 0xFDD835, 0x6D4C41};

    final List<Map<String, String>> exceptions = new ArrayList<>();
    String version;

    private final PusherServer pusher;
    private final Map<String, Handler> api = new HashMap<>();
    private final Map<String, Handler> stub = new HashMap<>();
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, JSONObject> trackables = new HashMap<>();
    private final Map<String, JSONObject> organizations = new HashMap<>();
    private final Map<String, JSONObject> routes = new HashMap<>();
    private final Map<String, JSONObject> stops = new HashMap<>();
    private final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final Map<String, JSONObject> chatcards = new LinkedHashMap<>();
    private final List<JSONObject> sessions = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();
    private final List<JSONObject> announcements = new ArrayList<>();
    private final List<JSONObject> novelties = new ArrayList<>();
    private final List<JSONObject> footprints = new ArrayList<>();
    private final Map<String, String> pickups = new HashMap<>();
    private final Map<String, String> pushStates = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private int sequence = 1000;

    Backend(String json, PusherServer pusher) throws JSONException {
        this.pusher = pusher;
        JSONObject data = new JSONObject(json);
        long now = System.currentTimeMillis();
        version = data.getString("VERSION");
        for (JSONObject o : list(data, "ORGANIZATIONS")) {
            organizations.put(o.getString("ID"), o);
        }
        for (JSONObject r : list(data, "ROUTES")) {
            routes.put(r.getString("ID"), r);
            for (JSONObject s : list(r, "STOPS")) {
                stops.put(s.getString("ID"), s.put("FK_ROUTE", r.getString("ID")));
            }
        }
        for (JSONObject t : list(data, "TRACKABLES")) {
            trackables.put(t.getString("ID"), t);
        }
        for (JSONObject u : list(data, "USERS")) {
            users.put(u.getString("ID").toLowerCase(), u);
        }
        for (JSONObject c : list(data, "CATEGORIES")) {
            categories.put(c.getString("ID"), c);
        }
        for (JSONObject d : list(data, "DEVICES")) {
            sessions.add(d.put("LAST_DATE", format(DATE_TIME, now - d.getLong("MINUTES_AGO") * 60000)));
        }
        for (JSONObject e : list(data, "EVENTS")) {
            events.add(e.put("DATE_SERVER", format(DATE_TIME, now - e.getLong("MINUTES_AGO") * 60000)));
        }
        for (JSONObject e : list(data, "ANNOUNCEMENTS")) {
            announcements.add(e.put("DATE_SERVER", format(DATE_TIME, now - e.getLong("MINUTES_AGO") * 60000)));
        }
        for (JSONObject n : list(data, "NOVELTIES")) {
            novelties.add(n.put("FROM_DATE", format(DAY, now + n.getLong("FROM_DAYS") * 86400000))
                    .put("TO_DATE", format(DAY, now + n.getLong("TO_DAYS") * 86400000)));
        }
        for (JSONObject c : list(data, "CHATCARDS")) {
            chatcards.put(c.getString("ID"), c);
            for (JSONObject m : list(c, "MESSAGES")) {
                String date = format(DATE_TIME, now - m.getLong("MINUTES_AGO") * 60000);
                m.put("DATE_SERVER", date).put("DATE_WROTE", date);
            }
        }
        // A placeholder for each picture that the data names, in a colour of its own (each kind of picture has its own name).
        Matcher named = Pattern.compile("\"IMAGE(_DEFAULT)?\"\\s*:\\s*\"/images/([^\"]+)\"").matcher(json);
        TreeSet<String> names = new TreeSet<>();
        while (named.find()) {
            names.add(named.group(2));
        }
        for (String name : names) {
            images.put(name, placeholder(PALETTE[images.size() % PALETTE.length]));
        }

        api("ApiAuthentication/authenticate", this::authenticate);
        api("ApiAuthentication/forgotPassword", this::forgotPassword);
        api("ApiAuthentication/Logout", this::logout);
        api("ApiAuthentication/ChangePassword", this::changePassword);
        api("ApiAuthentication/ChangeProfilePicture", this::changeProfilePicture);
        api("ApiAuthentication/GetDevices", this::getDevices);
        api("ApiVersion/currentVersion", (p, s) -> ok().put("VERSION", version));
        api("ApiExceptions/addNewException", this::addNewException);
        api("ApiServices/GetTrackables", this::getTrackables);
        api("ApiServices/getActiveRoutes", this::getActiveRoutes);
        api("ApiServices/GetFullRoute", this::getFullRoute);
        api("ApiServices/GetTrackedStops", this::getTrackedStops);
        api("ApiTracker/GiveRouteStarted", this::giveRouteStarted);
        api("ApiTracker/GiveTrackedStopInformation", this::giveTrackedStopInformation);
        api("ApiTracker/GiveTrackedStopTrackable", this::giveTrackedStopTrackable);
        api("ApiTracker/GiveLastTrackedPoint", this::giveLastTrackedPoint);
        api("ApiEvent/getEvents", this::getEvents);
        api("ApiEvent/getAnnouncements", (p, s) -> ok().put("EVENT_USERS", eventUsers(announcements, s, "")));
        api("ApiMessage/getLastMessages", this::getLastMessages);
        api("ApiMessage/sendMessages", this::sendMessages);
        api("ApiNotification/getConfigurationPushCategoryEvent", this::getPushConfiguration);
        api("ApiNotification/updateConfigurationPushCategoryEvent", this::updatePushConfiguration);
        api("ApiNovelty/GetAvailableNoveltiesForParent", this::getAvailableNovelties);
        api("ApiNovelty/GetDependenciesOfOrganization", this::getDependencies);
        api("ApiNovelty/GetTermsAndConditions", this::getTermsAndConditions);
        api("ApiNovelty/SendNoveltyRequestNew", this::sendNoveltyRequest);
        api("ApiNovelty/GetNoveltiesOfCaretaker", this::getNovelties);
        stub.put("footprint", this::stubFootprint);
        stub.put("pickup", this::stubPickup);
        stub.put("event", this::stubEvent);
        stub.put("message", this::stubMessage);
        stub.put("announcement", this::stubAnnouncement);
    }

    private void api(String path, Handler handler) {
        api.put(path.toLowerCase(), handler);
    }

    /** A /production/ path (case ignored); null when unknown. Every path but the two open ones needs a known TOKEN. */
    synchronized JSONObject call(String path, Map<String, String> p) throws Exception {
        Handler handler = api.get(path.toLowerCase());
        if (handler == null) {
            return null;
        }
        JSONObject session = null;
        if (!path.equalsIgnoreCase("ApiAuthentication/authenticate") && !path.equalsIgnoreCase("ApiAuthentication/forgotPassword")) {
            for (JSONObject s : sessions) {
                if (s.getString("TOKEN").equals(p.get("TOKEN"))) {
                    session = s;
                }
            }
            if (session == null) {
                return new JSONObject().put("STATUS", "-2").put("ERROR", "Su sesión ha expirado. Ingrese nuevamente.");
            }
        }
        return handler.handle(p, session);
    }

    /** A /stub/ endpoint of the other parties; null when unknown. */
    synchronized JSONObject stubCall(String name, Map<String, String> p) throws Exception {
        Handler handler = stub.get(name.toLowerCase());
        return handler == null ? null : handler.handle(p, null);
    }

    synchronized byte[] image(String name) {
        return images.get(name);
    }

    // ApiAuthentication

    private JSONObject authenticate(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject user = user(p.get("ID_USER"));
        if (user == null || !user.getString("PASSWORD").equals(p.get("PASSWORD"))) {
            return fail("El correo electrónico o la contraseña son incorrectos.")
                    .put("TOKEN", "").put("USER_DEVICE_ID", "").put("HAS_MARY", 0).put("HAS_CSM", 0);
        }
        JSONObject device = new JSONObject(text(p, "DEVICE", "{}"));
        JSONObject session = new JSONObject().put("USER_DEVICE_ID", "UD-" + (++sequence)).put("USER", user.getString("ID"))
                .put("TOKEN", UUID.randomUUID().toString()).put("MODEL", device.optString("MODEL"))
                .put("BRAND", device.optString("BRAND", "0")).put("DEVICE_ID", device.optString("DEVICE_ID"))
                .put("LAST_DATE", format(DATE_TIME, System.currentTimeMillis()));
        sessions.add(session);
        return ok().put("TOKEN", session.getString("TOKEN")).put("USER_DEVICE_ID", session.getString("USER_DEVICE_ID"))
                .put("HAS_MARY", organizationFlag(user, "HAS_MARY")).put("HAS_CSM", organizationFlag(user, "HAS_CSM"));
    }

    /** 1 when the organisation of one of the user's children's routes sets the flag. */
    private int organizationFlag(JSONObject user, String flag) throws JSONException {
        for (JSONObject child : children(user)) {
            for (String stopId : strings(child, "STOPS")) {
                if (organization(route(stopId)).optInt(flag) != 0) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private JSONObject forgotPassword(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject user = user(p.get("ID"));
        if (user == null) {
            return fail("El correo " + text(p, "ID", "") + " no está registrado.");
        }
        return ok().put("ERROR", "Se enviaron a " + user.getString("ID") + " las instrucciones para recuperar su contraseña.");
    }

    private JSONObject logout(Map<String, String> p, JSONObject session) throws JSONException {
        for (Iterator<JSONObject> i = sessions.iterator(); i.hasNext(); ) {
            JSONObject s = i.next();
            if (s.getString("USER_DEVICE_ID").equals(p.get("USER_DEVICE_ID")) && s.getString("USER").equals(session.getString("USER"))) {
                i.remove();
                return ok();
            }
        }
        return fail("No se encontró la sesión de ese dispositivo.");
    }

    private JSONObject changePassword(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject user = user(session.getString("USER"));
        if (!user.getString("PASSWORD").equals(p.get("PASSWORD"))) {
            return fail("La contraseña actual no es correcta.");
        }
        if (text(p, "NEW_PASSWORD", "").isEmpty()) {
            return fail("La nueva contraseña está vacía.");
        }
        user.put("PASSWORD", p.get("NEW_PASSWORD"));
        return ok();
    }

    private JSONObject changeProfilePicture(Map<String, String> p, JSONObject session) throws JSONException {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(text(p, "IMAGE", ""));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length < 4) {
            return fail("La imagen no es válida.");
        }
        String name = "profile-" + (++sequence) + (image[0] == (byte) 0x89 && image[1] == 'P' ? ".png" : ".jpg");
        images.put(name, image);
        user(session.getString("USER")).put("IMAGE", "/images/" + name);
        return ok().put("PATH", "/images/" + name);
    }

    private JSONObject getDevices(Map<String, String> p, JSONObject session) throws JSONException {
        JSONArray devices = new JSONArray();
        for (JSONObject s : sessions) {
            if (s.getString("USER").equals(session.getString("USER"))) {
                devices.put(new JSONObject(s, new String[]{"MODEL", "BRAND", "LAST_DATE"}).put("ID", s.getString("USER_DEVICE_ID")));
            }
        }
        return ok().put("USER_DEVICES", devices);
    }

    private JSONObject addNewException(Map<String, String> p, JSONObject session) throws JSONException {
        Map<String, String> report = new LinkedHashMap<>(p);
        report.put("USER", session.getString("USER"));
        exceptions.add(report);
        return ok();
    }

    // ApiServices and ApiTracker

    private JSONObject getTrackables(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject user = user(session.getString("USER"));
        JSONArray children = new JSONArray();
        for (JSONObject child : children(user)) {
            children.put(new JSONObject(child, TRACKABLE_KEYS)
                    .put("STOPS_WITH_NOVELTIES", stopsJson(strings(child, "STOPS")))
                    .put("STOPS", stopsJson(strings(child, "NOVELTY_STOPS")))
                    .put("ROUTES_WITH_NOVELTIES", routesJson(strings(child, "ROUTES_WITH_NOVELTIES")))
                    .put("ROUTES_WITHOUT_STOPS", routesJson(strings(child, "ROUTES_WITHOUT_STOPS"))));
        }
        return ok().put("PARENT", new JSONObject(user, PARENT_KEYS).put("TRACKABLES", children));
    }

    private JSONArray stopsJson(List<String> stopIds) throws JSONException {
        JSONArray out = new JSONArray();
        for (String stopId : stopIds) {
            out.put(new JSONObject(stops.get(stopId), STOP_KEYS).put("ROUTE", routeJson(route(stopId))));
        }
        return out;
    }

    private JSONArray routesJson(List<String> routeIds) throws JSONException {
        JSONArray out = new JSONArray();
        for (String routeId : routeIds) {
            out.put(routeJson(routes.get(routeId)));
        }
        return out;
    }

    private JSONObject routeJson(JSONObject route) throws JSONException {
        return new JSONObject(route, new String[]{"ID", "TYPE", "ROUTESCHEDULES"})
                .put("ORGANIZATION", new JSONObject(organization(route), ORGANIZATION_KEYS));
    }

    /** Per child, each of its routes that has a footprint today (started), or one entry with ACTIVE_ROUTE null. */
    private JSONObject getActiveRoutes(Map<String, String> p, JSONObject session) throws JSONException {
        String today = format(DAY, System.currentTimeMillis());
        JSONArray out = new JSONArray();
        for (JSONObject child : children(user(session.getString("USER")))) {
            boolean active = false;
            for (String stopId : strings(child, "STOPS")) {
                String routeId = route(stopId).getString("ID");
                if (footprint(routeId, today) != null) {
                    out.put(new JSONObject().put("ID", child.getString("ID")).put("ACTIVE_ROUTE", routeId));
                    active = true;
                }
            }
            if (!active) {
                out.put(new JSONObject().put("ID", child.getString("ID")).put("ACTIVE_ROUTE", JSONObject.NULL));
            }
        }
        return ok().put("TRACKABLES", out);
    }

    private JSONObject getFullRoute(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject route = routes.get(text(p, "ID_ROUTE", ""));
        if (route == null) {
            return fail("La ruta no existe.");
        }
        return ok().put("ROUTE", new JSONObject(route, new String[]{"ID", "TYPE", "STOPS"}));
    }

    private JSONObject getTrackedStops(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject footprint = footprintById(p.get("ID_FOOTPRINT"));
        if (footprint == null) {
            return fail("El recorrido no existe.");
        }
        return ok().put("TRACKED_STOPS", trackedStops(footprint));
    }

    private JSONObject giveRouteStarted(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject footprint = footprint(text(p, "ID_ROUTE", ""), day(p.get("DATE")));
        JSONObject out = new JSONObject();
        if (footprint != null) {
            JSONArray trackedStops = trackedStops(footprint);
            out.put("ID", footprint.getString("ID"))
                    .put("ESTIMATED_DISTANCE", trackedStops.getJSONObject(trackedStops.length() - 1).getLong("ESTIMATED_DISTANCE"));
        }
        return ok().put("FOOTPRINT", out);
    }

    private JSONObject giveTrackedStopInformation(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject footprint = footprintById(p.get("FK_FOOTPRINT"));
        if (footprint != null) {
            JSONArray trackedStops = trackedStops(footprint);
            for (int i = 0; i < trackedStops.length(); i++) {
                JSONObject trackedStop = trackedStops.getJSONObject(i);
                if (trackedStop.getString("FK_STOP").equals(p.get("FK_STOP"))) {
                    return ok().put("TRACKED_STOP", new JSONObject(trackedStop, new String[]{"ESTIMATED_DISTANCE", "ESTIMATED_TIME", "ID"}));
                }
            }
        }
        return fail("La parada no está en el recorrido.");
    }

    private JSONObject giveTrackedStopTrackable(Map<String, String> p, JSONObject session) throws JSONException {
        String picked = pickups.get(p.get("FK_TRACKABLE") + "|" + day(p.get("DATE")));
        return ok().put("TRACKED_STOP_TRACKABLE", new JSONObject().put("PICKED", picked == null ? "-1" : picked));
    }

    /** The footprint's last point: the bus's latest position. */
    private JSONObject giveLastTrackedPoint(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject footprint = footprintById(p.get("ID_FOOTPRINT"));
        JSONArray out = new JSONArray();
        if (footprint != null) {
            List<JSONObject> points = list(footprint, "POINTS");
            out.put(new JSONObject(points.get(points.size() - 1), POINT_KEYS));
        }
        return ok().put("TRACKED_POINTS", out);
    }

    /**
     * The footprint's route stops in order: estimated time = first point + the stop's ESTIMATED_TIME
     * minutes; ESTIMATED_DISTANCE = metres along the steps from the first stop; reached (STATE 1, REAL_TIME)
     * once a point's TIME_FLAG is at least the stop's POSITION.
     */
    private JSONArray trackedStops(JSONObject footprint) throws JSONException {
        List<JSONObject> points = list(footprint, "POINTS");
        long start = parse(points.get(0).getString("DATE"));
        String footprintId = footprint.getString("ID");
        JSONArray out = new JSONArray();
        double distance = 0;
        JSONObject last = null;
        for (JSONObject stop : list(routes.get(footprint.getString("ROUTE")), "STOPS")) {
            String id = footprintId + "-" + stop.getString("ID");
            JSONArray steps = new JSONArray();
            List<JSONObject> path = list(stop, "STEPS");
            path.add(stop);
            for (JSONObject point : path) {
                if (last != null) {
                    distance += metres(last, point);
                }
                last = point;
                if (point != stop) {
                    steps.put(new JSONObject(point, new String[]{"LATITUDE", "LONGITUDE"}).put("ID", id + "-" + (steps.length() + 1))
                            .put("POSITION", steps.length() + 1).put("FK_TRACKED_STOP", id));
                }
            }
            Object realTime = JSONObject.NULL;
            for (JSONObject point : points) {
                if (point.getInt("TIME_FLAG") >= stop.getInt("POSITION")) {
                    realTime = point.getString("DATE");
                    break;
                }
            }
            out.put(new JSONObject().put("ID", id).put("FK_STOP", stop.getString("ID")).put("FK_FOOTPRINT", footprintId)
                    .put("REAL_TIME", realTime).put("ESTIMATED_TIME", format(DATE_TIME, start + stop.getLong("ESTIMATED_TIME") * 60000))
                    .put("ESTIMATED_DISTANCE", Math.round(distance)).put("STATE", realTime == JSONObject.NULL ? 0 : 1)
                    .put("TRACKED_STOP_STEPS", steps));
        }
        return out;
    }

    // ApiEvent

    private JSONObject getEvents(Map<String, String> p, JSONObject session) throws JSONException {
        String from = text(p, "FROM_DATE", "");
        return ok().put("EVENT_USERS", eventUsers(events, session, from.substring(0, Math.min(10, from.length()))));
    }

    /** The caller's entries from fromDay on (only the day is compared: FROM_DATE comes with a 12-hour clock), newest first. */
    private JSONArray eventUsers(List<JSONObject> entries, JSONObject session, String fromDay) throws JSONException {
        entries.sort(Comparator.comparing((JSONObject e) -> e.optString("DATE_SERVER")).reversed());
        JSONArray out = new JSONArray();
        for (JSONObject e : entries) {
            if (e.getString("USER").equalsIgnoreCase(session.getString("USER")) && e.getString("DATE_SERVER").compareTo(fromDay) >= 0) {
                out.put(eventUser(e));
            }
        }
        return out;
    }

    private JSONObject eventUser(JSONObject e) throws JSONException {
        JSONObject category = categories.get(e.getString("CATEGORY"));
        JSONObject route = routes.get(e.getString("ASSOCIATED_ROUTE"));
        JSONObject event = new JSONObject(e, new String[]{"ID", "DESCRIPTION", "DATE_SERVER", "ASSOCIATED_ROUTE", "ASSOCIATED_STOP", "ASSOCIATED_TRACKABLE"})
                .put("IS_MESSAGE", "0").put("COPY_COORDINATOR", "0").put("DATE_GENERATED", e.getString("DATE_SERVER"))
                .put("DESTINATION_ROLE", "1").put("FK_FOOTPRINT", "").put("FK_ORGANIZATION", route == null ? "" : route.getString("ORGANIZATION"))
                .put("FK_ROUTE", e.getString("ASSOCIATED_ROUTE")).put("FK_STOP", e.getString("ASSOCIATED_STOP"))
                .put("FK_TRACKABLE", e.getString("ASSOCIATED_TRACKABLE")).put("FK_TRACKED_STOP", "").put("FK_TRACKED_STOP_TRACKABLE", "")
                .put("FK_USER_DEVICE", "").put("FK_CATEGORY", category.getString("ID"))
                .put("CATEGORY", new JSONObject(category, new String[]{"ID", "ALERT", "DESCRIPTION", "IMAGE", "NAME", "VISIBLE"}));
        return new JSONObject().put("ID", "EU-" + e.getString("ID")).put("DATE_READ", "").put("DATE_SENT", e.getString("DATE_SERVER"))
                .put("EVENT", event);
    }

    // ApiMessage

    /** Without ID_CHATCARD: every chat with its last QUANTITY messages (oldest first); with it: page PAGE of that chat, newest first. */
    private JSONObject getLastMessages(Map<String, String> p, JSONObject session) throws JSONException {
        int quantity = Math.max(1, Integer.parseInt(text(p, "QUANTITY", "20")));
        int page = Integer.parseInt(text(p, "PAGE", "0"));
        String chatcardId = p.get("ID_CHATCARD");
        JSONArray out = new JSONArray();
        for (JSONObject chatcard : chatcards.values()) {
            if (!chatcard.getString("PARENT").equalsIgnoreCase(session.getString("USER"))
                    || chatcardId != null && !chatcardId.equals(chatcard.getString("ID"))) {
                continue;
            }
            List<JSONObject> messages = list(chatcard, "MESSAGES");
            int count = messages.size();
            JSONArray selected = new JSONArray();
            if (chatcardId == null) {
                for (int i = Math.max(0, count - quantity); i < count; i++) {
                    selected.put(new JSONObject(messages.get(i), MESSAGE_KEYS));
                }
            } else {
                for (int i = count - 1 - page * quantity; i >= 0 && i > count - 1 - (page + 1) * quantity; i--) {
                    selected.put(new JSONObject(messages.get(i), MESSAGE_KEYS));
                }
            }
            out.put(new JSONObject().put("ID", chatcard.getString("ID")).put("USER", chatcard.getJSONObject("USER"))
                    .put("TOTAL_PAGES", (count + quantity - 1) / quantity).put("MESSAGE_SENDER_CHATCARDS", selected));
        }
        return ok().put("CHATCARDS", out);
    }

    private JSONObject sendMessages(Map<String, String> p, JSONObject session) throws JSONException {
        JSONArray sent = new JSONArray(text(p, "CHATCARDS", "[]"));
        String now = format(DATE_TIME, System.currentTimeMillis());
        for (int i = 0; i < sent.length(); i++) {
            JSONObject chatcard = chatcards.get(sent.getJSONObject(i).getString("ID"));
            if (chatcard == null || !chatcard.getString("PARENT").equalsIgnoreCase(session.getString("USER"))) {
                return fail("La conversación no existe.");
            }
            for (JSONObject m : list(sent.getJSONObject(i), "MESSAGES")) {
                chatcard.getJSONArray("MESSAGES").put(new JSONObject().put("ID", "M-" + (++sequence)).put("FK_USER", session.getString("USER"))
                        .put("DATE_SERVER", now).put("DATE_WROTE", m.optString("DATE_WROTE", now)).put("MESSAGE", m.getString("MESSAGE")));
            }
        }
        return ok();
    }

    // ApiNotification

    private JSONObject getPushConfiguration(Map<String, String> p, JSONObject session) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject category : categories.values()) {
            String state = pushStates.get(session.getString("USER") + "|" + category.getString("ID"));
            out.put(new JSONObject(category, new String[]{"ID", "NAME", "ALERT"}).put("STATE", state == null ? category.getString("STATE") : state));
        }
        return ok().put("CONFIGURATIONS", out);
    }

    private JSONObject updatePushConfiguration(Map<String, String> p, JSONObject session) throws JSONException {
        String state = text(p, "STATE", "");
        if (!categories.containsKey(text(p, "ID", "")) || !state.equals("0") && !state.equals("1")) {
            return fail("La configuración no es válida.");
        }
        pushStates.put(session.getString("USER") + "|" + p.get("ID"), state);
        return ok();
    }

    // ApiNovelty

    private JSONObject getAvailableNovelties(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject organization = organizations.get(text(p, "ID_ORGANIZATION", ""));
        if (organization == null) {
            return fail("La institución no existe.");
        }
        JSONArray out = new JSONArray();
        for (String permission : strings(organization, "PERMISSIONS")) {
            out.put(new JSONObject().put("FK_PERMISSION", permission));
        }
        return ok().put("ORGANIZATION_PERMISSIONS", out);
    }

    private JSONObject getDependencies(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject organization = organizations.get(text(p, "ID_ORGANIZATION", ""));
        return organization == null ? fail("La institución no existe.") : ok().put("DEPENDENCIES", organization.getJSONArray("DEPENDENCIES"));
    }

    private JSONObject getTermsAndConditions(Map<String, String> p, JSONObject session) throws JSONException {
        JSONObject organization = organizations.get(text(p, "ID_ORGANIZATION", ""));
        return organization == null ? fail("La institución no existe.") : ok().put("TERMSANDCONDITIONS", organization.getString("TERMSANDCONDITIONS"));
    }

    private JSONObject sendNoveltyRequest(Map<String, String> p, JSONObject session) throws JSONException {
        String type = text(p, "TYPE", "");
        List<String> required = new ArrayList<>(Arrays.asList("FK_TRACKABLE", "FK_DEPENDENCY", "TYPE", "FROM_DATE", "TO_DATE"));
        if (type.equals("1")) {
            required.addAll(Arrays.asList("FK_ROUTE_ORIGIN", "FK_ROUTE_DESTINATION", "STOP_ADDRESS"));
        } else if (type.equals("3")) {
            required.addAll(Arrays.asList("HOUR", "PARENT_NAME", "IDENTIFICATION_PARENT"));
        }
        for (String key : required) {
            if (text(p, key, "").isEmpty()) {
                return fail("Falta el dato " + key + " de la solicitud.");
            }
        }
        if (!Arrays.asList("0", "1", "3").contains(type)) {
            return fail("El tipo de solicitud no es válido.");
        }
        JSONObject user = user(session.getString("USER"));
        if (!strings(user, "TRACKABLES").contains(p.get("FK_TRACKABLE"))) {
            return fail("El estudiante no pertenece a su cuenta.");
        }
        if (!p.get("FROM_DATE").matches("\\d{4}-\\d{2}-\\d{2}") || !p.get("TO_DATE").matches("\\d{4}-\\d{2}-\\d{2}")
                || p.get("FROM_DATE").compareTo(p.get("TO_DATE")) > 0) {
            return fail("Las fechas de la solicitud no son válidas.");
        }
        JSONObject novelty = new JSONObject().put("ID", "N-" + (++sequence));
        for (String key : NOVELTY_KEYS) {
            novelty.put(key, text(p, key, ""));
        }
        if (novelty.getString("FK_ROUTE_ORIGIN").isEmpty()) {
            novelty.put("FK_ROUTE_ORIGIN", route(strings(trackables.get(p.get("FK_TRACKABLE")), "STOPS").get(0)).getString("ID"));
        }
        if (novelty.getString("DESCRIPTION").isEmpty()) {
            novelty.put("DESCRIPTION", JSONObject.NULL);
        }
        novelties.add(novelty);
        return ok().put("ID", novelty.getString("ID"));
    }

    /** The requests for the caller's children that cover today (FROM_DATE &lt;= today &lt;= TO_DATE). */
    private JSONObject getNovelties(Map<String, String> p, JSONObject session) throws JSONException {
        String today = format(DAY, System.currentTimeMillis());
        List<String> children = strings(user(session.getString("USER")), "TRACKABLES");
        JSONArray out = new JSONArray();
        for (JSONObject n : novelties) {
            if (children.contains(n.getString("FK_TRACKABLE")) && n.getString("FROM_DATE").compareTo(today) <= 0
                    && n.getString("TO_DATE").compareTo(today) >= 0) {
                out.put(new JSONObject(n, NOVELTY_KEYS).put("ID", n.getString("ID")));
            }
        }
        return ok().put("NOVELTIES", out);
    }

    // The other parties (/stub/)

    /**
     * The driver's device: a position of ROUTE; the first one of the day opens the footprint (starts the route).
     * PUSH "0" stores it without the push, as when a phone misses it.
     */
    private JSONObject stubFootprint(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject route = routes.get(text(p, "ROUTE", ""));
        if (route == null || text(p, "LATITUDE", "").isEmpty() || text(p, "LONGITUDE", "").isEmpty()) {
            return fail("Se requieren ROUTE (una ruta existente), LATITUDE y LONGITUDE.");
        }
        long now = System.currentTimeMillis();
        JSONObject footprint = footprint(route.getString("ID"), format(DAY, now));
        if (footprint == null) {
            footprint = new JSONObject().put("ID", "F-" + (++sequence)).put("ROUTE", route.getString("ID")).put("DAY", format(DAY, now))
                    .put("POINTS", new JSONArray());
            footprints.add(footprint);
        }
        JSONArray points = footprint.getJSONArray("POINTS");
        JSONObject point = new JSONObject().put("LATITUDE", Double.parseDouble(p.get("LATITUDE"))).put("LONGITUDE", Double.parseDouble(p.get("LONGITUDE")));
        double covered = 0;
        if (points.length() > 0) {
            JSONObject previous = points.getJSONObject(points.length() - 1);
            covered = previous.getDouble("DISTANCE_COVERED") + metres(previous, point);
        }
        String bearing = text(p, "BEARING", "0"), distanceCovered = text(p, "DISTANCE_COVERED", String.valueOf(Math.round(covered)));
        Double.parseDouble(bearing);
        Double.parseDouble(distanceCovered);
        point.put("FK_FOOTPRINT", footprint.getString("ID")).put("DATE", format(DATE_TIME, now))
                .put("BEARING", bearing).put("DISTANCE_COVERED", distanceCovered)
                .put("TIME_DELAYED", String.valueOf(Integer.parseInt(text(p, "TIME_DELAYED", "0"))))
                .put("TIME_FLAG", String.valueOf(Integer.parseInt(text(p, "TIME_FLAG", "0"))))
                .put("DISTANCE_FLAG", String.valueOf(Integer.parseInt(text(p, "DISTANCE_FLAG", "0"))));
        points.put(point);
        JSONObject message = new JSONObject(point, new String[]{"FK_FOOTPRINT", "DATE", "LATITUDE", "LONGITUDE", "BEARING",
                "DISTANCE_COVERED", "TIME_DELAYED", "TIME_FLAG", "DISTANCE_FLAG"});
        if (!text(p, "PUSH", "1").equals("0")) {
            pusher.push("R" + route.getString("ID"), "NEW_ROUTE_EVENT", new JSONObject().put("MESSAGE", new JSONArray().put(message)).toString());
        }
        return ok().put("FOOTPRINT", footprint.getString("ID"));
    }

    /** The school dashboard: today's pick-up state of TRACKABLE ("-1", "0", "1" or "2"). */
    private JSONObject stubPickup(Map<String, String> p, JSONObject none) throws JSONException {
        String picked = text(p, "PICKED", "");
        if (!trackables.containsKey(text(p, "TRACKABLE", "")) || !Arrays.asList("-1", "0", "1", "2").contains(picked)) {
            return fail("Se requieren TRACKABLE (un estudiante existente) y PICKED (-1, 0, 1 o 2).");
        }
        pickups.put(p.get("TRACKABLE") + "|" + format(DAY, System.currentTimeMillis()), picked);
        return ok();
    }

    /** The school dashboard: an event for USER (optional ROUTE, TRACKABLE, STOP), stored and pushed as NEW_EVENT. */
    private JSONObject stubEvent(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject user = user(p.get("USER"));
        JSONObject category = categories.get(text(p, "CATEGORY", ""));
        if (user == null || category == null) {
            return fail("Se requieren USER (un usuario existente) y CATEGORY (una categoría existente).");
        }
        JSONObject event = new JSONObject().put("ID", "E-" + (++sequence)).put("USER", user.getString("ID")).put("CATEGORY", category.getString("ID"))
                .put("TITLE", text(p, "TITLE", "")).put("DESCRIPTION", text(p, "DETAIL", "")).put("ASSOCIATED_ROUTE", text(p, "ROUTE", ""))
                .put("ASSOCIATED_TRACKABLE", text(p, "TRACKABLE", "")).put("ASSOCIATED_STOP", text(p, "STOP", ""))
                .put("DATE_SERVER", format(DATE_TIME, System.currentTimeMillis()));
        events.add(event);
        JSONObject notification = new JSONObject().put("ID", event.getString("ID")).put("DATE", event.getString("DATE_SERVER"))
                .put("DETAIL", event.getString("DESCRIPTION")).put("TITLE", event.getString("TITLE")).put("EVENT_USER", eventUser(event));
        pusher.push(user.getString("ID"), "NEW_EVENT", new JSONObject().put("NOTIFICATION", notification).toString());
        return ok().put("EVENT", event.getString("ID"));
    }

    /** The school dashboard: an announcement for USER (optional ROUTE), stored; the app reads it when it loads the announcements. */
    private JSONObject stubAnnouncement(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject user = user(p.get("USER"));
        JSONObject category = categories.get(text(p, "CATEGORY", ""));
        if (user == null || category == null) {
            return fail("Se requieren USER (un usuario existente) y CATEGORY (una categoría existente).");
        }
        JSONObject announcement = new JSONObject().put("ID", "A-" + (++sequence)).put("USER", user.getString("ID"))
                .put("CATEGORY", category.getString("ID")).put("TITLE", text(p, "TITLE", "")).put("DESCRIPTION", text(p, "DETAIL", ""))
                .put("ASSOCIATED_ROUTE", text(p, "ROUTE", "")).put("ASSOCIATED_TRACKABLE", "").put("ASSOCIATED_STOP", "")
                .put("DATE_SERVER", format(DATE_TIME, System.currentTimeMillis()));
        announcements.add(announcement);
        return ok().put("ANNOUNCEMENT", announcement.getString("ID"));
    }

    /** The staff member of CHATCARD answers MESSAGE: stored and pushed as NEW_MESSAGE to the parent. */
    private JSONObject stubMessage(Map<String, String> p, JSONObject none) throws JSONException {
        JSONObject chatcard = chatcards.get(text(p, "CHATCARD", ""));
        if (chatcard == null || text(p, "MESSAGE", "").isEmpty()) {
            return fail("Se requieren CHATCARD (una conversación existente) y MESSAGE.");
        }
        JSONObject staff = chatcard.getJSONObject("USER");
        String now = format(DATE_TIME, System.currentTimeMillis());
        JSONObject message = new JSONObject().put("ID", "M-" + (++sequence)).put("FK_USER", staff.getString("ID"))
                .put("DATE_SERVER", now).put("DATE_WROTE", now).put("MESSAGE", p.get("MESSAGE"));
        chatcard.getJSONArray("MESSAGES").put(message);
        JSONObject card = new JSONObject().put("ID", chatcard.getString("ID")).put("USER", staff)
                .put("MESSAGE_SENDER_CHATCARDS", new JSONArray().put(new JSONObject(message, MESSAGE_KEYS).put("SENDER_USER", staff)));
        pusher.push(chatcard.getString("PARENT"), "NEW_MESSAGE",
                new JSONObject().put("NOTIFICATION", new JSONObject().put("DATE", now).put("CHATCARD", card)).toString());
        return ok().put("MESSAGE", message.getString("ID"));
    }

    // Helpers

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("STATUS", "1").put("ERROR", "");
    }

    private static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("STATUS", "0").put("ERROR", error);
    }

    /** The parameter, or the default when it is missing or the text "null". */
    private static String text(Map<String, String> p, String key, String otherwise) {
        String value = p.get(key);
        return value == null || value.equals("null") ? otherwise : value;
    }

    private JSONObject user(String email) {
        return email == null ? null : users.get(email.trim().toLowerCase());
    }

    private List<JSONObject> children(JSONObject user) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (String id : strings(user, "TRACKABLES")) {
            out.add(trackables.get(id));
        }
        return out;
    }

    private JSONObject route(String stopId) throws JSONException {
        return routes.get(stops.get(stopId).getString("FK_ROUTE"));
    }

    private JSONObject organization(JSONObject route) throws JSONException {
        return organizations.get(route.getString("ORGANIZATION"));
    }

    private JSONObject footprint(String routeId, String day) throws JSONException {
        for (JSONObject f : footprints) {
            if (f.getString("ROUTE").equals(routeId) && f.getString("DAY").equals(day)) {
                return f;
            }
        }
        return null;
    }

    private JSONObject footprintById(String id) throws JSONException {
        for (JSONObject f : footprints) {
            if (f.getString("ID").equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** The day part of a "yyyy-MM-dd..." parameter; today when missing. */
    private static String day(String date) {
        return date == null || date.length() < 10 ? format(DAY, System.currentTimeMillis()) : date.substring(0, 10);
    }

    /** A 48 x 48 PNG of one colour. */
    private static byte[] placeholder(int rgb) {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 48 * 48; i++) {
            image.setRGB(i % 48, i / 48, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return png.toByteArray();
    }

    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static List<String> strings(JSONObject o, String key) throws JSONException {
        List<String> out = new ArrayList<>();
        JSONArray array = o.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.getString(i));
        }
        return out;
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    private static long parse(String dateTime) throws JSONException {
        try {
            return new SimpleDateFormat(DATE_TIME).parse(dateTime).getTime();
        } catch (ParseException e) {
            throw new JSONException("Bad date " + dateTime);
        }
    }

    /** Great-circle distance in metres between two objects with LATITUDE and LONGITUDE. */
    private static double metres(JSONObject a, JSONObject b) throws JSONException {
        double lat1 = Math.toRadians(a.getDouble("LATITUDE")), lat2 = Math.toRadians(b.getDouble("LATITUDE"));
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.getDouble("LONGITUDE") - a.getDouble("LONGITUDE"));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
