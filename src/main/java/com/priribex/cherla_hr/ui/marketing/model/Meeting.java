/*
 * Holds one client meeting as six fields, each with a getter and setter that store or return the
 * value unchecked, so null or any text is kept as given.
 */
package com.priribex.cherla_hr.ui.marketing.model;

/**
 * A meeting scheduled with a client. scheduleOn is "yyyy-MM-dd'T'HH:mm:ss" text.
 */
public class Meeting {

    /**
     * An int, so an unset id reads as 0, while the text fields read as null.
     */
    private int clientID;
    private String name;
    private String email;
    private String mobile;
    private String address;
    /**
     * Only stored here; nothing checks the pattern, so text in another form passes through
     * unchanged.
     */
    private String scheduleOn;

    public int getClientID() {
        return clientID;
    }

    public void setClientID(int clientID) {
        this.clientID = clientID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getScheduleOn() {
        return scheduleOn;
    }

    public void setScheduleOn(String scheduleOn) {
        this.scheduleOn = scheduleOn;
    }
}
