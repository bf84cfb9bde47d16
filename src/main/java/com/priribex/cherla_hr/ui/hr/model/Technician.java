package com.priribex.cherla_hr.ui.hr.model;

/**
 * A technician listed for HR, by employee id and name.
 */
public class Technician {

    private int id;
    private String name;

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
}
