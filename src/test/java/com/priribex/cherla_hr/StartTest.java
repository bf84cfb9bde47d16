/*
 * Covers start-up, sign-in, password reset, home tiles, profile, settings and AccountUtils'
 * stored-account rules, driving real activities against the portal server from PortalTest. Each
 * test acts through the screens and then checks what was stored, reading it back through
 * AccountUtils and SettingsUtils on the application context. Hand-offs are followed by taking the
 * intent a screen started (via started) and opening the next screen with it. Results in the reset
 * chain are fed back by hand with receiveResult.
 */
package com.priribex.cherla_hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.priribex.cherla_hr.ui.common.AttendanceRequestActivity;
import com.priribex.cherla_hr.ui.common.CreatePasswordActivity;
import com.priribex.cherla_hr.ui.common.ForgotPasswordActivity;
import com.priribex.cherla_hr.ui.common.LoginActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.common.OTPVerifyActivity;
import com.priribex.cherla_hr.ui.common.ProfileActivity;
import com.priribex.cherla_hr.ui.common.SettingsActivity;
import com.priribex.cherla_hr.ui.common.fragment.HomeFragment;
import com.priribex.cherla_hr.ui.common.fragment.NotificationFragment;
import com.priribex.cherla_hr.ui.hr.TmLeadReequest;
import com.priribex.cherla_hr.utils.AccountUtils;
import com.priribex.cherla_hr.utils.AppConstants;
import com.priribex.cherla_hr.utils.SettingsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class StartTest extends PortalTest {

    /**
     * The application context that all account and settings reads and writes use.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    // ---- 1. Start ----

    @Test
    public void startWithoutAccountOpensSignInAndSignInStoresAccount() {
        MainActivity main = open(MainActivity.class, null);
        // Without a stored account, MainActivity hands over to LoginActivity and finishes.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The tab layout is never set up when the screen hands over at once.
        assertNull(main.findViewById(R.id.tabs_content));
        signIn("105");
        assertEquals("105", AccountUtils.getEmployeeId(app));
    }

    @Test
    public void startWithAccountShowsHomeAndNotificationTabsSubscribesAndMenuOpensSettings() throws Exception {
        signIn("103");
        MainActivity main = open(MainActivity.class, null);
        assertFalse(main.isFinishing());

        TabLayout tabs = main.findViewById(R.id.tabs_content);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Home", tabs.getTabAt(0).getText().toString());
        assertEquals("Notifications", tabs.getTabAt(1).getText().toString());
        ViewPager pager = main.findViewById(R.id.vp_content);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0) instanceof HomeFragment);
        assertTrue(((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof NotificationFragment);

        // The notifications tab shows its empty state (nothing stored on the device).
        tabs.getTabAt(1).select();
        // The notifications fragment must reach its empty state, since nothing is stored on the
        // device.
        NotificationFragment notifications = fragment(main, NotificationFragment.class);
        idleUntil(() -> notifications.getView().findViewById(R.id.ll_empty_state).getVisibility() == View.VISIBLE);

        // The subscribed topics are read from FirebaseMessaging's private field by reflection;
        // MainActivity must have subscribed to both "news" and "events".
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        assertTrue(((Collection<?>) topics.get(FirebaseMessaging.getInstance())).containsAll(Arrays.asList("news", "events")));

        shadowOf(main).clickMenuItem(R.id.action_settings);
        started(main, SettingsActivity.class);
    }

    @Test
    public void signOutFromMenuDropsAccountAndSettingsAndOpensSignIn() {
        signIn("104");
        // Switching vibrate on lets the test see that signing out also clears settings.
        open(SettingsActivity.class, null).findViewById(R.id.sw_vibrate).performClick();
        MainActivity main = open(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // The employee id key must be removed from the preferences file, not just emptied.
        assertFalse(app.getSharedPreferences(AppConstants.PREF_FILE_NAME, Context.MODE_PRIVATE).contains("employee_id"));
        assertFalse(SettingsUtils.isVibrate(app));
        // After sign-out a fresh MainActivity redirects again, so no account is left behind.
        MainActivity again = open(MainActivity.class, null);
        started(again, LoginActivity.class);
        assertTrue(again.isFinishing());

        signIn("108");
        // After signing out, another account still signs in and gets its own tile set.
        assertEquals(9, tileNames(homeTab(open(MainActivity.class, null))).size());
    }

    // ---- 2. Sign in ----

    @Test
    public void signInStoresEveryFieldAndOpensMain() {
        LoginActivity login = open(LoginActivity.class, null);
        // The spaces around the id must be trimmed before storing, as the stored "108" shows.
        type(login, R.id.et_employee_id, " 108 ");
        type(login, R.id.et_password, "pass108");
        login.findViewById(R.id.btn_login).performClick();
        // Finishing marks the end of a successful sign-in.
        idleUntil(login::isFinishing);

        started(login, MainActivity.class);
        assertEquals("108", AccountUtils.getEmployeeId(app));
        assertEquals("Meena Iyer", AccountUtils.getName(app));
        assertEquals("9876501108", AccountUtils.getPhone(app));
        assertEquals("meena.iyer@hr-portal.example", AccountUtils.getEmail(app));
        assertEquals("Marketing", AccountUtils.getDepartment(app));
        assertEquals("Marketing Lead", AccountUtils.getDesignation(app));
        // The department id is stored as a number.
        assertEquals(7, AccountUtils.getDepartmentId(app));
        assertEquals("yes", AccountUtils.getPrefHead(app));
        assertEquals("2014-04-21", AccountUtils.getDOJ(app));
        assertEquals("http://hr-portal.example/photos/profile_108.png", AccountUtils.getPhotoUrl(app));
    }

    @Test
    public void signInRefusesEmptyFieldsWrongPasswordAndOffline() {
        LoginActivity login = open(LoginActivity.class, null);
        // Empty fields set errors on both TextInputLayouts at once, and no request is sent.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_empty_employee_id), error(login, R.id.til_employee_id));
        assertEquals(app.getString(R.string.error_empty_password), error(login, R.id.til_password));

        type(login, R.id.et_employee_id, "103");
        type(login, R.id.et_password, "pass104");
        login.findViewById(R.id.btn_login).performClick();
        // Valid input clears both field errors before the request goes out.
        assertNull(error(login, R.id.til_employee_id));
        assertNull(error(login, R.id.til_password));
        idleUntil(() -> snackbar(login) != null);
        // The portal's own message is shown, and nothing is stored.
        assertEquals("Invalid employee id or password", snackbar(login));
        assertFalse(login.isFinishing());
        assertEquals("", AccountUtils.getEmployeeId(app));

        type(login, R.id.et_password, "pass103");
        offline();
        login.findViewById(R.id.btn_login).performClick();
        // Offline is checked at the press, before any request, and is reported as a toast.
        assertEquals(app.getString(R.string.error_no_internet_connection), toast());
        assertFalse(login.isFinishing());
    }

    // ---- 3. Reset the password ----

    @Test
    public void resetChainFromSignInEndsWithWorkingNewPassword() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.tv_forgot_password).performClick();
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, started(login, ForgotPasswordActivity.class));
        forgot.findViewById(R.id.btn_send_otp).performClick();
        assertEquals(app.getString(R.string.error_empty_employee_id), error(forgot, R.id.til_employee_id));
        type(forgot, R.id.et_employee_id, "104");
        forgot.findViewById(R.id.btn_send_otp).performClick();
        // The forgot screen passes on the id and the portal's mobile number for that id.
        Intent toOtp = started(forgot, OTPVerifyActivity.class);
        assertEquals("104", toOtp.getStringExtra(app.getString(R.string.param_employee_id)));
        assertEquals("9876501104", toOtp.getStringExtra(app.getString(R.string.param_mobile)));

        OTPVerifyActivity otp = open(OTPVerifyActivity.class, toOtp);
        String code = portal.lastOtp("104");
        // Picks a code that cannot equal the one the portal sent.
        type(otp, R.id.et_otp_code, code.equals("0000") ? "1111" : "0000");
        otp.findViewById(R.id.btn_verify).performClick();
        idleUntil(() -> snackbar(otp) != null);
        assertEquals(app.getString(R.string.error_invalid_otp_code), snackbar(otp));
        type(otp, R.id.et_otp_code, code);
        otp.findViewById(R.id.btn_verify).performClick();
        // Only the code the portal issued moves on to password creation.
        Intent toCreate = started(otp, CreatePasswordActivity.class);
        assertEquals("104", toCreate.getStringExtra(app.getString(R.string.param_employee_id)));

        CreatePasswordActivity create = open(CreatePasswordActivity.class, toCreate);
        create.findViewById(R.id.btn_save).performClick();
        // Both empty fields are flagged together.
        assertEquals(app.getString(R.string.error_empty_password), error(create, R.id.til_password));
        assertEquals(app.getString(R.string.error_empty_confirm_password), error(create, R.id.til_confirm_password));
        type(create, R.id.et_password, "secret7");
        type(create, R.id.et_confirm_password, "secret8");
        create.findViewById(R.id.btn_save).performClick();
        assertNull(error(create, R.id.til_password));
        // A mismatch is flagged only on the confirm field; the password field error clears.
        assertEquals(app.getString(R.string.error_password_mismatch), error(create, R.id.til_confirm_password));
        type(create, R.id.et_confirm_password, "secret7");
        create.findViewById(R.id.btn_save).performClick();
        idleUntil(create::isFinishing);
        // A saved password finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

        // Each screen's OK result makes the screen below it finish with OK too, closing the chain
        // back to sign-in.
        shadowOf(otp).receiveResult(toCreate, Activity.RESULT_OK, null);
        assertTrue(otp.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(otp).getResultCode());
        shadowOf(forgot).receiveResult(toOtp, Activity.RESULT_OK, null);
        assertTrue(forgot.isFinishing());

        // The old password no longer signs in, and the stored id stays empty.
        signIn("104", "pass104");
        assertEquals("", AccountUtils.getEmployeeId(app));
        signIn("104", "secret7");
        assertEquals("104", AccountUtils.getEmployeeId(app));
    }

    @Test
    public void resetRefusesUnknownEmployeeAndUnverifiedPassword() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, null);
        type(forgot, R.id.et_employee_id, "999");
        forgot.findViewById(R.id.btn_send_otp).performClick();
        idleUntil(() -> snackbar(forgot) != null);
        // For an unknown id, the portal's message is shown.
        assertEquals("Unknown employee 999", snackbar(forgot));

        // A password without a verified code is refused with the server's message.
        Intent intent = new Intent(app, CreatePasswordActivity.class).putExtra(app.getString(R.string.param_employee_id), "103");
        CreatePasswordActivity create = open(CreatePasswordActivity.class, intent);
        type(create, R.id.et_password, "secret7");
        type(create, R.id.et_confirm_password, "secret7");
        create.findViewById(R.id.btn_save).performClick();
        idleUntil(() -> snackbar(create) != null);
        // Creating a password with no verified code is refused with the server's message, and the
        // screen stays open.
        assertEquals("Verify the code first", snackbar(create));
        assertFalse(create.isFinishing());
    }

    @Test
    public void otpLeftWhileVerifyingCanBeSentAgainOnReturn() {
        Intent intent = new Intent(app, OTPVerifyActivity.class).putExtra(app.getString(R.string.param_employee_id), "104")
                .putExtra(app.getString(R.string.param_mobile), "9876501104");
        // A controller is kept so the lifecycle can be driven by hand.
        ActivityController<OTPVerifyActivity> controller = Robolectric.buildActivity(OTPVerifyActivity.class, intent).setup();
        OTPVerifyActivity otp = controller.get();
        type(otp, R.id.et_otp_code, "1234");
        // Holding the portal's lock keeps its answer back until the screen has stopped.
        synchronized (portal) {
            otp.findViewById(R.id.btn_verify).performClick();
            // Pause and stop run while the verify request is still waiting for an answer.
            controller.pause().stop();
        }
        controller.restart().resume();
        // After the return the spinner is hidden, so verify can be pressed again.
        assertEquals(View.GONE, otp.findViewById(R.id.pb_loading).getVisibility());
        otp.findViewById(R.id.btn_verify).performClick();
        idleUntil(() -> snackbar(otp) != null);
        // A second press gets through to the portal and shows its answer.
        assertEquals(app.getString(R.string.error_invalid_otp_code), snackbar(otp));
    }

    // ---- 4. Home tiles ----

    @Test
    public void homeTilesFollowDepartmentAndHeadAndOpenTheirScreens() {
        signIn("103");
        MainActivity main = open(MainActivity.class, null);
        // A plain account gets eight tiles, and Attendance opens the request screen.
        assertEquals(Arrays.asList("Attendance", "Leave", "Holidays", "Payroll", "Profile", "Contacts", "Reports", "Marketing"),
                tileNames(homeTab(main)));
        tapTile(homeTab(main), "Attendance");
        started(main, AttendanceRequestActivity.class);

        signIn("102");
        main = open(MainActivity.class, null);
        List<String> lead = tileNames(homeTab(main));
        // A department head gets Approvals as a ninth tile, which opens the lead request screen.
        assertEquals(9, lead.size());
        assertEquals(app.getString(R.string.approvals), lead.get(8));
        tapTile(homeTab(main), lead.get(8));
        started(main, TmLeadReequest.class);

        signIn("101");
        List<String> hr = tileNames(homeTab(open(MainActivity.class, null)));
        assertEquals(9, hr.size());
        // An HR account gets the HR home tile ninth.
        assertEquals(app.getString(R.string.hr_home), hr.get(8));

        // Only exactly "yes" counts as head; with both flags both tiles show.
        AccountUtils.setPrefHead(app, "Yes");
        // "Yes" leaves the HR list unchanged.
        assertEquals(hr, tileNames(homeTab(open(MainActivity.class, null))));
        AccountUtils.setPrefHead(app, "yes");
        List<String> both = tileNames(homeTab(open(MainActivity.class, null)));
        // With both flags, Approvals comes before HR home.
        assertEquals(Arrays.asList(app.getString(R.string.approvals), app.getString(R.string.hr_home)), both.subList(8, 10));
    }

    // ---- 5. Profile ----

    @Test
    public void profileShowsStoredAccountAndPhoto() {
        signIn("104");
        ProfileActivity profile = open(ProfileActivity.class, null);
        // The account's name is shown as the action bar title.
        assertEquals("Arjun Das", profile.getSupportActionBar().getTitle().toString());
        assertEquals("9876501104", text(profile, R.id.tv_phone));
        assertEquals("arjun.das@hr-portal.example", text(profile, R.id.tv_email));
        assertEquals("Accounts", text(profile, R.id.tv_department));
        assertEquals("Junior Accountant", text(profile, R.id.tv_designation));
        assertEquals("2021-01-04", text(profile, R.id.tv_doj));
        ImageView photo = profile.findViewById(R.id.iv_profile);
        idleUntil(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
        // The profile photo must be loaded into the view, and it is 64 pixels wide.
        assertEquals(64, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void profileShowsServerErrorAndOfflineMessages() {
        AccountUtils.setEmployeeId(app, "999");
        ProfileActivity profile = open(ProfileActivity.class, null);
        idleUntil(() -> snackbar(profile) != null);
        // An unknown id brings the portal's error flag, shown as a snackbar.
        assertEquals(app.getString(R.string.error_result_with_error), snackbar(profile));

        offline();
        open(ProfileActivity.class, null);
        // Offline is reported as a toast when the screen opens.
        assertEquals(app.getString(R.string.error_no_internet_connection), toast());
    }

    // ---- 6. Settings ----

    @Test
    public void settingSwitchedIsReadBackBySettingsUtils() {
        SettingsActivity settings = open(SettingsActivity.class, null);
        SwitchCompat vibrate = settings.findViewById(R.id.sw_vibrate);
        SwitchCompat tone = settings.findViewById(R.id.sw_notification_tone);
        // Both switches start off.
        assertFalse(vibrate.isChecked() || tone.isChecked());
        vibrate.performClick();
        assertTrue(SettingsUtils.isVibrate(app));
        assertFalse(SettingsUtils.isNotificationTone(app));
        tone.performClick();
        // Each switch is stored on its own: turning tone on does not touch vibrate.
        vibrate.performClick();
        assertFalse(SettingsUtils.isVibrate(app));
        assertTrue(SettingsUtils.isNotificationTone(app));

        // A fresh screen reads the stored values back into its switches.
        SettingsActivity again = open(SettingsActivity.class, null);
        assertFalse(((SwitchCompat) again.findViewById(R.id.sw_vibrate)).isChecked());
        assertTrue(((SwitchCompat) again.findViewById(R.id.sw_notification_tone)).isChecked());
    }

    // ---- AccountUtils' rules ----

    @Test
    public void accountRulesOnEmptyIdClearAndNewToken() {
        // An empty id counts as no account.
        AccountUtils.setEmployeeId(app, "");
        assertFalse(AccountUtils.hasActiveAccount(app));
        AccountUtils.setEmployeeId(app, "103");
        assertTrue(AccountUtils.hasActiveAccount(app));

        AccountUtils.setPrefHead(app, "yes");
        AccountUtils.setDepartmentId(app, 3);
        AccountUtils.setToken(app, "t1");
        // Setting a token alone does not mark it as uploaded.
        assertFalse(AccountUtils.hasUploadToken(app));
        AccountUtils.setTokenStatus(app, true);
        AccountUtils.setCheckInStatus(app, true);

        // Clearing drops the id, department id, check-in state and upload flag, but keeps the
        // token and the head flag.
        AccountUtils.clearActiveUserDetails(app);
        assertFalse(AccountUtils.hasActiveAccount(app));
        assertEquals(0, AccountUtils.getDepartmentId(app));
        assertFalse(AccountUtils.isCheckIn(app));
        assertFalse(AccountUtils.hasUploadToken(app));
        assertEquals("t1", AccountUtils.getToken(app));
        assertEquals("yes", AccountUtils.getPrefHead(app));

        AccountUtils.setTokenStatus(app, true);
        // Storing a new token resets the upload flag, so the new token counts as not yet uploaded.
        AccountUtils.setToken(app, "t2");
        assertFalse(AccountUtils.hasUploadToken(app));
        assertEquals("t2", AccountUtils.getToken(app));
    }

}
