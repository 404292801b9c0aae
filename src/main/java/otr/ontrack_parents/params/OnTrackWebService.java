/*
 * Collects, as String constants, the server address, the relative path of each remote endpoint,
 * and the field names that requests and responses are built and read with. Nothing here runs: the
 * interface declares no methods, so its only role is to share these values with whatever
 * references or implements it. Endpoint paths carry no leading slash and URL_BASE ends with one,
 * so joining the two gives a full address with one separator. Many constants share the same text,
 * such as ID, IMAGE, DATE or FK_ROUTE, so two differently named constants can address the same
 * field.
 */
package otr.ontrack_parents.params;

/**
 * Interface fields are implicitly public, static and final, and each value here is a compile-time
 * constant, so the Java compiler copies the text into every class that reads it; after changing a
 * value, recompile every user, or they keep the old text.
 */
public interface OnTrackWebService {

    /**************************************************** CONFIGURATIONS ***********************************************************/
    String URL_BASE = "https://dashboard.busmonitor.example/production/";
    /**
     * Same prefix as URL_BASE but without the trailing slash, so any relative path appended to it
     * must bring its own leading slash or the last segment of the base and the path run together.
     */
    String URL_IMAGE_BASE = "https://dashboard.busmonitor.example/production";

    /****************************************************** SERVICES **************************************************************/
    String SERVICE_URL_GET_CURRENT_VERSION = "ApiVersion/currentVersion";
    String SERVICE_URL_AUTHENTICATE = "ApiAuthentication/authenticate";
    String SERVICE_URL_GET_ACTIVE_ROUTES = "ApiServices/getActiveRoutes";
    String SERVICE_URL_FULL_ROUTE = "ApiServices/GetFullRoute";
    String SERVICE_URL_TRACKABLE = "ApiServices/GetTrackables";
    String SERVICE_URL_GET_TRACKED_STOPS = "ApiServices/GetTrackedStops";
    String SERVICE_URL_GIVE_ROUTE_STARTED = "ApiTracker/GiveRouteStarted";
    String SERVICE_URL_GIVE_LAST_TRACKED_POINT = "ApiTracker/GiveLastTrackedPoint";
    String SERVICE_URL_GIVE_TRACKED_STOP_TRACKABLE_INFORMATION = "ApiTracker/GiveTrackedStopTrackable";
    String SERVICE_URL_GIVE_TRACKED_STOP_INFORMATION = "ApiTracker/GiveTrackedStopInformation";
    String SERVICE_URL_GIVE_COMPLETE_TRACK = "ApiTracker/GiveCompleteTrack";
    String SERVICE_URL_GET_EVENTS = "ApiEvent/getEvents";
    String SERVICE_URL_GET_LAST_MESSAGES = "ApiMessage/getLastMessages";
    String SERVICE_URL_GET_REPORTS = "ApiReport/getReports";
    String SERVICE_URL_GET_REQUESTS = "ApiRequest/GetRequests";
    String SERVICE_URL_ADD_REQUESTS = "ApiRequest/addRequests";
    String SERVICE_URL_ADD_NEW_EXCEPTION = "ApiExceptions/addNewException";
    String SERVICE_URL_SEND_MESSAGES = "ApiMessage/sendMessages";
    String SERVICE_URL_LOGOUT = "ApiAuthentication/Logout";
    String SERVICE_URL_FORGOT_PASSWORD = "ApiAuthentication/forgotPassword";
    String SERVICE_URL_CHANGE_PASSWORD = "ApiAuthentication/ChangePassword";
    String SERVICE_URL_CHANGE_PROFILE_PICTURE = "ApiAuthentication/ChangeProfilePicture";
    String SERVICE_URL_GET_ANNOUNCEMENTS = "ApiEvent/getAnnouncements";
    String SERVICE_URL_GET_NOVELTIES = "ApiNovelty/GetNoveltiesOfCaretaker";
    String SERVICE_URL_GET_AVAILABLE_NOVELTIES_FOR_PARENT = "ApiNovelty/GetAvailableNoveltiesForParent";
    /**
     * The constant name says only SEND_NOVELTY, but the path targets the SendNoveltyRequestNew
     * action; go by the string when matching a call to its endpoint.
     */
    String SERVICE_URL_SEND_NOVELTY = "ApiNovelty/SendNoveltyRequestNew";
    String SERVICE_URL_GET_TERMS_AND_CONDITIONS = "ApiNovelty/GetTermsAndConditions";
    String SERVICE_URL_GET_CONFIG_NOTIFICATIONS = "ApiNotification/getConfigurationPushCategoryEvent";
    String SERVICE_URL_UPDATE_CONFIG_NOTIFICATION = "ApiNotification/updateConfigurationPushCategoryEvent";
    /**
     * Named for chat cards, yet the path is the getDirectory action of ApiMessage, so searching
     * the paths for "chat" will not find it.
     */
    String SERVICE_URL_CHAT_CARDS = "ApiMessage/getDirectory";
    String SERVICE_URL_GET_DEVICES = "ApiAuthentication/GetDevices";
    String SERVICE_URL_GET_DEPENDENCIES = "ApiNovelty/GetDependenciesOfOrganization";


