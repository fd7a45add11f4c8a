/*
 * Builds a login record from the authentication response and returns it. When the record has a
 * positive patroller number, it also stamps the username and a secure current time, stores an
 * encrypted API key and the patroller ID in default shared preferences, and saves the record to
 * the database. parse resets the shared field; loadMemberShip then fills it through the group,
 * lot, violation-type, invoice-configuration, intercom and LPR loaders. Numbers in groups, lots
 * and violation types are parsed with no per-row guard, so one bad value aborts the whole parse;
 * only invoice configurations skip bad rows.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.IntercomItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceConfigurationItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceFontSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceNumberSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceStyle;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.utils.CryptData;

import java.util.ArrayList;

/**
 * Login RESTHandler
 */
public class LoginRESTHandler extends BaseRESTHandler {

    /**
     * The record being built. Each parse replaces it, and the loaders write into it, so parse must
     * create it before any loader runs.
     */
    LoginItem mLogin = null;

    @Override
    public Object parse(JsonObject obj, String username) {
        // Must come first: loadMemberShip and its helpers call setters on this field.
        mLogin = new LoginItem();
        // Runs outside the try below, so its exceptions leave parse uncaught. Examples are a
        // non-numeric PatrollerNumber, a missing Groups or InvoiceConfigurations array, or a bad
        // number in any lot or violation type.
        loadMemberShip(obj);
        try {
            // Only a positive ID, taken from PatrollerNumber, counts as a real login. Otherwise
            // nothing is stored, but the partly filled record is still returned.
            if (mLogin != null && mLogin.getId() > 0) {
                mLogin.setUsername(username);
                // The last-login time is kept in milliseconds from the application's secure clock.
                mLogin.setLastLoginEpoch(SecureParkApplication.getSecureNowDate().getTime());
                String apiKey = getJsonElementString(obj, "ApiKey");

                // With an empty or missing ApiKey, no preferences are written, but the record is
                // still saved below.
                if (!TextUtils.isEmpty(getJsonElementString(obj, "ApiKey"))) {
                    Context context = ContextHolder.getInstance().getContext();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPref.edit();

                    // Only the encrypted form of the key is written; the preference name comes
                    // from a string resource.
                    String encrypted = CryptData.encrypt(apiKey);
                    editor.putString(context.getString(R.string.encrypted_api_key), encrypted);

                    // The patroller ID is stored unencrypted next to the key. It is the same value
                    // loadMemberShip kept as the GUID.
                    String patrollerID = getJsonElementString(obj, "PatrollerID");
                    editor.putString(context.getString(R.string.patroller_id), patrollerID);

                    // commit writes synchronously, so both values are on disk before the database
                    // save runs.
                    editor.commit();
                }

                // Runs for every positive-ID login, whether or not an API key was present.
                SQLDataManager.getInstance().saveLoginItem(mLogin);
            }
        } catch (Exception ex) {
            // Failures in preferences, encryption or the save are printed and swallowed. The
            // caller still gets the record and cannot tell whether it was persisted.
            ex.printStackTrace();
        }
        return mLogin;
    }

