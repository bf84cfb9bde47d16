/*
 * Robolectric tests of the HR and sales screens, run against the portal that the PortalTest base
 * class provides. The tests cover the salesman list with its check-in details, checkout reset and
 * calendar; the online-salesmen map; the broadcast message form; and mailing and downloading
 * quotation PDFs. Each test signs in as the employee it needs, opens a screen, and waits with
 * idleUntil for server replies before asserting on views, toasts, snackbars, started intents and
 * notifications. The private helpers at the end drive the UI the way a user would: they pick
 * toolbar menu items, tap calendar days and find list rows by the name they show.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.google.android.gms.maps.SupportMapFragment;
import com.priribex.cherla_hr.ui.hr.BroadcastNewsActivity;
import com.priribex.cherla_hr.ui.hr.HRActivity;
import com.priribex.cherla_hr.ui.hr.OnlineSalesmanActivity;
import com.priribex.cherla_hr.ui.hr.SalesmanListActivity;
import com.priribex.cherla_hr.ui.marketing.VisitsActivity;
import com.priribex.cherla_hr.ui.sales.QuotationActivity;
import com.priribex.cherla_hr.ui.sales.QuotationDetailActivity;
import com.priribex.cherla_hr.utils.DateTimeFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesTrackingTest extends PortalTest {

    // ---- 1. Salesman tracking ----

    @Test
    @Config(shadows = AddressBook.class)
    public void salesmenListShowsTheDaysCheckInsTheirDetailsAndVisits() {
        // Waits until today's two rows have loaded, so the row lookups below find both salesmen.
        SalesmanListActivity list = salesmen();
        View root = list.getWindow().getDecorView();
        assertEquals(s(R.string.today), title(list));
        assertEquals(List.of("Suresh Babu", "Priya Nair"), rowTexts(root, R.id.rv_list, R.id.tv_name));
        // The list holds status, check-in time, check-out time and visit count, in the order
        // texts() reads them.
        assertEquals(List.of("Check In", "09:28 AM", "Not checked out", "0"), texts(salesman(list, "Suresh Babu")));
        assertEquals(List.of("Check Out", "09:05 AM", "01:40 PM", "1"), texts(salesman(list, "Priya Nair")));

        // The checked-out day's details: both addresses, each a link to the map, and the reset.
        salesman(list, "Priya Nair").findViewById(R.id.iv_more).performClick();
        // The details dialog opened by the more icon is the most recent dialog shown.
        Dialog details = ShadowDialog.getLatestDialog();
        View dialog = details.getWindow().getDecorView();
        // The addresses fill in after the dialog shows, so the assertions wait until both fields
        // are non-empty.
        idleUntil(() -> !text(dialog, R.id.tv_in_address).isEmpty() && !text(dialog, R.id.tv_out_address).isEmpty());
        // The dialog times carry the formatted date in front, while the list rows show only the
        // time.
        String today = DateTimeFormat.getDate(new Date());
        assertEquals(List.of(s(R.string.check_out), today + " 09:05 AM", "Near 12.94, 77.62", today + " 01:40 PM",
                "Near 12.97, 77.60"), List.of(text(dialog, R.id.tv_status), text(dialog, R.id.tv_check_in_time),
                text(dialog, R.id.tv_in_address), text(dialog, R.id.tv_check_out_time), text(dialog, R.id.tv_out_address)));
        // Registers an activity for geo: links before the clicks, so each click yields a started
        // intent to inspect.
        mapsInstalled();
        dialog.findViewById(R.id.tv_in_address).performClick();
        // The URI carries the stored coordinates and a label, while the dialog shows the shortened
        // "Near" form.
        assertEquals("geo:0,0?q=12.9352,77.6245(Check In)", shadowOf(list).getNextStartedActivity().getData().toString());
        dialog.findViewById(R.id.tv_out_address).performClick();
        assertEquals("geo:0,0?q=12.9698,77.6(Check out)", shadowOf(list).getNextStartedActivity().getData().toString());
        dialog.findViewById(R.id.tv_reset_checkout).performClick();
        // Reset closes the dialog at once; the server reply and the row update come later.
        assertFalse(details.isShowing());
        // After a successful reset, the row goes back to the check-in status.
        idleUntil(() -> s(R.string.success).equals(toast()) && texts(salesman(list, "Priya Nair")).get(0).equals(s(R.string.check_in)));

        // Yesterday on the calendar, and a row opens that salesman's visits of that day.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // Picking a day reloads the list for that date; the wait below sees yesterday's
        // checked-out row.
        tapDay(list, yesterday);
        idleUntil(() -> texts(salesman(list, "Suresh Babu")).equals(List.of("Check Out", "09:32 AM", "06:50 PM", "2")));
        // The toolbar title follows the picked day, with today shown as the "today" string instead
        // of a date.
        assertEquals(DateTimeFormat.getDate(date(yesterday)), title(list));
        salesman(list, "Suresh Babu").performClick();
        Intent visits = started(list, VisitsActivity.class);
        // The visits screen gets the employee id and the ISO yyyy-MM-dd form of the picked day as
        // string extras.
        assertEquals("105", visits.getStringExtra(s(R.string.param_employee_id)));
        assertEquals(yesterday.toString(), visits.getStringExtra(s(R.string.param_date)));
    }

    @Test
    public void resetIsOfferedOnlyForACheckOutAndRefusedByTheServerOtherwise() {
        SalesmanListActivity list = salesmen();
        salesman(list, "Suresh Babu").findViewById(R.id.iv_more).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With no checkout yet, the out time shows a message, and both the reset link and the
        // out-address block are hidden.
        assertEquals(s(R.string.salesman_not_checkout), text(dialog, R.id.tv_check_out_time));
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_reset_checkout).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.ll_out_address).getVisibility());
        ShadowDialog.getLatestDialog().dismiss();

        // Yesterday Suresh checked out, today he has not: the server refuses the reset.
        tapDay(list, LocalDate.now().minusDays(1));
        // Index 3 is the visit count; yesterday's row shows 2 visits.
        idleUntil(() -> texts(salesman(list, "Suresh Babu")).get(3).equals("2"));
        salesman(list, "Suresh Babu").findViewById(R.id.iv_more).performClick();
        // The reset is offered here because yesterday's row shows a checkout, but the server
        // checks the salesman's present state.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reset_checkout).performClick();
        idleUntil(() -> s(R.string.please_check_in_first).equals(toast()));

        // Back from a salesman's visits, the list reloads the day the title shows (the count is
        // marked to see the reload come in).
        salesman(list, "Suresh Babu").performClick();
        started(list, VisitsActivity.class);
        ((TextView) salesman(list, "Suresh Babu").findViewById(R.id.tv_site_visits_count)).setText("?");
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start mimic coming back from the visits screen and trigger the reload.
        instrumentation.callActivityOnStop(list);
        instrumentation.callActivityOnRestart(list);
        instrumentation.callActivityOnStart(list);
        idleUntil(() -> !texts(salesman(list, "Suresh Babu")).get(3).equals("?"));
        assertEquals("2", texts(salesman(list, "Suresh Babu")).get(3));
        // The reload keeps the picked day: the title still shows yesterday.
        assertEquals(DateTimeFormat.getDate(date(LocalDate.now().minusDays(1))), title(list));

        // Offline, a tapped day only says so and keeps the list.
        Runnable online = offline();
        tapDay(list, LocalDate.now());
        assertEquals(s(R.string.error_no_internet_connection), toast());
        // The count is still the earlier 2, so the failed request left the rows unchanged.
        assertEquals("2", texts(salesman(list, "Suresh Babu")).get(3));
        online.run();
    }

    // ---- 2. Online salesmen ----

    @Test
    public void onlineSalesmenAreMarkedOnTheMapAndRefreshAsksAgain() {
        SalesmanListActivity list = salesmen();
        menu(list, s(R.string.online));
        // The online screen is opened from the intent that the menu item started.
        OnlineSalesmanActivity online = open(OnlineSalesmanActivity.class, started(list, OnlineSalesmanActivity.class));
        // The title counts the salesmen returned as online.
        idleUntil(() -> "1 Online".equals(title(online)));
        // Each marker row is the salesman's name, then a newline and a time.
        assertEquals(List.of("Suresh Babu\n09:28 AM"), markers(online));

        // Priya's checkout is reset: she is online again, at her last visit.
        salesman(list, "Priya Nair").findViewById(R.id.iv_more).performClick();
        // This resets the checked-out salesman from the list screen, which stays alive behind the
        // map screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_reset_checkout).performClick();
        idleUntil(() -> s(R.string.success).equals(toast()));
        // Refresh asks the server again, so the map now shows the reset salesman too.
        menu(online, s(R.string.refresh));
        idleUntil(() -> "2 Online".equals(title(online)));
        assertEquals(List.of("Suresh Babu\n09:28 AM", "Priya Nair\n10:25 AM"), markers(online));
    }

    // ---- 3. Broadcast ----

    @Test
    public void broadcastIsSentAndTheFieldsCleared() {
        BroadcastNewsActivity news = broadcast();
        type(news, R.id.et_title, "Office closed");
        type(news, R.id.et_description, "The office is closed on Friday");
        news.findViewById(R.id.btn_send).performClick();
        // The success text and its recipient count come from the server reply.
        idleUntil(() -> "Message sent to 10 employees".equals(toast()));
        // After a send, both fields are cleared and the send button is visible again.
        assertEquals(List.of("", ""), List.of(text(news, R.id.et_title), text(news, R.id.et_description)));
        assertEquals(View.VISIBLE, news.findViewById(R.id.btn_send).getVisibility());
    }

    @Test
    public void broadcastNeedsTitleAndMessageAndKeepsThemWhenRefused() {
        BroadcastNewsActivity news = broadcast();
        // The empty-field checks run before any network check: title first, then description.
        news.findViewById(R.id.btn_send).performClick();
        assertEquals(s(R.string.error_empty_title), toast());
        type(news, R.id.et_title, "Office closed");
        news.findViewById(R.id.btn_send).performClick();
        assertEquals(s(R.string.error_empty_description), toast());

        // The offline check comes before any request is made.
        Runnable online = offline();
        type(news, R.id.et_description, "   ");
        news.findViewById(R.id.btn_send).performClick();
        assertEquals(s(R.string.error_no_internet_connection), toast());
        online.run();

        // Blank text passes the screen's check; the server refuses it and the inputs stay.
        news.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> "Title and description are required".equals(toast()));
        // The blank description and the title both stay, so the user can correct them.
        assertEquals(List.of("Office closed", "   "), List.of(text(news, R.id.et_title), text(news, R.id.et_description)));
        assertEquals(View.VISIBLE, news.findViewById(R.id.btn_send).getVisibility());
    }

    // ---- 4. Quotation mail and PDF ----

    @Test
    public void quotationIsMailedAndItsPdfDownloadedAndOpenedFromTheNotification() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Creates the FileProvider under the authority that resolves here, so the content URIs in
        // notifications open through the content resolver in pdf().
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.priribex.cherla_hr.provider", PackageManager.GET_META_DATA));
        // Signs in as the salesman who owns the quotation listed below.
        signIn("105");
        QuotationActivity quotations = open(QuotationActivity.class, null);
        View root = quotations.getWindow().getDecorView();
        idleUntil(() -> count(root, R.id.rv_list) == 1);
        rows(root, R.id.rv_list).get(0).performClick();
        QuotationDetailActivity detail = open(QuotationDetailActivity.class, started(quotations, QuotationDetailActivity.class));
        // Waits for the detail screen to load; the subtotal shows with two decimals.
        idleUntil(() -> text(detail, R.id.tv_subtotal).equals("22000.00"));

        menu(detail, s(R.string.label_send_mail));
        // Send Mail reports success in a snackbar, not a toast.
        idleUntil(() -> s(R.string.mail_send_successfully).equals(snackbar(detail)));

        // Mail PDF downloads the file and composes a mail to the client with it attached.
        handles(Intent.ACTION_SENDTO, "mailto");
        while (shadowOf(detail).getNextStartedActivity() != null) continue;
        // With the loop above having drained earlier started activities, the next one taken is the
        // chooser this item opens.
        menu(detail, s(R.string.label_mail_pdf));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download is done once its notification is posted.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification mailed = shadowOf(notifications).getAllNotifications().get(0);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(List.of("contact@sunrise-traders.example"), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // The attachment is the same URI that the download notification opens.
        assertEquals(shadowOf(mailed.contentIntent).getSavedIntent().getData(), mail.getParcelableExtra(Intent.EXTRA_STREAM));

        // Download PDF afterwards only downloads. On this API level the file goes to the app's own
        // storage: no permission is asked for.
        menu(detail, s(R.string.label_download));
        // A new notification object replaces the earlier one, while the count stays at one.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().get(0) != mailed);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        // Only a download: no chooser was started, and no storage permission was requested.
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertNull(shadowOf(detail).getLastRequestedPermission());
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        String file = shown.extras.getString(Notification.EXTRA_TITLE);
        // The file name is checked against this pattern only, since the digits vary between runs.
        assertTrue(file, file.matches("Quotation_\\d{8}_\\d{6}\\.pdf"));
        Intent view = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The file sits in a Quotation folder, and the viewer gets a read grant on the content
        // URI.
        assertTrue(view.getData().toString(), view.getData().getPath().endsWith("/Quotation/" + file));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String pdf = pdf(shown);
        // The PDF starts with its header, and the customer and item names appear as plain text in
        // it.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Sunrise Traders") && pdf.contains("Barcode Scanner"));

        // The sales admin opens a salesman's quotation from its list of all: its lines and PDF.
        signIn("107");
        // The same screen, opened by the sales admin, lists the quotations of both salesmen.
        QuotationActivity all = open(QuotationActivity.class, null);
        View allRoot = all.getWindow().getDecorView();
        idleUntil(() -> count(allRoot, R.id.rv_list) == 2);
        row(allRoot, R.id.rv_list, R.id.tv_customer_name, "Metro Pharma").performClick();
        QuotationDetailActivity admin = open(QuotationDetailActivity.class, started(all, QuotationDetailActivity.class));
        // This quotation loads with its own subtotal, which shows it is not the one opened
        // earlier.
        idleUntil(() -> text(admin, R.id.tv_subtotal).equals("17000.00"));
        menu(admin, s(R.string.label_download));
        // As before, a replaced notification marks the end of the download.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().get(0) != shown);
        assertTrue(pdf(shadowOf(notifications).getAllNotifications().get(0)).contains("Label Printer"));

        // A download that fails on the way is reported, and no notification offers the file.
        Notification last = shadowOf(notifications).getAllNotifications().get(0);
        // Download tasks are collected here instead of running, so the test decides when the
        // request runs.
        List<Runnable> downloads = new ArrayList<>();
        // Every AsyncTask started from now on is handed to this list rather than executed.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        menu(admin, s(R.string.label_download));
        idleUntil(() -> !downloads.isEmpty());
        // The portal is stopped before the queued task runs, so its request fails while under way.
        portal.stop();
        // The task runs on a thread of its own, and join waits for it, before the main looper
        // shows the result.
        Thread download = new Thread(downloads.get(0));
        download.start();
        download.join();
        idleUntil(() -> s(R.string.error_connection_request_failed).equals(snackbar(admin)));
        // The failure posts no new notification: the list still holds only the earlier one.
        assertEquals(List.of(last), shadowOf(notifications).getAllNotifications());
    }

    // ---- helpers ----

    /** The text of the PDF that a download notification opens. */
    private static String pdf(Notification shown) throws Exception {
        // Opens the notification's saved view intent URI through the FileProvider registered in
        // the quotation test.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(shadowOf(shown.contentIntent).getSavedIntent().getData())) {
            // ISO-8859-1 maps each byte to exactly one char, so binary PDF data decodes without
            // error and ASCII text in it can be found with contains.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** HR (101) opens the salesmen tile of the HR home; returns the list once today's rows show. */
    private static SalesmanListActivity salesmen() {
        // Signs in as the HR employee and opens the salesmen screen from its tile.
        HRActivity hr = hrTile(R.string.hr_salesmen);
        SalesmanListActivity list = open(SalesmanListActivity.class, started(hr, SalesmanListActivity.class));
        // Today's fixture rows number two; returning earlier would let row lookups miss a
        // salesman.
        idleUntil(() -> count(list.getWindow().getDecorView(), R.id.rv_list) == 2);
        return list;
    }

    /**
     * Opens the broadcast form from its HR tile; unlike salesmen(), it waits for no data.
     */
    private static BroadcastNewsActivity broadcast() {
        HRActivity hr = hrTile(R.string.broadcast_message);
        return open(BroadcastNewsActivity.class, started(hr, BroadcastNewsActivity.class));
    }

    /**
     * Signs in, opens the HR home and taps the tile whose label is this string resource; returns
     * the home screen so that started() can read the intent it launched.
     */
    private static HRActivity hrTile(int name) {
        signIn("101");
        HRActivity hr = open(HRActivity.class, null);
        tapTile(hr.getWindow().getDecorView(), s(name));
        return hr;
    }

    /**
     * Finds the list row whose name field shows this name.
     */
    private static View salesman(Activity list, String name) {
        return row(list.getWindow().getDecorView(), R.id.rv_list, R.id.tv_name, name);
    }

    /** Status, in time, out time and visit count shown in a salesman's row. */
    private static List<String> texts(View row) {
        return List.of(text(row, R.id.tv_status), text(row, R.id.tv_check_in_time), text(row, R.id.tv_check_out_time),
                text(row, R.id.tv_site_visits_count));
    }

    private static String title(AppCompatActivity activity) {
        // Returns null when the toolbar has no title set, instead of throwing.
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle();
        return title == null ? null : title.toString();
    }

    /** Picks the toolbar menu item with this title, as a tap on it does. */
    private static void menu(Activity activity, String title) {
        // Searches only the toolbar's own menu, by the shown title, and not by item id.
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // performIdentifierAction returns false when nothing handles the item, and the
                // assertion turns that into a failure.
                assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
                return;
            }
        }
        // Reached when no item's title matches, for example a menu the screen hid.
        throw new AssertionError("no menu item " + title);
    }

    /** The map stand-in's marker rows (title, then snippet). */
    private static List<String> markers(OnlineSalesmanActivity online) {
        // The map fragment's view holds a container as its first child, with one TextView per
        // marker.
        ViewGroup rows = (ViewGroup) ((ViewGroup) fragment(online, SupportMapFragment.class).getView()).getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) out.add(((TextView) rows.getChildAt(i)).getText().toString());
        return out;
    }

    private static Date date(LocalDate day) {
        // Midnight at the start of the day in the device's default zone, as a Date for the
        // calendar and for the title format.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Taps the day on the calendar (a Monday-first month grid under a row of day names). */
    private static void tapDay(Activity list, LocalDate day) {
        CompactCalendarView calendar = list.findViewById(R.id.attendance_calender);
        // Setting the first of the month makes the grid show that month, so the day's cell
        // position can be worked out.
        calendar.setCurrentDate(date(day.withDayOfMonth(1))); // the day's month, as swiping to it shows
        // A fixed 700 by 700 px layout makes each of the 7 columns and each row 100 px.
        calendar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        calendar.layout(0, 0, 700, 700);
        // The zero-based cell index is the day offset plus the weekday of the 1st minus 1, with
        // Monday as 1. For example, when the 1st is a Wednesday (3), day 10 gives 9 + 2 = 11.
        int cell = day.getDayOfMonth() - 1 + day.withDayOfMonth(1).getDayOfWeek().getValue() - 1;
        // Cell 11 lands at column 4 and grid row 1; the extra row skips the day-name header,
        // giving a tap at the cell centre x = 450, y = 250.
        float x = cell % 7 * 100 + 50, y = (cell / 7 + 1) * 100 + 50;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, count as a single tap on that day.
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        calendar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The maps app, so the address links have something to open. */
    private static void mapsInstalled() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Adds the activity only if it is not already known, so repeated calls in one test do not
        // fail.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(pm).addActivityIfNotPresent(maps);
        // The filter matches the VIEW intents with geo: URIs that the address links start.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        shadowOf(pm).addIntentFilterForActivity(maps, geo);
    }
}
