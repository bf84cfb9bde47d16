package com.priribex.cherla_hr.model;

/**
 * A visit made on one day. The time is "yyyy-MM-dd'T'HH:mm:ss" text and status is a 1-based
 * index into R.array.status.
 */
public class VisitedAddress {

    private int id;
    private String clientName;
    private String description;
    private String time;
    private int status;

    public VisitedAddress(int id, String clientName, String description, String time, int status) {
        this.id = id;
        this.clientName = clientName;
        this.description = description;
        this.time = time;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getClientName() {
        return clientName;
    }

    public String getDescription() {
        return description;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }
}
