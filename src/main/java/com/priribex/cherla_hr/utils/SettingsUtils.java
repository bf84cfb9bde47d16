/*
 * Reads two on/off user settings from the default preference file, looking up each key in string
 * resources. Both read false when unset or after AccountUtils.resetSettings clears that file.
 */
package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priribex.cherla_hr.R;

/**
 * Utils class just to access/modify settings/preferences.
 */

public class SettingsUtils {

    public static final long[] VIBRATE_PATTERN = {100, 200, 300, 400, 300, 200, 100};

    public static boolean isVibrate(Context context) {
        final String key = context.getString(R.string.pref_vibrate);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to false, so vibration stays off until the setting is stored as true.
        return pref.getBoolean(key, false);
    }

    public static boolean isNotificationTone(Context context) {
        final String key = context.getString(R.string.pref_notification_tone);
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getBoolean(key, false);
    }

}
