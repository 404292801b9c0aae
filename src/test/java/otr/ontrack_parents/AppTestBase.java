package otr.ontrack_parents;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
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

    @After
    public void stopServer() throws Exception {
        // The test's background work ends here, before the singletons go, not in the next test.
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the background work", () -> background.getActiveCount() == 0 && background.getQueue().isEmpty());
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
        Activity login = launch();
        type(login, R.id.etEmail, email);
        type(login, R.id.etPassword, PASSWORD);
        click(login, R.id.buttonLogin);
        waitFor("the login", login::isFinishing);
        return follow(login);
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
}
