/*
 * Holds one client's id and contact details, set and read one by one with no checks. Fields not
 * set stay null.
 */
package com.priribex.cherla_hr.model;

/**
 * A client of the marketing employee, as listed by the server.
 */
public class ClientItem {

    /**
     * The int id starts at 0, so an unset id reads as 0.
     */
    private int id;
    private String name;
    private String mobile;
    private String email;
    private String address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
