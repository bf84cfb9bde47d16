package com.priribex.cherla_hr.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * The server's reply to an action: whether it failed, and a message to show either way.
 */
public class Response {

    @SerializedName("error")
    private boolean error;

    @SerializedName("message")
    private String message;

    public boolean isError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
