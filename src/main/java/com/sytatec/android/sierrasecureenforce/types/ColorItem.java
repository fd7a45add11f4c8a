/*
 * Named item that keeps its id in its own field, shadowing the id held by GeneralItem.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class ColorItem extends GeneralItem {

    private int Id;

    @Override
    public void setId(int Id) {
        this.Id = Id;
    }

    @Override
    public int getId() {
        return Id;
    }

}