    /**************************************************** DATA LABELS **************************************************************/

    String USER_DEVICE_ID = "USER_DEVICE_ID";
    /**
     * Text is ID_ROUTE, distinct from ROUTE_ID_KEY, whose text is the generic ID.
     */
    String ROUTE_ID_ROUTE_KEY = "ID_ROUTE";
    String LANGUAGE_KEY = "LANGUAGE";


    /****************************************************** FIELDS *********************************************************************/

    // Rutas
    String ACTIVE_ROUTE_KEY = "ACTIVE_ROUTE";
    String ROUTES_WITH_NOVELTIES_KEY = "ROUTES_WITH_NOVELTIES";
    String STOPS_WITH_NOVELTIES_KEY = "STOPS_WITH_NOVELTIES";
    String ROUTES_WITHOUT_STOPS_KEY = "ROUTES_WITHOUT_STOPS";

    // Campos de Aplicación
    String APP_VERSION_KEY = "APP_VERSION";
    /**
     * The text is OS_VERSION, not ANDROID_VERSION, so a lookup by the literal word ANDROID finds
     * nothing.
     */
    String ANDROID_VERSION_KEY = "OS_VERSION";
    String MODEL_KEY = "MODEL";
    String BRAND_KEY = "BRAND";


    /* Campos para logeo y gestión de usuarios */
    String ID_KEY = "ID";
    String ID_DEPENDENCY_KEY = "ID_DEPENDENCY";
    String NAME_KEY = "NAME";
    /**
     * The text is FK_ORGANIZATION, the same as FK_ORGANIZATION_KEY and
     * EVENTS_EVENT_FK_ORGANIZATION_KEY, and not the FK_TRACKABLE used by NN_FK_TRACKABLE_KEY and
     * the request keys; any lookup with this constant reads the organization field.
     */
    String FK_TRACKABLE_KEY = "FK_ORGANIZATION";
    String STATUS_KEY = "STATUS";
    String TYPE_KEY = "TYPE";
    String PATH_KEY = "PATH";
    String DETAILS_KEY = "DETAILS";
    /**
     * A value, not a field name: the string "1", so String.equals matches only text exactly "1",
     * not "01", " 1" or the number 1.
     */
    String STATUS_VALUE_OK = "1";
    /**
     * Holds ID, the same text as ID_KEY and USER_ID_KEY, so the e-mail and the id go through one
     * and the same field name; storing both under these constants in one map leaves only the last
     * one written.
     */
    String EMAIL_KEY = "ID";
    String PASSWORD_KEY = "PASSWORD";
    String TOKEN_KEY = "TOKEN";
    String VERSION_KEY = "VERSION";
    String USER_KEY = "USER";
    String USER_ROLE_KEY = "ROLE";
    String USER_ID_KEY = "ID";
    /**
     * USER_FIRST_NAME_KEY and FIRST_NAME_KEY both hold FIRST_NAME and can be used in either place.
     */
    String USER_FIRST_NAME_KEY = "FIRST_NAME";
    String FIRST_NAME_KEY = "FIRST_NAME";
    String LAST_NAME_KEY = "LAST_NAME";
    String ADDRESS_KEY = "CONTACT_ADDRESS";
    String PHONE_KEY = "LAN_PHONE";
    String CELLPHONE_KEY = "MOBILE_PHONE";
    String PERMISSIONS_KEY = "ORGANIZATION_PERMISSIONS";
    String ERROR_KEY = "ERROR";

    /* ID de organización */
    String ID_ORGANIZATION_KEY = "ID_ORGANIZATION";
    String FK_ORGANIZATION_KEY = "FK_ORGANIZATION";

    String ID_TRACKABLE_KEY = "ID_TRACKABLE";
    String ID_USER_KEY = "ID_USER";
    String FK_FOOTPRINT_KEY = "FK_FOOTPRINT";
    String FK_PERMISSION_KEY = "FK_PERMISSION";
    String FK_TRACKED_STOP_KEY = "FK_TRACKED_STOP";
    String FK_TRACKED_STOP_TRACKABLE_KEY = "FK_TRACKED_STOP_TRACKABLE";
    String FK_USER_DEVICE_KEY = "FK_USER_DEVICE";
    String FK_USER_KEY = "FK_USER";


