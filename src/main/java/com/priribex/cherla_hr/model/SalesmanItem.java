/*
 * Holds one day of a salesman's attendance: where and when he checked in and, once he checks out,
 * where and when he left. Setters fill it and getters read it without checks, so status decides
 * which fields hold real values.
 */
package com.priribex.cherla_hr.model;

/**
 * A salesman's check-in and check-out of one day. Status 1 means checked in and not yet checked
 * out, in which case the out fields stay unset. Times are "yyyy-MM-dd'T'HH:mm:ss" text.
 */
public class SalesmanItem {

    private String employeeID;
    private String name;
    /**
     * The in pair is latitude then longitude, the order AddressBackgroundTask takes for an address
     * lookup.
     */
    private double inLatitude;
    private double inLongitude;
    /**
     * Parsed with AppDate and "yyyy-MM-dd'T'HH:mm:ss". For "2026-01-05T09:30:00", getTime gives
     * "09:30 AM" in a locale that writes AM.
     */
    private String inTime;
    /**
     * count is stored as set; this class gives it no meaning of its own.
     */
    private int count;
    /**
     * With status 1 the out fields keep their defaults, 0.0 for both coordinates and null for
     * outTime, so check status before reading them.
     */
    private int status;
    private double outLatitude;
    private double outLongitude;
    /**
     * While checked in this stays null. AppDate built from null text holds no date, so every form
     * it gives is "".
     */
    private String outTime;

    public String getEmployeeID() {
        return employeeID;
    }

    public void setEmployeeID(String employeeID) {
        this.employeeID = employeeID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getInLatitude() {
        return inLatitude;
    }

    public void setInLatitude(double inLatitude) {
        this.inLatitude = inLatitude;
    }

    public double getInLongitude() {
        return inLongitude;
    }

    public void setInLongitude(double inLongitude) {
        this.inLongitude = inLongitude;
    }

    public String getInTime() {
        return inTime;
    }

    public void setInTime(String inTime) {
        this.inTime = inTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getOutLatitude() {
        return outLatitude;
    }

    public void setOutLatitude(double outLatitude) {
        this.outLatitude = outLatitude;
    }

    public double getOutLongitude() {
        return outLongitude;
    }

    public void setOutLongitude(double outLongitude) {
        this.outLongitude = outLongitude;
    }

    public String getOutTime() {
        return outTime;
    }

    public void setOutTime(String outTime) {
        this.outTime = outTime;
    }
}
