/*
 * Base item with an integer id and a name. getName never returns null; it gives an empty string
 * when no name was set.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class GeneralItem {

    private int Id;
    private String name;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return getNotNull(name);
    }

    public void setId(int Id) {
        this.Id = Id;
    }

    public int getId() {
        return Id;
    }

    protected String getNotNull(String n)
    {
        return n == null ? "" : n;
    }

}
