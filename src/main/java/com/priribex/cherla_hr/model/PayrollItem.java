/*
 * Holds one payroll month: its year and month text, day counts, amounts and the month key. Fields
 * are filled by setters and read by getters with no checks between them.
 */
package com.priribex.cherla_hr.model;

/**
 * One month of the payroll list. mdate is the server's month key, passed on to the pay slip.
 */
public class PayrollItem {

    private String year;
    private String month;
    /**
     * days and totalDays are kept as separate counts; this class does not relate one to the other.
     */
    private int days;
    private int totalDays;
    /**
     * salary and totalSalary are stored as set, with no rounding or currency applied here.
     */
    private double salary;
    private double totalSalary;
    /**
     * An int key; a month whose key was never set reads 0.
     */
    private int mdate;

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public double getSalary() {
        return salary;
    }

    public void setSalary(double salary) {
        this.salary = salary;
    }

    public double getTotalSalary() {
        return totalSalary;
    }

    public void setTotalSalary(double totalSalary) {
        this.totalSalary = totalSalary;
    }

    public int getMdate() {
        return mdate;
    }

    public void setMdate(int mdate) {
        this.mdate = mdate;
    }
}
