/*
 * Robolectric tests of what the main menu fetches and stores after a login: a ticket book for each
 * invoice configuration and its top-up or replacement, the ZPL ticket template and the printer
 * type it selects, and the officer's signature. Other tests draw on the signature pad and save a
 * signature from the menu. The fetches finish off the main thread, so each test logs in through
 * logIn and then polls with waitFor. Results are read back through SQLDataManager, TicketBookSync,
 * ZPLFileHelper and SignatureHandler, along with the dialogs and toasts shown. Each new
 * MainMenuActivity these tests open starts another round of fetches.
 */
package com.sytatec.android.sierrasecureenforce;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.sytatec.android.sierrasecureenforce.activity.MainMenuActivity;
import com.sytatec.android.sierrasecureenforce.activity.SignatureActivity;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.types.UserSignature;
import com.sytatec.android.sierrasecureenforce.utils.SignatureHandler;
import com.sytatec.android.sierrasecureenforce.utils.TicketBookSync;
import com.sytatec.android.sierrasecureenforce.utils.ZPLFileHelper;
import com.sytatec.android.sierrasecureenforce.views.SignatureView;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21 ticket books, J22 ticket template and signature fetched on the main menu, J23 signature capture. */
public class MenuSyncJobsTest extends AppTestBase {

    /**
     * Counts the stored ticket numbers still unused in the book of the given invoice
     * configuration; tests poll it because the book arrives after the login.
     */
    private static int unusedTickets(int invoiceConfiguration) {
        return SQLDataManager.getInstance().getTicketBookUnusedNumberCount(invoiceConfiguration);
    }

    /**
     * Bare number of the next ticket TicketBookSync would hand out, without the prefix that
     * fullTicketNumber adds.
     */
    private static int nextTicket(int invoiceConfiguration) {
        return TicketBookSync.getNextAvailableTicket(invoiceConfiguration).getTicketNummber();
    }

    @Test
    public void mainMenuFetchesATicketBookPerInvoiceConfiguration() {
        logIn("officer2", "patrol456");
        // Configurations 1 and 2 each get a book of 100 numbers from this one login.
        waitFor(() -> unusedTickets(1) == 100 && unusedTickets(2) == 100);
        // The full number is a per-configuration prefix plus the bare number: DTN for
        // configuration 1 and UNI for configuration 2.
        assertEquals("DTN" + nextTicket(1), TicketBookSync.getNextAvailableTicket(1).fullTicketNumber());
        assertEquals("UNI" + nextTicket(2), TicketBookSync.getNextAvailableTicket(2).fullTicketNumber());
    }

    @Test
    public void ticketBookIsToppedUpBelowFiftyAndReplacedWhenTheServerRefusesItsNextTicket() {
        // Finishing the menu lets each later setupActivity start a new main menu, and with it a
        // new round of fetches.
        logIn("officer2", "patrol456").finish();
        waitFor(() -> unusedTickets(1) == 100 && unusedTickets(2) == 100);
        int first = nextTicket(1), second = nextTicket(2);
        // Using 51 of 100 leaves 49, just below 50, so the next main menu fetches another book for
        // configuration 1.
        for (int i = 0; i < 51; i++) {
            TicketBookSync.markTicketUsed(TicketBookSync.getNextAvailableTicket(1));
        }
        Robolectric.setupActivity(MainMenuActivity.class).finish();
        // 49 left plus a new book of 100 gives 149, and the next ticket is still first + 51
        // because the old book's unused numbers come first.
        waitFor(() -> unusedTickets(1) == 149);
        assertEquals(first + 51, nextTicket(1));

        // A new instance id makes a new device id, to which the server handed no book.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("firebase_instance_id").commit();
        Robolectric.setupActivity(MainMenuActivity.class);
        // Configuration 2's old book is replaced rather than topped up: its next number lies at
        // least 100 past the old first one, and it again holds exactly 100.
        waitFor(() -> nextTicket(2) >= second + 100);
        assertEquals(100, unusedTickets(2));
    }

    @Test
    public void mainMenuStoresTheTicketTemplateSwitchesToZebraAndAsksForAMissingSignature() {
        logIn("officer2", "patrol456");
        waitFor(ZPLFileHelper.Companion::hasZPL);
        assertTrue(ZPLFileHelper.Companion.retrieveZPLEntry().getZplText().startsWith("^XA"));
        assertEquals(app.getString(R.string.printer_type_zebra), SettingsHelper.getCurrentPrinterType(app));
        assertEquals(app.getString(R.string.please_add_signature), shadowOf(waitForDialog()).getTitle().toString());
    }

