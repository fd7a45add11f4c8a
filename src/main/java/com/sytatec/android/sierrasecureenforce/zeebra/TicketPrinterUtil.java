/*
 * Builds ZPL label text for a parking penalty ticket and fills caller-supplied templates with
 * ticket data. One lazily created instance, reached through getInstance, holds the ticket field
 * strings that chained setters overwrite, so whatever one caller sets is seen by the next caller.
 * printableText reassigns the ticket field from a fixed ZPL text and returns it. getPrintableText
 * replaces [[...]] tokens in a caller's template with values from a PrintModel and the logged-in
 * user. getNewPrintableText passes a template back untouched, and none of the three text methods
 * reads a value stored by the setters.
 */
package com.sytatec.android.sierrasecureenforce.zeebra;

import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.utils.PrintModel;

import java.util.Objects;

/**
 * Instances are normally reached through getInstance. The implicit public constructor also allows
 * separate instances, whose field values are independent of the shared one.
 */
public class TicketPrinterUtil {

    /**
     * Shared instance. It is null until the first getInstance call creates it, and after that it
     * is kept for the life of the class.
     */
    private static TicketPrinterUtil instance;

    /**
     * Ticket fields start with these fixed strings and keep them until the matching setter
     * replaces them. A setter given null stores null as is.
     */
    private String serialNo = "H0003005";
    private String date = "07/01/2020";
    private String time = "5:26PM";
    private String plateNo = "ADADADADADAD";
    private String province = "OFF";
    private String expDate = "03/03";
    private String marquee = "PONT";
    private String sideOfStreet = "W.S.";
    private String at = "Ireland";
    private String between = "MONTREAL RD";
    private String et = "Appdesign";
    private String color = "red";
    private String comment = "";
    private String locationNumber = "";
    private String type = "";
    private String city = "CITY OF OTTAWA/ VILLE DOTTAWA";

    /**
     * The four infraction lines have package access rather than private, so other classes in this
     * package can read or assign them directly as well as through the setters. The first three end
     * in a newline and the fourth does not.
     */
    String infraction1 = "PARK IN PAID PARKING ZONE-FAIL TO DEPOSIT\n";
    String infraction2 = "REQUIRED FEE/VEHICLE STATIONNE DANS LINE ZONE\n";
    String infraction3 = "DE STATIONNEMENT PAYANTE-LES FRAIS REQUIS NE\n";
    String infraction4 = "SONT PAS PAYES";

