package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import otr.ontrack_parents.activities.MainActivity;
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.util.OnTrackAppData;
import otr.ontrack_parents.util.OnTrackBottomBar;
import otr.ontrack_parents.util.OnTrackImageManager;
import otr.ontrack_parents.util.OnTrackPusher;
import otr.ontrack_parents.util.OnTrackUserData;
import otr.ontrack_parents.util.OntrackLocator;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the replacement server for each test, points the app at it, and drives the app from its
 * launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final String EMAIL = "padre@example.com";
    protected static final String PASSWORD = "clave123";

    protected StubServer server;

    /** The main screen's map, once map(activity) has got it. */
    protected MapboxMap map;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(null, 0, 0);
        System.setProperty("ontrack.url", "http://127.0.0.1:" + server.httpPort() + "/production/");
        System.setProperty("ontrack.pusher", "127.0.0.1:" + server.pusherPort());
        System.setProperty("ontrack.directions", "http://127.0.0.1:" + server.httpPort() + "/directions/");
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPostResumed(Activity activity) {
                if (activity instanceof MainActivity) {
                    drawFrame(activity);
                }
            }
            public void onActivityResumed(Activity activity) {}
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Restarts the server on the given data and points the app at it. */
    protected void serve(String data) throws Exception {
        Path file = Files.createTempFile("ontrack", ".json");
        Files.writeString(file, data);
        server.stop();
        server = StubServer.start(file.toString(), 0, 0);
        System.setProperty("ontrack.url", "http://127.0.0.1:" + server.httpPort() + "/production/");
        System.setProperty("ontrack.pusher", "127.0.0.1:" + server.pusherPort());
    }

    @After
    public void stopServer() throws Exception {
        // The test's background work ends here, before the singletons go, not in the next test.
        settle();
        // The app keeps its state in singletons; a new test starts from a fresh app.
        if (readStatic(OnTrackPusher.class) != null) {
            OnTrackPusher.getInstance().unsuscribeChannels();
        }
        for (Class<?> singleton : new Class<?>[] {OnTrackAppData.class, OnTrackUserData.class, OnTrackPusher.class,
                OnTrackBottomBar.class, OntrackLocator.class, OnTrackImageManager.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        server.stop();
    }

    private static Object readStatic(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        return field.get(null);
    }

    /** Runs the main looper and background work until the condition holds (10 s at most). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until no background task runs or waits and no message is due (10 s at most). */
    protected static void settle() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (!(background.getActiveCount() == 0 && background.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /** Starts the launcher activity and follows it to the screen it opens. */
    protected Activity launch() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(splash.isFinishing());
        return follow(splash);
    }

    /** Logs in from the launcher with the sample parent and returns the screen the login opens. */
    protected Activity login() {
        return login(EMAIL);
    }

    protected Activity login(String email) {
        return follow(loggedIn(email));
    }

    /** Logs in from the launcher and returns the login screen, which has started the next screen. */
    protected Activity loggedIn(String email) {
        Activity login = launch();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, PASSWORD);
        click(login, R.id.buttonLogin);
        waitFor("the login", login::isFinishing);
        return login;
    }

    /** Logs in and waits until the main screen shows the followed route. */
    protected Activity main() {
        Activity main = login();
        TextView route = main.findViewById(R.id.tvSelectedRouteName);
        waitFor("the route on the main screen", () -> route.getText().length() > 0);
        return main;
    }

    /** Creates the activity that the given one started last, as Android would. */
    protected static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return drawFrame(activity);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Goes back from the activity: it finishes and Android destroys it. Then neither the app's shared data nor
     * Pusher may still hold it.
     */
    protected static Activity close(Activity activity) {
        int observers = OnTrackAppData.getInstance().countObservers();
        activity.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        assertEquals(activity instanceof Observer ? observers - 1 : observers, OnTrackAppData.getInstance().countObservers());
        for (String listeners : new String[] {"newRouteEventListeners", "newEventListeners", "newFootprintListeners", "newMessageListeners"}) {
            assertFalse(ReflectionHelpers.getStaticField(OnTrackPusher.class, "instance") != null
                    && ((List<?>) ReflectionHelpers.getField(OnTrackPusher.getInstance(), listeners)).contains(activity));
        }
        return activity;
    }

    /** Follows the activity that the given one started, and pauses the given one, as Android does. */
    protected static Activity leave(Activity from) {
        Activity next = follow(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return next;
    }

    /**
     * Draws the activity's window, as the device's frames do (Robolectric draws none, and the bottom
     * bar computes its arc in onDraw): in follow() once its window is attached (a ViewPager fills its
     * pages only then), and for the main screen also when it resumes, before queued route results run.
     */
    protected static Activity drawFrame(Activity activity) {
        DisplayMetrics size = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        decor.measure(MeasureSpec.makeMeasureSpec(size.widthPixels, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size.heightPixels, MeasureSpec.EXACTLY));
        decor.layout(0, 0, size.widthPixels, size.heightPixels);
        decor.draw(new Canvas(Bitmap.createBitmap(size.widthPixels, size.heightPixels, Bitmap.Config.ARGB_8888)));
        return activity;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
    }

    /** The dialog shown last, once one is showing. */
    protected static Dialog dialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a button of an alert dialog (framework or support). */
    protected static void press(Dialog dialog, int which) {
        View button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the dialog's message. */
    protected static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Selects the item of the activity's own options menu; returns whether the activity handled it. */
    protected static boolean menu(Activity activity, int itemId) {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return activity.onOptionsItemSelected(menu.findItem(itemId));
    }

    /** The list's row at the position, as the list shows it. */
    protected static View row(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return row != null ? row : list.getAdapter().getView(position, null, list);
    }

    /** The text of the activity's view. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the view's child. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the views of an activity or a view, joined by "|". */
    protected static String texts(Object parent, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) {
            View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
            out.append(out.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        return out.toString();
    }

    /** Gets the stand-in MapboxMap of the main screen's map view into map. */
    protected void map(Activity main) {
        ((MapView) main.findViewById(R.id.mapview)).getMapAsync(m -> map = m);
        waitFor("the map", () -> map != null);
    }

    /** Calls the server as another client would (GET, JSON answer). */
    protected JSONObject call(String path, String... keysAndValues) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            query.append(i > 0 ? "&" : "?").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], StandardCharsets.UTF_8));
        }
        try (InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + "/production/" + path + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The device plays the app's raw sounds (a pushed event's pop-up plays one). */
    protected static void playRawSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