    /**
     * ROUTE_ID_KEY and ROUTE_TYPE_KEY reuse the generic ID and TYPE text, so they differ from
     * ID_KEY and TYPE_KEY only by name; the object a value is read from is what tells them apart.
     */
    String ROUTE_KEY = "ROUTE";
    String ROUTE_ID_KEY = "ID";
    String ROUTE_TYPE_KEY = "TYPE";
    String ROUTE_ROUTESCHEDULES_KEY = "ROUTESCHEDULES";
    String ROUTE_ORGANIZATION_KEY = "ORGANIZATION";


    /**
     * FK_ROUTE is shared by this constant, ROUTESCHEDULE_FK_ROUTE_KEY, STOPS_FK_ROUTE_KEY,
     * EVENTS_EVENT_FK_ROUTE_KEY and REQUESTS_ROUTE_KEY.
     */
    String FK_ROUTE_KEY = "FK_ROUTE";
    String ROUTESCHEDULE_ID_KEY = "ID";
    String ROUTESCHEDULE_FK_ROUTE_KEY = "FK_ROUTE";
    String ROUTESCHEDULE_FK_SCHEDULE_KEY = "FK_SCHEDULE";
    String ROUTESCHEDULE_SCHEDULE_KEY = "SCHEDULE";
    String ROUTESCHEDULE_VEHICLES_KEY = "VEHICLES";
    String ROUTESCHEDULE_USERS_KEY = "USERS";

    String SCHEDULE_ID_KEY = "ID";
    String SCHEDULE_NAME_KEY = "NAME";
    String SCHEDULE_START_TIME_KEY = "START_TIME";
    String SCHEDULE_END_TIME_KEY = "END_TIME";
    /**
     * Day names here carry the same text as the NN_ day constants, so either set addresses the
     * same day fields.
     */
    String SCHEDULE_MONDAY_KEY = "MONDAY";
    String SCHEDULE_TUESDAY_KEY = "TUESDAY";
    String SCHEDULE_WEDNESDAY_KEY = "WEDNESDAY";
    String SCHEDULE_THURSDAY_KEY = "THURSDAY";
    String SCHEDULE_FRIDAY_KEY = "FRIDAY";
    String SCHEDULE_SATURDAY_KEY = "SATURDAY";
    String SCHEDULE_SUNDAY_KEY = "SUNDAY";

    String STOPS_KEY = "STOPS";
    String STOPS_ID_KEY = "ID";
    String STOPS_NAME_KEY = "NAME";
    String STOPS_ADDRESS_KEY = "ADDRESS";
    String STOPS_LATITUDE_KEY = "LATITUDE";
    String STOPS_LONGITUDE_KEY = "LONGITUDE";
    String STOPS_AVERAGE_TIME_KEY = "AVERAGE_TIME";
    String STOPS_SPECIAL_KEY = "SPECIAL";
    String STOPS_POSITION_KEY = "POSITION";
    String STOPS_FK_ROUTE_KEY = "FK_ROUTE";

    /* Pushers */
    String PUSHER_NOTIFICATION = "NOTIFICATION";
    String PUSHER_MESSAGE = "MESSAGE";
    String PUSHER_NOTIFICATION_TITLE = "TITLE";
    String PUSHER_NOTIFICATION_DATE = "DATE";
    String PUSHER_NOTIFICATION_DETAIL = "DETAIL";
    String PUSHER_NOTIFICATION_CATEGORY = "CATEGORY";
    String PUSHER_NOTIFICATION_ID = "ID";
    String PUSHER_NOTIFICATION_EVENT = "EVENT";
    String PUSHER_NOTIFICATION_IMAGE = "IMAGE";
    String PUSHER_NOTIFICATION_EVENT_USER = "EVENT_USER";
    String PUSHER_NOTIFICATION_FK_CATEGORY = "FK_CATEGORY";
    /**
     * Text is plain NAME, the same as NAME_KEY, SCHEDULE_NAME_KEY and STOPS_NAME_KEY.
     */
    String PUSHER_NOTIFICATION_CATEGORY_NAME = "NAME";


