/*
 * Robolectric tests drive the technician screens from sign-in through the dashboard, the pending
 * and closed tabs, the ticket detail, and the camera, upload and HR list flows, checking what the
 * views show once loading settles. Setup registers the file provider and a camera app, so the
 * detail screen's photo button can get an output URI and a handler for the capture intent. Helpers
 * share the `app` field and the inherited PortalTest utilities (open, idleUntil, text, rowTexts,
 * row, toast, offline). Each flow runs in order: sign in, open a screen, wait for its load, act,
 * then feed results back by hand with receiveResult.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.priribex.cherla_hr.ui.hr.HRActivity;
import com.priribex.cherla_hr.ui.hr.TechnicianListActivity;
import com.priribex.cherla_hr.ui.technician.TechnicianActivity;
import com.priribex.cherla_hr.ui.technician.TicketDetailActivity;
import com.priribex.cherla_hr.ui.technician.UploadPhotoActivity;
import com.priribex.cherla_hr.ui.technician.fragment.ClosedTicketFragment;
import com.priribex.cherla_hr.ui.technician.fragment.PendingTicketFragment;
import com.priribex.cherla_hr.ui.technician.fragment.TechnicianHomeFragment;
import com.priribex.cherla_hr.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Technician jobs: the technician screen and its tabs, the ticket detail, closing a pending ticket
 * with a photo upload, and HR's technician list. Seed: 109 has pending TK-1001 and TK-1002 and
 * closed TK-1003 (10 points); 110 has pending TK-1004 and closed TK-1005 and TK-1006 (25 points).
 */
// Native graphics: the upload screen shows the photo from its content URI, which the legacy
// graphics shadows cannot decode.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PortalTest.AddressBook.class)
public class TechnicianTest extends PortalTest {

    /**
     * The location line the upload screen is expected to show for the fix that placeDevice sets;
     * its coordinates match that fix, and openUpload and the upload checks wait for this exact
     * text.
     */
    private static final String STREET = "Near 12.97, 77.59";

    private Application app;

    @Before
    public void setUpDevice() {
        // Set before every test because the helpers that grant permissions, write the photo and
        // set the location all go through it.
        app = RuntimeEnvironment.getApplication();
        // The manifest's FileProvider (with its grant flag and paths), which Robolectric does not create.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.priribex.cherla_hr.provider", PackageManager.GET_META_DATA));
        // A camera app answers ACTION_IMAGE_CAPTURE.
        ResolveInfo camera = new ResolveInfo();
        // The ResolveInfo needs an ActivityInfo with a package and class name so the package
        // manager can return a named handler for the capture intent.
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "example.camera";
        camera.activityInfo.name = "example.camera.Capture";
        // Registered by action only, so any ACTION_IMAGE_CAPTURE intent resolves to this entry
        // whatever extras it carries.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    // ---- helpers ----

    private static Fragment page(TechnicianActivity screen, int position) {
        // The pager builds the page for a position only once that position is selected or next to
        // the selected one.
        ViewPager pager = screen.findViewById(R.id.vp_content);
        pager.setCurrentItem(position);
        // Idling the main looper commits the pending fragment transaction; without it the lookup
        // below could return null.
        shadowOf(Looper.getMainLooper()).idle();
        // FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", so this
        // finds the live fragment for the tab without touching the adapter.
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_content + ":" + position);
    }

    /** The pending (1) or closed (2) tab's ticket numbers once loaded. */
    private static List<String> tickets(TechnicianActivity screen, int position) {
        View root = page(screen, position).requireView();
        // The tab counts as loaded once its SwipeRefreshLayout stops refreshing; only then are the
        // row texts read.
        idleUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        return rowTexts(root, R.id.rv_list, R.id.tv_ticket_no);
    }

    /** The dashboard's total, pending, closed and points once loaded. */
    private static List<String> dashboard(TechnicianActivity screen) {
        View root = page(screen, 0).requireView();
        // The points text is taken as a sign of loading and only counts once it is all digits; the
        // other three counts are read at that moment.
        idleUntil(() -> text(root, R.id.tv_point).matches("\\d+"));
        return Arrays.asList(text(root, R.id.tv_total_ticket), text(root, R.id.tv_pending_ticket),
                text(root, R.id.tv_closed_ticket), text(root, R.id.tv_point));
    }

