package com.priribex.cherla_hr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priribex.cherla_hr.ui.common.MainActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test (surefire's default includes do not match the name): the start command, build/start.sh,
 * runs it with -Dtest=StartApp against the stand-in portal it started, reached through the JVM
 * proxy setting. It opens MainActivity as the launcher does, follows the screen it hands over to
 * and prints that screen's visible texts. With -DstartApp.id and -DstartApp.password it then signs
 * in on the sign-in screen and prints the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.priribex.cherla_hr.com.squareup.picasso");
        Activity screen = follow(Robolectric.buildActivity(MainActivity.class).setup().get());
        print(screen);

        String id = System.getProperty("startApp.id", "");
        if (id.isEmpty()) return;
        ((EditText) screen.findViewById(R.id.et_employee_id)).setText(id);
        ((EditText) screen.findViewById(R.id.et_password)).setText(System.getProperty("startApp.password", ""));
        screen.findViewById(R.id.btn_login).performClick();
        Activity login = screen;
        long end = System.currentTimeMillis() + 30_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!login.isFinishing() && login.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text) == null
                && System.currentTimeMillis() < end);
        print(login.isFinishing() ? follow(login) : login);
    }

    /** The activity this one started when it finished at once, else this one. */
    private static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (!activity.isFinishing() || next == null) return activity;
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return opened;
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder("\n== " + activity.getClass().getSimpleName() + " ==\n");
        texts(root, out);
        System.out.println(out);
    }

    private static void texts(View view, StringBuilder out) {
        // Hidden views and the pager's other tabs are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) {
            // A field shows as [hint: text], a password field's text as dots.
            EditText field = (EditText) view;
            CharSequence text = field.getText();
            if (field.getTransformationMethod() instanceof PasswordTransformationMethod)
                text = "\u2022".repeat(text.length());
            out.append("[").append(field.getHint()).append(": ").append(text).append("]\n");
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                if (!(view instanceof ViewPager) || child.getLeft() == view.getScrollX()) texts(child, out);
            }
    }
}