    /**
     * Footprint coordinates reuse LATITUDE and LONGITUDE, the same text as the stop, organization
     * and trackable coordinate constants.
     */
    String PUSHER_FK_FOOTPRINT = "FK_FOOTPRINT";
    String PUSHER_FOOTPRINT_LATITUDE = "LATITUDE";
    String PUSHER_FOOTPRINT_LONGITUDE = "LONGITUDE";
    String PUSHER_FOOTPRINT_BEARING = "BEARING";
    String PUSHER_FOOTPRINT_TIME_FLAG = "TIME_FLAG";
    String PUSHER_FOOTPRINT_DISTANCE_FLAG = "DISTANCE_FLAG";
    String PUSHER_FOOTPRINT_TIME_DELAYED = "TIME_DELAYED";
    String PUSHER_FOOTPRINT_DISTANCE_COVERED = "DISTANCE_COVERED";
    String PUSHER_FOOTPRINT_DATE = "DATE";

    /**
     * IMAGE and IMAGE_DEFAULT are two separate field names; the three constants below this pair
     * all hold IMAGE_DEFAULT, so picking the wrong group changes which field is read.
     */
    String PARENT_IMAGE_KEY = "IMAGE";
    String IMAGE_KEY = "IMAGE";

    String PARENT_IMAGE_DEFAULT_KEY = "IMAGE_DEFAULT";
    String ORGANIZATION_IMAGE_DEFAULT_KEY = "IMAGE_DEFAULT";
    String USER_IMAGE_DFAULT_KEY = "IMAGE_DEFAULT";


    /* DIRECTORIO */

    String PROFILE_PICTURE_KEY = "IMAGE";
    String ORGANIZATION_TITLE_KEY = "TITLE";
    String ORGANIZATION_DEPENDENCIES = "DEPENDENCIES";
    String ORGANIZATION_DESCRIPTION_KEY = "DESCRIPTION";
    String ORGANIZATION_EMAIL_KEY = "EMAIL";
    String ORGANIZATION_CREATED_BY_KEY = "CREATED_BY";
    String ORGANIZATION_ID_KEY = "ID";
    String ORGANIZATION_LATITUDE_KEY = "LATITUDE";
    String ORGANIZATION_LONGITUDE_KEY = "LONGITUDE";
    String ORGANIZATION_LOCAL_PHONE_KEY = "LOCAL_PHONE";
    String ORGANIZATION_MOBILE_PHONE_KEY = "MOBILE_PHONE";
    String ORGANIZATION_ADDRESS_KEY = "ADDRESS";
    String ORGANIZATION_IMAGE_KEY = "IMAGE";

    String LAST_MESSAGES_CHATCARDS_KEY = "CHATCARDS";
    String LAST_MESSAGES_MESSAGE_RECIPIENT_CHATCARDS = "MESSAGE_RECIPIENT_CHATCARDS";
    String LAST_MESSAGES_MESSAGE_SENDER_CHATCARDS = "MESSAGE_SENDER_CHATCARDS";
    /**
     * QUANTITY and PAGE are shared with REQUESTS_QUANTITY, REQUESTS_PAGE and
     * GET_REPORTS_QUANTITY_KEY.
     */
    String LAST_MESSAGES_QUANTITY_KEY = "QUANTITY";
    String LAST_MESSAGES_PAGE_KEY = "PAGE";

    String LAST_MESSAGES_CHATCARD_KEY = "CHATCARD";
    String LAST_MESSAGES_CHATCARD_ID_KEY = "ID";
    String LAST_MESSAGES_CHATCARD_TITLE_KEY = "TITLE";
    String LAST_MESSAGES_CHATCARD_DATE_KEY = "DATE";
    /**
     * ID_CHATCARD is a different name from LAST_MESSAGES_CHATCARD_ID_KEY, whose text is plain ID.
     */
    String LAST_MESSAGES_ID_CHATCARD_KEY = "ID_CHATCARD";
    String LAST_MESSAGES_CHATCARD_DETAIL_KEY = "DETAIL";
    String LAST_MESSAGES_CHATCARD_TOTAL_PAGES_KEY = "TOTAL_PAGES";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_MESSAGES_KEY = "MESSAGES";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_MESSAGE_KEY = "MESSAGE";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_ID_KEY = "ID";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_FK_USER_KEY = "FK_USER";
    /**
     * DATE_WROTE and DATE_SERVER are two distinct names; DATE_WROTE_KEY holds the same text as the
     * first.
     */
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_DATE_WROTE_KEY = "DATE_WROTE";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_DATE_SERVER_KEY = "DATE_SERVER";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_USER_KEY = "SENDER_USER";
    String LAST_MESSAGES_CHATCARD_MESSAGE_SENDER_USER_IMAGE_DEFAULT_KEY = "IMAGE_DEFAULT";


