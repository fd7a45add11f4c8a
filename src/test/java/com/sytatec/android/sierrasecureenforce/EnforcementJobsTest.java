package com.sytatec.android.sierrasecureenforce;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.PowerEnforcementActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J5 lots and the power-enforcement list, with the rules it rests on. */
public class EnforcementJobsTest extends AppTestBase {

    private static int unusedTickets(int invoiceConfiguration) {
        return SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfiguration);
    }

    /** The cards' plates and the drawable of each card's background, in list order. */
    private List<String> cards(PowerEnforcementActivity lot) {
        ListView list = lot.findViewById(R.id.body_list);
        List<String> cards = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View card = list.getAdapter().getView(i, null, list);
            cards.add(((TextView) card.findViewById(R.id.plate_value)).getText() + " "
                    + app.getResources().getResourceEntryName(shadowOf(card.findViewById(R.id.layoutCard).getBackground()).getCreatedFromResId()));
        }
        return cards;
    }

    /** Types the filter on the main menu's lot list and opens the first lot it leaves. */
    private PowerEnforcementActivity openLot(MainMenuActivity menu, String filter) {
        type(menu, R.id.etSearchLocation, filter);
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) menu.findViewById(R.id.body_list)).performItemClick(null, 0, 0);
        return next(menu, PowerEnforcementActivity.class);
    }

    @Test
    public void lotPickedInTheFilteredMenuListShowsItsCardsAndTopsUpItsTicketBook() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6640);
        fix.setLongitude(-79.3960);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainMenuActivity menu = logIn("officer2", "patrol456");
        assertEquals("North Campus Garage", ((ListView) menu.findViewById(R.id.body_list)).getAdapter().getItem(0));
        waitFor(() -> unusedTickets(1) == 100 && unusedTickets(2) == 100);
        TicketBookSync.markAllTicketBookUsed(1);

        PowerEnforcementActivity lot = openLot(menu, "main");
        waitFor(() -> unusedTickets(1) == 100);
        waitFor(() -> cards(lot).size() == 3);
        assertEquals(List.of("ABC123 plate_bg_blue", "ABD124 plate_bg_blue", "XYZ789 plate_bg_green"), cards(lot));
        assertEquals(3, SQLDataManager.getInstance().getCachedPowerEnforcementItems(101, true).size());
        type(lot, R.id.power_filter_plate, "xyz");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("XYZ789 plate_bg_green"), cards(lot));
    }

    @Test
    public void failedRefreshTurnsOfflineAndShowsTheCachedCards() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        PowerEnforcementActivity lot = openLot(menu, "main");
        waitFor(() -> cards(lot).size() == 3);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(RetrofitClientInstance.SERVER_URL_KEY, "http://127.0.0.1:9/api/").commit();
        lot.findViewById(R.id.btnRefresh).performClick();
        waitFor(Reachability::offlineModeEnabled);
        assertEquals(3, cards(lot).size());
        assertEquals(app.getString(R.string.update_cache_offline, 0), ShadowToast.getTextOfLatestToast());

        PowerEnforcementActivity library = openLot(menu, "library");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cards(library).size());
        assertEquals(app.getString(R.string.offline_cache_empty_error, "Library Lot"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithoutGroupsIsToldTheAccountIsNotConfigured() {
        logIn("officer1", "patrol123").finish();
        SecureParkApplication.getLoginItem().setGroups(new ArrayList<>());
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        AlertDialog dialog = waitForDialog();
        assertEquals(app.getString(R.string.error_account_not_configured_for_issuing_title), shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
    }
}
