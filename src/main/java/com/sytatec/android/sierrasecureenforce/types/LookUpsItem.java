/*
 * Collects the lookup lists used for vehicle details. Colors, makes, provinces and groups are
 * filled by add calls or replaced whole by set calls. Expiry months and years are generated inside
 * their getters on the first call that finds the list empty. Each getter returns the live list, so
 * a caller that clears it causes the next call to regenerate months or years.
 */
package com.sytatec.android.sierrasecureenforce.types;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.List;

public class LookUpsItem extends GeneralItem {
    private List<ColorItem> mVehicleColors = new ArrayList<ColorItem>();
    private List<MonthItem> mVehicleExpiryMonths = new ArrayList<MonthItem>();
    private List<YearItem> mVehicleExpiryYears = new ArrayList<YearItem>();
    private List<MakeItem> mVehicleMakes = new ArrayList<MakeItem>();
    private List<ProvinceItem> mProvinces = new ArrayList<ProvinceItem>();
    private List<GroupItem> mGroups = new ArrayList<GroupItem>();

    public void addVehicleColor(ColorItem color){mVehicleColors.add(color);}
    public void setVehicleColors(List<ColorItem> colors){mVehicleColors = colors;}
    public List<ColorItem> getVehicleColors(){return mVehicleColors;}

    public List<MonthItem> getVehicleExpiryMonths()
    {
        // Filled on the first call while the list is empty. Ids are 1-based, so the first name
        // from getMonths gets id 1. Names follow the default locale. getMonths ends with a 13th,
        // empty name, which is left out.
        if(mVehicleExpiryMonths.size() == 0) {
            DateFormatSymbols dfs = new DateFormatSymbols();
            String months[] = dfs.getMonths();
            for (int idx = 0; idx < 12; idx++) {
                MonthItem month = new MonthItem();
                month.setId(idx + 1);
                month.setName(months[idx]);
                mVehicleExpiryMonths.add(month);
            }
        }

        return mVehicleExpiryMonths;
    }

    public List<YearItem> getVehicleExpiryYears()
    {
        // Builds the years 2015 through 2035: the loop runs years + 1 = 21 times, and each entry
        // uses the year itself as id and its decimal text as name. So idx 0 gives id 2015 and name
        // "2015", and idx 20 gives 2035. The range is fixed and does not follow the current date.
        if(mVehicleExpiryYears.size() == 0) {
            int baseYear = 2015;
            int years = 20; // the limit of years;
            for (int idx = 0; idx < years+1; idx++) {
                YearItem year = new YearItem();
                year.setId(baseYear + idx);
                year.setName((baseYear + idx) + "");
                mVehicleExpiryYears.add(year);
            }
        }

        return mVehicleExpiryYears;
    }

    public void addMake(MakeItem make){mVehicleMakes.add(make);}
    public void setMakes(List<MakeItem> makes){mVehicleMakes = makes;}
    public List<MakeItem> getVehicleMakes(){return mVehicleMakes;}

    public void addProvince(ProvinceItem province){mProvinces.add(province);}
    public void setProvinces(List<ProvinceItem> provinces){mProvinces = provinces;}
    public List<ProvinceItem> getProvinces(){return mProvinces;}

    /**
     * Lots go into mGroups, which is the same list getGroups returns.
     */
    public void addLot(GroupItem lot){mGroups.add(lot);}
    public void setLots(List<GroupItem> lots){mGroups = lots;}
    public List<GroupItem> getGroups(){return mGroups;}
}
