/*
 * Drives the HR and team-lead screens end to end under Robolectric against the portal that
 * PortalTest supplies: each helper signs in as an employee id, opens a screen and taps tiles,
 * rows, spinners and dialog buttons. Navigation goes through follow, which takes the next intent
 * the current activity recorded, checks its target class and opens that activity with it, so each
 * screen is reached from the one before. Waits poll what the views show through idleUntil rather
 * than sleeping. The leave tests chain roles inside one test: applyLeave as the employee,
 * leadMarks as lead 102, hrOpens as HR 101, then the employee's own leave screens are read back.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.priribex.cherla_hr.ui.common.AttendanceReportActivity;
import com.priribex.cherla_hr.ui.common.LeaveActivity;
import com.priribex.cherla_hr.ui.common.LeaveDetailsActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.hr.AttendanceRequestListActivity;
import com.priribex.cherla_hr.ui.hr.BroadcastNewsActivity;
import com.priribex.cherla_hr.ui.hr.HRActivity;
import com.priribex.cherla_hr.ui.hr.HeMarkLeaveActivity;
import com.priribex.cherla_hr.ui.hr.LeaveRequestListActivity;
import com.priribex.cherla_hr.ui.hr.MarkAttendanceActivity;
import com.priribex.cherla_hr.ui.hr.MarkLeaveActivity;
import com.priribex.cherla_hr.ui.hr.SalesmanListActivity;
import com.priribex.cherla_hr.ui.hr.TechnicianListActivity;
import com.priribex.cherla_hr.ui.hr.TmLeadReequest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** HR's jobs: HR home, attendance and leave approvals, salesman tracking, broadcast. */
public class HrTest extends PortalTest {

    // ---- helpers ----

    private static RecyclerView list(Activity a, int id) {
        // Looks up from the window's decor view, so the whole activity window is searched; count
        // and row below pass through the same way.
        return list(a.getWindow().getDecorView(), id);
    }

    private static int count(Activity a, int id) {
        return count(a.getWindow().getDecorView(), id);
    }

    private static View row(Activity a, int listId, int id, String text) {
        return row(a.getWindow().getDecorView(), listId, id, text);
    }

