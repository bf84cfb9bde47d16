/*
 * Holds one ticket's number, time, problem and address as text, set and read field by field. Unset
 * fields stay null.
 */
package com.priribex.cherla_hr.model;

/**
 * A technician's ticket. The time is "yyyy-MM-dd'T'HH:mm:ss" text.
 */
public class TicketItem {

    /**
     * The number is kept as text, so it is shown exactly as set.
     */
    private String ticketNo;
    /**
     * Parse with AppDate and "yyyy-MM-dd'T'HH:mm:ss". Text that does not match gives "" in every
     * form instead of throwing.
     */
    private String time;
    private String problem;
    private String address;

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getProblem() {
        return problem;
    }

    public void setProblem(String problem) {
        this.problem = problem;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