    String LAST_MESSAGES_CHATCARD_USER_KEY = "USER";
    /**
     * Despite the USER_NAME wording the text is FIRST_NAME; the last name has its own constant on
     * the next line.
     */
    String LAST_MESSAGES_CHATCARD_USER_NAME = "FIRST_NAME";
    String LAST_MESSAGES_CHATCARD_USER_LAST_NAME = "LAST_NAME";
    /**
     * Holds IMAGE_DEFAULT, not IMAGE, although the constant name ends in IMAGE.
     */
    String LAST_MESSAGES_CHATCARD_USER_IMAGE = "IMAGE_DEFAULT";
    String LAST_MESSAGES_CHATCARD_USER_ID = "ID";

    /* Events */
    String EVENTS_EVENT_TRACKEDSTOP_KEY = "TRACKEDSTOP";
    String EVENTS_EVENT_ASSOCIATED_STOP_KEY = "ASSOCIATED_STOP";
    String EVENTS_EVENT_USERS_KEY = "EVENT_USERS";
    String EVENTS_EVENT_USERS_ID_KEY = "ID";
    String EVENTS_EVENT_USERS_EVENT_KEY = "EVENT";
    String EVENTS_EVENT_USERS_DATE_SENT_KEY = "DATE_SENT";
    String EVENTS_EVENT_USERS_DATE_READ_KEY = "DATE_READ";
    String EVENTS_EVENT_ASSOCIATED_ROUTE_KEY = "ASSOCIATED_ROUTE";
    String EVENTS_EVENT_ASSOCIATED_TRACKABLE_KEY = "ASSOCIATED_TRACKABLE";
    String EVENTS_EVENT_FK_STOP_KEY = "FK_STOP";
    String EVENTS_EVENT_FK_ROUTE_KEY = "FK_ROUTE";
    String EVENTS_EVENT_ID_KEY = "ID";
    String EVENTS_EVENT_DESTINATION_ROLE_KEY = "DESTINATION_ROLE";
    String EVENTS_EVENT_FK_ORGANIZATION_KEY = "FK_ORGANIZATION";
    String EVENTS_EVENT_COPY_COORDINATOR_KEY = "COPY_COORDINATOR";
    String EVENTS_EVENT_FROM_DATE_KEY = "FROM_DATE";
    String EVENTS_EVENT_TO_DATE_KEY = "TO_DATE";
    String EVENTS_EVENT_DESCRIPTION_KEY = "DESCRIPTION";
    String EVENTS_EVENT_CATEGORY_KEY = "CATEGORY";
    String EVENTS_EVENT_CATEGORY_ID_KEY = "ID";
    String EVENTS_EVENT_CATEGORY_NAME_KEY = "NAME";
    String EVENTS_EVENT_CATEGORY_ALERT_KEY = "ALERT";
    String EVENTS_EVENT_CATEGORY_DESCRIPTION_KEY = "DESCRIPTION";
    String EVENTS_EVENT_CATEGORY_VISIBLE_KEY = "VISIBLE";
    String EVENTS_EVENT_CATEGORY_IMAGE_KEY = "IMAGE";
    /**
     * FK_TRACKED_STOP_TRACKABLE, FK_TRACKED_STOP and FK_USER_DEVICE repeat the text of the general
     * FK_ constants declared above.
     */
    String EVENTS_EVENT_FK_TRACKED_STOP_TRACKABLE_KEY = "FK_TRACKED_STOP_TRACKABLE";
    String EVENTS_EVENT_FK_TRACKED_STOP_KEY = "FK_TRACKED_STOP";
    String EVENTS_EVENT_FK_USER_DEVICE_KEY = "FK_USER_DEVICE";
    String EVENTS_EVENT_FK_TRACKABLE_KEY = "FK_TRACKABLE";
    String EVENTS_EVENT_FK_FOOTPRINT_KEY = "FK_FOOTPRINT";
    /**
     * IS_MESSAGE, DATE_SERVER and DATE_GENERATED are the only event names with no counterpart
     * under the EVENTS_EVENT_CATEGORY_ prefix.
     */
    String EVENTS_EVENT_IS_MESSAGE_KEY = "IS_MESSAGE";
    String EVENTS_EVENT_DATE_SERVER_KEY = "DATE_SERVER";
    String EVENTS_EVENT_DATE_GENERATED_KEY = "DATE_GENERATED";


