package com.priribex.cherla_hr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import com.priribex.cherla_hr.ui.common.LoginActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.common.fragment.HomeFragment;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import hrportal.HrPortalServer;

/**
 * Base of the job tests: a fresh stand-in portal for each test, reached through the JVM proxy
 * setting as a run of the app reaches it, and helpers to act as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PortalTest.KeptSnackbars.class)
public abstract class PortalTest {

    protected HrPortalServer portal;

    @Before
    public void startPortal() {
        startFreshPortal();
        // Robolectric does not create the providers the manifest declares.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.priribex.cherla_hr.com.squareup.picasso");
    }

    /** Starts a portal fresh from its seed and points the proxy setting at it. */
    protected void startFreshPortal() {
        portal = HrPortalServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
    }

    @After
    public void stopPortal() {
        portal.stop();
        KeptSnackbars.kept.clear();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts an activity through create, start, resume and visible. */
    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Signs in on the sign-in screen and waits until it finishes or shows why not. */
    protected static LoginActivity signIn(String employeeId, String password) {
        LoginActivity login = open(LoginActivity.class, null);
        type(login, R.id.et_employee_id, employeeId);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> login.isFinishing() || snackbar(login) != null);
        return login;
    }

    /** Signs in with the seeded password ("pass" + id). */
    protected static void signIn(String employeeId) {
        assertTrue("sign-in refused", signIn(employeeId, "pass" + employeeId).isFinishing());
    }

    protected static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The error a TextInputLayout shows, or null. */
    protected static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /** The text of the Snackbar on the screen, or null. */
    protected static String snackbar(Activity activity) {
        TextView view = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }

    /** The text of the latest toast, or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_message)).getText().toString();
    }

    /** Drops the network; the returned action brings it back. */
    protected static Runnable offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return () -> shadowOf(cm).setActiveNetworkInfo(network);
    }

    /**
     * Waits until the activity has started one of the given type (started intents are kept in one
     * list for the whole test, so earlier ones are passed over) and returns its intent.
     */
    protected static Intent started(Activity activity, Class<?> type) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(activity).getNextStartedActivity()) != null; )
                if (i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    protected static <T extends Fragment> T fragment(FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The list with this id under root, laid out so that its rows exist. */
    protected static RecyclerView list(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    protected static int count(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The laid-out rows of the list with this id under root. */
    protected static List<View> rows(View root, int listId) {
        RecyclerView list = list(root, listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** The text of the view textId in each row of the list. */
    protected static List<String> rowTexts(View root, int listId, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(root, listId)) texts.add(text(row, textId));
        return texts;
    }

    /** The row of the list whose view textId shows this text. */
    protected static View row(View root, int listId, int textId, String value) {
        for (View row : rows(root, listId)) if (text(row, textId).equals(value)) return row;
        throw new AssertionError("no row showing " + value + " in " + rowTexts(root, listId, textId));
    }

    /** The home tab of MainActivity, whose list holds the tiles. */
    protected static View homeTab(MainActivity main) {
        return fragment(main, HomeFragment.class).requireView();
    }

    /** The names of the tiles of a tile screen (the home tab or HR's home) under root. */
    protected static List<String> tileNames(View root) {
        return rowTexts(root, R.id.rv_list, R.id.tv_tiles_text);
    }

    protected static void tapTile(View root, String name) {
        row(root, R.id.rv_list, R.id.tv_tiles_text, name).performClick();
    }

    /** Picks a day in the date picker that tapping the view opens. */
    protected static void pickDate(Activity activity, int viewId, LocalDate day) {
        activity.findViewById(viewId).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button's action
    }

    /** A JPEG of this size whose EXIF orientation tag holds this value, as a camera stores it. */
    protected static byte[] jpeg(int width, int height, int orientation) throws IOException {
        File jpeg = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return Files.readAllBytes(jpeg.toPath());
    }

    /** Installs an app whose activity answers this action on this scheme. */
    protected static void handles(String action, String scheme) {
        ComponentName app = new ComponentName("example." + scheme, "example." + scheme + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Keeps every snackbar that is shown reachable until the test ends. The manager holds the one
     * waiting behind another only weakly, so a garbage collection while the first is dismissed
     * would drop it, and the test would wait for a message that never shows.
     */
    @Implements(className = KeptSnackbars.MANAGER, isInAndroidSdk = false)
    public static class KeptSnackbars {
        static final String MANAGER = "com.google.android.material.snackbar.SnackbarManager";
        static final List<Object> kept = new ArrayList<>();

        @RealObject
        private Object real;

        @Implementation
        protected void show(int duration, @ClassName(MANAGER + "$Callback") Object callback) throws ClassNotFoundException {
            kept.add(callback);
            Shadow.directlyOn(real, MANAGER, "show", ClassParameter.from(int.class, duration),
                    ClassParameter.from(Class.forName(MANAGER + "$Callback", false, real.getClass().getClassLoader()), callback));
        }
    }

    /** The address of a position, as a geocoder would give it. */
    @Implements(Geocoder.class)
    public static class AddressBook {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, String.format(Locale.ROOT, "Near %.2f, %.2f", latitude, longitude));
            return Collections.singletonList(address);
        }
    }
}
