/*
 * Drives the employee self-service screens under Robolectric against the portal server held in
 * PortalTest's portal field. It covers attendance requests with a camera photo and a location, the
 * payroll list and pay slip with its PDF download and pinch zoom, and the holidays list. It also
 * covers their offline, error-flag and failed-request states, and two sample-size helpers.
 * setUpDevice prepares every test: it registers the manifest's FileProvider, makes a camera app
 * resolvable, grants location and storage permissions and runs AsyncTask work inline, so results
 * wait only on the main looper. PdfWriter draws the page onto a bitmap and writes a minimal PDF
 * whose MediaBox holds the page size, which the download test reads back. Tests mix PortalTest
 * helpers (signIn, open, idleUntil, started, text, toast, offline) with local helpers for tiles,
 * location, photos and Picasso loads.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.priribex.cherla_hr.ui.common.AttendanceRequestActivity;
import com.priribex.cherla_hr.ui.common.EventsActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.common.PaySlipActivity;
import com.priribex.cherla_hr.ui.common.PayrollActivity;
import com.priribex.cherla_hr.ui.common.ViewImageActivity;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.BitmapCompress;
import com.priribex.cherla_hr.utils.ImageLoadingUtils;
import com.priribex.cherla_hr.utils.NotificationUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Every employee's own jobs: attendance request, payroll and pay slip, holidays (seed: 104 has no request today). */
// Native graphics: the photo is decoded, scaled, rotated and encoded as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PortalTest.AddressBook.class, SelfServiceTest.PdfWriter.class})
public class SelfServiceTest extends PortalTest {

    /** Writes a one-page PDF of the page's size, as the platform's native writer would (Robolectric has none). */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        /**
         * Page info from the latest startPage; writeTo reads its width and height, so a page must
         * be started before the document is written.
         */
        private PdfDocument.PageInfo info;

