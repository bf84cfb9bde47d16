package com.priribex.cherla_hr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.priribex.cherla_hr.ui.common.LoginActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import hrportal.HrPortalServer;

/**
 * Base of the job tests: a fresh stand-in portal for each test, reached through the JVM proxy
 * setting as a run of the app reaches it, and helpers to act as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    protected HrPortalServer portal;

    @Before
    public void startPortal() {
        portal = HrPortalServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        // Robolectric does not create the providers the manifest declares.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.priribex.cherla_hr.com.squareup.picasso");
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    protected static void idleUntil(BooleanSupplier condition) {
        long end = SystemClock.uptimeMillis() + 10_000;
        long wallEnd = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("condition not met in time", System.currentTimeMillis() < wallEnd || SystemClock.uptimeMillis() < end);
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

    /** Signs in on the sign-in screen with the seeded password ("pass" + id) and waits for the account. */
    protected static void signIn(String employeeId) {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.et_employee_id)).setText(employeeId);
        ((EditText) login.findViewById(R.id.et_password)).setText("pass" + employeeId);
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(login::isFinishing);
    }

    protected static String text(AppCompatActivity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }
}
