/*
 * Carries one report day from the code that fills it to the list that shows it, through setters
 * and getters that do no checks. Any field left unset reads null.
 */
package com.priribex.cherla_hr.model;

/**
 * One day of the attendance report. All values are kept as text, the date in the form
 * DateTimeFormat.getRequestDate produces.
 */
public class AttendanceItem {

    /**
     * In yyyy-MM-dd form, comparing the text gives the same order as the dates, for example
     * "2026-01-05" before "2026-01-12".
     */
    private String date;
    private String status;
    private String shift;
    /**
     * In, out, duration and ot pass through unparsed, so their format is whatever the caller set.
     */
    private String inTime;
    private String outTime;
    private String duration;
    private String ot;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getOt() {
        return ot;
    }

    public void setOt(String ot) {
        this.ot = ot;
    }
}
