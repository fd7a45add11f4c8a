/*
 * Robolectric tests of the main menu's overflow menu and the screens it opens: Settings with its
 * offline, printer and light-on-dark rows, About, help, Contact Us through Intercom, logging out,
 * and which items each login sees. The helpers drive the UI in small steps: overflow clicks the
 * menu button and takes the latest popup, and choose passes an item of that popup straight to its
 * click listener. tapRow and choosePrinter click rows of the settings list and then idle the main
 * looper, so posted work runs before any assertion. Results are read back through Reachability and
 * SettingsHelper, a local broadcast, dialogs, started intents and Intercom's log lines.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sytatec.android.sierrasecureenforce.activity.AboutActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.SecureParkLPRActivity;
import com.sytatec.android.sierrasecureenforce.activity.SettingsActivity;
import com.sytatec.android.sierrasecureenforce.activity.SignatureActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;

import io.intercom.android.sdk.Intercom;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 settings, J20 about, J27 help and contact us, and the overflow menu that opens them. */
public class SettingsAndHelpJobsTest extends AppTestBase {

    /**
     * Returns the popup shown by this click; the Contact Us test calls it again to read a title
     * built after the unread count changed.
     */
    private static PopupMenu overflow(Activity screen) {
        screen.findViewById(R.id.overflow_button).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Picks an item without tapping the popup: the item is looked up in the popup's menu and
     * handed to the popup's click listener.
     */
    private static void choose(Activity screen, int item) {
        PopupMenu popup = overflow(screen);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /**
     * Clicks the settings list row at the given position, passing the position as the item id too.
     */
    private static void tapRow(Activity settings, int row) {
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choosePrinter(Activity settings, int entry) {
        // Row 1 opens the printer choice; entry 0 selects printer_type_bixolon and entry 1
        // printer_type_zebra, as the first test checks.
        tapRow(settings, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in, waits for the ticket template the main menu fetches, and opens Settings from the menu. */
    private SettingsActivity openSettings() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        // Waits for the stored ZPL template, since without it Settings refuses printer_type_zebra.
        waitFor(ZPLFileHelper.Companion::hasZPL);
        choose(menu, R.id.settings_item);
        return next(menu, SettingsActivity.class);
    }

    @Test
    public void settingsSwitchOfflineModePrinterAndLightOnDark() {
        SettingsActivity settings = openSettings();
        List<Boolean> broadcasts = new ArrayList<>();
        // Records the isOffline extra of each internet broadcast; a broadcast without the extra
        // would be recorded as true.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getBooleanExtra("isOffline", true));
            }
        }, new IntentFilter(app.getString(R.string.internet_broadcast)));
        // Row 0 turns offline mode on, and doing so sends no broadcast.
        tapRow(settings, 0);
        assertTrue(Reachability.offlineModeEnabled());
        assertEquals(List.of(), broadcasts);
        // Turning it off again sends exactly one broadcast, with isOffline false.
        tapRow(settings, 0);
        assertFalse(Reachability.offlineModeEnabled());
        assertEquals(List.of(false), broadcasts);

        choosePrinter(settings, 0);
        assertEquals(app.getString(R.string.printer_type_bixolon), SettingsHelper.getCurrentPrinterType(app));
        choosePrinter(settings, 1);
        assertEquals(app.getString(R.string.printer_type_zebra), SettingsHelper.getCurrentPrinterType(app));

        assertFalse(Reachability.lightOnDarkEnabled());
        // Row 2 switches light-on-dark on; it starts off for this login.
        tapRow(settings, 2);
        assertTrue(Reachability.lightOnDarkEnabled());
    }

    @Test
    public void zebraIsRefusedWithoutAStoredTemplate() {
        SettingsActivity settings = openSettings();
        // Selecting printer_type_bixolon first makes the later choice a real change; only then is
        // the stored template deleted.
        choosePrinter(settings, 0);
        SQLDataManager.getInstance().deleteZPL(ZPLFileHelper.Companion.retrieveZPLEntry());
        // Without a template the choice is refused: the type stays printer_type_bixolon and a
        // dialog shows zebra_print_template_unavailable.
        choosePrinter(settings, 1);
        assertEquals(app.getString(R.string.printer_type_bixolon), SettingsHelper.getCurrentPrinterType(app));
        assertEquals(app.getString(R.string.zebra_print_template_unavailable),
                shadowOf(waitForDialog()).getMessage().toString());
    }

    @Test
    public void aboutShowsTheVersionWithoutTheHiddenButtons() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        choose(menu, R.id.about_item);
        AboutActivity about = next(menu, AboutActivity.class);
        assertEquals("v9.1.42", ((TextView) about.findViewById(R.id.about_versionNumber)).getText().toString());
        // The test-print and mark-tickets buttons stay hidden for this login.
        assertEquals(View.GONE, about.findViewById(R.id.about_test_print).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.about_mark_tickets).getVisibility());
    }

    @Test
    public void helpOpensTheLinkInABrowser() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        // Registers an activity for https VIEW intents so the help link resolves; the positive
        // button of the help dialog then starts it.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, links);
        choose(menu, R.id.help_item);
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        // Robolectric records the started intent rather than launching it; its data must be the
        // help_link string.
        Intent opened = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(app.getString(R.string.help_link), opened.getDataString());
    }

    /**
     * Intercom reports what it shows through log lines tagged Intercom; this looks for one that
     * starts with the given text.
     */
    private static boolean intercomShowed(String what) {
        return ShadowLog.getLogsForTag("Intercom").stream().anyMatch(log -> log.msg.startsWith(what));
    }

    @Test
    public void contactUsOpensIntercomAndTheBadgeFollowsTheUnreadCount() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        View badge = menu.findViewById(R.id.view_alert_red_circle);
        // The red badge is hidden while nothing is unread.
        assertEquals(View.GONE, badge.getVisibility());
        choose(menu, R.id.contact_us_item);
        // With nothing unread, Contact Us opens the message composer.
        assertTrue(intercomShowed("message composer displayed"));

        // One received conversation makes the unread count 1: the badge shows with 1, and (1) is
        // added to the Contact Us title.
        Intercom.client().conversationReceived();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", ((TextView) menu.findViewById(R.id.view_alert_count_textview)).getText().toString());
        assertEquals("Contact Us (1)", overflow(menu).getMenu().findItem(R.id.contact_us_item).getTitle().toString());
        // With an unread conversation, Contact Us opens the messenger instead, and the badge hides
        // again.
        choose(menu, R.id.contact_us_item);
        assertTrue(intercomShowed("messenger displayed"));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void unreadCountNoLongerReachesAClosedMenuOrTheBarOfAClosedScreen() {
        logIn("officer1", "patrol123");
        // A second main menu, built through a controller so it can be taken through pause, stop
        // and destroy.
        ActivityController<MainMenuActivity> screen = Robolectric.buildActivity(MainMenuActivity.class).setup();
        PopupMenu popup = overflow(screen.get());
        popup.dismiss();
        View badge = screen.get().findViewById(R.id.view_alert_red_circle);
        // Once the popup is dismissed and the screen destroyed, a new conversation must change
        // neither that popup's title nor that screen's badge.
        screen.pause().stop().destroy();
        Intercom.client().conversationReceived();
        assertEquals("Contact Us", popup.getMenu().findItem(R.id.contact_us_item).getTitle().toString());
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void overflowMenuShowsWhatTheLoginAllowsAndOpensEachScreen() {
        MainMenuActivity menu = logIn("officer2", "patrol456");
        Menu items = overflow(menu).getMenu();
        // officer2's login hides the LPR and Contact Us items.
        assertFalse(items.findItem(R.id.lpr_item).isVisible());
        assertFalse(items.findItem(R.id.contact_us_item).isVisible());
        // Logging out asks first. After the positive button the login screen is started, and
        // taking its intent here keeps it from being picked up later.
        choose(menu, R.id.logout_item);
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(menu).getNextStartedActivity(); // the login screen

        menu = logIn("officer1", "patrol123");
        assertTrue(overflow(menu).getMenu().findItem(R.id.contact_us_item).isVisible());
        // LinkedHashMap keeps insertion order, so the screens open in a fixed order; each choose
        // is followed by next, which takes the screen the item started.
        Map<Integer, Class<? extends Activity>> screens = new LinkedHashMap<>();
        screens.put(R.id.user_signature, SignatureActivity.class);
        screens.put(R.id.about_item, AboutActivity.class);
        screens.put(R.id.lpr_item, SecureParkLPRActivity.class);
        screens.put(R.id.settings_item, SettingsActivity.class);
        for (Map.Entry<Integer, Class<? extends Activity>> screen : screens.entrySet()) {
            choose(menu, screen.getKey());
            next(menu, screen.getValue());
        }
    }
}
