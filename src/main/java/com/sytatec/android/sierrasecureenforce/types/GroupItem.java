/*
 * Group of lots with an optional center location. Lots are added one at a time or replaced as a
 * whole list. getLots hands out the live list, so changes made by callers show up here.
 */
package com.sytatec.android.sierrasecureenforce.types;

import android.location.Location;

import java.util.ArrayList;

public class GroupItem extends GeneralItem {

    private ArrayList<LotItem> mLots = new ArrayList<LotItem>();
    private Location mLoc;

    public void setGroupCenterLocation(Location l)
    {
        mLoc = l;
    }

    public Location getGroupCenterLocation()
    {
        return mLoc;
    }

    public void addLot(LotItem lot)
    {
        mLots.add(lot);
    }

    public ArrayList<LotItem> getLots()
    {
        return mLots;
    }

    public void setLots(ArrayList<LotItem> lots)
    {
        mLots = lots;
    }

    /**
     * Scans the list in order and returns the first lot whose id matches. Returns null when no lot
     * matches or when the list was set to null.
     */
    public LotItem getLot(int id) {
        if (mLots != null) {
            for (LotItem lot : mLots) {
                if (lot.getId() == id)
                    return lot;
            }
        }
        return null;
    }
}
