package com.priribex.cherla_hr.model;

import com.google.gson.annotations.SerializedName;

/**
 * A leave request waiting on a team lead's or HR's desk. Gson fills it from the leavelist reply;
 * the dates are "yyyy-MM-dd" text and status 0 means the request is still open.
 */
public class LeaveRequest {

    @SerializedName("employee_id")
    private String empID;

    @SerializedName("name")
    private String name;

    @SerializedName("leave_id")
    private String leaveId;

    @SerializedName("applied_date")
    private String applieddate;

    @SerializedName("from_date")
    private String fromdate;

    @SerializedName("to_date")
    private String todate;

    @SerializedName("duration")
    private String duration;

    @SerializedName("status")
    private int status;

    @SerializedName("reason")
    private String reason;

    /**
     * Name of the replacement employee chosen by the team lead, "" before one is chosen.
     */
    @SerializedName("replace")
    private String replace;

    public String getEmpID() {
        return empID;
    }

    public String getName() {
        return name;
    }

    public String getLeaveId() {
        return leaveId;
    }

    public String getApplieddate() {
        return applieddate;
    }

    public String getFromdate() {
        return fromdate;
    }

    public String getTodate() {
        return todate;
    }

    public String getDuration() {
        return duration;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getReplace() {
        return replace;
    }
}