    /* Trackables */
    String TRACKABLES_KEY = "TRACKABLES";
    String TRACKABLE_ID_KEY = "ID";
    String TRACKABLE_NAME_KEY = "NAME";
    String TRACKABLE_SUB_NAME_KEY = "SUB_NAME";
    String TRACKABLE_IMAGE_KEY = "IMAGE";
    String TRACKABLE_COURSE_KEY = "COURSE";
    String TRACKABLE_LATITUDE_KEY = "LATITUDE";
    String TRACKABLE_LONGITUDE_KEY = "LONGITUDE";
    String TRACKABLE_BIRTH_DATE_KEY = "BIRTH_DATE";
    String TRACKABLE_DESCRIPTION_KEY = "DESCRIPTION";
    String TRACKABLE_COUNTRY_KEY = "COUNTRY";
    String TRACKABLE_CITY_KEY = "CITY";
    String TRACKABLE_DISTRICT_KEY = "DISTRICT";
    String TRACKABLE_CONTACT_ADDRESS_KEY = "CONTACT_ADDRESS";
    String TRACKABLE_CONTACT_PHONE_KEY = "CONTACT_PHONE";
    String TRACKABLE_CONTACT_EMAIL_KEY = "CONTACT_EMAIL";
    String TRACKABLE_LEVEL_KEY = "LEVEL";
    String TRACKABLE_PARENT_KEY = "PARENT";
    String TRACKABLE_MOBILE_PHONE_KEY = "MOBILE_PHONE";
    /**
     * Holds IMAGE_DEFAULT, while TRACKABLE_IMAGE_KEY holds IMAGE; both exist side by side.
     */
    String TRACKABLE_DEFAULT_IMAGE_KEY = "IMAGE_DEFAULT";

    /* Infomacion Acudiente */

    String USER_MOBILE_PHONE_KEY = "MOBILE_PHONE";
    String USER_IMAGE_KEY = "IMAGE";
    String USER_LAST_NAME_KEY = "LAST_NAME";

    /* Tracked Stop */

    String TRACKED_STOPS_KEY = "TRACKED_STOPS";
    String TRACKED_STOP_STEPS_KEY = "TRACKED_STOP_STEPS";

    /**
     * FOOTPRINT_ESTIMATED_DISTANCE, ESTIMATED_DISTANCE and TRACKED_STOP_ESTIMATED_DISTANCE all
     * hold ESTIMATED_DISTANCE, so their names say which object is meant but the text is the same.
     */
    String ROUTE_STARTED_FOOTPRINT_KEY = "FOOTPRINT";
    String ROUTE_STARTED_FOOTPRINT_ID_KEY = "ID";
    String ROUTE_STARTED_FOOTPRINT_ESTIMATED_DISTANCE_KEY = "ESTIMATED_DISTANCE";
    String ROUTE_STARTED_TRACKED_STOP_KEY = "TRACKED_STOP";
    String ROUTE_STARTED_ESTIMATED_TIME_KEY = "ESTIMATED_TIME";
    String ROUTE_STARTED_ESTIMATED_DISTANCE_KEY = "ESTIMATED_DISTANCE";
    String ROUTE_STARTED_FK_STOP_KEY = "FK_STOP";
    String ROUTE_STARTED_DATE_KEY = "DATE";
    String ROUTE_STARTED_FK_FOOTPRINT_KEY = "FK_FOOTPRINT";
    String ROUTE_STARTED_TRACKED_STOP_ESTIMATED_DISTANCE_KEY = "ESTIMATED_DISTANCE";
    String ROUTE_STARTED_TRACKED_STOP_ID_KEY = "ID";


    /**
     * ID_FOOTPRINT is a different name from FK_FOOTPRINT used by ROUTE_STARTED_FK_FOOTPRINT_KEY
     * and the pusher constants.
     */
    String GIVE_COMPLETE_TRACK_ID_FOOTPRINT_KEY = "ID_FOOTPRINT";
    String GIVE_COMPLETE_TRACK_DATE_KEY = "DATE";
    String GIVE_COMPLETE_TRACK_TRACKED_POINTS_KEY = "TRACKED_POINTS";
    String GIVE_COMPLETE_TRACK_LATITUDE_KEY = "LATITUDE";
    String GIVE_COMPLETE_TRACK_LONGITUDE_KEY = "LONGITUDE";
    String GIVE_COMPLETE_TRACK_BEARING_KEY = "BEARING";