    private String earlyPayment = "Rs10.00";
    private String dateOfDehance = "12/07/2020";
    private String setFine = "$60.00";
    private String arrete = "2003-530 21(B)";
    private String signatureOf = "HOLLOWAY";
    private String officerNo = "9997";
    private String agency = "PARKING CONTROL";
    private String barCodeData = "313233343536373839";
    private String verticalNumber = "888838850808888";
    /**
     * email has no initializer, so it stays null until setEmail is called.
     */
    private String email;
    /**
     * Holds the same ZPL text that printableText assigns, and only that method writes this field
     * afterwards. Reading ticket before or after that call therefore gives identical text.
     */
    private String ticket = "CT~~CD,~CC^~CT~\n" +
            "^XA\n" +
            "~TA000\n" +
            "~JSN\n" +
            "^LT0\n" +
            "^MNN\n" +
            "^MTT\n" +
            "^PON\n" +
            "^PMN\n" +
            "^LH0,0\n" +
            "^JMA\n" +
            "^PR6,6\n" +
            "~SD15\n" +
            "^JUS\n" +
            "^LRN\n" +
            "^CI27\n" +
            "^PA0,1,1,0\n" +
            "^XZ\n" +
            "^XA\n" +
            "^MMT\n" +
            "^PW576\n" +
            "^LL1359\n" +
            "^LS0\n" +
            "^PQ1,0,1,Y\n" +
            "^XZ\n" +
            "\uFEFF\u0010" +
            "CT~~CD,~CC^~CT~\n" +
            "^XA\n" +
            "~TA000\n" +
            "~JSN\n" +
            "^LT0\n" +
            "^MNN\n" +
            "^MTT\n" +
            "^PON\n" +
            "^PMN\n" +
            "^LH0,0\n" +
            "^JMA\n" +
            "^PR6,6\n" +
            "~SD15\n" +
            "^JUS\n" +
            "^LRN\n" +
            "^CI27\n" +
            "^PA0,1,1,0\n" +
            "^XZ\n" +
            "^XA\n" +
            "^MMT\n" +
            "^PW576\n" +
            "^LL1359\n" +
            "^LS0\n" +
            "^FPH,1^FT561,1275^A0I,23,23^FH\\^CI28^FDbelieve from my personal knowledge and certify that^FS^CI27\n" +
            "^FPH,1^FT561,1246^A0I,23,23^FH\\^CI28^FDon the date shown, the owner (or operator) of the^FS^CI27\n" +
            "^FPH,1^FT561,1217^A0I,23,23^FH\\^CI28^FDvehicle upon which was displayed the number plate^FS^CI27\n" +
            "^FPH,1^FT561,1188^A0I,23,23^FH\\^CI28^FDdescribed below did commit the following offence.^FS^CI27\n" +
            "^FPH,1^FT564,990^A0I,25,25^FH\\^CI28^FDPenalty Date/Time:^FS^CI27\n" +
            "^FPH,1^FT564,1037^A0I,25,25^FH\\^CI28^FDPlate Number:^FS^CI27\n" +
            "^FPH,1^FT564,901^A0I,25,25^FH\\^CI28^FDPlate Expiry:^FS^CI27\n" +
            "^FPH,1^FT564,856^A0I,25,25^FH\\^CI28^FDVehicle Make:^FS^CI27\n" +
            "^FPH,1^FT564,810^A0I,25,25^FH\\^CI28^FDProvince:^FS^CI27\n" +
            "^FPH,1^FT564,427^A0I,25,25^FH\\^CI28^FDAt or near^FS^CI27\n" +
            "^FPH,1^FT566,752^A0I,25,25^FB565,1,6,C^FH\\^CI28^FDINFRACTION^FS^CI27\n" +
            "^FPH,1^FT563,516^A0I,25,25^FH\\^CI28^FDSet fine within 15 days:^FS^CI27\n" +
            "^FPH,1^FT564,332^A0I,25,25^FH\\^CI28^FDI FURTHER CERTIFY THAT I:^FS^CI27\n" +
            "^FPH,1^FT564,297^A0I,20,20^FH\\^CI28^FDserved a parking infraction notice on the owner of the^FS^CI27\n" +
            "^FPH,1^FT564,270^A0I,20,20^FH\\^CI28^FDvehicle identified herein by;^FS^CI27\n" +
            "^FPH,1^FT564,242^A0I,20,20^FH\\^CI28^FDa) affixing it to the vehicle in a conspicuous place; or^FS^CI27\n" +
            "^FPH,1^FT564,214^A0I,20,20^FH\\^CI28^FDb) delivering it personally to the person having care and^FS^CI27\n" +
            "^FPH,1^FT564,186^A0I,20,20^FH\\^CI28^FDcontrol of the vehicle at the time of the alleged^FS^CI27\n" +
            "^FPH,1^FT564,158^A0I,20,20^FH\\^CI28^FDinfraction.^FS^CI27\n" +
            "^FPH,1^FT564,91^A0I,37,38^FH\\^CI28^FDJohn Doe^FS^CI27\n" +
            "^FPH,1^FT564,50^A0I,23,23^FH\\^CI28^FDOfficer Number:^FS^CI27\n" +
            "^FPH,1^FT564,946^A0I,25,25^FH\\^CI28^FDChalked Date/Time:^FS^CI27\n" +
            "^FPH,1^FT561,1136^A0I,23,23^FB560,1,6,C^FH\\^CI28^FDPENALTY NUMBER:^FS^CI27\n" +
            "^FPH,1^FT561,1316^A0I,23,23^FH\\^CI28^FDI,^FS^CI27\n" +
            "^FPH,1^FT564,470^A0I,25,25^FH\\^CI28^FDLocation:^FS^CI27\n" +
            "^FPH,1^FT561,1090^A0I,28,28^FB560,1,7,C^FH\\^CI28^FD??????^FS^CI27\n" +
            "^FPH,1^FT320,990^A0I,25,25^FH\\^CI28^FD??????1^FS^CI27\n" +
            "^FPH,1^FT320,1037^A0I,25,25^FH\\^CI28^FD??????2^FS^CI27\n" +
            "^FPH,1^FT320,901^A0I,25,25^FH\\^CI28^FD??????3^FS^CI27\n" +
            "^FPH,1^FT320,856^A0I,25,25^FH\\^CI28^FD??????4^FS^CI27\n" +
            "^FPH,1^FT320,810^A0I,25,25^FH\\^CI28^FD??????5^FS^CI27\n" +
            "^FPH,1^FT564,388^A0I,25,25^FH\\^CI28^FD??????6^FS^CI27\n" +
            "^FPH,1^FT564,715^A0I,25,25^FH\\^CI28^FD??????7^FS^CI27\n" +
            "^FPH,1^FT564,635^A0I,23,23^FH\\^CI28^FD??????8^FS^CI27\n" +
            "^FPH,1^FT267,516^A0I,25,25^FH\\^CI28^FD??????9^FS^CI27\n" +
            "^FPH,1^FT375,50^A0I,23,23^FH\\^CI28^FD??????10^FS^CI27\n" +
            "^FPH,1^FT320,946^A0I,25,25^FH\\^CI28^FD??????11^FS^CI27\n" +
            "^FPH,1^FT524,1314^A0I,25,25^FH\\^CI28^FD??????12^FS^CI27\n" +
            "^FPH,1^FT440,470^A0I,25,25^FH\\^CI28^FD??????13^FS^CI27\n" +
            "^PQ1,0,1,Y\n" +
            "^XZ\n" +
            "^XA\n" +
            "^MMT\n" +
            "^PW576\n" +
            "^LL1359\n" +
            "^LS0\n" +
            "^PQ1,0,1,Y\n" +
            "^XZ\n";
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call. Values stored by the setters therefore carry over between callers.
     */
    public static TicketPrinterUtil getInstance() {
        if(instance == null) {
            instance = new TicketPrinterUtil();
        }
        return instance;
    }

