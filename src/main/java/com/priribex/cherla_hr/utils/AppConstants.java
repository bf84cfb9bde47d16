/*
 * Holds shared string constants: the private preference file name, status strings, a database file
 * name, request names and the server base address.
 */
package com.priribex.cherla_hr.utils;

/**
 * Application level constants
 */
public class AppConstants {

    /**
     * Names the preference file AccountUtils reads and writes; changing it makes the app start
     * from an empty file.
     */
    public static final String PREF_FILE_NAME = "com.priribex.btempower.PREF_FILE";
    public static final String STATUS_CODE_SUCCESS = "success";
    public static final String STATUS_CODE_FAILED = "failed";

    public static final String DB_NAME = "bt_empower_mvp.db";

    public static final String REQUEST_ONLINE = "online";
    public static final String REQUEST_COORDINATES = "list_coordinates";
    public static final String REQUEST_SEND_COORDINATES = "coordinate";
    public static final String REQUEST_MEETING_COORDINATES = "meeting_coordinates";
    public static final String REQUEST_TOKEN = "update_token";
    public static final String REQUEST_BROADCAST = "broadcast";
    public static final String REQUEST_ATTENDANCE_REQUEST = "request_data";
    public static final String REQUEST_LEAVE_REQUEST = "leavelist";
    public static final String BASE_URL = " http://hr-portal.example/";

}