        /**
         * Page's constructor is not public, so reflection builds one over a Canvas backed by an
         * ARGB_8888 bitmap of the page's size, and the activity's drawing runs on real native
         * graphics.
         */
        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) throws Exception {
            info = pageInfo;
            Constructor<PdfDocument.Page> page = PdfDocument.Page.class.getDeclaredConstructor(Canvas.class, PdfDocument.PageInfo.class);
            page.setAccessible(true);
            return page.newInstance(new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888)), info);
        }

        /**
         * Nothing to finish: the drawn bitmap is not kept, because only the page size reaches the
         * output.
         */
        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        /**
         * Emits a fixed catalog, page tree and single page, with only the MediaBox varying; a
         * 600x800 page gives "MediaBox[0 0 600 800]". The download test checks the width part of
         * this.
         */
        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            out.write(("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + info.getPageWidth() + " " + info.getPageHeight()
                    + "]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * No native document exists, so there is nothing to release.
         */
        @Implementation
        protected void close() {
        }
    }

    // Set fresh in setUpDevice before each test and used for system services, permissions and the
    // content resolver.
    private Application app;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        // The manifest's FileProvider (Robolectric creates none) and a camera app.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.priribex.cherla_hr.provider", PackageManager.GET_META_DATA));
        // A resolvable activity for ACTION_IMAGE_CAPTURE, so that tapping the camera icon starts a
        // capture for a result that takePhoto can pick up.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "example.camera";
        camera.activityInfo.name = "example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Granted up front, so no permission request comes between a tap and the location or
        // photo-file work.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Background tasks (photo encoding, address lookup) run at once; results post to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    // ---- jobs ----

    @Test
    public void attendanceRequestWithPhotoIsSentThenShownReadOnlyAndASecondIsRefused() throws Exception {
        // Notification type 4 must route to the attendance request screen.
        assertEquals(AttendanceRequestActivity.class, NotificationUtils.getActivityClass(4));
        signIn("104");
        // The fix has to be in place before the screens open, because openRequest waits for an
        // address to appear.
        placeDevice(12.97, 77.59);
        Intent intent = tile(s(R.string.attendance), AttendanceRequestActivity.class);
        // Two screens from the same tile intent: the first sends the request, and the second stays
        // on the unsent form so it can try again later.
        AttendanceRequestActivity screen = openRequest(intent), other = openRequest(intent);
        // The camera icon is visible while no request exists for today.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_camera).getVisibility());
        assertEquals("Near 12.97, 77.59", text(screen, R.id.tv_address));

        // A 700x900 portrait photo the camera stored turned (EXIF 6): fitted into 612x816, then turned upright.
        Uri photo = takePhoto(screen, 700, 900, ExifInterface.ORIENTATION_ROTATE_90);
        // The local photo is shown as soon as the inline encode has posted its result.
        assertTrue(((ImageView) screen.findViewById(R.id.iv_photo)).getDrawable() != null);
        screen.findViewById(R.id.iv_photo).performClick();
        // Before upload, the viewer receives the local content URI.
        assertEquals(photo.toString(), started(screen, ViewImageActivity.class).getStringExtra(s(R.string.param_image_url)));
        type(screen, R.id.et_reason, "Biometric device down");
        screen.findViewById(R.id.btn_request).performClick();
        // Waits for the success toast; after it the screen hands over to MainActivity.
        idleUntil(() -> s(R.string.request_send_successfully).equals(toast()));
        started(screen, MainActivity.class);

        // A fresh screen now finds today's request at the portal and must show it read-only, with
        // the reason, the address and the uploaded photo.
        AttendanceRequestActivity sent = open(AttendanceRequestActivity.class, intent);
        idleUntil(() -> text(sent, R.id.btn_request).equals(s(R.string.attendance_request_already_send_msg))
                && text(sent, R.id.tv_address).startsWith("Near"));
        assertEquals("Biometric device down", text(sent, R.id.et_reason));
        assertFalse(sent.findViewById(R.id.et_reason).isFocusable() || sent.findViewById(R.id.btn_request).isEnabled());
        assertEquals(View.GONE, sent.findViewById(R.id.iv_camera).getVisibility());
        assertEquals("Near 12.97, 77.59", text(sent, R.id.tv_address));
        Bitmap shown = loaded(sent.findViewById(R.id.iv_photo));
        // Worked size: 700x900 must fit 612x816, and 700 limits it, so the scale is 612/700 and
        // the image becomes 612x786; turned by 90 degrees, it is 786 wide and 612 high.
        assertEquals(Arrays.asList(786, 612), Arrays.asList(shown.getWidth(), shown.getHeight()));
        sent.findViewById(R.id.iv_photo).performClick();
        String url = started(sent, ViewImageActivity.class).getStringExtra(s(R.string.param_image_url));
        // The uploaded file name carries the employee id, an eight-digit date and a six-digit
        // time.
        assertTrue(url, url.matches("http://hr-portal\\.example/photos/attendance_104_\\d{8}_\\d{6}\\.jpg"));
        ViewImageActivity full = open(ViewImageActivity.class, new Intent(app, ViewImageActivity.class)
                .putExtra(s(R.string.param_image_url), url));
        // The full-screen viewer loads the same upload, so it has the same 786-pixel width.
        assertEquals(786, loaded(full.findViewById(R.id.iv_photo)).getWidth());

        // The screen opened before the request went out: the portal refuses a second one today.
        takePhoto(other, 40, 30, ExifInterface.ORIENTATION_NORMAL);
        type(other, R.id.et_reason, "Again");
        other.findViewById(R.id.btn_request).performClick();
        // The portal refuses a second request for the same day, and the screen shows the
        // already-sent message as a toast.
        idleUntil(() -> s(R.string.attendance_request_already_send_msg).equals(toast()));
    }

    @Test
    public void attendanceRequestChecksReasonLocationPhotoAndNetwork() throws Exception {
        // Each press of the button reports only the first failing check, in this order: network,
        // reason, location, photo.
        signIn("104");
        AttendanceRequestActivity screen = openRequest(new Intent(app, AttendanceRequestActivity.class));
        // offline cuts connectivity and returns a Runnable that restores it.
        Runnable online = offline();
        screen.findViewById(R.id.btn_request).performClick();
        assertEquals(s(R.string.error_no_internet_connection), toast());
        online.run();
        screen.findViewById(R.id.btn_request).performClick();
        assertEquals(s(R.string.error_empty_reason), toast());
        type(screen, R.id.et_reason, "Card reader broken");
        screen.findViewById(R.id.btn_request).performClick();
        assertEquals(s(R.string.error_location_not_enable), toast());
        // Once a fix exists, the location check passes.
        placeDevice(12.97, 77.59);
        // A fix found by refresh after the portal's answer: its address is shown.
        screen.findViewById(R.id.iv_refresh).performClick();
        // Lets the address lookup post its result, so the refreshed address can be read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Near 12.97, 77.59", text(screen, R.id.tv_address));
        screen.findViewById(R.id.btn_request).performClick();
        assertEquals(s(R.string.error_photo_not_available), toast());
        // A local photo is shown full screen from its URI.
        Uri photo = takePhoto(screen, 40, 30, ExifInterface.ORIENTATION_NORMAL);
        // The viewer receives the local URI string and must decode it.
        ViewImageActivity full = open(ViewImageActivity.class, new Intent(app, ViewImageActivity.class)
                .putExtra(s(R.string.param_image_url), photo.toString()));
        assertNotNull(((ImageView) full.findViewById(R.id.iv_photo)).getDrawable());
    }

    @Test
    public void payrollListsMonthsAndRowOpensPaySlipThatDownloadsAsPdf() throws Exception {
        // Account 103 has two payroll months in the portal's seed.
        signIn("103");
        // Notification type 8 must route to the payroll screen.
        assertEquals(PayrollActivity.class, NotificationUtils.getActivityClass(8));
        PayrollActivity payroll = open(PayrollActivity.class, tile(s(R.string.payroll), PayrollActivity.class));
        View root = payroll.findViewById(android.R.id.content);
        idleUntil(() -> count(root, R.id.rv_list) == 2);
        YearMonth last = YearMonth.now().minusMonths(1);
        String month = last.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
        View row = rows(root, R.id.rv_list).get(0);
        // Row 0 is last month, with days present/payable and net/gross salary.
        assertEquals(Arrays.asList(month, String.valueOf(last.getYear()), "24 / 26", "Rs. 25236.91 / Rs. 30800.00"),
                Arrays.asList(text(row, R.id.tv_month), text(row, R.id.tv_year), text(row, R.id.tv_days), text(row, R.id.tv_salary)));
        assertEquals("25 / 25", text(rows(root, R.id.rv_list).get(1), R.id.tv_days));
        row.performClick();
        Intent slipIntent = started(payroll, PaySlipActivity.class);
        // The row hands the month number on as the "mdate" extra.
        assertEquals(last.getMonthValue(), slipIntent.getIntExtra("mdate", 0));

        PaySlipActivity slip = open(PaySlipActivity.class, slipIntent);
        // A non-empty net salary marks that the slip has loaded.
        idleUntil(() -> text(slip, R.id.et_netsalary).length() > 0);
        // Field ids in screen order, checked as a list against the expected values below.
        int[] ids = {R.id.etname, R.id.etemployee_number, R.id.et_accountnumber, R.id.et_dayspresent, R.id.et_paybledays,
                R.id.et_joiningdate, R.id.et_designation, R.id.et_pfno, R.id.et_salaryofmonth, R.id.ettop_salaryforthemonth,
                R.id.et_basicsalary, R.id.et_hra, R.id.et_conveyance, R.id.et_mobileexpenses, R.id.et_specialallowance,
                R.id.et_tarvelallowance, R.id.et_toatalearning, R.id.et_providentfound, R.id.et_esi, R.id.et_professionaltax,
                R.id.et_itax, R.id.et_advance, R.id.et_otherdeducation, R.id.et_totaldeduction, R.id.et_netsalary, R.id.et_amontinwords};
        String[] shown = new String[ids.length];
        for (int i = 0; i < ids.length; i++) shown[i] = text(slip, ids[i]);
        String period = month + " " + last.getYear();
        // Consistency check: earnings 16615.38 + 6646.15 + 1476.92 + 461.54 + 2307.69 + 923.08 =
        // 28430.76; deductions 1993.85 + 200.00 + 1000.00 = 3193.85; net 28430.76 − 3193.85 =
        // 25236.91, matching both the row and the amount in words.
        assertEquals(Arrays.asList("Deepa Menon", "103", "50100011103", "24", "24", "19 Aug 2019", "Accountant", "PF/HRP/0103",
                period, period, "16615.38", "6646.15", "1476.92", "461.54", "2307.69", "923.08", "28430.76", "1993.85", "0.00",
                "200.00", "0.00", "1000.00", "0.00", "3193.85", "25236.91",
                "Rupees Twenty Five Thousand Two Hundred Thirty Six and Ninety One Paise Only"), Arrays.asList(shown));

        slip.findViewById(R.id.btn_download).performClick();
        Intent view = shadowOf(slip).getNextStartedActivity();
        // The viewer intent must open the PDF through the FileProvider with a read grant; masking
        // the flags ignores any other flags set.
        assertEquals(Arrays.asList(Intent.ACTION_VIEW, "application/pdf", "com.priribex.cherla_hr.provider", Intent.FLAG_GRANT_READ_URI_PERMISSION),
                Arrays.asList(view.getAction(), view.getType(), view.getData().getAuthority(), view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION));
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            String pdf = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
            // Reading through the content resolver proves the grant URI points at a real file, and
            // the MediaBox width equals the display width, so the page is sized to the screen.
            assertTrue(pdf, pdf.startsWith("%PDF-") && pdf.contains("/MediaBox[0 0 " + slip.getResources().getDisplayMetrics().widthPixels + " "));
        }
    }

    @Test
    public void paySlipZoomStaysUprightAndAFailedSaveOpensNothing() {
        signIn("103");
        YearMonth last = YearMonth.now().minusMonths(1);
        // Opened directly with the year and "mdate" extras, as the payroll row would pass them.
        PaySlipActivity slip = open(PaySlipActivity.class, new Intent(app, PaySlipActivity.class)
                .putExtra(s(R.string.param_year), String.valueOf(last.getYear())).putExtra("mdate", last.getMonthValue()));
        idleUntil(() -> text(slip, R.id.et_netsalary).length() > 0);

        // Two fingers spread far apart, doubling their distance at each move.
        touch(slip, MotionEvent.ACTION_DOWN, 400);
        // Spans 200, 400, 800, 1600 and 3200: the first adds pointer 1 with its index shifted into
        // the action, and the other four move it, so the finger spread grows 16-fold.
        for (int span = 200; span <= 3200; span *= 2)
            touch(slip, span == 200 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT : MotionEvent.ACTION_MOVE, span);
        // The zoom is applied as an animation on the scroll view, so its matrix shows the scale.
        Animation zoom = slip.findViewById(R.id.scrollView).getAnimation();
        // Initialization with fixed sizes is needed before getTransformation; it is sampled at
        // time 0.
        zoom.initialize(100, 100, 100, 100);
        Transformation shown = new Transformation();
        zoom.getTransformation(0, shown);
        float[] matrix = new float[9];
        shown.getMatrix().getValues(matrix);
        // The spread must enlarge the view, yet the scale must stay no more than 10 even though
        // the span grew 16-fold.
        assertTrue(String.valueOf(matrix[Matrix.MSCALE_X]), matrix[Matrix.MSCALE_X] > 1 && matrix[Matrix.MSCALE_X] <= 10);

        // A folder where the PDF goes makes the write fail.
        assertTrue(new File(slip.getExternalFilesDir(null), "PaySlip.pdf").mkdirs());
        while (shadowOf(slip).getNextStartedActivity() != null) continue;
        slip.findViewById(R.id.btn_download).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Something wrong"));
        assertNull(shadowOf(slip).getNextStartedActivity());
    }

    /** Sends a touch with the first finger at y 400 and, past the down, a second one span below it. */
    private static void touch(Activity screen, int action, int span) {
        // A down event carries one pointer; a pointer-down or move carries two.
        int fingers = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 300;
            at[i].y = 400 + i * span;
        }
        // Arguments after the coordinates are meta state 0, button state 0, precision 1 by 1,
        // device 0, edge flags 0, source 0 and flags 0.
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void holidayTileListsThisYearsHolidays() {
        signIn("104");
        // Notification type 6 must route to the holidays screen.
        assertEquals(EventsActivity.class, NotificationUtils.getActivityClass(6));
        Intent intent = tile(s(R.string.holidays), EventsActivity.class);
        EventsActivity events = open(EventsActivity.class, intent);
        View root = events.findViewById(android.R.id.content);
        idleUntil(() -> count(root, R.id.rv_list) > 0);
        int year = LocalDate.now().getYear();
        List<String> names = rowTexts(root, R.id.rv_list, R.id.tv_name);
        // Rows are in date order, with New Year's Day first and dates formatted as two-digit day,
        // short month and year.
        assertEquals("New Year's Day", names.get(0));
        assertEquals("01 Jan " + year, text(rows(root, R.id.rv_list).get(0), R.id.tv_date));
        assertEquals("25 Dec " + year, text(row(root, R.id.rv_list, R.id.tv_name, "Christmas"), R.id.tv_date));
        // The action bar title is the tile's label.
        assertEquals(s(R.string.holidays), events.getSupportActionBar().getTitle());
    }

    @Test
    public void payrollAndHolidaysShowOfflineFailedAndErrorStatesAndRefreshRecovers() {
        signIn("104");
        Runnable online = offline();
        // A null intent is enough, because these screens need no extras.
        PayrollActivity payroll = open(PayrollActivity.class, null);
        EventsActivity events = open(EventsActivity.class, null);
        for (Activity screen : new Activity[]{payroll, events})
            assertEquals(s(R.string.error_no_internet_connection), emptyState(screen));
        online.run();
        // Sets the spinner and calls onRefresh directly, as a swipe would.
        refresh(payroll);
        refresh(events);
        // Waits until both lists have loaded, after which the empty states must be hidden.
        idleUntil(() -> count(payroll.findViewById(android.R.id.content), R.id.rv_list) == 2
                && count(events.findViewById(android.R.id.content), R.id.rv_list) > 0);
        for (Activity screen : new Activity[]{payroll, events})
            assertEquals(View.GONE, screen.findViewById(R.id.ll_empty_state).getVisibility());

        // An account the portal does not know: the portal answers with its error flag.
        AccountUtils.setEmployeeId(app, "999");
        for (Class<? extends Activity> type : Arrays.asList(PayrollActivity.class, EventsActivity.class)) {
            Activity screen = open(type, null);
            idleUntil(() -> emptyState(screen) != null);
            assertEquals(s(R.string.error_result_with_error), emptyState(screen));
        }
        // The portal down: the request fails.
        portal.stop();
        for (Class<? extends Activity> type : Arrays.asList(PayrollActivity.class, EventsActivity.class)) {
            Activity screen = open(type, null);
            idleUntil(() -> emptyState(screen) != null);
            assertEquals(s(R.string.error_connection_request_failed), emptyState(screen));
        }
        // Restarts the server on a free port and stores it, so that later tests have a portal.
        portal = hrportal.HrPortalServer.start(0);
    }

    @Test
    public void sampleSizesKeepTheDecodeAtLeastTheRequestAndWithinTwiceItsArea() {
        // ImageLoadingUtils: the rounded smaller side ratio, raised until at most twice the area.
        assertEquals(1, ImageLoadingUtils.calculateInSampleSize(bounds(300, 400), 300, 400));
        // For 4000x3000 with a 300x400 request: height 3000/400 = 7.5 rounds to 8, and width
        // 4000/300 rounds to 13; the smaller is 8, and 12,000,000/64 = 187,500 pixels is within 2
        // × 120,000, so it stays 8.
        assertEquals(8, ImageLoadingUtils.calculateInSampleSize(bounds(4000, 3000), 300, 400));
        // For 1000x100 with a 100x100 request the smaller ratio is 1; 100,000 pixels exceeds
        // 20,000, and so does 100,000/4 = 25,000, but 100,000/9 ≈ 11,111 fits, so the result is 3.
        assertEquals(3, ImageLoadingUtils.calculateInSampleSize(bounds(1000, 100), 100, 100));
        // BitmapCompress: a power of two that keeps both sides at least the request.
        assertEquals(1, BitmapCompress.calculateInSampleSize(bounds(300, 400), 300, 400));
        // Dividing by 4 gives 1000x750, exactly the request, while 8 would give 500x375, so the
        // result is 4.
        assertEquals(4, BitmapCompress.calculateInSampleSize(bounds(4000, 3000), 1000, 750));
        // Dividing by 2 gives 2000x1500, and 4 would give a height of 750, below 1000, so the
        // result is 2.
        assertEquals(2, BitmapCompress.calculateInSampleSize(bounds(4000, 3000), 1000, 1000));
    }

    // ---- helpers ----

    private static BitmapFactory.Options bounds(int width, int height) {
        // Only the out sizes are filled, which is what a bounds-only decode reports.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return options;
    }

    /** Opens the home screen, taps the tile with this name and returns the intent it starts. */
    private static Intent tile(String name, Class<? extends Activity> type) {
        // The intent is returned so that tests can open the target screen with exactly what the
        // tile passes.
        MainActivity main = open(MainActivity.class, null);
        tapTile(homeTab(main), name);
        return started(main, type);
    }

    private void placeDevice(double latitude, double longitude) {
        // Set as the GPS provider's last known location, so screens that read it get this fix
        // without waiting for updates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** Opens the request screen and waits until the portal has answered whether a request was sent. */
    private static AttendanceRequestActivity openRequest(Intent intent) {
        AttendanceRequestActivity screen = open(AttendanceRequestActivity.class, intent);
        // Both the hidden spinner and a non-empty address are required, so the portal's answer and
        // the location lookup have both finished.
        idleUntil(() -> screen.findViewById(R.id.pb_loading).getVisibility() == View.GONE && text(screen, R.id.tv_address).length() > 0);
        return screen;
    }

    /** Taps the camera, lets the camera write a JPEG of this size and orientation, and waits until it is encoded. */
    private Uri takePhoto(AttendanceRequestActivity screen, int width, int height, int orientation) throws Exception {
        // The camera intent's EXTRA_OUTPUT URI is where the photo must be written, as a camera app
        // would do.
        screen.findViewById(R.id.iv_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.priribex.cherla_hr.provider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            // jpeg builds the image bytes with the given orientation tag, which the screen must
            // honor when it turns the photo upright.
            out.write(jpeg(width, height, orientation));
        }
        // Delivers RESULT_OK for the capture, which starts the screen's inline encode.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return output;
    }

    /** The bitmap Picasso put into the view, once loaded (the clock moves on for Picasso's batching delay). */
    private static Bitmap loaded(ImageView view) {
        Drawable[] drawable = new Drawable[1];
        idleUntil(() -> {
            // Each round advances the clock by 250 ms, so Picasso's delayed batch delivery can
            // run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // The drawable's class must come from Picasso's package, so an earlier drawable in the
            // view does not end the wait.
            return (drawable[0] = view.getDrawable()) instanceof BitmapDrawable
                    && drawable[0].getClass().getName().startsWith("com.squareup.picasso");
        });
        return ((BitmapDrawable) drawable[0]).getBitmap();
    }

    private static void refresh(Activity screen) {
        // Setting refreshing first matches the state a real swipe leaves, so the screen can clear
        // it when loading ends.
        SwipeRefreshLayout layout = screen.findViewById(R.id.swipeRefreshLayout);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) screen).onRefresh();
    }

    /** The empty-state message when it is shown, else null. */
    private static String emptyState(Activity screen) {
        // Null while hidden lets tests wait on it until a message appears.
        return screen.findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE ? text(screen, R.id.tv_empty_message) : null;
    }
}