    /**
     * Discards whatever ticket held, resets it to the fixed ZPL text and returns it. The result
     * never depends on a field stored through the setters.
     */
    public String printableText(){
        // Only the fourth of the five ^XA...^XZ formats places text. Each text line gives an ^FT
        // position, an ^A0I font in inverted orientation, and ^FD data ended by ^FS. ^CI28
        // switches to UTF-8 for that one field and ^CI27 switches back. Because ^FH\ is set, a
        // backslash inside field data starts a hex escape, so new literal text must not carry a
        // bare backslash.
        ticket = "CT~~CD,~CC^~CT~\n" +
                "^XA\n" +
                "~TA000\n" +
                "~JSN\n" +
                "^LT0\n" +
                "^MNN\n" +
                "^MTT\n" +
                "^PON\n" +
                "^PMN\n" +
                "^LH0,0\n" +
                "^JMA\n" +
                "^PR6,6\n" +
                "~SD15\n" +
                "^JUS\n" +
                "^LRN\n" +
                "^CI27\n" +
                "^PA0,1,1,0\n" +
                "^XZ\n" +
                "^XA\n" +
                "^MMT\n" +
                "^PW576\n" +
                "^LL1359\n" +
                "^LS0\n" +
                "^PQ1,0,1,Y\n" +
                "^XZ\n" +
                "\uFEFF\u0010" +
                "CT~~CD,~CC^~CT~\n" +
                "^XA\n" +
                "~TA000\n" +
                "~JSN\n" +
                "^LT0\n" +
                "^MNN\n" +
                "^MTT\n" +
                "^PON\n" +
                "^PMN\n" +
                "^LH0,0\n" +
                "^JMA\n" +
                "^PR6,6\n" +
                "~SD15\n" +
                "^JUS\n" +
                "^LRN\n" +
                "^CI27\n" +
                "^PA0,1,1,0\n" +
                "^XZ\n" +
                "^XA\n" +
                "^MMT\n" +
                "^PW576\n" +
                "^LL1359\n" +
                "^LS0\n" +
                "^FPH,1^FT561,1275^A0I,23,23^FH\\^CI28^FDbelieve from my personal knowledge and certify that^FS^CI27\n" +
                "^FPH,1^FT561,1246^A0I,23,23^FH\\^CI28^FDon the date shown, the owner (or operator) of the^FS^CI27\n" +
                "^FPH,1^FT561,1217^A0I,23,23^FH\\^CI28^FDvehicle upon which was displayed the number plate^FS^CI27\n" +
                "^FPH,1^FT561,1188^A0I,23,23^FH\\^CI28^FDdescribed below did commit the following offence.^FS^CI27\n" +
                "^FPH,1^FT564,990^A0I,25,25^FH\\^CI28^FDPenalty Date/Time:^FS^CI27\n" +
                "^FPH,1^FT564,1037^A0I,25,25^FH\\^CI28^FDPlate Number:^FS^CI27\n" +
                "^FPH,1^FT564,901^A0I,25,25^FH\\^CI28^FDPlate Expiry:^FS^CI27\n" +
                "^FPH,1^FT564,856^A0I,25,25^FH\\^CI28^FDVehicle Make:^FS^CI27\n" +
                "^FPH,1^FT564,810^A0I,25,25^FH\\^CI28^FDProvince:^FS^CI27\n" +
                "^FPH,1^FT564,427^A0I,25,25^FH\\^CI28^FDAt or near^FS^CI27\n" +
                "^FPH,1^FT566,752^A0I,25,25^FB565,1,6,C^FH\\^CI28^FDINFRACTION^FS^CI27\n" +
                "^FPH,1^FT563,516^A0I,25,25^FH\\^CI28^FDSet fine within 15 days:^FS^CI27\n" +
                "^FPH,1^FT564,332^A0I,25,25^FH\\^CI28^FDI FURTHER CERTIFY THAT I:^FS^CI27\n" +
                "^FPH,1^FT564,297^A0I,20,20^FH\\^CI28^FDserved a parking infraction notice on the owner of the^FS^CI27\n" +
                "^FPH,1^FT564,270^A0I,20,20^FH\\^CI28^FDvehicle identified herein by;^FS^CI27\n" +
                "^FPH,1^FT564,242^A0I,20,20^FH\\^CI28^FDa) affixing it to the vehicle in a conspicuous place; or^FS^CI27\n" +
                "^FPH,1^FT564,214^A0I,20,20^FH\\^CI28^FDb) delivering it personally to the person having care and^FS^CI27\n" +
                "^FPH,1^FT564,186^A0I,20,20^FH\\^CI28^FDcontrol of the vehicle at the time of the alleged^FS^CI27\n" +
                "^FPH,1^FT564,158^A0I,20,20^FH\\^CI28^FDinfraction.^FS^CI27\n" +
                "^FPH,1^FT564,91^A0I,37,38^FH\\^CI28^FDJohn Doe^FS^CI27\n" +
                "^FPH,1^FT564,50^A0I,23,23^FH\\^CI28^FDOfficer Number:^FS^CI27\n" +
                "^FPH,1^FT564,946^A0I,25,25^FH\\^CI28^FDChalked Date/Time:^FS^CI27\n" +
                "^FPH,1^FT561,1136^A0I,23,23^FB560,1,6,C^FH\\^CI28^FDPENALTY NUMBER:^FS^CI27\n" +
                "^FPH,1^FT561,1316^A0I,23,23^FH\\^CI28^FDI,^FS^CI27\n" +
                "^FPH,1^FT564,470^A0I,25,25^FH\\^CI28^FDLocation:^FS^CI27\n" +
                "^FPH,1^FT561,1090^A0I,28,28^FB560,1,7,C^FH\\^CI28^FD??????^FS^CI27\n" +
                "^FPH,1^FT320,990^A0I,25,25^FH\\^CI28^FD??????1^FS^CI27\n" +
                "^FPH,1^FT320,1037^A0I,25,25^FH\\^CI28^FD??????2^FS^CI27\n" +
                "^FPH,1^FT320,901^A0I,25,25^FH\\^CI28^FD??????3^FS^CI27\n" +
                "^FPH,1^FT320,856^A0I,25,25^FH\\^CI28^FD??????4^FS^CI27\n" +
                "^FPH,1^FT320,810^A0I,25,25^FH\\^CI28^FD??????5^FS^CI27\n" +
                "^FPH,1^FT564,388^A0I,25,25^FH\\^CI28^FD??????6^FS^CI27\n" +
                "^FPH,1^FT564,715^A0I,25,25^FH\\^CI28^FD??????7^FS^CI27\n" +
                "^FPH,1^FT564,635^A0I,23,23^FH\\^CI28^FD??????8^FS^CI27\n" +
                "^FPH,1^FT267,516^A0I,25,25^FH\\^CI28^FD??????9^FS^CI27\n" +
                "^FPH,1^FT375,50^A0I,23,23^FH\\^CI28^FD??????10^FS^CI27\n" +
                "^FPH,1^FT320,946^A0I,25,25^FH\\^CI28^FD??????11^FS^CI27\n" +
                "^FPH,1^FT524,1314^A0I,25,25^FH\\^CI28^FD??????12^FS^CI27\n" +
                "^FPH,1^FT440,470^A0I,25,25^FH\\^CI28^FD??????13^FS^CI27\n" +
                "^PQ1,0,1,Y\n" +
                "^XZ\n" +
                "^XA\n" +
                "^MMT\n" +
                "^PW576\n" +
                "^LL1359\n" +
                "^LS0\n" +
                "^PQ1,0,1,Y\n" +
                "^XZ\n";
        // Returns the newly assigned field, so a later read of ticket sees this same string.
        return ticket;
    }

