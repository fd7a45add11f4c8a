/*
 * Keeps a local supply of ticket numbers for each invoice configuration by fetching ticket books
 * from the server and handing out numbers from the local database. checkTicketBook asks the server
 * whether the next unused local number is still valid. If it is, the flow falls through to
 * checkBookCount; if not, every remaining local number is marked used and a fresh book is fetched.
 * checkBookCount fetches a book whenever fewer than 50 unused numbers remain. Server calls are
 * asynchronous Retrofit requests, so fetching, validating and storing finish in their callbacks
 * after the calling method has returned. Every member is static, and state is shared only through
 * SQLDataManager.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.ContextHolder;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.activity.BaseActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.TicketBookRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.TicketBookService;
import com.sytatec.android.sierrasecureenforce.types.TicketBook;
import com.sytatec.android.sierrasecureenforce.types.TicketBookTicket;

import java.io.IOException;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketBookSync extends BaseActivity {
    /**
     * The threshold is 50 unused numbers: with 49 left a book is requested, with 50 none is. The
     * method returns at once, and any new book is stored later from the Retrofit callback.
     */
    public static void checkBookCount(int invoiceConfigurationId) {
        int currentTicketCount = SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfigurationId);

        if(currentTicketCount < 50){
            fetchNewTicketBook(invoiceConfigurationId);
        }
    }

    public static void checkTicketBook(int invoiceConfigurationId) {
        checkInvoiceConfigTicketsAreValid(invoiceConfigurationId);
    }

    /**
     * The device id is read from default SharedPreferences under the key named by
     * R.string.device_id, with an empty string as the default. The same id is sent in the request
     * and stored on the new book.
     */
    private static void fetchNewTicketBook(int invoiceConfigurationId) {
        TicketBookService service =
                RetrofitClientInstance.getRetrofitInstance(true).create(TicketBookService.class);
        Context c = ContextHolder.getInstance().getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String androidId = sp.getString(c.getString(R.string.device_id), "");

        String userId;
        // Any exception while reading the logged-in user's guid ends the fetch after a failure is
        // logged, so no request is sent in that case.
        try {
            userId = SecureParkApplication.getLoginItem().getGuid();
            Utils.log("Ticket Book Sync ",
                    Utils.nowTicks(),
                    "",
                    new Date().getTime(),
                    "Ticket book requested for " + userId,
                    "New ticket book added. Config Id = " + invoiceConfigurationId + " Requested for " + userId
            );
        } catch (Exception e) {
            Utils.log("Ticket Book Sync Failure ",
                    Utils.nowTicks(),
                    "",
                    new Date().getTime(),
                    "User Id was null",
                    "User Id was null"
            );

            return;
        }

        final String finalUserId = userId;

        service.getTicketBook(androidId, String.valueOf(invoiceConfigurationId)).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                int statusCode = response.code();

                // Only a 200 is handled; any other status is dropped without logging, and a book
                // is requested again only when a later count check finds the supply low.
                if (statusCode == 200) {
                    TicketBook ticektBook;
                    JsonObject ticketBookJson = response.body();
                    // StartNumber and EndNumber are read only for the log line below; the stored
                    // book is built by parseTicketBook from the whole body.
                    JsonElement startNumber = response.body().get("StartNumber");
                    JsonElement endNumber = response.body().get("EndNumber");
                    JsonElement prefix = response.body().get("Prefix");

                    Utils.log("Ticket Book Sync Success ",
                            Utils.nowTicks(),
                            "",
                            new Date().getTime(),
                            "Issued ticket book: " + startNumber + " - " + endNumber,
                            "New ticket book added. Config Id = " + invoiceConfigurationId + " Issued ticket book: " + startNumber + " - " + endNumber
                    );

                    ticektBook = new TicketBookRESTHandler().parseTicketBook(ticketBookJson);
                    // The parsed response is stamped with the configuration, user and device this
                    // request was made for before it is saved.
                    ticektBook.setInvoiceConfigurationId(invoiceConfigurationId);
                    ticektBook.setUserId(finalUserId);
                    ticektBook.setDeviceId(androidId);
                    storeTicketBook(ticektBook);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is only logged; nothing here schedules a retry.
                Utils.log("Ticket Book Sync Failure ",
                        Utils.nowTicks(),
                        "",
                        null,
                        null,
                        t.getMessage()
                );
            }
        });
    }

    /**
     * Validation uses the ticket that would be handed out next: its prefix and number are sent
     * with the device and configuration ids, and the server answers true or false.
     */
    private static void checkInvoiceConfigTicketsAreValid(int invoiceConfigId) {
        TicketBookService service =
                RetrofitClientInstance.getRetrofitInstance(true).create(TicketBookService.class);
        Context c = ContextHolder.getInstance().getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String androidId = sp.getString(c.getString(R.string.device_id), "");

        TicketBookTicket nextTicket = getNextAvailableTicket(invoiceConfigId);
        // With no unused local ticket there is nothing to validate, so the flow goes straight to
        // the count check, which with 0 remaining requests a book.
        if(nextTicket == null) {
            checkBookCount(invoiceConfigId);
            return;
        }

        String prefix = nextTicket.getPrefix();
        String ticketNumber = Integer.toString(nextTicket.getTicketNummber());

        Call<Boolean> ticketBookCall = service.checkTicketBook(androidId, Integer.toString(invoiceConfigId), prefix, ticketNumber);
        ticketBookCall.enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                int statusCode = response.code();

                if (statusCode == 200) {
                    boolean result = response.body();
                    // On true the local book is still accepted and only the low-count rule
                    // applies. On false every unused local number is marked used and a new book is
                    // requested at once, without the count check.
                    if(result){
                        checkBookCount(invoiceConfigId);
                    }
                    else{
                        markAllTicketBookUsed(invoiceConfigId);
                        fetchNewTicketBook(invoiceConfigId);
                    }
                }else {

                    // The error body is logged when it can be read, and the finally block still
                    // runs the count check, so the supply is topped up even when validation could
                    // not be done.
                    try {
                        Utils.log("Ticket Book Check ", Utils.nowTicks(), "", null, null, response.errorBody().string());
                    } catch (IOException e) {
                        Utils.log("Ticket Book Check ", Utils.nowTicks(), "", null, null, e.getLocalizedMessage());
                    }
                    catch (Exception e){
                        Utils.log("Ticket Book Check ", Utils.nowTicks(), "", null, null, e.getLocalizedMessage());
                    }
                    finally {
                        checkBookCount(invoiceConfigId);
                    }
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
                // A network failure also skips the count check, so no book is fetched on this
                // path.
                Utils.log("Ticket Book Check ", Utils.nowTicks(), "", null, null, t.getMessage());
            }
        });
    }

    private static void storeTicketBook(TicketBook ticektBook) {
        SQLDataManager.getInstance().saveTickets(ticektBook);
    }


    /**
     * Returns null both when the database has no unused ticket and when the lookup throws, so
     * callers cannot tell the two cases apart.
     */
    public static TicketBookTicket getNextAvailableTicket(int invoiceConfigurationId) {
        TicketBookTicket ticketBokTicket = null;
        try {
            ticketBokTicket = SQLDataManager.getInstance().getNextTicket(invoiceConfigurationId);
        }
        catch (Exception e){

        }

        return ticketBokTicket;
    }

    /**
     * Any exception from the database call is swallowed, so a failed mark leaves the ticket unused
     * without telling the caller.
     */
    public static void markTicketUsed(TicketBookTicket ticketBookTicket) {
        try {
            SQLDataManager.getInstance().markTicketUsed(ticketBookTicket);
        }
        catch (Exception e) {

        }
    }

    /**
     * Marks at most 50 tickets used, taking them in the order getNextAvailableTicket yields them,
     * and returns how many it attempted. With 120 unused it marks 50 and returns 50; with 30 it
     * marks 30 and returns 30.
     */
    public static int mark50Used(int invoiceConfigurationId) {
        int ticketCount = SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfigurationId);
        int howMuch = 50;

        if (ticketCount < howMuch) {
            howMuch = ticketCount;
        }

        // The count is taken once before the loop, and each pass reads the next unused ticket
        // again, so the loop depends on markTicketUsed taking that ticket out of the unused set.
        for (int i = 0; i < howMuch; i++) {
            markTicketUsed(getNextAvailableTicket(invoiceConfigurationId));
        }

        return howMuch;
    }

    /**
     * Works like mark50Used without the cap: every number counted as unused at the start is marked
     * used, one per pass.
     */
    public static void markAllTicketBookUsed(int invoiceConfigurationId) {
        int unused = SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfigurationId);

        for(int i = 0; i < unused; i++) {
            markTicketUsed(getNextAvailableTicket(invoiceConfigurationId));
        }
    }
}