    /**
     * Copies the top-level fields, then delegates the nested sections to the loaders.
     */
    private void loadMemberShip(JsonObject membership) {
        mLogin.setEmail(getJsonElementString(membership, "Email"));
        mLogin.setLastActivityDate(getJsonElementString(membership, "LastActivity"));
        mLogin.setLastLoginDate(getJsonElementString(membership, "LastLogin"));

        // Integer.parseInt needs a plain integer string, e.g. "42" gives ID 42; a missing or
        // non-numeric value throws.
        int patrollerNumber = Integer.parseInt(getJsonElementString(membership, "PatrollerNumber"));
        mLogin.setId(patrollerNumber);

        String patrollerID = getJsonElementString(membership, "PatrollerID");
        mLogin.setGuid(patrollerID);

        // A missing Groups array makes the loop inside loadGroups throw.
        ArrayList<GroupItem> groups = loadGroups(membership.getAsJsonArray("Groups"));
        mLogin.setGroups(groups);

        ArrayList<InvoiceConfigurationItem> configurations = loadInvoiceConfigurations(membership.getAsJsonArray("InvoiceConfigurations"));
        mLogin.setInvoiceConfigurations(configurations);

        mLogin.setFirstName(getJsonElementString(membership, "FirstName"));
        mLogin.setLastName(getJsonElementString(membership, "LastName"));
        mLogin.setVendorId(getJsonElementString(membership, "VendorID"));
        mLogin.setVendorName(getJsonElementString(membership, "VendorName"));

        // Date Time Formats
        mLogin.setDateTimeParseFormat(getJsonElementString(membership, "Android_Parse_DateTime"));
        // Date-time format patterns are stored as given; nothing here checks that they are valid.
        mLogin.setDateTimeFormat(getJsonElementString(membership, "Android_Display_DateTime"));
        mLogin.setLongDateTimeFormat(getJsonElementString(membership, "Android_Display_LongDateTime"));
        mLogin.setInvoiceDateTimeFormat(getJsonElementString(membership, "Android_Display_InvoiceDateTime"));

        // Intercom Settings
        mLogin.setIntercomItem(loadIntercomItem(membership.getAsJsonObject("Intercom")));

        // SecureParkLPRItem
        mLogin.setSecureParkLPRItem(loadSecureParkLPRItem(membership.getAsJsonObject("SecureParkLPR")));

        // Enforcement settings
        mLogin.setLPREnabled(Boolean.parseBoolean(getJsonElementString(membership, "Feature_EnableLPREnforcement")));
        // Stored as a raw string next to the LPR flag.
        mLogin.setTalvarenKey(getJsonElementString(membership, "Feature_EnableLPREnforcement_Key"));
        mLogin.setBadgeNo(getJsonElementString(membership, "BadgeNo"));

        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing value
        // gives false, as in the other flags.
        mLogin.setEnableTicketBook(Boolean.parseBoolean(getJsonElementString(membership, "Feature_EnableTicketBook")));

    }

    /**
     * Both flags follow the same parseBoolean rule. HMAC and user data are kept as plain strings.
     */
    private IntercomItem loadIntercomItem(JsonObject intercom) {
        IntercomItem item = new IntercomItem();
        item.setEnabled(Boolean.parseBoolean(getJsonElementString(intercom, "Enabled")));
        item.setSecureModeEnabled(Boolean.parseBoolean(getJsonElementString(intercom, "SecureModeEnabled")));
        item.setHMAC(getJsonElementString(intercom, "HMAC"));
        item.setUserData(getJsonElementString(intercom, "UserData"));
        return item;
    }

    /**
     * Unlike the other loaders, each configuration is parsed in its own try with an empty catch. A
     * row with a non-numeric ID, or one that is not an object, is dropped silently and the rest
     * are kept.
     */
    private ArrayList<InvoiceConfigurationItem> loadInvoiceConfigurations(JsonArray configurations) {

        ArrayList<InvoiceConfigurationItem> items = new ArrayList<>();
        for (JsonElement element : configurations) {
            try {
                JsonObject configuration = element.getAsJsonObject();
                InvoiceConfigurationItem item = new InvoiceConfigurationItem();

                item.setId(Integer.parseInt(getJsonElementString(configuration, "ID")));
                item.setURL(getJsonElementString(configuration, "URL"));
                item.setPhoneNumber(getJsonElementString(configuration, "PhoneNumber"));
                item.setEmail(getJsonElementString(configuration, "Email"));
                item.setMailSection(getJsonElementString(configuration, "MailSection"));
                item.setDisclaimer(getJsonElementString(configuration, "Disclaimer"));
                item.setExtra(getJsonElementString(configuration, "Extra"));
                item.setHighlight(getJsonElementString(configuration, "Highlight"));
                item.setTitle(getJsonElementString(configuration, "Title"));
                item.setMessage(getJsonElementString(configuration, "Message"));

                // Text sizes and styles go through each enum's fromString, so what an unrecognized
                // string becomes is decided there.
                item.setTitleFontSize(InvoiceFontSize.fromString(getJsonElementString(configuration, "TitleFontSize")));
                item.setTitleStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "TitleStyle")));