    /**
     * Hands the template back exactly as given, with no token replacement. Filling [[...]] tokens
     * is done only by getPrintableText.
     */
    public String getNewPrintableText(String template) {
        return template;
    }

    /**
     * Fills a caller's ZPL template by plain text substitution. Every occurrence of each token is
     * replaced, and a token absent from the template is simply skipped. Text outside the tokens,
     * including ZPL commands, passes through unchanged.
     */
    public String getPrintableText(String template,PrintModel printModel) {
        // Tokens are replaced in this order. Any replacement text that contained a later [[...]]
        // token would be replaced again by that later call. A field that is not set prints empty,
        // and the officer's name comes from the login, as in ZPLGenerator.
        LoginItem loginItem = SecureParkApplication.getLoginItem();
        // Nullable fields go through Objects.toString with an empty default, so a null plate
        // prints nothing. The chalked time prints only when lastChalkedDate is above zero; a value
        // of 0 gives an empty string, while a positive value is formatted by the application's
        // invoice date-time format. [[NAME]] has no empty fallback: it joins the first and last
        // name with one space. A null part would appear as the word null, through Java string
        // concatenation.
        template = template
                .replace("[[INVOICENO]]", Objects.toString(printModel.invoiceNumber, ""))
                .replace("[[PENALTYDATETIME]]", Objects.toString(printModel.issuedDate, ""))
                .replace("[[PLATENO]]", Objects.toString(printModel.licensePlate, ""))
                .replace("[[PLATEEXPIRY]]", Objects.toString(printModel.plateExpiry, ""))
                .replace("[[VEHICLEMAKE]]", Objects.toString(printModel.vehicleMake, ""))
                .replace("[[PROVINCE]]", Objects.toString(printModel.provinceState, ""))
                .replace("[[ATORNEAR]]", Objects.toString(printModel.geoLocationAddress, ""))
                .replace("[[INFRACTIONTITLE]]", Objects.toString(printModel.type, ""))
                .replace("[[INFRACTIONREMARKS]]", Objects.toString(printModel.comment, ""))
                .replace("[[FINEAMNT]]", printModel.formatAmount(printModel.amountDue))
                .replace("[[OFFICERNUMBER]]", Objects.toString(printModel.badgeno, ""))
                .replace("[[CHALKEDDATETIME]]", printModel.lastChalkedDate > 0 ? SecureParkApplication.getInvoiceDateTimeFormat().format(printModel.lastChalkedDate) : "")
                .replace("[[NAME]]", loginItem.getFirstName() + " " + loginItem.getLastName())
                .replace("[[LOCATION]]", Objects.toString(printModel.location, ""));
        // Returns the replaced copy. String is immutable, so the caller's original template string
        // is left as it was.
        return template;
    }