    /** The next activity started from {@code from}, checked to be {@code type}, opened. */
    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so following the same start a
        // second time finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // Comparing the component's class name stops a test from silently following the wrong
        // screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The recorded intent is reused, so any extras the source screen put in reach the opened
        // activity.
        return open(type, intent);
    }

    /**
     * which is a DialogInterface.BUTTON_* constant, and only the most recently shown dialog is
     * clicked, so it must already be open.
     */
    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
    }

    /** Signs in, opens the home screen and taps the tile with this name. */
    private static MainActivity home(String employeeId, String tile) {
        signIn(employeeId);
        MainActivity main = open(MainActivity.class, null);
        // A null tile only signs in and opens home, which lets a test inspect the tiles without
        // tapping any.
        if (tile != null) tapTile(homeTab(main), tile);
        return main;
    }

    /** Applies for a leave on the employee's leave screen; returns the screen once the list shows it. */
    private static LeaveActivity applyLeave(String employeeId, int type, LocalDate from, LocalDate to, String reason) {
        signIn(employeeId);
        LeaveActivity leave = open(LeaveActivity.class, null);
        // The remaining-leave count appears once the first load is done; counting rows earlier
        // could take zero as the baseline.
        idleUntil(() -> !text(leave, R.id.tv_remaining_leave).isEmpty());
        // Success is judged as the list growing by exactly one row from this baseline.
        int before = count(leave, R.id.rv_leaves);
        // The panel switch shows the apply form before its fields are filled.
        leave.findViewById(R.id.iv_panel_switch).performClick();
        ((Spinner) leave.findViewById(R.id.spr_leave_type)).setSelection(type);
        pickDate(leave, R.id.tv_from_date, from);
        pickDate(leave, R.id.tv_to_date, to);
        ((EditText) leave.findViewById(R.id.et_reason)).setText(reason);
        leave.findViewById(R.id.btn_apply).performClick();
        idleUntil(() -> count(leave, R.id.rv_leaves) == before + 1);
        return leave;
    }

    /** The HR desk's leave list, opened from HR's home as HR (101). */
    private static LeaveRequestListActivity hrDesk() {
        MainActivity main = home("101", s(R.string.hr_home));
        HRActivity hr = follow(main, HRActivity.class);
        tapTile(hr.getWindow().getDecorView(), s(R.string.hr_leave_requests));
        LeaveRequestListActivity desk = follow(hr, LeaveRequestListActivity.class);
        // Waits for at least one request row so callers can tap one.
        idleUntil(() -> count(desk, R.id.rv_list) > 0);
        return desk;
    }

    /**
     * Opens HR's leave desk and the named employee's request in HeMarkLeaveActivity.
     */
    private static HeMarkLeaveActivity hrOpens(String name) {
        LeaveRequestListActivity desk = hrDesk();
        row(desk, R.id.rv_list, R.id.tv_name, name).performClick();
        return follow(desk, HeMarkLeaveActivity.class);
    }

    // ---- 1. HR home ----

    @Test
    public void hrHomeTileOnlyForHrAndItsTilesOpenTheHrScreens() {
        // Employee 103 is signed in without tapping anything, and the HR tile must be absent from
        // that home tab.
        MainActivity member = home("103", null);
        assertFalse(tileNames(homeTab(member)).contains(s(R.string.hr_home)));

        MainActivity main = home("101", s(R.string.hr_home));
        HRActivity hr = follow(main, HRActivity.class);
        RecyclerView tiles = list(hr, R.id.rv_list);
        assertEquals(5, tiles.getAdapter().getItemCount());
        // names and screens are paired by index; each tile tap must start the screen at the same
        // position.
        String[] names = {s(R.string.hr_attendance_requests), s(R.string.hr_leave_requests), s(R.string.hr_salesmen),
                s(R.string.hr_technicians), s(R.string.broadcast_message)};
        Class<?>[] screens = {AttendanceRequestListActivity.class, LeaveRequestListActivity.class, SalesmanListActivity.class,
                TechnicianListActivity.class, BroadcastNewsActivity.class};
        for (int i = 0; i < names.length; i++) {
            tapTile(hr.getWindow().getDecorView(), names[i]);
            // Each iteration takes the intent its own tap recorded, so the check never reads an
            // earlier tile's start.
            assertEquals(screens[i].getName(), shadowOf(hr).getNextStartedActivity().getComponent().getClassName());
        }
    }

    // ---- 2. attendance requests ----

    private static MarkAttendanceActivity openAttendanceRequest(String name) {
        MainActivity main = home("101", s(R.string.hr_home));
        HRActivity hr = follow(main, HRActivity.class);
        tapTile(hr.getWindow().getDecorView(), s(R.string.hr_attendance_requests));
        AttendanceRequestListActivity requests = follow(hr, AttendanceRequestListActivity.class);
        // HR starts with exactly two open attendance requests.
        idleUntil(() -> count(requests, R.id.rv_list) == 2);
        row(requests, R.id.rv_list, R.id.tv_name, name).performClick();
        return follow(requests, MarkAttendanceActivity.class);
    }

    private static AttendanceReportActivity todaysReport(String employeeId) {
        signIn(employeeId);
        // Builds the report intent directly instead of going through ReportsActivity; param_type
        // false selects a date range, here from today to today.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AttendanceReportActivity.class);
        String today = LocalDate.now().toString();
        intent.putExtra(s(R.string.param_type), false);
        intent.putExtra(s(R.string.param_from_date), today);
        intent.putExtra(s(R.string.param_to_date), today);
        return open(AttendanceReportActivity.class, intent);
    }

    @Test
    public void hrApprovesAnOpenAttendanceRequestAndTheDayCountsAsPresent() {
        MarkAttendanceActivity mark = openAttendanceRequest("Deepa Menon");
        assertEquals("Accounts", text(mark, R.id.tv_department));
        assertEquals("Accountant", text(mark, R.id.tv_designation));
        assertEquals("Forgot ID card at home", text(mark, R.id.tv_reason));
        // tv_time carries more than the time, so only its ending is checked, and the full text is
        // the failure message.
        assertTrue(text(mark, R.id.tv_time), text(mark, R.id.tv_time).endsWith("09:25 AM"));
        // The approve and reject buttons are visible because the request is still open.
        assertEquals(View.VISIBLE, mark.findViewById(R.id.ll_button_container).getVisibility());

        mark.findViewById(R.id.btn_approve).performClick();
        // Approving finishes the screen; the toast is read only after that.
        idleUntil(mark::isFinishing);
        assertEquals("Attendance approved", toast());

        // Employee 103 is the one whose request was just approved, so today's report must show a
        // single present day.
        AttendanceReportActivity report = todaysReport("103");
        idleUntil(() -> count(report, R.id.rv_attendance) == 1);
        assertEquals("P", text(list(report, R.id.rv_attendance).getChildAt(0), R.id.tv_status));
    }

    @Test
    public void aRowTappedWhileTheListReloadsOpensNothingAndTheListComesBack() {
        MainActivity main = home("101", s(R.string.hr_home));
        HRActivity hr = follow(main, HRActivity.class);
        tapTile(hr.getWindow().getDecorView(), s(R.string.hr_attendance_requests));
        AttendanceRequestListActivity requests = follow(hr, AttendanceRequestListActivity.class);
        idleUntil(() -> count(requests, R.id.rv_list) == 2);
        // Keeps the row view as it was shown before the reload for the tap below.
        View shown = row(requests, R.id.rv_list, R.id.tv_name, "Deepa Menon");
        while (shadowOf(requests).getNextStartedActivity() != null) continue;
        // Calls the refresh handler directly, as a pull-down gesture would.
        requests.onRefresh(); // pulled down
        shown.performClick();
        assertEquals(null, shadowOf(requests).getNextStartedActivity());
        // After the reload both rows return and a fresh row opens the mark screen normally.
        idleUntil(() -> count(requests, R.id.rv_list) == 2);
        row(requests, R.id.rv_list, R.id.tv_name, "Deepa Menon").performClick();
        follow(requests, MarkAttendanceActivity.class);
    }

    // ---- 3. team lead's leave approval ----

    /** The lead's desk opened from the Approvals tile. */
    private static TmLeadReequest leadDesk(String leadId) {
        MainActivity main = home(leadId, s(R.string.approvals));
        TmLeadReequest desk = follow(main, TmLeadReequest.class);
        // Ready when the refresh layout is not activated and there are rows or the empty state is
        // visible, so an empty desk also ends the wait.
        idleUntil(() -> !desk.findViewById(R.id.swipeRefreshLayout).isActivated()
                && (count(desk, R.id.rv_list) > 0 || desk.findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE));
        return desk;
    }

    /** Marks the leave of {@code name} on the lead's desk with this replacement. */
    private static MarkLeaveActivity leadMarks(String leadId, String name, String replacement, List<String> expectedChoices) {
        TmLeadReequest desk = leadDesk(leadId);
        row(desk, R.id.rv_list, R.id.tv_name, name).performClick();
        MarkLeaveActivity mark = follow(desk, MarkLeaveActivity.class);
        assertEquals(name, text(mark, R.id.tv_name));
        Spinner spinner = mark.findViewById(R.id.eduspin);
        // The replacement choices load after the screen opens, so the spinner has no adapter until
        // then.
        idleUntil(() -> spinner.getAdapter() != null);
        List<String> choices = new ArrayList<>();
        // Reads every choice in adapter order to compare with the expected list.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) choices.add(spinner.getAdapter().getItem(i).toString());
        assertEquals(expectedChoices, choices);
        // The assert above has already shown the replacement is in the list, so indexOf cannot
        // return -1 here.
        spinner.setSelection(choices.indexOf(replacement));
        // The thumb opens a dialog whose positive button sends the mark.
        mark.findViewById(R.id.iv_thumb).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> s(R.string.leave_mark_successfully).equals(snackbar(mark)));
        // Once marked, the thumb is hidden on this screen.
        assertEquals(View.GONE, mark.findViewById(R.id.iv_thumb).getVisibility());
        return mark;
    }

    @Test
    public void teamLeadMarksALeaveWithAReplacementAndItLeavesTheLeadsDesk() {
        // Lead 102 is offered two colleagues for this employee and picks the second.
        leadMarks("102", "Arjun Das", "Deepa Menon", List.of("Ravi Kumar", "Deepa Menon"));
        TmLeadReequest desk = leadDesk("102");
        // Opening the desk again shows no rows and the not-available message.
        assertEquals(0, count(desk, R.id.rv_list));
        assertEquals(s(R.string.error_leave_request_not_available), text(desk, R.id.tv_empty_message));
    }

    @Test
    public void leadWhoseReplacementListFailedStillHasTheLeaveMarkSentToThePortal() {
        TmLeadReequest desk = leadDesk("102");
        // Stopping the portal before the mark screen opens makes its replacement-list request
        // fail.
        portal.stop();
        row(desk, R.id.rv_list, R.id.tv_name, "Arjun Das").performClick();
        MarkLeaveActivity mark = follow(desk, MarkLeaveActivity.class);
        idleUntil(() -> s(R.string.error_connection_request_failed).equals(snackbar(mark)));
        startFreshPortal();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); // that message goes
        // The thumb still works after the list failed, though the spinner holds nothing.
        mark.findViewById(R.id.iv_thumb).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // No replacement is named: the portal answers, and refuses it.
        idleUntil(() -> s(R.string.error_result_with_error).equals(snackbar(mark)));
    }

    // ---- 4. HR's leave approval ----

    @Test
    public void hrRejectsALeaveTheLeadMarkedAndTheEmployeeSeesItRejected() {
        // This request was already marked by a lead in the starting data, which is why a
        // replacement is shown.
        HeMarkLeaveActivity mark = hrOpens("Priya Nair");
        assertEquals("106", text(mark, R.id.tv_emp_id));
        assertEquals("Bank work", text(mark, R.id.tv_reason));
        assertEquals("Suresh Babu", text(mark, R.id.replace));
        assertEquals("1", text(mark, R.id.tv_duration));
        assertEquals(View.VISIBLE, mark.findViewById(R.id.iv_thumb).getVisibility());
        mark.findViewById(R.id.iv_thumb).performClick();
        // The negative button rejects the leave.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> "Leave Rejected".equals(snackbar(mark)));
        assertEquals(View.GONE, mark.findViewById(R.id.iv_thumb).getVisibility());

        // Employee 106 has a single leave, and it must now read Rejected.
        signIn("106");
        LeaveActivity leave = open(LeaveActivity.class, null);
        idleUntil(() -> count(leave, R.id.rv_leaves) == 1);
        assertEquals("Rejected", text(list(leave, R.id.rv_leaves).getChildAt(0), R.id.tv_status));
    }

    /** The employee's newest leave as the leave screen shows it, opened in the details screen. */
    private static LeaveDetailsActivity newestLeave(String employeeId, int expectedCount) {
        signIn(employeeId);
        LeaveActivity leave = open(LeaveActivity.class, null);
        idleUntil(() -> count(leave, R.id.rv_leaves) == expectedCount);
        // The first child is taken as the newest leave because the history lists newest first.
        list(leave, R.id.rv_leaves).getChildAt(0).performClick();
        return follow(leave, LeaveDetailsActivity.class);
    }

    @Test
    public void leaveChainEmployeeAppliesLeadMarksHrApprovesEmployeeSeesItApproved() {
        // From three days ahead to the next day: two days, both ends counted.
        LocalDate from = LocalDate.now().plusDays(3), to = from.plusDays(1);
        // The new leave is pending until the lead and HR act on it.
        LeaveActivity applied = applyLeave("103", 0, from, to, "Moving house");
        assertEquals("Pending", text(list(applied, R.id.rv_leaves).getChildAt(0), R.id.tv_status));

        // The lead's choices for this employee leave out the employee themself.
        leadMarks("102", "Deepa Menon", "Arjun Das", List.of("Ravi Kumar", "Arjun Das"));

        HeMarkLeaveActivity mark = hrOpens("Deepa Menon");
        assertEquals("Moving house", text(mark, R.id.tv_reason));
        assertEquals("Arjun Das", text(mark, R.id.replace));
        assertEquals("2", text(mark, R.id.tv_duration));
        mark.findViewById(R.id.iv_thumb).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> s(R.string.leave_mark_successfully).equals(snackbar(mark)));

        // Employee 103 starts with two leaves, so the new one makes three.
        LeaveDetailsActivity details = newestLeave("103", 3);
        assertEquals("Approved", text(details, R.id.tv_status));
        assertEquals("Moving house", text(details, R.id.tv_reason));
        // Both days count as casual leave and none as loss of pay.
        assertEquals("2", text(details, R.id.tv_casual_leave));
        assertEquals("0", text(details, R.id.tv_loss_of_pay));
    }

    @Test
    public void leaveOfADepartmentWithoutLeadGoesStraightToHrAndLossOfPayCountsAsLop() {
        LocalDate from = LocalDate.now().plusDays(5);
        // Spinner position 3 for three days, from five days ahead.
        applyLeave("109", 3, from, from.plusDays(2), "Personal work");

        LeaveRequestListActivity desk = hrDesk();
        // This leave sits on the desk next to the one already waiting, two in all, although no
        // lead has marked it.
        assertEquals(2, count(desk, R.id.rv_list));
        row(desk, R.id.rv_list, R.id.tv_name, "Vijay Singh").performClick();
        HeMarkLeaveActivity mark = follow(desk, HeMarkLeaveActivity.class);
        // No lead marked it, so no replacement is shown and the thumb is available to HR at once.
        assertEquals("", text(mark, R.id.replace));
        assertEquals(View.VISIBLE, mark.findViewById(R.id.iv_thumb).getVisibility());
        mark.findViewById(R.id.iv_thumb).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> s(R.string.leave_mark_successfully).equals(snackbar(mark)));

        // This is employee 109's only leave.
        LeaveDetailsActivity details = newestLeave("109", 1);
        assertEquals("Approved", text(details, R.id.tv_status));
        assertEquals("0", text(details, R.id.tv_casual_leave));
        // All three days count as loss of pay.
        assertEquals("3", text(details, R.id.tv_loss_of_pay));
    }
}
