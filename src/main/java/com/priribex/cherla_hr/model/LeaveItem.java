/*
 * Holds one leave's dates, length, reason, status and day split, filled through setters and read
 * through getters. Nothing here checks one field against another.
 */
package com.priribex.cherla_hr.model;

/**
 * One leave applied by the employee. The dates are text in a form DateTimeFormat.getDateType
 * reads; cl and lop are the casual-leave and loss-of-pay days of an approved leave.
 */
public class LeaveItem {

    private String appliedDate;
    private String fromDate;
    /**
     * toDate and duration are set apart. A leave from "2026-01-05" to "2026-01-07" keeps whatever
     * duration was set; it is not worked out from the dates.
     */
    private String toDate;
    private int duration;
    private String reasonToApply;
    /**
     * Unlike the int status codes of the network models, this status is text and is shown as
     * given.
     */
    private String status;
    private String statusDate;
    /**
     * cl and lop stay 0 until set, which is also how a leave that took no casual or loss-of-pay
     * days reads.
     */
    private int cl;
    private int lop;

    public String getAppliedDate() {
        return appliedDate;
    }

    public void setAppliedDate(String appliedDate) {
        this.appliedDate = appliedDate;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getReasonToApply() {
        return reasonToApply;
    }

    public void setReasonToApply(String reasonToApply) {
        this.reasonToApply = reasonToApply;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusDate() {
        return statusDate;
    }

    public void setStatusDate(String statusDate) {
        this.statusDate = statusDate;
    }

    public int getCl() {
        return cl;
    }

    public void setCl(int cl) {
        this.cl = cl;
    }

    public int getLop() {
        return lop;
    }

    public void setLop(int lop) {
        this.lop = lop;
    }
}
