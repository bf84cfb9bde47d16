/*
 * Holds a contact's name, details, phone and email, set and read with no checks. Unset fields stay
 * null.
 */
package com.priribex.cherla_hr.model;

/**
 * A contact shown in the contacts list and its details dialog.
 */
public class ContactItem {

    private String name;
    private String details;
    /**
     * Phone and email are plain text; no format is imposed here.
     */
    private String phone;
    private String email;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
