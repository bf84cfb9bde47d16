/*
 * Holds one quotation's customer details, time, value and client id, set and read field by field
 * with no checks. Unset text fields stay null and cid stays 0.
 */
package com.priribex.cherla_hr.model;

/**
 * A quotation sent to a customer. The time is the server's date-time text.
 */
public class QuotationItem {

    /**
     * Name and address are what the list shows. Email, mobile and cid travel with them so the
     * detail screen gets the whole client.
     */
    private String customerName;
    private String customerAddress;
    /**
     * Kept as the server's text, unparsed, so any date handling is left to the reader.
     */
    private String time;
    private String value;
    // The client of the quotation, handed on to QuotationDetailActivity.
    private String customerEmail;
    private String customerMobile;
    /**
     * cid stays 0 until set.
     */
    private int cid;

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerAddress() {
        return customerAddress;
    }

    public void setCustomerAddress(String customerAddress) {
        this.customerAddress = customerAddress;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public String getCustomerMobile() {
        return customerMobile;
    }

    public void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }
}
