/*
 * Maps a ticket-book JSON object onto a new TicketBook. It parses the numeric fields as ints and
 * reads the issue date with the application's shared date-time parser.
 */
package com.sytatec.android.sierrasecureenforce.network.utils;

import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.network.BaseRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.TicketBook;

import java.util.Date;

public class TicketBookRESTHandler extends BaseRESTHandler {

    private TicketBook mTicketBook;

    /**
     * Id, VendorId, StartNumber and EndNumber must be numeric text, or this method throws. A bad
     * DateIssued does not throw and falls back to the current time instead.
     */
    public TicketBook parseTicketBook(JsonObject r) {

        mTicketBook = new TicketBook();

        int id = Integer.parseInt(getJsonElementString(r, "Id"));
        mTicketBook.setTickeBookId(id);

        int vendorId = Integer.parseInt(getJsonElementString(r, "VendorId"));
        mTicketBook.setVendorId(vendorId);

        int startNumber = Integer.parseInt(getJsonElementString(r, "StartNumber"));
        mTicketBook.setStartNumber(startNumber);

        int endNumber = Integer.parseInt(getJsonElementString(r, "EndNumber"));
        mTicketBook.setEndNumber(endNumber);

        String sDateIssued = getJsonElementString(r, "DateIssued");

        try {
            Date dateIssued = SecureParkApplication.getDateTimeParser().parse(sDateIssued);
            mTicketBook.setDateIssued(dateIssued);
        } catch (Exception ex) {
            // Unparseable or absent text gives new Date(), the moment of parsing.
            mTicketBook.setDateIssued(new Date());
        }

        String deviceID = getJsonElementString(r, "IssuedTo");
        mTicketBook.setDeviceId(deviceID);

        String prefix = getJsonElementString(r, "Prefix");
        mTicketBook.setPrefix(prefix);



        return mTicketBook;
    }

}
