/*
 * Turns JSON replies from the search endpoints into app objects. parse creates a new
 * SearchResultItem in the field mSearchResult. The three private loaders then add violations,
 * manual payments and monthly parkers to it, so they depend on parse having set that field first.
 * parsePatroller instead maps each entry of a Violations array to an IssuedViolationItem, saves
 * the list through SQLDataManager and returns it. Unix-second timestamps become milliseconds by
 * multiplying by 1000.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.SearchManualPaymentItem;
import com.sytatec.android.sierrasecureenforce.types.SearchMonthlyParkerItem;
import com.sytatec.android.sierrasecureenforce.types.SearchResultItem;
import com.sytatec.android.sierrasecureenforce.types.SearchVehicleItem;
import com.sytatec.android.sierrasecureenforce.types.SearchViolationItem;

import java.util.ArrayList;

public class SearchRESTHandler extends BaseRESTHandler {

    /**
     * Shared with the loaders, which add to it, and replaced on every parse call.
     */
    private SearchResultItem mSearchResult;

    /**
     * Each section loads only when its key is present, so a reply without MonthlyParkers, for
     * example, leaves that part of the result untouched. Returns the same object held in
     * mSearchResult.
     */
    public Object parse(JsonObject result) {

        // A new result on each call, so nothing carries over from an earlier parse.
        mSearchResult = new SearchResultItem();

        if (jsonElementExists(result, "Violations")) {
            loadViolations(result.getAsJsonArray("Violations"));
        }
        if (jsonElementExists(result, "ManualPayments")) {
            loadManualPayments(result.getAsJsonArray("ManualPayments"));
        }
        if (jsonElementExists(result, "MonthlyParkers")) {
            loadMonthlyParkers(result.getAsJsonArray("MonthlyParkers"));
        }

        // is towed
        String towedText = getJsonElementString(result, "IsTowed");
        // A missing IsTowed gives false. Text other than "true" in any letter case also gives
        // false, so "yes" gives false while "TRUE" gives true.
        Boolean isTowed = towedText == null ? false : towedText.equalsIgnoreCase("true");
        mSearchResult.setTow(isTowed);

        String restrictedText = getJsonElementString(result, "IsRestricted");
        // Same rule as IsTowed, with the null test written the other way round.
        Boolean isRestricted = restrictedText != null ? restrictedText.equalsIgnoreCase("true") : false;
        mSearchResult.setRestricted(isRestricted);

        return mSearchResult;
    }

    /**
     * Expects a Violations array in the reply. Each entry is parsed inside its own try, so an
     * entry whose fields fail to parse is left out and the rest still load.
     */
    public Object parsePatroller(JsonObject result) {

        ArrayList<IssuedViolationItem> violations = new ArrayList<>();

        JsonArray violationArray = result.getAsJsonArray("Violations");

        for (JsonElement vE : violationArray) {

            try {

                JsonObject v = vE.getAsJsonObject();

                IssuedViolationItem violation = new IssuedViolationItem();

                violation.setIssued(getJsonElementString(v, "Issued"));
                // IssuedLong, LotID, LotGroupID and both Unix timestamps are required numbers
                // here. If any is missing or not numeric, it throws and the outer catch skips the
                // whole entry.
                violation.setIssuedLong(Long.parseLong(getJsonElementString(v, "IssuedLong")));

                String completedIssuingString = getJsonElementString(v, "CompletedIssuing");
                // CompletedIssuing is optional: empty text or the literal anyType{} leaves it
                // unset. An unparseable number is swallowed by the inner catch without dropping
                // the entry.
                if (completedIssuingString != null && !completedIssuingString.equals("") && !completedIssuingString.equals("anyType{}")) {
                    try {
                        violation.setCompletedIssuing(Long.parseLong(completedIssuingString));
                    } catch (Exception ex) {

                    }
                }
                // Boolean.parseBoolean gives true only for "true" in any case, and false for null.
                violation.setPaid(Boolean.parseBoolean(getJsonElementString(v, "IsPaid")));

                violation.setType(getJsonElementString(v, "ViolationType"));
                violation.setInvoice(getJsonElementString(v, "Invoice"));
                violation.setPlate(getJsonElementString(v, "Plate"));
                violation.setCreated(getJsonElementString(v, "Created"));

                violation.setMake(getJsonElementString(v, "VehicleMake"));
                violation.setColor(getJsonElementString(v, "VehicleColor"));

                violation.setPlateProvince(getJsonElementString(v, "PlateProvinceState"));
                violation.setLot(getJsonElementString(v, "Lot"));
                violation.setLotId(Integer.parseInt(getJsonElementString(v, "LotID")));
                violation.setGroup(getJsonElementString(v, "LotGroupName"));
                violation.setGroupId(Integer.parseInt(getJsonElementString(v, "LotGroupID")));
                violation.setGuid(getJsonElementString(v, "ClientGuid"));
                violation.setComment(getJsonElementString(v, "PatrollerComment"));
                violation.setNote(getJsonElementString(v, "PatrollerNote"));
                violation.setLocationDetails(getJsonElementString(v, "LocationDetails"));
                violation.setLocationNumber(getJsonElementString(v, "LocationNumber"));
                violation.setDeviceID(getJsonElementString(v, "DeviceID"));
                violation.setZPL(getJsonElementString(v, "OriginalTicketImage"));
                violation.setNear(getJsonElementString(v, "Near"));
                violation.setByLaw(getJsonElementString(v, "ViolationTypeCode"));

                String ie = getJsonElementString(v, "IssuedUnixTimestamp");
                // Seconds to milliseconds: 1600000000 becomes 1600000000000.
                long issueEpoch = Long.parseLong(ie) * 1000;
                String cie = getJsonElementString(v, "CompletedIssuingUnixTimestamp");
                long completedIssueEpoch = Long.parseLong(cie) * 1000;

                violation.setIssuedEpoch(issueEpoch);
                violation.setCompletedIssuingEpoch(completedIssueEpoch);

                // Every entry loaded here gets submitted value 1, since it was read from the
                // server reply.
                violation.setSubmitted(1);

                violations.add(violation);
            } catch (Exception ex) {

            }

        }

        // save the parsed violations to the local database
        try {
            // Writes only when at least one entry parsed. A storage failure is printed, and the
            // list is still returned.
            if (violations.size() > 0)
                SQLDataManager.getInstance().saveIssuedViolations(violations);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Returned even when empty, for example when every entry failed to parse.
        return violations;
    }

    /**
     * Unlike the patroller path, the timestamp and LotID are optional here and default to 0. Any
     * other failure drops just that entry through the catch.
     */
    private void loadViolations(JsonArray violationArray) {

        for (JsonElement vE : violationArray) {
            try {
                JsonObject v = vE.getAsJsonObject();

                SearchViolationItem item = new SearchViolationItem();

                long epoch = 0;
                if (jsonElementExists(v, "IssuedUnixTimestamp")) {
                    // Seconds to milliseconds: 1700000000 gives 1700000000000.
                    epoch = Long.parseLong(getJsonElementString(v, "IssuedUnixTimestamp")) * 1000L;
                }
                item.setIssuedEpoch(epoch);
                item.setDescription(getJsonElementString(v, "ViolationType"));
                item.setIssued(getJsonElementString(v, "Issued"));
                item.setPaid(Boolean.parseBoolean(getJsonElementString(v, "IsPaid")));
                item.setLocation(getJsonElementString(v, "Lot"));
                int lotId = 0;
                if (jsonElementExists(v, "LotID")) {
                    lotId = Integer.parseInt(getJsonElementString(v, "LotID"));
                }
                item.setLotID(lotId);
                // Appends to the list held by mSearchResult, so parse must have created the result
                // first.
                mSearchResult.getViolations().add(item);

            } catch (Exception ex) {

            }
        }
    }

    /**
     * There is no try here. A non-numeric Lot, ExpiryDateUnixTimestamp or SourceID throws out of
     * this method and out of parse, so no result is returned.
     */
    private void loadManualPayments (JsonArray manualPaymentArray){

        for (JsonElement mpE : manualPaymentArray) {
            JsonObject mp = mpE.getAsJsonObject();

            SearchManualPaymentItem item = new SearchManualPaymentItem();

            item.setColor(getJsonElementString(mp, "VehicleColor"));
            item.setExpires(getJsonElementString(mp, "ExpiryDate"));
            item.setLot(getJsonElementString(mp, "Lot"));
            item.setLotInfo(getJsonElementString(mp, "LotInfo"));
            item.setMake(getJsonElementString(mp, "VehicleMake"));
            item.setSource(getJsonElementString(mp, "Source"));
            int lotID = 0;
            if (jsonElementExists(mp, "Lot")) {
                lotID = Integer.parseInt(getJsonElementString(mp, "Lot"));
            }
            item.setLotId(lotID);
            long epoch = 0;
            // Optional expiry timestamp: a missing key gives 0, otherwise seconds times 1000.
            if (jsonElementExists(mp, "ExpiryDateUnixTimestamp")) {
                epoch = Long.parseLong(getJsonElementString(mp, "ExpiryDateUnixTimestamp")) * 1000L;
            }
            item.setExpireEpoch(epoch);
            int srcID = 0;
            if (jsonElementExists(mp, "SourceID")) {
                srcID = Integer.parseInt(getJsonElementString(mp, "SourceID"));
            }
            item.setSourceId(srcID);

            mSearchResult.getPayments().add(item);

        }
    }

    /**
     * Builds one SearchMonthlyParkerItem per entry, with its vehicles nested inside. Like
     * loadManualPayments it has no try, so a bad number throws to the caller of parse.
     */
    private void loadMonthlyParkers (JsonArray monthlyParkersArray){

        for (JsonElement mpE : monthlyParkersArray) {
            JsonObject mp = mpE.getAsJsonObject();

            SearchMonthlyParkerItem item = new SearchMonthlyParkerItem();
            item.setHangtag(getJsonElementString(mp, "HangTag"));
            item.setIssued(getJsonElementString(mp, "Issued"));
            item.setLot(getJsonElementString(mp, "Lot"));
            item.setExpire(getJsonElementString(mp, "ExpireDate"));
            // LotID, IssuedUnixTimestamp and ExpireDateUnixTimestamp each default to 0 when
            // absent.
            int lid = 0;
            if (jsonElementExists(mp, "LotID")) {
                lid = Integer.parseInt(getJsonElementString(mp, "LotID"));
            }
            item.setLotId(lid);
            long epoch = 0;
            if (jsonElementExists(mp, "IssuedUnixTimestamp")) {
                epoch = Long.parseLong(getJsonElementString(mp, "IssuedUnixTimestamp")) * 1000L;
            }
            item.setIssuedEpoch(epoch);
            long eDepoch = 0;
            if (jsonElementExists(mp, "ExpireDateUnixTimestamp")) {
                eDepoch = Long.parseLong(getJsonElementString(mp, "ExpireDateUnixTimestamp")) * 1000L;
            }
            item.setExpireDateEpoch(eDepoch);


            // Read without an existence check, so each parker entry is expected to carry a
            // Vehicles array.
            JsonArray vehicleArray = mp.getAsJsonArray("Vehicles");

            for (JsonElement vE : vehicleArray) {
                JsonObject v = vE.getAsJsonObject();

                SearchVehicleItem vi = new SearchVehicleItem();
                vi.setColor(getJsonElementString(v, "VehicleColor"));
                vi.setMake(getJsonElementString(v, "VehicleMake"));
                vi.setPlate(getJsonElementString(v, "PlateNumber"));

                item.getVehicles().add(vi);

            }

            // Added through addMonthlyParker rather than by a direct list add, unlike the other
            // two sections.
            mSearchResult.addMonthlyParker(item);

        }


    }
}