    /**
     * An employee id of null is still put as an extra, so the detail screen gets a null id and
     * falls back to the signed-in technician.
     */
    private static Intent detailIntent(String ticketNo, String employeeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TicketDetailActivity.class);
        intent.putExtra(s(R.string.param_ticket_no), ticketNo);
        intent.putExtra(s(R.string.param_employee_id), employeeId);
        return intent;
    }

    private static TicketDetailActivity openDetail(Intent intent) {
        TicketDetailActivity detail = open(TicketDetailActivity.class, intent);
        // An empty status text means the ticket has not arrived yet; any text means the fields
        // below are filled.
        idleUntil(() -> text(detail, R.id.tv_status).length() > 0);
        return detail;
    }

    /** Taps the photo button, lets the camera write a 40x30 JPEG stored turned (EXIF 6) and returns the upload screen's intent. */
    private Intent takePhoto(TicketDetailActivity detail) throws Exception {
        // Granted before the click, because the test expects the click to start the camera at
        // once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.findViewById(R.id.btn_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The app picks the output URI itself, and the test checks it belongs to the file provider
        // created in setup.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.priribex.cherla_hr.provider", output.getAuthority());
        // The photo is written through the content resolver into that URI, just as a camera app
        // would write it, so the file exists before the result comes back.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(40, 30, ExifInterface.ORIENTATION_ROTATE_90));
        }
        // The result carries no data intent, so the detail screen must use the output URI it chose
        // itself, and it answers by starting the upload screen for a result.
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Intent upload = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(UploadPhotoActivity.class.getName(), upload.getComponent().getClassName());
        // The upload screen gets the same URI the camera wrote to, not a copy.
        assertEquals(output, upload.getParcelableExtra(s(R.string.param_photo_uri)));
        return upload;
    }

    private void placeDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is set because the location client asks GPS first, so this fix is found without the
        // other providers.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.97);
        fix.setLongitude(77.59);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens the upload screen and waits until the photo is converted and the address shown. */
    private static UploadPhotoActivity openUpload(Intent intent) {
        UploadPhotoActivity upload = open(UploadPhotoActivity.class, intent);
        // Both must hold: the enabled button shows that a fix exists, and the location text shows
        // that the address lookup has finished.
        idleUntil(() -> upload.findViewById(R.id.btn_upload).isEnabled() && text(upload, R.id.tv_location).equals(STREET));
        return upload;
    }

    private static String raised(int dayOffset, String time) {
        // The US locale keeps month abbreviations in English whatever the device's locale;
        // raised(-1, "03:45 PM") gives yesterday as "dd MMM yyyy" plus " 03:45 PM", and raised(0,
        // "") gives today's date with a trailing space, used as a prefix.
        return LocalDate.now().plusDays(dayOffset).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)) + " " + time;
    }

    // ---- jobs ----

    @Test
    public void ticketNotificationOpensSignedInTechniciansDashboardPendingAndClosedTabs() {
        signIn("109");
        // Opened through the class that the notification code maps that type to, and then used as
        // the technician screen.
        TechnicianActivity screen = open(TechnicianActivity.class,
                new Intent(app, NotificationUtils.getActivityClass(17)));

        assertEquals("Vijay Singh", screen.getSupportActionBar().getTitle());
        TabLayout tabs = screen.findViewById(R.id.tabs_content);
        assertEquals(3, tabs.getTabCount());
        assertEquals(Arrays.asList("Dashboard", "Pending", "Closed"), Arrays.asList(
                tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString(), tabs.getTabAt(2).getText().toString()));
        // Values in the order total, pending, closed, points.
        assertEquals(Arrays.asList("3", "2", "1", "10"), dashboard(screen));
        assertEquals(Arrays.asList("TK-1002", "TK-1001"), tickets(screen, 1));
        assertEquals(Arrays.asList("TK-1003"), tickets(screen, 2));
        // Without an employee the tabs are handed no arguments and read the signed-in account.
        assertTrue(page(screen, 0) instanceof TechnicianHomeFragment && page(screen, 0).getArguments() == null);
        assertTrue(page(screen, 1) instanceof PendingTicketFragment && page(screen, 1).getArguments() == null);
        assertTrue(page(screen, 2) instanceof ClosedTicketFragment && page(screen, 2).getArguments() == null);
    }

    @Test
    public void hrTechnicianListRowOpensThatTechniciansScreen() {
        signIn("101");
        HRActivity hr = open(HRActivity.class, null);
        // tapTile finds the tile by its label text, so the string resource must match what the HR
        // screen shows.
        tapTile(hr.getWindow().getDecorView(), s(R.string.hr_technicians));
        Intent listIntent = shadowOf(hr).getNextStartedActivity();
        assertEquals(TechnicianListActivity.class.getName(), listIntent.getComponent().getClassName());

        TechnicianListActivity list = open(TechnicianListActivity.class, listIntent);
        View root = list.findViewById(android.R.id.content);
        // Waits for both rows, because the list loads asynchronously and an early read would give
        // fewer names.
        idleUntil(() -> rowTexts(root, R.id.rv_list, R.id.tv_name).size() == 2);
        assertEquals(Arrays.asList("Vijay Singh", "Farhan Ali"), rowTexts(root, R.id.rv_list, R.id.tv_name));
        // Tapping a row starts the technician screen with that row's id and name as extras, which
        // the next asserts check.
        row(root, R.id.rv_list, R.id.tv_name, "Farhan Ali").performClick();
        Intent techIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(TechnicianActivity.class.getName(), techIntent.getComponent().getClassName());
        assertEquals("110", techIntent.getStringExtra(s(R.string.param_employee_id)));
        assertEquals("Farhan Ali", techIntent.getStringExtra(s(R.string.param_name)));

        // The screen shows that technician, not the signed-in HR account.
        TechnicianActivity screen = open(TechnicianActivity.class, techIntent);
        assertEquals("Farhan Ali", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("3", "1", "2", "25"), dashboard(screen));
        assertEquals(Arrays.asList("TK-1004"), tickets(screen, 1));
        assertEquals(Arrays.asList("TK-1006", "TK-1005"), tickets(screen, 2));
        // With an employee id given, each of the three pages gets it as an argument, so every tab
        // loads that technician's data and not the signed-in account's.
        for (int i = 0; i < 3; i++)
            assertEquals("110", page(screen, i).getArguments().getString(s(R.string.param_employee_id)));
    }

    @Test
    public void ticketDetailShowsPendingTicketWithPhotoAndClosedTicketWithout() {
        signIn("109");
        TicketDetailActivity pending = openDetail(detailIntent("TK-1002", "109"));
        assertEquals(s(R.string.ticket_details), pending.getSupportActionBar().getTitle());
        assertEquals("TK-1002", text(pending, R.id.tv_ticket_no));
        assertEquals("Water purifier leaking", text(pending, R.id.tv_problem));
        assertEquals("77 Koramangala 4th Block, Bengaluru", text(pending, R.id.tv_address));
        // The raised time is checked against a date one day back, so the seed's relative date
        // lines up with the detail view on any day the test runs.
        assertEquals(raised(-1, "03:45 PM"), text(pending, R.id.tv_time));
        assertEquals("Pending", text(pending, R.id.tv_status));
        assertEquals(View.VISIBLE, pending.findViewById(R.id.btn_photo).getVisibility());

        // Without an employee id the ticket is the signed-in technician's.
        TicketDetailActivity closed = openDetail(detailIntent("TK-1003", null));
        assertEquals("Washing machine drum noise", text(closed, R.id.tv_problem));
        assertEquals("Closed", text(closed, R.id.tv_status));
        assertEquals(View.GONE, closed.findViewById(R.id.btn_photo).getVisibility());
    }

    @Test
    public void pendingTicketClosedByPhotoUploadMovesToClosedListAndDashboard() throws Exception {
        signIn("109");
        placeDevice();
        TechnicianActivity screen = open(TechnicianActivity.class, new Intent(app, TechnicianActivity.class));
        assertEquals(Arrays.asList("TK-1002", "TK-1001"), tickets(screen, 1));
        // The row is matched by ticket text, not by position, so the test does not depend on list
        // order.
        row(page(screen, 1).requireView(), R.id.rv_list, R.id.tv_ticket_no, "TK-1001").performClick();
        Intent detailIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals("TK-1001", detailIntent.getStringExtra(s(R.string.param_ticket_no)));

        TicketDetailActivity detail = openDetail(detailIntent);
        assertEquals("Pending", text(detail, R.id.tv_status));
        Intent uploadIntent = takePhoto(detail);
        assertEquals("TK-1001", uploadIntent.getStringExtra(s(R.string.param_ticket_no)));
        assertEquals("109", uploadIntent.getStringExtra(s(R.string.param_employee_id)));

        UploadPhotoActivity upload = openUpload(uploadIntent);
        assertNotNull(((ImageView) upload.findViewById(R.id.iv_photo)).getDrawable());
        // Only the date part is checked, since the upload time's clock part is not fixed.
        assertTrue(text(upload, R.id.tv_time).startsWith(raised(0, "")));
        // The photo is sent upright: the EXIF turn read through its content URI makes it 30x40.
        byte[] sent = Base64.decode((String) ReflectionHelpers.getField(upload, "imageIntoString"), Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(Arrays.asList(30, 40), Arrays.asList(photo.getWidth(), photo.getHeight()));
        upload.findViewById(R.id.btn_upload).performClick();
        // The screen finishes itself after a successful upload, so waiting for that covers the
        // network round trip.
        idleUntil(upload::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
        assertEquals(s(R.string.success), toast());

        // The upload result is passed back to the detail screen by hand; the detail then reloads
        // and shows Closed.
        shadowOf(detail).receiveResult(uploadIntent, Activity.RESULT_OK, null);
        idleUntil(() -> text(detail, R.id.tv_status).equals("Closed"));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_photo).getVisibility());

        // Back on the technician screen the tabs load again.
        TechnicianActivity again = open(TechnicianActivity.class, new Intent(app, TechnicianActivity.class));
        assertEquals(Arrays.asList("3", "1", "2", "20"), dashboard(again));
        assertEquals(Arrays.asList("TK-1002"), tickets(again, 1));
        // The newly closed ticket comes before the one closed earlier.
        assertEquals(Arrays.asList("TK-1001", "TK-1003"), tickets(again, 2));
    }

    @Test
    public void uploadChecksShowNoLocationImageNotReadyAndOffline() throws Exception {
        signIn("109");
        // The permission is granted but no fix is set yet, so the location lookup finds nothing.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent uploadIntent = takePhoto(openDetail(detailIntent("TK-1002", "109")));

        // No fix: the address asks for location and upload stays off.
        UploadPhotoActivity noFix = open(UploadPhotoActivity.class, uploadIntent);
        idleUntil(() -> text(noFix, R.id.tv_location).equals(s(R.string.error_location_not_enable)));
        assertFalse(noFix.findViewById(R.id.btn_upload).isEnabled());
        // A disabled button still receives performClick, which shows the no-location toast.
        noFix.findViewById(R.id.btn_upload).performClick();
        assertEquals(s(R.string.error_location_not_available), toast());

        // A fix but the photo still being converted.
        placeDevice();
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work is queued here instead of run, so the photo conversion stays unfinished
        // while the button is tested.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        UploadPhotoActivity converting = open(UploadPhotoActivity.class, uploadIntent);
        assertTrue(converting.findViewById(R.id.btn_upload).isEnabled());
        converting.findViewById(R.id.btn_upload).performClick();
        assertEquals(s(R.string.error_image_not_available), toast());
        // Runs the queued tasks first in, first out, and keeps going until none are left,
        // including any task queued by a task that runs.
        while (!background.isEmpty())
            background.remove(0).run();
        idleUntil(() -> text(converting, R.id.tv_location).equals(STREET));

        // Ready, but offline.
        Runnable online = offline();
        converting.findViewById(R.id.btn_upload).performClick();
        assertEquals(s(R.string.error_no_internet_connection), toast());
        assertFalse(converting.isFinishing());
        online.run();
        // The ticket is still pending, which shows that neither blocked upload closed it.
        assertEquals("Pending", text(openDetail(detailIntent("TK-1002", "109")), R.id.tv_status));
    }
}
