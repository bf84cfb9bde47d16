/*
 * Carries one row of the attendance request reply. Gson fills the private fields by the keys in
 * @SerializedName, and the getters only read them, so an object does not change after parsing.
 */
package com.priribex.cherla_hr.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * An employee's attendance request, as listed for HR. Status 0 is open, 1 approved and 2
 * rejected; time is the server's "yyyy-MM-dd'T'HH:mm:ss" text and image the photo's URL.
 */
public class AttendanceRequest {

    @SerializedName("employee_id")
    private String empID;

    @SerializedName("name")
    private String name;

    @SerializedName("department")
    private String department;

    @SerializedName("designation")
    private String designation;

    @SerializedName("reason")
    private String reason;

    @SerializedName("image")
    private String image;

    /**
     * Kept as the server's text; AppDate built with "yyyy-MM-dd'T'HH:mm:ss" turns it into the
     * shown forms.
     */
    @SerializedName("time")
    private String time;

    /**
     * A reply without a status key leaves the int at 0, which reads as open.
     */
    @SerializedName("status")
    private int status;

    /**
     * A missing latitude or longitude stays 0.0. AddressBackgroundTask takes the pair in this
     * order, latitude first.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public String getEmpID() {
        return empID;
    }

    public String getName() {
        return name;
    }

    public String getDepartment() {
        return department;
    }

    public String getDesignation() {
        return designation;
    }

    public String getReason() {
        return reason;
    }

    public String getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public int getStatus() {
        return status;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
