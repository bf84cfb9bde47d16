/*
 * Hides, shows or toggles the on-screen keyboard through the InputMethodManager system service,
 * skipping the call when that service is unavailable.
 */
package com.priribex.cherla_hr.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * SoftInput KeyBoard utilities to manage visibility of keyboard.
 */
public final class KeyboardUtils {

    public static void hideSoftInput(final Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached View stands in; its window token is null, so the
        // hide request names no window.
        if (view == null) view = new View(activity);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showSoftInput(final EditText editText, Context context) {
        // The field is made focusable first because requestFocus does nothing on a view that
        // cannot take focus.
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, 0);
        }
    }

    public static void toggleSoftInput(Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED opens the keyboard when it is hidden and closes it when it is shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

}
