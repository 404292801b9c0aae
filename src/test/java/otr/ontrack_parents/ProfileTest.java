/*
 * Exercises the profile screen opened from the main screen's side menu: personal data, the
 * children tab, the devices tab with session closing, and a photo from the camera or the gallery.
 * Several tests also query the server directly through call() to confirm that a closed session or
 * an uploaded photo reached it. Helpers at the end open the screen, read the device rows, confirm
 * a session close and wait for the stored photo. storedPhoto keeps the last server path it saw in
 * a field, so a later call can wait for a newer upload.
 */
package otr.ontrack_parents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import otr.ontrack_parents.activities.ProfileActivity;
import otr.ontrack_parents.activities.SplashScreen;
import otr.ontrack_parents.activities.TrackableProfileActivity;
import otr.ontrack_parents.util.OnTrackUserData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 21: the profile with my data, my children, my devices (closing sessions) and my photo; pictures come from the server. */
public class ProfileTest extends AppTestBase {

    /**
     * The first device name in the sample data, as the devices tab prints it.
     */
    private static final String TABLET = "samsung SM-T510";

    @Test
    public void showsMyDataMyChildrenAndMyDevices() {
        Activity profile = profile(main());
        // Fields are joined with | and compared in layout order.
        assertEquals("Carlos|Pérez|Av. 10 de Agosto N37-20, Quito|022456789|0991234567|padre@example.com",
                texts(profile, R.id.tvName, R.id.tvLastName, R.id.tvAddress, R.id.tvPhone, R.id.tvCellPhone, R.id.tvEmail));

        click(profile, R.id.tabMyTrackables);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tab2).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.tab1).getVisibility());
        ListView children = profile.findViewById(R.id.lvMyTrackables);
        // A frame is drawn so the list is laid out before its rows are read.
        drawFrame(profile);
        assertEquals(2, children.getCount());
        assertEquals("Sofía Pérez|4to EGB|2", texts(row(children, 0), R.id.tvFullName, R.id.tvLevel, R.id.tvCantRoutes));
        assertEquals("Mateo Pérez|8vo EGB|1", texts(row(children, 1), R.id.tvFullName, R.id.tvLevel, R.id.tvCantRoutes));
        // The legacy graphics keep a downloaded drawable's size but not its pixels: the sizes tell the pictures apart.
        ImageView picture = row(children, 0).findViewById(R.id.ciProfileTrackableImage);
        waitFor("the child's picture from the server (48 x 48)", () -> bitmapWidth(picture) == 48);
        // Tapping the second row opens that child's profile.
        children.performItemClick(row(children, 1), 1, 1);
        Activity child = follow(profile);
        assertEquals(TrackableProfileActivity.class, child.getClass());
        assertEquals("Mateo|Pérez", texts(child, R.id.tvTrackableProfileName, R.id.tvTrackableProfileLastName));
        // Closing the child's screen returns to the profile for the devices tab.
        close(child);

        click(profile, R.id.tabMyDevices);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.tab3).getVisibility());
        assertEquals(View.INVISIBLE, profile.findViewById(R.id.tab2).getVisibility());
        // This run's own device is listed second, after the one already in the data.
        assertEquals(List.of(TABLET, thisDevice()), devices(profile));
        // A last session stored without its hour shows none.
        ListView list = profile.findViewById(R.id.lvDevices);
        // The stored device object is changed in place and its row rebuilt with getView, so no
        // reload is needed.
        OnTrackUserData.getInstance().getUserDevices().get(0).setLastDate("2024-05-01");
        assertEquals("2024-05-01|", texts(list.getAdapter().getView(0, null, list), R.id.tvLastDate, R.id.tvLastHour));
    }

    @Test
    public void closingAnotherDevicesSessionRemovesIt() throws Exception {
        Activity main = main();
        // Logging in again from a third device registers it on the server, so the profile lists
        // three devices.
        call("ApiAuthentication/authenticate", "ID_USER", EMAIL, "PASSWORD", PASSWORD, "DEVICE", "{\"BRAND\":\"0\",\"MODEL\":\"motorola moto g\"}");
        Activity profile = profile(main);
        assertEquals(List.of(TABLET, thisDevice(), "motorola moto g"), devices(profile));

        // Index 2 is the device that was just added.
        closeSession(profile, 2);
        Dialog closed = alert();
        assertEquals("Se cerró la sesión del dispositivo.", message(closed));
        press(closed, Dialog.BUTTON_POSITIVE);
        // Accepting closes the profile. The main screen then opens a fresh one with the updated
        // list.
        assertTrue(profile.isFinishing());
        Activity again = follow(main);
        assertEquals(ProfileActivity.class, again.getClass());
        assertEquals(List.of(TABLET, thisDevice()), devices(again));
        // The server itself now holds two devices.
        assertEquals(2, call("ApiAuthentication/GetDevices", "TOKEN", token()).getJSONArray("USER_DEVICES").length());

        // With the server down the session stays open, and the screen says why.
        server.stop();
        closeSession(again, 0);
        // The alert now carries the error text instead of the confirmation.
        assertEquals(again.getString(R.string.http_not_found_error), message(alert()));
    }

    @Test
    public void closingThisDevicesSessionLogsOut() throws Exception {
        Activity main = main();
        String token = token();
        Activity profile = profile(main);
        // Index 1 is this run's own device.
        closeSession(profile, 1);
        waitFor("the logout", profile::isFinishing);
        assertTrue(main.isFinishing());
        assertEquals(SplashScreen.class, follow(profile).getClass());
        // The old token is refused afterwards, and the server reports status -2.
        assertEquals("-2", call("ApiAuthentication/GetDevices", "TOKEN", token).getString("STATUS"));
    }

    @Test
    public void aPhotoFromTheCameraOrTheGalleryIsUploadedAndShown() throws Exception {
        Activity main = main();
        ProfileActivity profile = (ProfileActivity) profile(main);
        ImageView photo = (ImageView) profile.findViewById(R.id.ciUserPhoto);

        // The camera result carries this blue 32 x 24 bitmap as its data extra.
        Bitmap thumbnail = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        thumbnail.eraseColor(Color.BLUE);
        // Item 0 of the photo-source dialog is the camera.
        ShadowActivity.IntentForResult camera = choosePhotoSource(profile, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // A cancelled camera leaves the photo as it was.
        Object before = photo.getDrawable();
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertSame(before, photo.getDrawable());
        camera = choosePhotoSource(profile, 0);
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertSame(thumbnail, ((BitmapDrawable) photo.getDrawable()).getBitmap());
        // The same bitmap object is shown on the profile and in the main screen's side menu.
        assertSame(thumbnail, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ciPhotoSidebar)).getDrawable()).getBitmap());
        // With null, storedPhoto accepts the first uploaded path.
        Bitmap stored = storedPhoto(null);
        assertEquals(32, stored.getWidth());
        // The centre pixel must be mostly blue and hardly red.
        assertTrue(Color.blue(stored.getPixel(16, 12)) > 200 && Color.red(stored.getPixel(16, 12)) < 50);

        // The gallery picture is written to the cache as a PNG so that its file URI can be
        // returned.
        File file = new File(profile.getCacheDir(), "gallery.png");
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity.IntentForResult gallery = choosePhotoSource(profile, 1);
        // The gallery item starts a chooser that wraps an ACTION_PICK for images.
        Intent pick = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor("the picked picture", () -> bitmapWidth(photo) == 40);
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(40, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(20, 15));
        // Passing the earlier bitmap makes storedPhoto wait for a new path.
        assertEquals(40, storedPhoto(stored).getWidth());

        // Opened again, the profile downloads the stored photo from the server.
        close(profile);
        // The reopened profile must download the stored photo from the server.
        Activity again = profile(main);
        waitFor("the photo from the server", () -> bitmapWidth(again.findViewById(R.id.ciUserPhoto)) == 40);
    }

    // Helpers

    /** Opens the profile from the side menu. */
    private static Activity profile(Activity main) {
        click(main, R.id.trProfile);
        // Lets the side menu's queued work run before following the started activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Activity profile = follow(main);
        assertEquals(ProfileActivity.class, profile.getClass());
        return profile;
    }

    /** The device names that the devices tab lists, once loaded. */
    private static List<String> devices(Activity profile) {
        ListView list = profile.findViewById(R.id.lvDevices);
        // A null adapter means the devices are still loading.
        waitFor("the devices", () -> list.getAdapter() != null);
        drawFrame(profile);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(texts(row(list, i), R.id.tvDeviceName));
        }
        return names;
    }

    /** Taps the close-session button of the device's row and confirms. */
    private static void closeSession(Activity profile, int position) {
        ListView list = profile.findViewById(R.id.lvDevices);
        // Ensures the list is loaded and laid out before the row is read.
        devices(profile);
        row(list, position).findViewById(R.id.btnCloseSession).performClick();
        AlertDialog confirm = (AlertDialog) dialog();
        assertEquals("¿Deseas cerrar la sesión en este dispositivo?", message(confirm));
        press(confirm, Dialog.BUTTON_POSITIVE);
    }

    private static String thisDevice() {
        // The same manufacturer-space-model form that the devices tab shows for this device.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
    }

    /** Taps the photo's edit button, chooses the dialog's item and returns the activity started for its result. */
    private static ShadowActivity.IntentForResult choosePhotoSource(Activity profile, int item) {
        click(profile, R.id.ibEditPhoto);
        shadowOf((AlertDialog) dialog()).clickOnItem(item);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        // Null means the chosen item started nothing for a result.
        assertFalse(started == null);
        return started;
    }

    /** The parent's photo that the server stores, once it is not the previous one. */
    private Bitmap storedPhoto(Bitmap previous) throws Exception {
        // A one-element array so the lambda can hand back the path it read.
        String[] path = new String[1];
        waitFor("the uploaded photo", () -> {
            try {
                // Reads the parent's IMAGE path from the server's trackables answer, using the
                // current token.
                path[0] = call("ApiServices/GetTrackables", "TOKEN", token()).getJSONObject("PARENT").getString("IMAGE");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The string "null" means no photo yet. When a previous bitmap is given, a path equal
            // to the last one is still the old photo.
            return !path[0].equals("null") && (previous == null || !path[0].equals(lastPath));
        });
        // Kept for the next call's comparison.
        lastPath = path[0];
        // The stored path is served under /production on the test server's HTTP port.
        try (InputStream in = new URL("http://127.0.0.1:" + server.httpPort() + "/production" + path[0]).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Set by storedPhoto; null until its first call.
     */
    private String lastPath;

    /** The width of the image view's bitmap; 0 for another drawable (the layout's shapes). */
    private static int bitmapWidth(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static String token() {
        // The app's stored session token, or null if none is stored.
        return RuntimeEnvironment.getApplication().getSharedPreferences("OnTrackParents", 0).getString("TOKEN", null);
    }

    /** The alert dialog shown last (not a task's progress spinner), once it shows. */
    private static Dialog alert() {
        // Requiring android.R.id.message keeps a progress spinner, which is also a dialog, from
        // being taken for the alert.
        waitFor("an alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null);
        return ShadowDialog.getLatestDialog();
    }
}