    // Trackables tracked Stop
    String TRACKED_STOP_TRACKABLE_KEY = "TRACKED_STOP_TRACKABLE";
    String TRACKED_STOP_TRACKABLE_FK_TRACKED_STOP_KEY = "FK_TRACKED_STOP";
    String TRACKED_STOP_TRACKABLE_FK_TRACKABLE_KEY = "FK_TRACKABLE";
    /**
     * PICKED and DATE sit beside the two FK_ names for a tracked-stop trackable.
     */
    String TRACKED_STOP_TRACKABLE_PICKED_KEY = "PICKED";
    String TRACKED_STOP_TRACKABLE_DATE_KEY = "DATE";

    // Informacion de paradas
    String STOPS_ESTIMATED_TIME_KEY = "ESTIMATED_TIME";
    String STOPS_TIME_DEVIATION_KEY = "TIME_DEVIATION";
    String STOPS_STATE_KEY = "STATE";

    // Creación de acuerdo
    String CREATE_REQUEST_CREATE_REQUESTS_KEY = "REQUESTS";
    String CREATE_REQUEST_FK_STOP_KEY = "FK_STOP";
    String CREATE_REQUEST_FK_TRACKABLE_KEY = "FK_TRACKABLE";
    String CREATE_REQUEST_DATE_KEY = "DATE";
    String CREATE_REQUEST_DATE_GENERATED_KEY = "DATE_GENERATED";
    String CREATE_REQUEST_DESCRIPTION_KEY = "DESCRIPTION";
    String CREATE_REQUEST_FK_CATEGORY_REQUEST_KEY = "FK_CATEGORY_REQUEST";

    // Acuerdos
    String REQUESTS_KEY = "REQUESTS";
    String REQUESTS_ID_KEY = "ID";
    String REQUESTS_FK_STOP_KEY = "FK_STOP";
    String REQUESTS_FK_TRACKABLE_KEY = "FK_TRACKABLE";
    String REQUESTS_DATE_KEY = "DATE";
    String REQUESTS_DESCRIPTION_KEY = "DESCRIPTION";
    /**
     * The text is FK_ROUTE, not ROUTE, even though the constant name drops the FK prefix.
     */
    String REQUESTS_ROUTE_KEY = "FK_ROUTE";
    String REQUESTS_STATE_KEY = "STATE";
    String REQUESTS_TRACKABLE_KEY = "TRACKABLE";
    String REQUESTS_TRACKABLE_NAME_KEY = "NAME";
    String REQUESTS_TRACKABLE_SUB_NAME_KEY = "SUB_NAME";
    String REQUESTS_TRACKABLE_IMAGE_KEY = "IMAGE";
    String REQUESTS_TRACKABLE_STOP_KEY = "STOP";
    String REQUESTS_RESPONSE_KEY = "RESPONSE";
    /**
     * DATE_RESPONSE differs from REQUESTS_DATE_KEY, which holds DATE.
     */
    String REQUESTS_RESPONSE_DATE_KEY = "DATE_RESPONSE";

    // Informacion Errores
    String EXCEPTION_KEY = "EXCEPTION";
    /**
     * STEPS and its LATITUDE and LONGITUDE text reuse names found elsewhere in this interface.
     */
    String STEPS_KEY = "STEPS";
    String STEPS_LATITUDE_KEY = "LATITUDE";
    String STEPS_LONGITUDE_KEY = "LONGITUDE";

    // Vehiculo
    String VEHICLE_ID_KEY = "ID";
    String VEHICLE_MANUFACTURER_KEY = "MANUFACTURER";
    String VEHICLE_MODEL_KEY = "MODEL";
    /**
     * Both IMAGE_DEFAULT and IMAGE exist for vehicles, as two separate names.
     */
    String VEHICLE_IMAGE_DEFAULT_KEY = "IMAGE_DEFAULT";
    String VEHICLE_ENGINE_KEY = "ENGINE";
    String VEHICLE_TYPE_KEY = "TYPE";
    String VEHICLE_YEAR_KEY = "YEAR";
    String VEHICLE_CAPACITY_KEY = "CAPACITY";
    String VEHICLE_IMAGE_KEY = "IMAGE";

    // Dispositivos del usuario
    String USER_DEVICE_BRAND_KEY = "BRAND";
    /**
     * The text is the plural USER_DEVICES; USER_DEVICE_ID_KEY below holds plain ID.
     */
    String USER_DEVICE_KEY = "USER_DEVICES";
    String USER_DEVICE_MODEL_KEY = "MODEL";
    String USER_DEVICE_LAST_DATE_KEY = "LAST_DATE";
    String USER_DEVICE_ID_KEY = "ID";

