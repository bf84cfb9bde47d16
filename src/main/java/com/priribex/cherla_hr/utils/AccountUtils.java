/*
 * Stores the signed-in employee's profile, push token and status flags as single keys in the app's
 * private preference file named by AppConstants.PREF_FILE_NAME, and clears the user settings kept
 * in the default preference file. Each setter opens its own editor and applies one key, so getters
 * see the new value at once while the disk write finishes in the background. Getters return an
 * empty string, zero or false when a key was never written or has been cleared. The stored
 * employee id doubles as the logged-in marker read by hasActiveAccount.
 */
package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Manages account data in SharedPreferences. Can be used to get/set preference data.
 */

public class AccountUtils {
    private static final String TAG = AccountUtils.class.getSimpleName();

    /**
     * Preference keys; renaming one makes values already stored under the old key unreadable.
     */
    private static final String PREF_EMPLOYEE_ID = "employee_id";
    private static final String PREF_NAME = "name";
    private static final String PREF_PHONE = "phone";
    private static final String PREF_EMAIL = "email";
    private static final String PREF_DESIGNATION = "designation";
    private static final String PREF_DEPARTMENT = "department";
    private static final String PREF_DEPARTMENT_ID = "department_id";
    private static final String PREF_HEAD = "head";
    private static final String PREF_DOJ = "doj";
    private static final String PREF_PHOTO_URL = "photo_url";
    private static final String PREF_TOKEN = "token";
    private static final String PREF_IS_TOKEN_UPLOAD = "is_token_upload";
    private static final String PREF_IS_CHECK_IN = "is_check_in";

    //Account data kept in the app's own preference file
    private static SharedPreferences getSharedPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(AppConstants.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    //Default Shared Preference used for settings
    private static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An account counts as active only when a non-empty employee id is stored, so
     * clearActiveUserDetails, which removes that key, ends it.
     */
    public static boolean hasActiveAccount(Context context) {
        String user = getEmployeeId(context);
        return !TextUtils.isEmpty(user);
    }

    /**
     * Writes the key that hasActiveAccount checks; storing an empty string leaves the account
     * inactive.
     */
    public static void setEmployeeId(Context context, String employeeId) {
        getSharedPreferences(context).edit().putString(PREF_EMPLOYEE_ID, employeeId).apply();
    }

    public static String getEmployeeId(Context context) {
        return getSharedPreferences(context).getString(PREF_EMPLOYEE_ID, "");
    }

    public static void setName(Context context, String name) {
        getSharedPreferences(context).edit().putString(PREF_NAME, name).apply();
    }

    public static String getName(Context context) {
        return getSharedPreferences(context).getString(PREF_NAME, "");
    }

    public static void setEmail(Context context, String email) {
        getSharedPreferences(context).edit().putString(PREF_EMAIL, email).apply();
    }

    public static String getEmail(Context context) {
        return getSharedPreferences(context).getString(PREF_EMAIL, "");
    }

    public static void setPhone(Context context, String phone) {
        getSharedPreferences(context).edit().putString(PREF_PHONE, phone).apply();
    }

    public static String getPhone(Context context) {
        return getSharedPreferences(context).getString(PREF_PHONE, "");
    }

    public static void setDepartment(Context context, String department) {
        getSharedPreferences(context).edit().putString(PREF_DEPARTMENT, department).apply();
    }

    public static String getDepartment(Context context) {
        return getSharedPreferences(context).getString(PREF_DEPARTMENT, "");
    }

    public static void setDesignation(Context context, String designation) {
        getSharedPreferences(context).edit().putString(PREF_DESIGNATION, designation).apply();
    }

    public static String getDesignation(Context context) {
        return getSharedPreferences(context).getString(PREF_DESIGNATION, "");
    }

    public static void setDepartmentId(Context context, int departmentId) {
        getSharedPreferences(context).edit().putInt(PREF_DEPARTMENT_ID, departmentId).apply();
    }

    /**
     * Returns 0 when no department id was stored, so a stored 0 cannot be told apart from an unset
     * value.
     */
    public static int getDepartmentId(Context context) {
        return getSharedPreferences(context).getInt(PREF_DEPARTMENT_ID, 0);
    }

    /**
     * Stored under the head key, which clearActiveUserDetails leaves in place.
     */
    public static void setPrefHead(Context context, String head) {
        getSharedPreferences(context).edit().putString(PREF_HEAD, head).apply();
    }

    public static String getPrefHead(Context context) {
        return getSharedPreferences(context).getString(PREF_HEAD, "");
    }

    public static void setDOJ(Context context, String doj) {
        getSharedPreferences(context).edit().putString(PREF_DOJ, doj).apply();
    }

    public static String getDOJ(Context context) {
        return getSharedPreferences(context).getString(PREF_DOJ, "");
    }

    public static void setPhotoUrl(Context context, String photoUrl) {
        getSharedPreferences(context).edit().putString(PREF_PHOTO_URL, photoUrl).apply();
    }

    public static String getPhotoUrl(Context context) {
        return getSharedPreferences(context).getString(PREF_PHOTO_URL, "");
    }

    /**
     * Storing a token also marks it as not uploaded, so hasUploadToken reads false until
     * setTokenStatus(true) is called; the two writes are separate applies.
     */
    public static void setToken(Context context, String token) {
        getSharedPreferences(context).edit().putString(PREF_TOKEN, token).apply();
        setTokenStatus(context, false);
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(PREF_TOKEN, "");
    }

    public static void setTokenStatus(Context context, boolean uploadStatus) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_TOKEN_UPLOAD, uploadStatus).apply();
    }

    /**
     * True only after setTokenStatus(true); it defaults to false, and both setToken and
     * clearActiveUserDetails reset it.
     */
    public static boolean hasUploadToken(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_TOKEN_UPLOAD, false);
    }

    public static void setCheckInStatus(Context context, boolean checkInStatus) {
        getSharedPreferences(context).edit().putBoolean(PREF_IS_CHECK_IN, checkInStatus).apply();
    }

    /**
     * Defaults to false, so an unset or cleared check-in state reads as not checked in.
     */
    public static boolean isCheckIn(Context context) {
        return getSharedPreferences(context).getBoolean(PREF_IS_CHECK_IN, false);
    }

    /**
     * Removes the profile fields and both status flags in one apply. The head and token keys are
     * not in the list, so getPrefHead and getToken keep returning their values afterwards.
     */
    public static void clearActiveUserDetails(Context context) {
        Log.d(TAG, "Clearing active account");
        getSharedPreferences(context).edit()
                .remove(PREF_EMPLOYEE_ID)
                .remove(PREF_NAME)
                .remove(PREF_PHONE)
                .remove(PREF_EMAIL)
                .remove(PREF_DOJ)
                .remove(PREF_DESIGNATION)
                .remove(PREF_DEPARTMENT)
                .remove(PREF_DEPARTMENT_ID)
                .remove(PREF_PHOTO_URL)
                .remove(PREF_IS_CHECK_IN)
                .remove(PREF_IS_TOKEN_UPLOAD)
                .apply();
    }

    /**
     * Clears every key in the default preference file, not the account file, so the settings
     * SettingsUtils reads fall back to false.
     */
    public static void resetSettings(Context context) {
        Log.d(TAG, "Reset Settings");
        getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
