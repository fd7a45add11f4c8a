/*
 * Keeps its own integer Id, starting at 0, behind the overridden GeneralItem id accessors.
 */
package com.sytatec.android.sierrasecureenforce.types;

public class ProvinceItem extends GeneralItem {
    private int Id = 0;

    @Override
    public void setId(int nId) {
        Id = nId;
    }
    @Override
    public int getId() {
        return Id;
    }
}
