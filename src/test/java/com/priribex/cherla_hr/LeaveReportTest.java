/*
 * Checks an employee's own screens against the portal from PortalTest: the report form and the
 * attendance report it opens, the leave screen with its apply form and history, and the contacts
 * tabs with their dial and mail dialog. Each test signs in, opens a screen, acts on its views and
 * waits with idleUntil for a snackbar, count or text. Dates passed between screens are compared in
 * the unpadded year-month-day form that sent builds. Two tests hold the portal's monitor while the
 * screen is stopped or destroyed, so the answer arrives only afterwards.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.priribex.cherla_hr.ui.common.AttendanceDetailsActivity;
import com.priribex.cherla_hr.ui.common.AttendanceReportActivity;
import com.priribex.cherla_hr.ui.common.ContactsActivity;
import com.priribex.cherla_hr.ui.common.LeaveActivity;
import com.priribex.cherla_hr.ui.common.LeaveDetailsActivity;
import com.priribex.cherla_hr.ui.common.ReportsActivity;
import com.priribex.cherla_hr.ui.common.fragment.ClientsContactsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** An employee's own screens: attendance report, leave and contacts. */
public class LeaveReportTest extends PortalTest {

    // ---- 1. attendance report ----

    @Test
    public void monthlyReportListsEveryDayWithTotalsAndARowOpensTheDay() {
        signIn("103");
        ReportsActivity reports = open(ReportsActivity.class, null);
        // The 15th of last month: the whole month is past, so every day has a row.
        LocalDate month = LocalDate.now().minusMonths(1).withDayOfMonth(15);
        pickDate(reports, R.id.tv_month, month);
        // The picker shows the full month name and the year, formatted with the US locale.
        assertEquals(month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)), text(reports, R.id.tv_month));
        reports.findViewById(R.id.btn_generate).performClick();
        Intent intent = started(reports, AttendanceReportActivity.class);
        // param_type true selects the monthly report, and param_monthly carries the picked date in
        // the sent form, day 15 included.
        assertTrue(intent.getBooleanExtra(s(R.string.param_type), false));
        assertEquals(sent(month), intent.getStringExtra(s(R.string.param_monthly)));

        AttendanceReportActivity report = open(AttendanceReportActivity.class, intent);
        assertEquals(text(reports, R.id.tv_month), report.getSupportActionBar().getTitle());
        int days = month.lengthOfMonth();
        // Total days must equal the month length, e.g. 30 for a 30-day month.
        idleUntil(() -> text(report, R.id.tv_total_days).equals(String.valueOf(days)));
        View root = report.getWindow().getDecorView();
        List<String> statuses = rowTexts(root, R.id.rv_attendance, R.id.tv_status);
        assertEquals(days, statuses.size());
        // A row per day in order; Sundays are off unless a holiday, and holidays count as present.
        for (int i = 0; i < days; i++)
            if (month.withDayOfMonth(i + 1).getDayOfWeek() == DayOfWeek.SUNDAY)
                assertTrue(statuses.get(i), Arrays.asList(s(R.string.week_off), s(R.string.holiday)).contains(statuses.get(i)));
        // Week-offs and absences are counted from the row statuses themselves.
        int off = (int) statuses.stream().filter(s(R.string.week_off)::equals).count();
        int absent = (int) statuses.stream().filter(s(R.string.absent)::equals).count();
        assertEquals(String.valueOf(off), text(report, R.id.tv_off_days));
        assertEquals(String.valueOf(absent), text(report, R.id.tv_absent_days));
        // Present is derived as total minus off minus absent, so holidays count as present: 30
        // days with 4 off and 2 absent give 24.
        assertEquals(String.valueOf(days - off - absent), text(report, R.id.tv_present_days));
        // Row dates are zero-padded, so the first day reads 01.
        assertEquals("01", text(rows(root, R.id.rv_attendance).get(0), R.id.tv_date));

        // Takes the first row marked P; its in-time and day number are checked again on the
        // details screen.
        View worked = row(root, R.id.rv_attendance, R.id.tv_status, "P");
        assertEquals(View.VISIBLE, worked.findViewById(R.id.ll_present).getVisibility());
        String in = text(worked, R.id.tv_in_time), day = text(worked, R.id.tv_date);
        worked.performClick();
        AttendanceDetailsActivity details = open(AttendanceDetailsActivity.class, started(report, AttendanceDetailsActivity.class));
        // The row's day number with the picked month gives the date whose weekday the details must
        // show.
        LocalDate date = month.withDayOfMonth(Integer.parseInt(day));
        assertEquals(date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.US), text(details, R.id.tv_day_of_week));
        assertEquals(day, text(details, R.id.tv_date));
        assertEquals(text(reports, R.id.tv_month), text(details, R.id.tv_month_year));
        assertEquals("General (09:00-18:00)", text(details, R.id.tv_shift));
        assertEquals("P", text(details, R.id.tv_status));
        assertEquals(in, text(details, R.id.tv_in_time));
    }

    @Test
    public void reportChecksMonthAndRangeThenOpensTheRange() {
        signIn("104");
        ReportsActivity reports = open(ReportsActivity.class, null);
        // The form starts in monthly mode, so generating with nothing picked asks for a month.
        generate(reports, s(R.string.error_month_not_select));

        ((RadioButton) reports.findViewById(R.id.rb_between)).setChecked(true);
        assertEquals(View.VISIBLE, reports.findViewById(R.id.rl_between).getVisibility());
        assertEquals(View.GONE, reports.findViewById(R.id.ll_monthly).getVisibility());
        generate(reports, s(R.string.error_from_date_not_select));
        LocalDate from = LocalDate.now().minusDays(10), to = LocalDate.now().minusDays(4);
        // The later date goes into From first so that each check can be met in turn; the earlier
        // To then trips the start-after-end check.
        pickDate(reports, R.id.tv_from_date, to);
        generate(reports, s(R.string.error_to_date_not_select));
        pickDate(reports, R.id.tv_to_date, from);
        generate(reports, s(R.string.error_start_date_is_greater_than_end_date));

        // The same day both ends only notes it and goes on (the first report opened is this one).
        pickDate(reports, R.id.tv_to_date, to);
        generate(reports, s(R.string.error_date_equal));
        Intent same = started(reports, AttendanceReportActivity.class);
        // A one-day range sends the same date as both From and To.
        assertEquals(Arrays.asList(sent(to), sent(to)), Arrays.asList(same.getStringExtra(s(R.string.param_from_date)),
                same.getStringExtra(s(R.string.param_to_date))));

        // From 10 days back to 4 days back: 7 days, both ends counted.
        pickDate(reports, R.id.tv_from_date, from);
        assertEquals(from.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)), text(reports, R.id.tv_from_date));
        reports.findViewById(R.id.btn_generate).performClick();
        Intent intent = started(reports, AttendanceReportActivity.class);
        // The default is true, so reading false shows the extra was set.
        assertFalse(intent.getBooleanExtra(s(R.string.param_type), true));
        assertEquals(sent(from), intent.getStringExtra(s(R.string.param_from_date)));
        AttendanceReportActivity report = open(AttendanceReportActivity.class, intent);
        // The title joins the two shown dates with " to ".
        assertEquals(text(reports, R.id.tv_from_date) + " to " + text(reports, R.id.tv_to_date), report.getSupportActionBar().getTitle());
        idleUntil(() -> text(report, R.id.tv_total_days).equals("7"));
        assertEquals(7, count(report.getWindow().getDecorView(), R.id.rv_attendance));
    }

    @Test
    public void reportLeftWhileLoadingLoadsOnReturn() {
        signIn("103");
        LocalDate month = LocalDate.now().minusMonths(1);
        // The same intent the monthly form would send for last month.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttendanceReportActivity.class)
                .putExtra(s(R.string.param_type), true).putExtra(s(R.string.param_monthly), sent(month));
        ActivityController<AttendanceReportActivity> controller;
        // Holding the portal's lock keeps its answer back until the screen has stopped.
        synchronized (portal) {
            // setup runs create, start and resume; the pause and stop happen while the portal is
            // held.
            controller = Robolectric.buildActivity(AttendanceReportActivity.class, intent).setup().pause().stop();
        }
        // After coming back, the month's totals must appear.
        controller.restart().resume();
        idleUntil(() -> text(controller.get(), R.id.tv_total_days).equals(String.valueOf(month.lengthOfMonth())));
        // The last dialog shown is no longer showing once the data is in.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- 2. leave ----

    @Test
    public void leaveScreenShowsCountsAndHistoryAndARowOpensItsDetails() {
        signIn("103");
        LeaveActivity leave = open(LeaveActivity.class, null);
        // Employee 103 starts with two leaves.
        idleUntil(() -> count(leave.getWindow().getDecorView(), R.id.rv_leaves) == 2);
        // The approved two days count when they fall in this year.
        boolean thisYear = LocalDate.now().minusDays(40).getYear() == LocalDate.now().getYear();
        assertEquals(thisYear ? "10" : "12", text(leave, R.id.tv_remaining_leave));
        assertEquals(thisYear ? "2" : "0", text(leave, R.id.tv_used_leave));
        View root = leave.getWindow().getDecorView();
        // The rejected leave from 20 days back is listed above the older approved one, newest
        // first.
        assertEquals(Arrays.asList("Fever", "Family function"), rowTexts(root, R.id.rv_leaves, R.id.tv_leave_reason));
        assertEquals(Arrays.asList("Rejected", "Approved"), rowTexts(root, R.id.rv_leaves, R.id.tv_status));

        row(root, R.id.rv_leaves, R.id.tv_status, "Rejected").performClick();
        LeaveDetailsActivity rejected = open(LeaveDetailsActivity.class, started(leave, LeaveDetailsActivity.class));
        assertEquals("Fever", text(rejected, R.id.tv_reason));
        assertEquals("1", text(rejected, R.id.tv_days));
        assertEquals(LocalDate.now().minusDays(20).format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US)),
                text(rejected, R.id.tv_from_date));
        // The rejected leave hides the breakdown by leave type; the approved one shows it.
        assertEquals(View.GONE, rejected.findViewById(R.id.ll_leave_types).getVisibility());

        row(root, R.id.rv_leaves, R.id.tv_status, "Approved").performClick();
        LeaveDetailsActivity approved = open(LeaveDetailsActivity.class, started(leave, LeaveDetailsActivity.class));
        assertEquals(View.VISIBLE, approved.findViewById(R.id.ll_leave_types).getVisibility());
        assertEquals("2", text(approved, R.id.tv_casual_leave));
        assertEquals("0", text(approved, R.id.tv_loss_of_pay));
    }

    @Test
    public void applyChecksReasonDatesAndNetworkThenAppliesOnceAndRefusesASecondWhilePending() {
        signIn("103");
        // offline cuts the connection, and the Runnable it returns brings it back.
        Runnable online = offline();
        LeaveActivity leave = open(LeaveActivity.class, null);
        View root = leave.getWindow().getDecorView();
        leave.findViewById(R.id.iv_panel_switch).performClick();
        assertEquals(View.VISIBLE, leave.findViewById(R.id.cv_panel).getVisibility());
        // Each tap reports only the first missing field, in order: reason, From date, To date.
        apply(leave, s(R.string.error_empty_reason));
        type(leave, R.id.et_reason, "Moving house");
        apply(leave, s(R.string.error_from_date_not_select));
        LocalDate from = LocalDate.now().plusDays(3);
        pickDate(leave, R.id.tv_from_date, from);
        apply(leave, s(R.string.error_to_date_not_select));
        pickDate(leave, R.id.tv_to_date, from.plusDays(1));
        // Offline the screen neither loads the history nor sends the leave.
        apply(leave, s(R.string.error_no_internet_connection));
        // Waits 1.5 s of wall time so a late answer would have shown; the snackbar still reads no
        // connection and the history is still empty.
        long settle = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(s(R.string.error_no_internet_connection), snackbar(leave));
        assertEquals(0, count(root, R.id.rv_leaves));

        online.run();
        // Once online, the apply succeeds and the history reloads with the two old leaves plus the
        // new one.
        apply(leave, s(R.string.apply_successfully));
        idleUntil(() -> count(root, R.id.rv_leaves) == 3);
        View first = rows(root, R.id.rv_leaves).get(0);
        assertEquals("Moving house", text(first, R.id.tv_leave_reason));
        // Both ends count, so the two dates make 2 days.
        assertEquals("2", text(first, R.id.tv_days));
        assertEquals("Pending", text(first, R.id.tv_status));

        type(leave, R.id.et_reason, "Again");
        // A second apply is refused while a leave is still pending.
        apply(leave, s(R.string.already_pending));
        // The history still stands and its rows still open.
        assertEquals(3, count(root, R.id.rv_leaves));
        rows(root, R.id.rv_leaves).get(0).performClick();
        LeaveDetailsActivity details = open(LeaveDetailsActivity.class, started(leave, LeaveDetailsActivity.class));
        assertEquals("Moving house", text(details, R.id.tv_reason));
        // A pending leave's details hide the breakdown, as a rejected one does.
        assertEquals(View.GONE, details.findViewById(R.id.ll_leave_types).getVisibility());
    }

    // ---- 3. contacts ----

    @Test
    public void contactTabsListEveryoneAndATapOffersDialAndMail() {
        signIn("106");
        ContactsActivity contacts = open(ContactsActivity.class, null);
        TabLayout tabs = contacts.findViewById(R.id.tabs_content);
        assertEquals(Arrays.asList(s(R.string.organization), s(R.string.client)),
                Arrays.asList(tabs.getTabAt(0).getText().toString(), tabs.getTabAt(1).getText().toString()));
        List<Fragment> pages = contacts.getSupportFragmentManager().getFragments();
        // One ClientsContactsFragment per tab, each listing ten contacts.
        assertEquals(2, pages.size());
        for (Fragment page : pages) {
            assertTrue(page instanceof ClientsContactsFragment);
            // requireView throws if the fragment's view has not been created.
            idleUntil(() -> count(page.requireView(), R.id.rv_list) == 10);
        }
        View root = pages.get(0).requireView();
        // A row's details line shows the contact's email address.
        assertEquals("priya.nair@hr-portal.example", text(row(root, R.id.rv_list, R.id.tv_name, "Priya Nair"), R.id.tv_details));

        // With no dialer or mail app a tap only closes the dialog.
        while (shadowOf(contacts).getNextStartedActivity() != null) continue;
        // contact taps the row and checks that a dialog is open.
        AlertDialog dialog = contact(root, "Ravi Kumar");
        dialog.findViewById(R.id.tv_phone).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(contacts).getNextStartedActivity());

        // From here dial and mail intents are expected to start an activity.
        handles(Intent.ACTION_DIAL, "tel");
        handles(Intent.ACTION_SENDTO, "mailto");
        dialog = contact(root, "Ravi Kumar");
        assertEquals("Ravi Kumar", text(dialog.getWindow().getDecorView(), R.id.tv_name));
        assertEquals("ravi.kumar@hr-portal.example", text(dialog.getWindow().getDecorView(), R.id.tv_email));
        dialog.findViewById(R.id.tv_phone).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The phone number goes in a tel URI.
        assertEquals("tel:9876501102", dial.getDataString());
        assertFalse(dialog.isShowing());

        dialog = contact(root, "Ravi Kumar");
        dialog.findViewById(R.id.tv_email).performClick();
        Intent mail = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Mail uses a bare mailto URI with the address in EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertEquals(Arrays.asList("ravi.kumar@hr-portal.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    @Test
    public void contactsLeftBeforeTheyArriveDoNotCrash() {
        signIn("106");
        synchronized (portal) {
            // The whole lifecycle runs to destroy while the portal is held, so the contacts answer
            // arrives after the screen and its fragments are gone.
            Robolectric.buildActivity(ContactsActivity.class).setup().pause().stop().destroy();
        }
        // Waits 1.5 s of wall time for that late answer; the test passes as long as nothing
        // throws.
        long settle = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > settle);
    }

    // ---- helpers ----

    /** A date as the pickers send it: year-month-day without zero padding. */
    private static String sent(LocalDate day) {
        // No zero padding: the 5th of March gives year-3-5, not year-03-05.
        return day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth();
    }

    private static void generate(ReportsActivity reports, String expected) {
        // Taps generate and waits until the snackbar shows the expected message.
        reports.findViewById(R.id.btn_generate).performClick();
        idleUntil(() -> expected.equals(snackbar(reports)));
    }

    private static void apply(LeaveActivity leave, String expected) {
        // Taps apply and waits until the snackbar shows the expected message.
        leave.findViewById(R.id.btn_apply).performClick();
        idleUntil(() -> expected.equals(snackbar(leave)));
    }

    private static AlertDialog contact(View list, String name) {
        row(list, R.id.rv_list, R.id.tv_name, name).performClick();
        // The row tap must have opened the dialog, which is returned so the caller can tap its
        // phone or email.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
