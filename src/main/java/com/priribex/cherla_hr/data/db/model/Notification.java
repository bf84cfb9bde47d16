package com.priribex.cherla_hr.data.db.model;

/**
 * A notification received on the device. The code chooses the screen a tap opens (see
 * NotificationUtils.getActivityClass) and time is when it arrived, in epoch milliseconds.
 */
public class Notification {

    private String title;
    private String body;
    private int code;
    private long time;

    public Notification(String title, String body, int code, long time) {
        this.title = title;
        this.body = body;
        this.code = code;
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public long getTime() {
        return time;
    }
}
