package com.priribex.cherla_hr.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * A salesman who is checked in, with the last position sent and its "yyyy-MM-dd'T'HH:mm:ss"
 * time.
 */
public class OnlinePerson {

    @SerializedName("name")
    private String name;

    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    @SerializedName("time")
    private String time;

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getTime() {
        return time;
    }
}