    /** Draws a stroke from x "from" to x "to" at the height of 50. */
    private static void stroke(View pad, int from, int to) {
        // A stroke is three events: DOWN at x from, then MOVE and UP at x to, all at y 50, so
        // stroke(pad, 20, 60) draws from (20, 50) to (60, 50).
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? from : to, 50, 0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the signature's pixels
    public void signaturePadKeepsTheStrokesDrawnAfterItsImageWasTaken() {
        // Built straight from the application context and laid out at 400x100, so touch points map
        // onto the image at a known scale.
        SignatureView pad = new SignatureView(app);
        pad.layout(0, 0, 400, 100);
        stroke(pad, 20, 60);
        // The image is 1024x200: x 340 of the pad is x 870 there, y 50 is y 100.
        assertEquals(Color.WHITE, pad.getImage().getPixel(870, 100));
        stroke(pad, 300, 380);
        // The second stroke runs from 300 to 380 and crosses x 340, so a new image shows black
        // there: strokes drawn after an earlier getImage are kept.
        assertEquals(Color.BLACK, pad.getImage().getPixel(870, 100));
    }

    @Test
    public void signatureFetchRefusedAfterTheLogOutIsLeftQuietly() throws InterruptedException {
        // The guid is read before the login item is cleared, because the fetch below still needs
        // it.
        MainMenuActivity menu = logIn("officer1", "patrol123");
        String user = SecureParkApplication.getLoginItem().getGuid();
        SecureParkApplication.clearLoginItem();
        int before = server.requests("usersignature/get");
        // The test has no assertion: it passes as long as handling the refused fetch, with no
        // login item set, throws nothing.
        new SignatureHandler(menu).getSignatureFromServer(user, false);
        waitFor(() -> server.requests("usersignature/get") > before);
        // waitFor only sees the request arrive; the pause gives the response time to come back,
        // and idling the main looper then runs what its handling posted there.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void signatureDrawnFromTheMenuIsSentStoredAndFetchedOnANewDevice() {
        MainMenuActivity menu = logIn("officer1", "patrol123");
        String user = SecureParkApplication.getLoginItem().getGuid();
        // Goes through the overflow menu: the popup's listener is called directly with the
        // user_signature item.
        menu.findViewById(R.id.overflow_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.user_signature));
        SignatureActivity screen = next(menu, SignatureActivity.class);
        // set_signature opens a dialog holding the pad; idling the main looper lets it show before
        // getLatestDialog picks it up.
        screen.findViewById(R.id.set_signature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View pad = dialog.findViewById(R.id.sign);
        // The same three-event stroke as stroke(), from x 10 to x 120 at y 40, so the saved image
        // isn't blank.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? 10 : 120, 40, 0));
        }
        dialog.findViewById(R.id.btnSaveSignature).performClick();
        // Saving ends in a locally stored signature; waitFor polls until hasSignature sees it.
        waitFor(() -> SignatureHandler.Companion.hasSignature(user));
        assertEquals(app.getString(R.string.signature_saved), ShadowToast.getTextOfLatestToast());
        String image = SignatureHandler.Companion.getSignature(user).getSignatureImage();

        // Deleting only the local copy and opening a new main menu acts like a new device: the
        // menu fetches the signature again, and its image string must equal the one sent.
        SQLDataManager.getInstance().deleteSignature(user);
        Robolectric.setupActivity(MainMenuActivity.class);
        waitFor(() -> SignatureHandler.Companion.hasSignature(user));
        assertEquals(image, SignatureHandler.Companion.getSignature(user).getSignatureImage());
    }

    @Test
    public void aSignatureThatIsNotSavedSaysSo() {
        // The backend holds no signature of this officer.
        MainMenuActivity menu = logIn("officer2", "patrol456");
        String user = SecureParkApplication.getLoginItem().getGuid();
        String notSaved = app.getString(R.string.error_saving_signature);
        // The backend refuses a signature without an image.
        new SignatureHandler(menu).updateSignature(new UserSignature(0, "", user, "", "", ""));
        // The refusal shows error_saving_signature as a toast.
        waitFor(() -> ShadowToast.showedToast(notSaved));

        // Clearing the recorded toasts makes the second wait see only a toast from the second
        // update.
        ShadowToast.reset();
        // With the offline preference on, even a signature that has an image gets the same toast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.preference_offline_key), true).commit();
        new SignatureHandler(menu).updateSignature(new UserSignature(0, "", user, "", "bmV3", ""));
        waitFor(() -> ShadowToast.showedToast(notSaved));
    }
}