    /**
     * Each setter stores its argument on this instance and returns this, so calls can be chained,
     * for example getInstance().setCity(a).setDate(b).
     */
    public TicketPrinterUtil setCity(String city) {
        this.city = city;
        return this;
    }

    /**
     * Replaces the serial number on this instance. The value is not written into ticket, which is
     * written only by its initializer and printableText.
     */
    public TicketPrinterUtil setSerialNo(String serialNo) {
        this.serialNo = serialNo;
        return this;
    }

    /**
     * Date and time are kept as two separate strings, with no format check on either.
     */
    public TicketPrinterUtil setDate(String date) {
        this.date = date;
        return this;
    }

    public TicketPrinterUtil setTime(String time) {
        this.time = time;
        return this;
    }

    /**
     * The plate number is stored exactly as given, with no trimming or case change.
     */
    public TicketPrinterUtil setPlateNo(String plateNo) {
        this.plateNo = plateNo;
        return this;
    }

    public TicketPrinterUtil setProvince(String province) {
        this.province = province;
        return this;
    }

    public TicketPrinterUtil setExpDate(String expDate) {
        this.expDate = expDate;
        return this;
    }

    public TicketPrinterUtil setMarquee(String marquee) {
        this.marquee = marquee;
        return this;
    }

    public TicketPrinterUtil setSideOfStreet(String sideOfStreet) {
        this.sideOfStreet = sideOfStreet;
        return this;
    }