    // Notifications
    String NOTIFICATIONS_CONFIGURATIONS_KEY = "CONFIGURATIONS";
    String NOTIFICATIONS_CONFIGURATIONS_ID_KEY = "ID";
    String NOTIFICATIONS_CONFIGURATIONS_NAME_KEY = "NAME";
    String NOTIFICATIONS_CONFIGURATIONS_ALERT_KEY = "ALERT";
    String NOTIFICATIONS_CONFIGURATIONS_STATE_KEY = "STATE";

    // Novelties
    String NN_FK_TRACKABLE_KEY = "FK_TRACKABLE";
    String NN_FK_DEPENDENCY_KEY = "FK_DEPENDENCY";
    String NN_FROM_DATE_KEY = "FROM_DATE";
    String NN_TO_DATE_KEY = "TO_DATE";
    String NN_IDENTIFICATION_PARENT_KEY = "IDENTIFICATION_PARENT";
    String NN_PARENT_NAME_KEY = "PARENT_NAME";
    String NOVELTIES_KEY = "NOVELTIES";
    String NOVELTY_KEY = "NOVELTY";

    /**
     * QUANTITY, PAGE, TOTAL_PAGES and TO_DATE are shared with the message, report, chat card and
     * event constants of the same text.
     */
    String REQUESTS_QUANTITY = "QUANTITY";
    String REQUESTS_PAGE = "PAGE";
    String REQUESTS_TOTAL_PAGES = "TOTAL_PAGES";
    String REQUESTS_TO_DATE = "TO_DATE";

    /**
     * NEW_PASSWORD is the only name in this interface with that text; PASSWORD_KEY holds plain
     * PASSWORD.
     */
    String NEW_PASSWORD_KEY = "NEW_PASSWORD";

    /**
     * Declared out of weekday order; order has no effect on interface constants, each is read by
     * its name alone.
     */
    String NN_MONDAY_KEY = "MONDAY";
    String NN_TUESDAY_KEY = "TUESDAY";
    String NN_FRIDAY_KEY = "FRIDAY";
    String NN_WEDNESDAY_KEY = "WEDNESDAY";
    String NN_SATURDAY_KEY = "SATURDAY";
    String NN_THURSDAY_KEY = "THURSDAY";
    String NN_SUNDAY_KEY = "SUNDAY";
    String NN_DESCRIPTION_KEY = "DESCRIPTION";
    /**
     * INTERMITTENCE, DAY, LOOP_TYPE and PERIODICITY are the only constants with these texts.
     */
    String NN_INTERMITTENCE_KEY = "INTERMITTENCE";
    String NN_DAY_KEY = "DAY";
    String NN_LOOP_TYPE_KEY = "LOOP_TYPE";
    String GET_REPORTS_QUANTITY_KEY = "QUANTITY";
    String NN_PERIODICITY_KEY = "PERIODICITY";
    String NN_TYPE_KEY = "TYPE";
    String NN_CREATION_DATE_KEY = "CREATION_DATE";
    String NN_HOUR_KEY = "HOUR";
    String NN_STOP_DESTINATION_KEY = "STOP_DESTINATION";
    String NN_STOP_ORIGIN_KEY = "STOP_ORIGIN";
    String NN_FK_ROUTE_ORIGIN_KEY = "FK_ROUTE_ORIGIN";
    String NN_FK_ROUTE_DESTINATION_KEY = "FK_ROUTE_DESTINATION";
    String NN_STOP_ADDRESS_KEY = "STOP_ADDRESS";

    String DATE_KEY = "DATE";
    /**
     * Holds TYPE, the same text as TYPE_KEY, ROUTE_TYPE_KEY, NN_TYPE_KEY and VEHICLE_TYPE_KEY.
     */
    String NOVELTY_TYPE_KEY = "TYPE";
    /**
     * DATE_NOVELTY differs from DATE_KEY just above, which holds DATE.
     */
    String DATE_NOVELTY_KEY = "DATE_NOVELTY";
    String DATE_WROTE_KEY = "DATE_WROTE";
    String TERMSANDCONDITIONS_KEY = "TERMSANDCONDITIONS";

    /**
     * DEVICE_ID differs from USER_DEVICE_ID and from USER_DEVICE_ID_KEY; the three texts are not
     * interchangeable.
     */
    String DEVICE_KEY = "DEVICE";
    String DEVICE_ID_KEY = "DEVICE_ID";
    String DEVICE_TYPE_KEY = "DEVICE_TYPE";
    String DEVICE_TOKEN_KEY = "DEVICE_TOKEN";

    String HAS_MARY_KEY = "HAS_MARY";
    /**
     * The text is HAS_CSM, not the constant's own name, so a search for the text will not find the
     * name.
     */
    String HAS_SANTA_MARIA_KEY = "HAS_CSM";

}
