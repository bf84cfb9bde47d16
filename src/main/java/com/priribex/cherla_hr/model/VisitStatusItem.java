package com.priribex.cherla_hr.model;

/**
 * One scheduled visit to a client and, once met, its outcome. The dates are
 * "yyyy-MM-dd'T'HH:mm:ss" text; date, description and the coordinates are only meaningful when
 * status is not 0 (0 = scheduled, otherwise a 1-based index into R.array.status).
 */
public class VisitStatusItem {

    private int id;
    private String normalDate;
    private String meetingTime;
    private String date;
    private int status;
    private String description;
    private double latitude;
    private double longitude;

    public VisitStatusItem(int id, String normalDate, String meetingTime, String date, int status,
                           String description, double latitude, double longitude) {
        this.id = id;
        this.normalDate = normalDate;
        this.meetingTime = meetingTime;
        this.date = date;
        this.status = status;
        this.description = description;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The visit id, sent back with update_visit.
     */
    public int getId() {
        return id;
    }

    public String getNormalDate() {
        return normalDate;
    }

    public String getMeetingTime() {
        return meetingTime;
    }

    public String getDate() {
        return date;
    }

    public int getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
