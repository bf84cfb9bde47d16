/*
 * Maps a numeric action code to the activity class to open, and holds shared notification ids,
 * channel id strings and topic names. Codes 1 to 9 lead to employee screens under ui.common. Codes
 * 10 to 18 lead to screens under ui.hr, ui.marketing and ui.technician. Code 0 and any unknown
 * value lead to MainActivity. Several codes share one destination, so the mapping cannot be
 * reversed from class to code.
 */
package com.priribex.cherla_hr.utils;

import com.priribex.cherla_hr.ui.common.AchievementActivity;
import com.priribex.cherla_hr.ui.common.AdvanceActivity;
import com.priribex.cherla_hr.ui.common.AppraisalActivity;
import com.priribex.cherla_hr.ui.common.AttendanceRequestActivity;
import com.priribex.cherla_hr.ui.common.EarnActivity;
import com.priribex.cherla_hr.ui.common.EventsActivity;
import com.priribex.cherla_hr.ui.common.LeaveActivity;
import com.priribex.cherla_hr.ui.common.MainActivity;
import com.priribex.cherla_hr.ui.common.PayrollActivity;
import com.priribex.cherla_hr.ui.common.SuggestionActivity;
import com.priribex.cherla_hr.ui.hr.AttendanceRequestListActivity;
import com.priribex.cherla_hr.ui.hr.SalesmanListActivity;
import com.priribex.cherla_hr.ui.hr.TechnicianListActivity;
import com.priribex.cherla_hr.ui.marketing.MeetingListActivity;
import com.priribex.cherla_hr.ui.technician.TechnicianActivity;

/**
 * A helper class to manage notification that is shown to the User.
 */

public class NotificationUtils {

    /**
     * These codes are private, so outside code passes the raw numbers. Number 11 is not assigned
     * and, like any unlisted value, falls to the default branch.
     */
    private static final int CODE_ACHIEVEMENT = 1;
    private static final int CODE_ADVANCE = 2;
    private static final int CODE_APPRAISAL = 3;
    private static final int CODE_ATTENDANCE_REQUEST = 4;
    private static final int CODE_EARN = 5;
    private static final int CODE_EVENT = 6;
    private static final int CODE_LEAVE = 7;
    private static final int CODE_PAYROLL = 8;
    private static final int CODE_SUGGESTION = 9;
    //Technician
    private static final int CODE_TECHNICIAN_LIST = 10;
    private static final int CODE_CHECK_IN_STATE_LIST = 12;
    private static final int CODE_ATTENDANCE_REQUEST_LIST = 13;
    private static final int CODE_MEETING_REMINDER_LIST = 14;
    private static final int CODE_MEETING_SCHEDULE = 15;
    private static final int CODE_MEETING_COMPLETE = 16;
    private static final int CODE_TICKET_ASSIGN = 17;
    private static final int CODE_TICKET_COMPLETED = 18;
    private static final int CODE_TOPIC = 0;

    /**
     * Topic name strings; "news" matches the topic FcmUtils subscribes to.
     */
    public static final String NOTIFICATION_TOPIC_NEWS = "news";
    public static final String NOTIFICATION_TOPIC_EVENT = "event";
    public static final int ID_BIG_NOTIFICATION = 22;

    public static final String SIMPLE_CHANNEL_ID = "com.priribex.cherlahospitals.SIMPLE_CHANNEL_ID";
    public static final String CUSTOM_CHANNEL_ID = "com.priribex.cherlahospitals.CUSTOM_CHANNEL_ID";
    public static final int ID_SMALL_NOTIFICATION = 44;

    public static final int ID_ONGOING_COORDINATE_NOTIFICATION = 144;
    public static final String LOCATION_CHANNEL_ID = "com.priribex.cherlahospitals.LOCATION_CHANNEL_ID";

    /**
     * Returns the activity class to open for the supplied action code.
     *
     * @param actionCode action code.
     * @return the respective activity class.
     */
    public static Class getActivityClass(int actionCode) {
        // A plain lookup with no state: the same code always yields the same class, and negative
        // or unlisted codes never throw.
        switch (actionCode) {
            case CODE_ACHIEVEMENT:
                return AchievementActivity.class;
            case CODE_ADVANCE:
                return AdvanceActivity.class;
            case CODE_APPRAISAL:
                return AppraisalActivity.class;
            case CODE_ATTENDANCE_REQUEST:
                return AttendanceRequestActivity.class;
            case CODE_EARN:
                return EarnActivity.class;
            case CODE_EVENT:
                return EventsActivity.class;
            case CODE_LEAVE:
                return LeaveActivity.class;
            case CODE_PAYROLL:
                return PayrollActivity.class;
            case CODE_SUGGESTION:
                return SuggestionActivity.class;
            case CODE_TECHNICIAN_LIST:
                return TechnicianListActivity.class;

            // Codes 12, 15 and 16 all open SalesmanListActivity.
            case CODE_CHECK_IN_STATE_LIST:
                return SalesmanListActivity.class;

            case CODE_ATTENDANCE_REQUEST_LIST:
                return AttendanceRequestListActivity.class;

            case CODE_MEETING_REMINDER_LIST:
                return MeetingListActivity.class;

            case CODE_MEETING_SCHEDULE:
                return SalesmanListActivity.class;

            case CODE_MEETING_COMPLETE:
                return SalesmanListActivity.class;

            case CODE_TICKET_ASSIGN:
                return TechnicianActivity.class;

            // Codes 10 and 18 both open TechnicianListActivity.
            case CODE_TICKET_COMPLETED:
                return TechnicianListActivity.class;



            // CODE_TOPIC shares the default branch, so 0 and every unknown code open MainActivity.
            case CODE_TOPIC:
            default:
                return MainActivity.class;
        }
    }
}
