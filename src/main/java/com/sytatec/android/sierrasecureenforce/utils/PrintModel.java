/*
 * Gathers every value a printed violation invoice needs into one Serializable object. loadModel
 * fills it from an issued violation: it follows the logged-in user to the violation's group, then
 * the lot, then the lot's invoice configuration, and matches the violation type by name among the
 * lot's stored types to get amounts and currency. testModel instead fills fixed sample values plus
 * a base64 image read from an asset, for previewing a layout. formatAmount and
 * showPaymentsAndEnquiries turn the filled fields into printable money text and a switch for the
 * contact section.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;

import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.GroupItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceConfigurationItem;
import com.sytatec.android.sierrasecureenforce.types.InvoiceFontSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceNumberSize;
import com.sytatec.android.sierrasecureenforce.types.InvoiceStyle;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.List;

public class PrintModel implements Serializable {
    /**
     * Fields that are never set stay null for objects or 0 for numbers; loadModel leaves the
     * configuration fields null when no invoice configuration is found.
     */
    public String invoiceNumber;
    public String issuedDate;
    public String location;
    public String locationNumber;
    public String locationId;
    public String locationDetails;
    public String badgeno;
    public int userId;
    public String licensePlate;
    public String licenseNumber;
    public String disclaimer;
    public String provinceState;
    public String vehicleMake;
    public String vehicleColor;
    /**
     * Image data as base64 text, taken from the violation or, in testModel, from an asset file.
     */
    public String base64EncodedImage;
    public String signatureBase64;

    public String plateExpiry;
    public String currencySymbol;
    public String currencyCode;
    /**
     * Money amounts and day counts come from the matched violation type; with no match they stay 0
     * and the currency fields stay null.
     */
    public float amountDue;
    public int earlyPaymentDays;
    public float earlyPaymentAmount;
    public int maximumPaymentDays;
    public float overdueTier2Amount;
    public String type;
    public String reasonDescription;
    public String comment;

    public String additionalInformation;
    public String url;
    public String phoneNumber;
    public String email;
    public String mailSection;
    public String taxSection;
    /**
     * Size and style choices for each invoice section, copied from the invoice configuration.
     */
    public InvoiceNumberSize invoiceNumberSize;
    public String highlight;
    public String extra;
    public String prefix;
    public String title;
    public String message;
    public InvoiceFontSize titleFontSize;
    public InvoiceStyle titleStyle;
    public InvoiceFontSize disclaimerFontSize;
    public InvoiceStyle disclaimerStyle;
    public InvoiceFontSize messageFontSize;
    public InvoiceStyle messageStyle;
    public InvoiceFontSize taxSectionFontSize;
    public InvoiceFontSize licenseNumberFontSize;
    public InvoiceStyle invoiceNumberStyle;
    public InvoiceStyle taxSectionStyle;
    public InvoiceStyle licenseNumberStyle;

    /**
     * These start as empty strings, unlike the other text fields; loadModel overwrites them with
     * the violation's values.
     */
    public String geoLocationAddress = "";
    public String byLaw = "";
    /**
     * Copied from the violation's last tire-chalk value.
     */
    public long lastChalkedDate;

    /**
     * Builds a preview model from fixed sample text, needing no violation or login data, only a
     * context to reach the assets.
     */
    public static PrintModel testModel(Context context) {
        PrintModel printModel = new PrintModel();
        printModel.invoiceNumber = "XXXXXXXXX";
        printModel.issuedDate = "01/01/2015 06:00 AM MST";
        printModel.location = "(1021) Example Lot Testing Longer Name";
        printModel.locationId = "1102";
        printModel.locationDetails = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Vivamus rhoncus, ipsum id";
        printModel.userId = 1222;
        printModel.licensePlate = "BNF0672";
        printModel.licenseNumber = "12345";
        printModel.disclaimer = "Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec laoreet hendrerit turpis efficitur ultrices.";
        printModel.provinceState = "Alberta";
        printModel.vehicleMake = "Acura";
        printModel.vehicleColor = "Black";
        printModel.locationNumber = "Test123";

        BufferedReader reader = null;

        // Reads the asset line by line and joins the lines with no separator, so line breaks in
        // the stored base64 are dropped; any read error leaves the image null.
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open("test-image.txt"), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            printModel.base64EncodedImage = sb.toString();
        } catch (IOException e) {
            // ignore
        } finally {
            // Closing in finally releases the reader even when reading fails; errors on close are
            // ignored.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        printModel.plateExpiry = "December 2020";
        printModel.currencySymbol = "$";
        printModel.currencyCode = "CAD";
        // With currencySymbol "$" and code "CAD", formatAmount(amountDue) prints "$100.00 CAD".
        printModel.amountDue = 100;
        printModel.earlyPaymentDays = 7;
        printModel.earlyPaymentAmount = 50.00f;
        printModel.maximumPaymentDays = 30;
        printModel.type = "Expired Receipt";
        printModel.reasonDescription = "The receipt had expired.";
        printModel.comment = "{line1}\n{line2}\n{line3}";
        printModel.url = "{URL}";
        printModel.phoneNumber = "{Ph.number}";
        printModel.email = "{email}";
        printModel.mailSection = "Please mail a copy of this invoice, along with a cheque or money order payable to\n\n{Company Name}\n{Address Line 1}\n{Address Line 2}\n{Address Line 3}\n\nPlease write the invoice number on the front of your cheque or money order.";

        printModel.taxSection = "GST No. XXXXXXXXX RT0001";
        printModel.invoiceNumberSize = InvoiceNumberSize.SMALL;
        printModel.highlight = "THIS IS HIGHLIGHT MESSAGE";
        printModel.extra = "THIS IS MY FOOTER";
        printModel.titleFontSize = InvoiceFontSize.NORMAL;
        printModel.titleStyle = InvoiceStyle.NORMAL;

        printModel.disclaimerFontSize = InvoiceFontSize.NORMAL;
        printModel.disclaimerStyle = InvoiceStyle.NORMAL;

        printModel.messageFontSize = InvoiceFontSize.NORMAL;
        printModel.messageStyle = InvoiceStyle.NORMAL;

        printModel.taxSectionFontSize = InvoiceFontSize.NORMAL;
        printModel.licenseNumberFontSize = InvoiceFontSize.NORMAL;
        printModel.invoiceNumberStyle = InvoiceStyle.NORMAL;

        printModel.taxSectionStyle = InvoiceStyle.NORMAL;
        printModel.licenseNumberStyle = InvoiceStyle.NORMAL;

        printModel.geoLocationAddress = "Address1, Address2, Address3";
        printModel.byLaw = "Code: 120-2012";
        return printModel;
    }

    public static PrintModel loadModel(IssuedViolationItem violation) {
        PrintModel printModel = new PrintModel();

        // Each lookup needs the one before it: no login means no group, no group means no lot, and
        // no lot means no configuration, licence number or tax number.
        LoginItem loginItem = SecureParkApplication.getLoginItem();
        GroupItem groupItem = null;
        LotItem lotItem = null;
        ViolationTypeItem type = null;

        InvoiceConfigurationItem config = null;

        if (loginItem != null) {
            groupItem = loginItem.getGroup(violation.getGroupId());
            if (groupItem != null) {
                lotItem = groupItem.getLot(violation.getLotId());
                if (lotItem != null) {
                    config = loginItem.getInvoiceConfiguration(lotItem.getInvoiceConfigurationID());
                    printModel.licenseNumber = lotItem.getLicenseNumber();
                    printModel.taxSection = lotItem.getTaxNumber();
                }
            }

        }

        // Without a configuration, every contact, text, size and style field in this block stays
        // null.
        if (config != null) {
            printModel.disclaimer = config.getDisclaimer();
            printModel.url = config.getURL();
            printModel.phoneNumber = config.getPhoneNumber();
            printModel.email = config.getEmail();
            printModel.mailSection = config.getMailSection();
            printModel.invoiceNumberSize = config.getInvoiceNumberSize();
            printModel.extra = config.getExtra();
            printModel.highlight = config.getHighlight();
            printModel.title = config.getTitle();
            printModel.message = config.getMessage();
            printModel.titleFontSize = config.getTitleFontSize();
            printModel.titleStyle = config.getTitleStyle();

            printModel.disclaimerFontSize = config.getDisclaimerFontSize();
            printModel.disclaimerStyle = config.getDisclaimerStyle();

            printModel.messageFontSize = config.getMessageFontSize();
            printModel.messageStyle = config.getMessageStyle();

            printModel.prefix = config.getPrefix();
            printModel.taxSectionFontSize = config.getTaxSectionFontSize();
            printModel.licenseNumberFontSize = config.getLicenseNumberFontSize();
            printModel.additionalInformation = config.getAdditionalInformation();
            printModel.invoiceNumberStyle = config.getInvoiceNumberStyle();

            printModel.taxSectionStyle = config.getTaxSectionStyle();
            printModel.licenseNumberStyle = config.getLicenseNumberStyle();
        }

        printModel.invoiceNumber = violation.getInvoice();
        // Formats the completion time with the application's invoice date-time format.
        printModel.issuedDate = SecureParkApplication.getInvoiceDateTimeFormat().format(violation.getCompletedIssuing());

        // userId becomes 0, and badgeno below becomes null, when nobody is logged in.
        printModel.userId = loginItem != null ? loginItem.getId() : 0;
        printModel.location = violation.getLot();
        // locationId and locationNumber both receive the violation's location number.
        printModel.locationId = violation.getLocationNumber();
        printModel.locationDetails = violation.getLocationDetails();

        printModel.licensePlate = violation.getPlate();
        printModel.provinceState = violation.getPlateProvince();
        printModel.vehicleMake = violation.getMake();
        printModel.vehicleColor = violation.getColor();

        printModel.base64EncodedImage = violation.getImage();
        printModel.type = violation.getType();
        printModel.reasonDescription = violation.getReasonDescription();

        printModel.comment = violation.getComment();

        printModel.locationNumber = violation.getLocationNumber();
        printModel.badgeno = loginItem != null ? loginItem.getBadgeno() : null;

        printModel.byLaw = violation.getByLaw();
        printModel.geoLocationAddress = violation.getNear();

        printModel.lastChalkedDate = violation.getLastTireChalk();
        // A missing month or year becomes an empty string, so "March" with no year gives "March "
        // and neither part gives a single space.
        printModel.plateExpiry = String.format("%s %s",
                (violation.getPlateExpiryMonth() == null ? "" : violation.getPlateExpiryMonth()),
                (violation.getPlateExpiryYear() == null ? "" : violation.getPlateExpiryYear()));

        // Takes the first stored type for the lot whose name equals the violation type, ignoring
        // case; for example, "expired receipt" matches "Expired Receipt".
        List<ViolationTypeItem> violationTypeItems = SQLDataManager.getInstance().loadViolationTypesByLotId(violation.getLotId());

        if (violationTypeItems != null) {
            for (int i = 0; i < violationTypeItems.size(); i++) {
                if (violationTypeItems.get(i).getName().equalsIgnoreCase(violation.getType())) {
                    type = violationTypeItems.get(i);
                    break;
                }
            }
        }

        if (type != null) {
            printModel.amountDue = type.getAmoutDue();
            printModel.currencyCode = type.getCurrencyCode();
            printModel.currencySymbol = type.getCurrencySymbol();
            printModel.earlyPaymentAmount = type.getEarlyPaymentAmount();
            // Day counts are cast to int to fit these fields.
            printModel.earlyPaymentDays = (int) type.getEarlyPaymentDays();
            printModel.maximumPaymentDays = (int) type.getMaximumPaymentDays();
            printModel.overdueTier2Amount = type.getCostOverdue2();
        }

        printModel.signatureBase64 = violation.getSignatureBase64();

        return printModel;
    }

    /**
     * Joins the optional symbol, the amount with two decimals and the optional code: 12.5 with "$"
     * and "CAD" gives "$12.50 CAD", and with both null it gives "12.50". String.format uses the
     * default locale, so the decimal separator follows it.
     */
    public String formatAmount(float amount) {
        String string = "";
        if (currencySymbol != null) string += currencySymbol;

        string += String.format("%.02f", amount);
        if (currencyCode != null) string += " " + currencyCode;
        return string;
    }

    /**
     * True when Utils.isEmpty reports any one of phone, url, mail section or email as non-empty,
     * so the payments section prints if at least one contact route exists.
     */
    public boolean showPaymentsAndEnquiries() {
        return !Utils.isEmpty(phoneNumber) ||
                !Utils.isEmpty(url) ||
                !Utils.isEmpty(mailSection) ||
                !Utils.isEmpty(email);
    }
}