                item.setDisclaimerFontSize(InvoiceFontSize.fromString(getJsonElementString(configuration, "DisclaimerFontSize")));
                item.setDisclaimerStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "DisclaimerStyle")));

                item.setMessageFontSize(InvoiceFontSize.fromString(getJsonElementString(configuration, "MessageFontSize")));
                item.setMessageStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "MessageStyle")));

                item.setInvoiceNumberSize(InvoiceNumberSize.fromString(getJsonElementString(configuration, "InvoiceNumberSize")));

                item.setPrefix(getJsonElementString(configuration, "Prefix"));

                // The JSON keys TaxSectionSize and LicenseNumberSize feed the font-size setters
                // even though the names differ.
                item.setTaxSectionFontSize(InvoiceFontSize.fromString(getJsonElementString(configuration, "TaxSectionSize")));
                item.setLicenseNumberFontSize(InvoiceFontSize.fromString(getJsonElementString(configuration, "LicenseNumberSize")));

                item.setAdditionalInformation(getJsonElementString(configuration, "AdditionalInformation"));

                item.setInvoiceNumberStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "InvoiceNumberStyle")));
                item.setTaxSectionStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "TaxSectionStyle")));
                item.setLicenseNumberStyle(InvoiceStyle.fromString(getJsonElementString(configuration, "LicenseNumberStyle")));

                items.add(item);
            }
            catch (Exception e) {
            }
        }
        return items;
    }

    /**
     * Builds groups with no per-row try, so one bad group aborts the login parse.
     */
    private ArrayList<GroupItem> loadGroups(JsonArray groups) {
        ArrayList<GroupItem> groupItems = new ArrayList<>();
        for (JsonElement element : groups) {
            JsonObject group = element.getAsJsonObject();
            GroupItem item = new GroupItem();
            item.setName(getJsonElementString(group, "Name"));
            // The boxed ID is unboxed when it is passed to loadLots as the parent ID.
            Integer groupId = Integer.parseInt(getJsonElementString(group, "ID"));
            item.setId(groupId);
            JsonArray lots = group.getAsJsonArray("Lots");
            // Groups whose Lots array is empty are left out of the result altogether. A missing
            // Lots key makes lots null, and size() then throws.
            if (lots.size() > 0) {
                // The empty provider name makes this Location only a holder for the coordinates.
                // Lat and Long must parse as doubles.
                Location groupLocation = new Location("");
                groupLocation.setLatitude(Double.parseDouble(getJsonElementString(group, "Lat")));
                groupLocation.setLongitude(Double.parseDouble(getJsonElementString(group, "Long")));
                item.setGroupCenterLocation(groupLocation);
                // Each lot gets the group ID so it can refer back to its parent.
                ArrayList<LotItem> items = loadLots(group.getAsJsonArray("Lots"), groupId);
                item.setLots(items);
                groupItems.add(item);
            }
        }
        return groupItems;
    }

    /**
     * Lots are parsed with no per-row try; a bad coordinate or number here aborts the whole login
     * parse.
     */
    private ArrayList<LotItem> loadLots(JsonArray lots, int groupId) {

        ArrayList<LotItem> items = new ArrayList<>();
        for (JsonElement element : lots) {
            JsonObject lot = element.getAsJsonObject();
            LotItem item = new LotItem();
            item.setName(getJsonElementString(lot, "Name"));
            item.setId(Integer.parseInt(getJsonElementString(lot, "ID")));
            Location loc = new Location("");
            loc.setLatitude(Double.parseDouble(getJsonElementString(lot, "Latitude")));
            loc.setLongitude(Double.parseDouble(getJsonElementString(lot, "Longitude")));
            item.setLocation(loc);
            item.setGroupId(groupId);

            item.setTaxNumber(getJsonElementString(lot, "TaxNumber"));
            item.setCity(getJsonElementString(lot, "City"));
            // Must be numeric, or the parse fails.
            item.setInvoiceConfigurationID(Integer.parseInt(getJsonElementString(lot, "InvoiceConfigurationID")));
            item.setLicenseNumber(getJsonElementString(lot, "LicenseNumber"));

            // setup LPR settings.
            item.setViolationTypes(loadViolationTypes(lot.getAsJsonArray("ViolationTypes"), item.getId()));
            item.setTireChalkingEnabled(Boolean.parseBoolean(getJsonElementString(lot, "TireChalkingEnabled")));
            item.setFinalCheckEnabled(Boolean.parseBoolean(getJsonElementString(lot, "FinalCheckEnabled")));
            item.setEnablePlateConfirm(Boolean.parseBoolean(getJsonElementString(lot, "PlateConfirmEnabled")));
            // The duration, reset, grace period and reset time are kept as raw strings and are not
            // parsed here.
            item.setLPRTireChalkingDuration(getJsonElementString(lot, "LPRTireChalkingDuration"));
            item.setLPRTireChalkingReset(getJsonElementString(lot, "LPRTireChalkingReset"));
            item.setGracePeriod(getJsonElementString(lot, "GracePeriod"));
            item.setLPRTireChalkingResetTime(getJsonElementString(lot, "LPRTireChalkingResetTime"));
            // Unlike the strings above, the reset option must be a present integer.
            item.setLPRTireChalkingResetOption(Integer.parseInt(getJsonElementString(lot, "LPRTireChalkingResetOption")));

            item.setTimeZone(getJsonElementString(lot, "TimeZone"));
            item.setlocationNumber(getJsonElementString(lot, "LocationNumber"));
            item.setAddress(getJsonElementString(lot, "Address"));

            // ProvinceStateId is optional: if the key is absent the ID is 0, but a present
            // non-numeric value throws.
            if(lot.has("ProvinceStateId"))
                item.setProvinceStateId(Integer.parseInt(getJsonElementString(lot, "ProvinceStateId")));
            else
                item.setProvinceStateId(0);

            items.add(item);
        }
        return items;
    }

    /**
     * Every cost and increment goes through Float.parseFloat with no guard, so any missing or
     * non-numeric value throws up through loadLots.
     */
    private ArrayList<ViolationTypeItem> loadViolationTypes(JsonArray ViolationTypes,
                                                            int lotId) {

        ArrayList<ViolationTypeItem> items = new ArrayList<>();
        for (JsonElement element : ViolationTypes) {
            JsonObject ViolationType = element.getAsJsonObject();
            ViolationTypeItem item = new ViolationTypeItem();
            item.setName(getJsonElementString(ViolationType, "Name"));
            item.setId(Integer.parseInt(getJsonElementString(ViolationType, "ID")));
            // For example, "12.50" becomes 12.5f.
            item.setCost(Float.parseFloat(getJsonElementString(ViolationType,
                    "Cost")));
            item.setCostOverdue(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueCost")));
            item.setOverdueIncrement(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueIncrement")));
            item.setCostOverdue2(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueCost2")));
            item.setOverdueIncrement2(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueIncrement2")));
            item.setCostOverdue3(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueCost3")));
            item.setOverdueIncrement3(Float.parseFloat(getJsonElementString(
                    ViolationType, "OverdueIncrement3")));
            item.setCurrencySymbol(getJsonElementString(ViolationType,
                    "CurrencySymbol"));
            item.setCurrencyCode(getJsonElementString(ViolationType,
                    "CurrencyCode"));
            item.setDescription(getJsonElementString(ViolationType,
                    "Description"));
            // The JSON key Code is stored through the by-law code setter.
            item.setCodeByLaw(getJsonElementString(ViolationType, "Code"));

            // Stamps each violation type with the lot that owns it.
            item.setLotId(lotId);

            items.add(item);
        }
        return items;
    }

    /**
     * Enabled follows the same parseBoolean rule; the server URL and token are copied as plain
     * strings.
     */
    private SecureParkLPRItem loadSecureParkLPRItem(JsonObject lpr) {
        SecureParkLPRItem item = new SecureParkLPRItem();
        item.setEnabled(Boolean.parseBoolean(getJsonElementString(lpr, "Enabled")));
        item.setServerURL(getJsonElementString(lpr, "ServerURL"));
        item.setToken(getJsonElementString(lpr, "Token"));
        return item;
    }
}
