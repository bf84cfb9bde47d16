package com.priribex.cherla_hr.model;

/**
 * A tile of the home grid. The id chooses the screen the tile opens; drawable is a drawable
 * resource id.
 */
public class TilesItem {

    private int id;
    private String name;
    private int drawable;

    public TilesItem(int id, String name, int drawable) {
        this.id = id;
        this.name = name;
        this.drawable = drawable;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getDrawable() {
        return drawable;
    }
}
