package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.priribex.cherla_hr.R;

/**
 * Shows request errors and messages in a Snackbar anchored on a view of the current screen.
 * The view must be attached to the screen's layout.
 */
public class ErrorSnackBar {

    public static void onCustomMessage(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * The server's reply could not be read.
     */
    public static void onInvalidJson(Context context, View view) {
        onCustomMessage(view, context.getString(R.string.error_invalid_data));
    }

    /**
     * The request failed, for example on a timeout or an error status.
     */
    public static void onConnectionFailed(Context context, View view) {
        onCustomMessage(view, context.getString(R.string.error_connection_request_failed));
    }

    /**
     * The device has no network connection.
     */
    public static void onInternetConnection(Context context, View view) {
        onCustomMessage(view, context.getString(R.string.error_no_internet_connection));
    }
}
