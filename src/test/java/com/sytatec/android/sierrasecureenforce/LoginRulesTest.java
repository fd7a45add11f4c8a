/*
 * Tests two login rules: the secure clock and the parsing of the login answer. The secure clock is
 * set from a server date and then moves only with the main looper's virtual time. LoginRESTHandler
 * turns the login answer into a stored login only when the patroller number is not zero.
 */
package com.sytatec.android.sierrasecureenforce;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.utils.LoginRESTHandler;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;

import org.junit.Test;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules logging in rests on: the secure clock and the login answer's parsing. */
public class LoginRulesTest extends AppTestBase {

    @Test
    public void secureClockRunsFromTheServerDateWithoutDrifting() {
        Date server = new Date(1_700_000_000_000L);
        SecureParkApplication.setSecureDate(server);
        assertEquals(server, SecureParkApplication.getSecureNowDate());
        // A second read with no time passed gives the same instant, so the clock does not creep
        // between calls.
        assertEquals(server, SecureParkApplication.getSecureNowDate());
        // Robolectric's clock moves 5 seconds without real waiting, and the secure clock must
        // follow it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SecureParkApplication.getSecureNowDate();
        // Worked number: 1_700_000_000_000 plus the 5000 ms idled gives 1_700_000_005_000.
        assertEquals(server.getTime() + 5000, SecureParkApplication.getSecureNowDate().getTime());
    }

    @Test
    public void loginAnswerIsStoredOnlyWithAPatrollerNumber() {
        JsonObject answer = new JsonObject();
        answer.addProperty("PatrollerNumber", "0");
        answer.addProperty("ApiKey", "k");
        answer.add("Groups", new JsonArray());
        answer.add("InvoiceConfigurations", new JsonArray());
        // With PatrollerNumber "0" the parse leaves no login item in the database.
        new LoginRESTHandler().parse(answer, "nobody");
        assertNull(SQLDataManager.getInstance().getLoginItem());

        // addProperty replaces the value on the same object, so the second parse sees patroller 7
        // plus the date format it needs.
        answer.addProperty("PatrollerNumber", "7");
        answer.addProperty("Android_Parse_DateTime", "MM-dd-yyyy hh:mm aa z");
        LoginItem login = (LoginItem) new LoginRESTHandler().parse(answer, "somebody");
        assertEquals(7, login.getId());
        assertEquals("somebody", SQLDataManager.getInstance().getLoginItem().getUsername());
    }
}