    public TicketPrinterUtil setAt(String at) {
        this.at = at;
        return this;
    }

    public TicketPrinterUtil setBetween(String between) {
        this.between = between;
        return this;
    }

    public TicketPrinterUtil setEt(String et) {
        this.et = et;
        return this;
    }

    /**
     * Replaces only the first of the four infraction lines; setInfraction2 to setInfraction4
     * further down set the others. A caller who wants the trailing newline that the initial value
     * has must include it.
     */
    public TicketPrinterUtil setInfraction1(String infraction1) {
        this.infraction1 = infraction1;
        return this;
    }

    public TicketPrinterUtil setEarlyPayment(String earlyPayment) {
        this.earlyPayment = earlyPayment;
        return this;
    }

    public TicketPrinterUtil setDateOfDehance(String dateOfDehance) {
        this.dateOfDehance = dateOfDehance;
        return this;
    }

    /**
     * The fine is a free-form String, unlike [[FINEAMNT]] in getPrintableText, which is built
     * through PrintModel.formatAmount.
     */
    public TicketPrinterUtil setSetFine(String setFine) {
        this.setFine = setFine;
        return this;
    }

    public TicketPrinterUtil setArrete(String arrete) {
        this.arrete = arrete;
        return this;
    }

    public TicketPrinterUtil setSignatureOf(String signatureOf) {
        this.signatureOf = signatureOf;
        return this;
    }

    /**
     * The officer number is held as a String, so leading zeros are kept.
     */
    public TicketPrinterUtil setOfficerNo(String officerNo) {
        this.officerNo = officerNo;
        return this;
    }

    public TicketPrinterUtil setAgency(String agency) {
        this.agency = agency;
        return this;
    }

    /**
     * Barcode data is stored as given, with no length or character check.
     */
    public TicketPrinterUtil setBarCodeData(String barCodeData) {
        this.barCodeData = barCodeData;
        return this;
    }

    public TicketPrinterUtil setVerticalNumber(String verticalNumber) {
        this.verticalNumber = verticalNumber;
        return this;
    }

    public TicketPrinterUtil setInfraction2(String infraction2) {
        this.infraction2 = infraction2;
        return this;
    }

    public TicketPrinterUtil setInfraction3(String infraction3) {
        this.infraction3 = infraction3;
        return this;
    }

    public TicketPrinterUtil setInfraction4(String infraction4) {
        this.infraction4 = infraction4;
        return this;
    }

    public TicketPrinterUtil setColor(String color) {
        this.color = color;
        return this;
    }

    /**
     * Until this is called, email is the only String field that is null rather than a fixed
     * initial value.
     */
    public TicketPrinterUtil setEmail(String email) {
        this.email = email;
        return this;
    }

    /**
     * Takes an int and stores it in the userID field declared below. An int field defaults to 0,
     * so userID reads 0 until this is called.
     */
    public TicketPrinterUtil setUserID(int userID) {
        this.userID = userID;
        return this;
    }

    public TicketPrinterUtil setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * This is an ordinary instance field. Its place among the methods has no effect, since no
     * other initializer reads it.
     */
    private int userID;

    /**
     * The location number is stored as a String, and starts out empty rather than null.
     */
    public TicketPrinterUtil setLocationNumber(String locationNumber) {
        this.locationNumber = locationNumber;
        return this;
    }

    /**
     * type starts empty. As with the other setters, passing null stores null.
     */
    public TicketPrinterUtil setType(String type) {
        this.type = type;
        return this;
    }
}
