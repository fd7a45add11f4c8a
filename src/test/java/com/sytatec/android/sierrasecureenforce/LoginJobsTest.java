/*
 * Robolectric tests that drive the real splash, login, reset-password and main-menu activities and
 * check where each one navigates, which toasts and dialogs appear, and what is left in the
 * database and default shared preferences. Most tests log in first through the inherited logIn
 * helper, which yields a running MainMenuActivity. Results are then read back through the
 * SQLDataManager singleton, SecureParkApplication and the app's preferences. One test instead
 * builds a version 4 database file by hand and opens it through SQLDataManagerHelper to check the
 * schema upgrade chain.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;

import com.sytatec.android.sierrasecureenforce.activity.LoginActivity;
import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.ResetPasswordActivity;
import com.sytatec.android.sierrasecureenforce.activity.SplashActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.sql.SQLDataManagerHelper;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start, J2 log in, J3 reset password, J26 log out. */
public class LoginJobsTest extends AppTestBase {

    /**
     * Creates the splash and advances the main looper by SplashActivity.TIME_TO_WAIT so its
     * delayed navigation runs, then returns the intent it started; if nothing was started this is
     * null and the callers' getComponent() throws.
     */
    private Intent splashLeadsTo() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashActivity.TIME_TO_WAIT));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void startGoesToLoginWithoutAStoredLogin() {
        assertEquals(LoginActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
    }

    @Test
    public void logInStoresTheLoginAndLookupsAndSplashThenResumesIt() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        LoginItem login = SQLDataManager.getInstance().getLoginItem();
        assertEquals("officer1", login.getUsername());
        assertTrue(login.getId() > 0);
        // The API key is read under the key named by the encrypted_api_key resource; it must be
        // present and must not equal the plain text, so it is stored transformed.
        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(R.string.encrypted_api_key), "");
        assertFalse(stored.isEmpty());
        assertNotEquals("key-officer1-7c41d2", stored);
        // Non-empty colors show the lookups were fetched and saved during login.
        assertFalse(SQLDataManager.getInstance().loadColors().isEmpty());
        // With a login now stored, a fresh splash skips the login screen and resumes at the main
        // menu.
        menu.finish();
        assertEquals(MainMenuActivity.class.getName(), splashLeadsTo().getComponent().getClassName());
    }

    @Test
    public void anUpgradeStepFindingItsColumnAlreadyThereLeavesTheLaterStepsToRun() {
        // A version 4 database whose violations already hold the device id that step 5 adds.
        SQLiteDatabase old = app.openOrCreateDatabase("v4.db", 0, null);
        // Bare tables standing in for the version 4 schema, each with just enough columns for the
        // upgrade steps to alter.
        for (String table : new String[]{"userInfo(id INTEGER)", "Lots(lot_id INTEGER)", "Groups(id INTEGER)",
                "violationTypes(id INTEGER)", "issuedViolations(guid VARCHAR, email VARCHAR, image VARCHAR, device_id VARCHAR)"}) {
            old.execSQL("CREATE TABLE " + table);
        }
        // Marking the file as version 4 makes opening it at version 61 run every upgrade step from
        // 4 onward.
        old.setVersion(4);
        old.close();
        // getReadableDatabase runs the upgrade; lot_province_state_id only exists if the steps
        // after the one meeting the existing device_id column still ran.
        SQLiteDatabase upgraded = new SQLDataManagerHelper(app, "v4.db", null, 61).getReadableDatabase();
        try (Cursor lots = upgraded.query("Lots", null, null, null, null, null, null)) {
            assertTrue(lots.getColumnIndex("lot_province_state_id") >= 0);
        }
        upgraded.close();
    }

    @Test
    public void mainMenuLogsOutAfterTwoHours() {
        logIn("officer1", "patrol123").finish();
        LoginItem login = SecureParkApplication.getLoginItem();
        // 2 * 3,600,000 ms plus 1,000 ms puts the last login 7,201 seconds ago, one second past
        // the two-hour limit.
        login.setLastLoginEpoch(System.currentTimeMillis() - 2 * 3600_000L - 1000);
        // The aged login is saved so MainMenuActivity reads it when it is created.
        SQLDataManager.getInstance().saveLoginItem(login);
        MainMenuActivity menu = Robolectric.setupActivity(MainMenuActivity.class);
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        // Timing out removes the stored login row as well as navigating.
        assertNull(SQLDataManager.getInstance().getLoginItem());
    }

    @Test
    public void mainMenuOpenedWithoutALoginClosesItself() {
        logIn("officer1", "patrol123").finish();
        // With the application's login cleared, the menu finishes during setup instead of staying
        // open.
        SecureParkApplication.clearLoginItem();
        assertTrue(Robolectric.setupActivity(MainMenuActivity.class).isFinishing());
    }

    @Test
    public void logInRefusals() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Only the password is filled, so the empty-username check fires first.
        type(login, R.id.passwordEdit, "patrol123");
        login.findViewById(R.id.login).performClick();
        assertEquals(app.getString(R.string.error_empty_login_username), ShadowToast.getTextOfLatestToast());

        type(login, R.id.loginEdit, "officer1");
        type(login, R.id.passwordEdit, "wrong");
        login.findViewById(R.id.login).performClick();
        // The wrong-password reply arrives asynchronously, so this waits for the second toast
        // before reading it.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("The user name or password is incorrect.", ShadowToast.getTextOfLatestToast());

        // Dropping the installed versionCode to 0 makes the next login be rejected as an
        // unsupported app version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        type(login, R.id.passwordEdit, "patrol123");
        login.findViewById(R.id.login).performClick();
        AlertDialog update = waitForDialog();
        assertEquals("The version of the app you are using is no longer supported. Please update it.",
                shadowOf(update).getMessage().toString());
        // Even with correct credentials, no activity is started while the update dialog is shown.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetPasswordSendsTheMailAndReturnsToLogin() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.forgot_password).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.forgot_password_email, "officer1");
        reset.findViewById(R.id.send_reset_password).performClick();
        // Confirming the sent-mail dialog is what returns the user to the login screen.
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // The server side must have recorded exactly one reset for this user.
        assertEquals(1, server.passwordResets("officer1"));
    }

    @Test
    public void logOutClearsTheLoginAndReturnsToLogin() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        menu.findViewById(R.id.overflow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is invoked directly with the logout item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.logout_item));
        click(waitForDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        assertNull(SQLDataManager.getInstance().getLoginItem());
        // The API key entry must be removed from the preferences, not merely emptied.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.encrypted_api_key)));
    }
}
