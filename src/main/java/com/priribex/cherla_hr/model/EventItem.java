package com.priribex.cherla_hr.model;

/**
 * An event, such as a holiday, with its name and its date text as received.
 */
public class EventItem {

    private String name;
    private String date;

    public EventItem(String name, String date) {
        this.name = name;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
