/*
 * Shows one issued violation and lets the user reprint its ticket. onCreate loads the violation
 * and its lot from SQLDataManager using the GUID in the intent extras, fills the text and fee
 * views, and then asks the server for the violation's images. A 200 response stores them on the
 * violation, draws the main image and adds a read-only additional-photos fragment. Reprinting goes
 * through the Zebra path or the Bixolon path. The path is chosen from the stored printer type, and
 * the ticket must match it: a ticket with ZPL is a Zebra ticket. The Zebra path depends on
 * initializeZebraVariables, which builds the print task, the shared printer list and the selection
 * dialog, and starts Bluetooth discovery.
 */
package com.sytatec.android.sierrasecureenforce.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sytatec.android.sierrasecureenforce.AppConstants;
import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager;
import com.sytatec.android.sierrasecureenforce.fragment.AdditionalPhotosFragment;
import com.sytatec.android.sierrasecureenforce.network.Reachability;
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationRESTHandler;
import com.sytatec.android.sierrasecureenforce.network.utils.ViolationService;
import com.sytatec.android.sierrasecureenforce.types.DialogChoice;
import com.sytatec.android.sierrasecureenforce.types.IssuedViolationItem;
import com.sytatec.android.sierrasecureenforce.types.LotItem;
import com.sytatec.android.sierrasecureenforce.types.SecureParkLPRItem;
import com.sytatec.android.sierrasecureenforce.types.ViolationTypeItem;
import com.sytatec.android.sierrasecureenforce.utils.BaseActivitySettings;
import com.sytatec.android.sierrasecureenforce.utils.BitmapHelper;
import com.sytatec.android.sierrasecureenforce.utils.PrintModel;
import com.sytatec.android.sierrasecureenforce.utils.PrintTask;
import com.sytatec.android.sierrasecureenforce.utils.PrintTaskZebra;
import com.sytatec.android.sierrasecureenforce.utils.PrinterControl.BixolonPrinter;
import com.sytatec.android.sierrasecureenforce.utils.Utils;
import com.sytatec.android.sierrasecureenforce.zeebra.dialog.SelectZeebraPrinterDialog;
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper;
import com.sytatec.android.sierrasecureenforce.zeebra.util.UIHelper;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;
import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements DiscoveryHandler so that Zebra Bluetooth discovery reports found printers, errors and
 * completion back to this activity.
 */
public class ViolationDetailsActivity extends LoggedActivity  implements DiscoveryHandler {

    /**
     * Extras key whose value selects the violation in the local store and is also sent to the
     * server's image request.
     */
    public static String GUID_KEY = "GUID";
    /**
     * Replaced in onCreate by the violation's lot; initData uses its time zone to format the
     * issued date.
     */
    private LotItem lotItem = new LotItem();

    private IssuedViolationItem mViolationItem;


    /**
     * Holds the intent extras, or an empty bundle when there are none. initImageData adds the
     * read-only flag and the images to it, then puts it back on the intent.
     */
    Bundle bundle;

    /**
     * The field has the same name as its type. Where Java could read the simple name as either, it
     * reads it as this variable, so PrintTaskZebra.print calls go to the instance. It stays null
     * unless Zebra was the configured type when it was last initialized.
     */
    PrintTaskZebra PrintTaskZebra;
    SelectZeebraPrinterDialog zeebraPrinterDialog;
    /**
     * The same list object is handed to the selection dialog. foundPrinter appends to it on the UI
     * thread and skips any address already present.
     */
    List<DiscoveredPrinter> listPrinters;
    /**
     * Records each print-confirmation answer with a timestamp; the code here only appends to it.
     */
    private ArrayList<DialogChoice> mDialogChoices;

    private UIHelper helper = new UIHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this comes before
        // setLayout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        BaseActivitySettings settings = new BaseActivitySettings();
        settings.Title = getString(R.string.violation_detail);
        settings.BackgroundDrawable = R.drawable.img_bg_banner_issuedviolation;

        settings.ShowMainButton = true;
        settings.MainButtonTitle = getString(R.string.print_ticket);
        settings.ShowAboutButton = true;

        // The LPR button is shown only when the login has an LPR item and that item is enabled;
        // otherwise the settings default stays.
        SecureParkLPRItem secureParkLPRItem = SecureParkApplication.getLoginItem().getSecureParkLPRItem();

        if( secureParkLPRItem != null ){
            settings.ShowLPRButton = secureParkLPRItem.getEnabled();
        }

        setLayout(R.layout.violation_details, settings);

        // The local bundle shadows the field. When there are no extras, the field is swapped for
        // an empty bundle so that getString returns null instead of failing on a null bundle.
        final Bundle bundle = getIntent().getExtras();
        this.bundle = bundle;

        if (bundle == null) {
            this.bundle = new Bundle();
        }

        // Built here so that Zebra discovery is already running before the user taps print.
        initializeZebraVariables();

        mDialogChoices = new ArrayList<DialogChoice>();

        String guid = this.bundle.getString(GUID_KEY);
        // The result is used without a null check, and the lot is then looked up by the
        // violation's lot id.
        mViolationItem =SQLDataManager.getInstance().getViolationByGuid(guid);

        lotItem = SQLDataManager.getInstance().getLot(mViolationItem.getLotId());

        // Text is filled at once from local data, while images arrive later through the
        // asynchronous call below.
        initData();

        final ViolationRESTHandler handler = new ViolationRESTHandler();

        Retrofit retrofit = RetrofitClientInstance.getRetrofitInstance();
        ViolationService service = retrofit.create(ViolationService.class);

        Call<JsonObject> call = service.getImages(guid);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject obj;
                // Only status 200 counts as success. Any other code, including other 2xx codes,
                // goes to the error branch. If that branch cannot read or parse the error body,
                // the exception falls to the plain network toast.
                if (response.code() == 200) {
                    obj = response.body();

                    mViolationItem.setImage(handler.getJsonElementString(obj, "Image"));

                    // A missing AdditionalPictures array leaves the violation's additional images
                    // unchanged; each present element is read as a base64 string.
                    JsonArray additionalImages = obj.getAsJsonArray("AdditionalPictures");
                    if( additionalImages != null ){
                        String[] images = new String[additionalImages.size()];
                        for( int i = 0; i < images.length; i++ ){
                            images[i] = additionalImages.get(i).getAsString();
                        }

                        mViolationItem.setAdditionalImages(images);
                    }

                    // Runs only on success. After an error or a failure the image views keep their
                    // layout state and no photos fragment is added.
                    initImageData();

                } else {
                    try {
                        JSONObject jObjError = new JSONObject(response.errorBody().string());
                        handler.parseError(jObjError);
                        // After a parsed server error, both the server toast and the network toast
                        // are shown.
                        ViolationDetailsActivity.this.serverErrorToast("An error has occured while getting the violation images. Please try again later.");
                        ViolationDetailsActivity.this.networkErrorToast();
                    } catch (Exception e) {
                        ViolationDetailsActivity.this.networkErrorToast();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A transport failure, as opposed to an error status, switches the app into
                // offline mode before the toast.
                Reachability.enableOfflineModeOnFailure();
                ViolationDetailsActivity.this.networkErrorToast();
            }
        });
    }

    /**
     * Counts null, whitespace-only text and the literal "anyType{}" as empty. For example, "  "
     * gives true and "A" gives false.
     */
    private static Boolean isNullOrEmpty(final String s) {
        return s == null || s.trim().length() == 0 || s.equals("anyType{}");
    }

    /**
     * Keeps exactly one view of each pair visible: the value, or its "none" placeholder. Only
     * "&amp;" is decoded; other entities stay as they are.
     */
    private void setText(String text, int normal_resource_id, int none_resource_id){
        final TextView control = findViewById(normal_resource_id);
        final TextView controlNone = findViewById(none_resource_id);

        if (!isNullOrEmpty(text)) {
            control.setText(text.replace("&amp;", "&"));
            control.setVisibility(View.VISIBLE);
            controlNone.setVisibility(View.GONE);
        } else {
            control.setVisibility(View.GONE);
            controlNone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The date view first gets the raw issued string. The try then replaces it with the epoch
     * formatted in the lot's time zone. If formatting throws, for example when lotItem is null,
     * the raw string stays and the error is ignored.
     */
    private void initData() {
        ((TextView) findViewById(R.id.detail_date)).setText(mViolationItem.getIssued());

        try {
            ((TextView) findViewById(R.id.detail_date)).setText(SecureParkApplication.getDateStringFromLong(mViolationItem.getIssuedEpoch(), lotItem.getTimeZone()));
        } catch (Exception ex) {
        }

        ((TextView) findViewById(R.id.detail_color)).setText(mViolationItem.getColor());

        // Only these four optional fields switch to a "none" placeholder; the fields set directly
        // below show whatever the violation holds, even when empty.
        setText(mViolationItem.getLocationDetails(), R.id.detail_locationdetails, R.id.detail_locationdetails_none);
        setText(mViolationItem.getNear(), R.id.detail_near, R.id.detail_near_none);
        setText(mViolationItem.getComment(), R.id.detail_comment, R.id.detail_comment_none);
        setText(mViolationItem.getNote(), R.id.detail_note, R.id.detail_note_none);

        ((TextView) findViewById(R.id.detail_invoice)).setText(mViolationItem.getInvoice());
        ((TextView) findViewById(R.id.detail_lot)).setText(mViolationItem.getLot());

        ((TextView) findViewById(R.id.detail_plateprovincestate)).setText(mViolationItem.getPlateProvince());
        ((TextView) findViewById(R.id.detail_make)).setText(mViolationItem.getMake());
        ((TextView) findViewById(R.id.detail_plate)).setText(mViolationItem.getPlate());
        ((TextView) findViewById(R.id.detail_group)).setText(mViolationItem.getGroup());
        ((TextView) findViewById(R.id.detail_violation)).setText(mViolationItem.getType());

        // The fee section starts hidden with its placeholder visible, so a violation whose type
        // matches no stored type shows "none".
        findViewById(R.id.detail_overdue_info).setVisibility(View.GONE);
        findViewById(R.id.detail_noticeAmount_container).setVisibility(View.GONE);
        findViewById(R.id.detail_noticeAmount_none).setVisibility(View.VISIBLE);

        // Types are matched by name, ignoring case, against the violation's type; break stops at
        // the first match. Amounts are formatted to two decimals, so 45.5 becomes "45.50", using
        // the default locale's decimal separator.
        List<ViolationTypeItem> violationTypes = SQLDataManager.getInstance().loadViolationTypesByLotId(mViolationItem.getLotId());
        if (violationTypes != null) {
            for (int i=0;i<violationTypes.size();i++) {
                ViolationTypeItem item = violationTypes.get(i);
                if (item.getName().equalsIgnoreCase(mViolationItem.getType())) {
                    if (!isNullOrEmpty(item.getDescription())) {
                        findViewById(R.id.tvDetailsReasonDescription).setVisibility(View.VISIBLE);
                        findViewById(R.id.tvDetailsReasonDescriptionTitle).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.tvDetailsReasonDescription)).setText(item.getDescription());                        
                    } else {
                        findViewById(R.id.tvDetailsReasonDescription).setVisibility(View.GONE);
                        findViewById(R.id.tvDetailsReasonDescriptionTitle).setVisibility(View.GONE);                        
                    }
                    ((TextView) findViewById(R.id.detail_noticeCurrencySymbol)).setText(item.getCurrencySymbol());
                    ((TextView) findViewById(R.id.detail_noticeAmount)).setText(String.format("%.02f", item.getAmoutDue()));

                    // The currency code gets a leading space, such as " CAD". With no code the
                    // view keeps its layout text.
                    if(!TextUtils.isEmpty(item.getCurrencyCode())) {
                        ((TextView) findViewById(R.id.detail_noticeCurrencyCode)).setText(" " + item.getCurrencyCode());
                    }

                    // Early-payment details appear only when both the amount and the days are
                    // positive. The days are cast to int, so 14.0 shows as "14".
                    if ((item.getEarlyPaymentAmount() > 0) && (item.getEarlyPaymentDays() > 0)) {
                        ((TextView) findViewById(R.id.detail_withinCurrencySymbol)).setText(item.getCurrencySymbol());
                        ((TextView) findViewById(R.id.detail_withinAmount)).setText(String.format("%.02f", item.getEarlyPaymentAmount()));

                        if(!TextUtils.isEmpty(item.getCurrencyCode())) {
                            ((TextView) findViewById(R.id.detail_withinCurrencyCode)).setText(" " + item.getCurrencyCode());
                        }

                        ((TextView) findViewById(R.id.detail_withinDays)).setText(Integer.toString((int)item.getEarlyPaymentDays()));
                        findViewById(R.id.detail_overdue_info).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.detail_overdue_info).setVisibility(View.GONE);
                    }

                    findViewById(R.id.detail_noticeAmount_container).setVisibility(View.VISIBLE);
                    findViewById(R.id.detail_noticeAmount_none).setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    /**
     * The main image is decoded from base64 at the size given by invoice_image_size. replaceBitmap
     * swaps it into the view, and onDestroy later releases it.
     */
    private void initImageData() {
        if (mViolationItem.getImage() != null && mViolationItem.getImage().length() > 0) {
            ImageView image = findViewById(R.id.detail_image);
            Bitmap bitmap = BitmapHelper.base64Decode(mViolationItem.getImage(), getResources().getDimensionPixelSize(R.dimen.invoice_image_size));
            BitmapHelper.replaceBitmap(image, bitmap);
            image.setVisibility(View.VISIBLE);
            findViewById(R.id.detail_image_none).setVisibility(View.GONE);
        } else {
            findViewById(R.id.detail_image).setVisibility(View.GONE);
            findViewById(R.id.detail_image_none).setVisibility(View.VISIBLE);
        }
        
        // The response can arrive after the user has left, so no fragment work is done while
        // finishing. commitAllowingStateLoss lets the commit go through even after the instance
        // state has been saved.
        if(!isFinishing()) {
            bundle.putBoolean("ADDITIONAL_PHOTOS_FRAGMENT_READ_ONLY_MODE", true);

            if(mViolationItem != null) {
               bundle.putStringArray("ADDITIONAL_PHOTOS_FRAGMENT_BASE_64_ENCODED_IMAGES_KEY",
                        mViolationItem.getAdditionalImages());
            }

            // The flag and images are copied onto the intent's extras before the fragment is
            // created.
            getIntent().putExtras(bundle);

            FragmentManager fragmentManager = getFragmentManager();
            final AdditionalPhotosFragment additionaPhotosFragment = new AdditionalPhotosFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);

            // replace with a fixed tag puts the new fragment in place of any earlier one in the
            // container instead of stacking another on top.
            fragmentTransaction.replace(R.id.additional_photos_content, additionaPhotosFragment, "violation_details_additional_photos_fragment");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back finishes the activity directly and consumes the key; other keys go to the base
        // class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            handled = true;
        }

        return handled ? true : super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onMainButtonClick() {
        // Logs the reprint with the plate and the issued string before printing.
        Utils.log("Violation details - Reprint", Utils.nowTicks(), "", null, null, mViolationItem.getPlate() + " - " + mViolationItem.getIssued());
        print();
    }


    //region Printing


    private void print() {

        // Four outcomes. With Zebra selected, a ticket without ZPL only gets a warning; otherwise
        // it prints to the stored MAC, opens the selector, or offers a retry. With Bixolon
        // selected, a ticket with ZPL gets a warning; otherwise it prints through PrintTask.
        if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))){

            if(isBixolonPrinter(mViolationItem)) {
                showIncorrectPrinterSelected(true);
                return;
            }

            // Null here means Zebra was not the configured type when the activity was created, so
            // the task, list and dialog are built now.
            if (PrintTaskZebra == null) {
                initializeZebraVariables();
            }


            // A stored MAC address lets printing go ahead even while discovery has found nothing.
            if ( listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(this) == null) {
                showNoZebraPrinterFoundDialog();
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SettingsHelper.getZebraMacAddress(ViolationDetailsActivity.this) == null) {
                        zeebraPrinterDialog.show();
                    } else {
                        zebraPrint(SettingsHelper.getZebraMacAddress(ViolationDetailsActivity.this));
                    }
                }
            });
        }else {
            if(!isBixolonPrinter(mViolationItem)) {
                showIncorrectPrinterSelected(false);
                return;
            }

            // The progress dialog stays up until the delegate's printComplete hides it.
            showProgressDialog(getString(R.string.printing), false);
            PrintTask = new PrintTask(new PrintTask.PrintServiceDelegate() {

                @Override
                public BaseActivity getActivity() {
                    return ViolationDetailsActivity.this;
                }

                @Override
                public BixolonPrinter getParentPrinterInstance() {
                    return BaseActivity.getPrinterInstance();
                }

                @Override
                public void printComplete() {
                    ViolationDetailsActivity.this.hideProgressDialog();
                }
            });


            // The print model is built from the violation item as loaded.
            PrintTask.startPrint(PrintModel.loadModel(mViolationItem));
        }
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the bitmap held by the main image view once the activity is destroyed.
        ImageView image = findViewById(R.id.detail_image);
        if(image != null){
            BitmapHelper.removeDrawable(image);
        }
    }

    //region Zebra Printing
    private void initializeZebraVariables() {

        // Runs only when Zebra is the configured printer type; otherwise the Zebra fields stay as
        // they were. The delegate routes the task's requests back to zebraPrint and this
        // activity's dialogs.
        if (SettingsHelper.getCurrentPrinterType(this).equalsIgnoreCase(getString(R.string.printer_type_zebra))){
            //Setup Zebra Print Task
            PrintTaskZebra = new PrintTaskZebra(helper, new PrintTaskZebra.ZebraPrintServiceDelegate() {

                @Override
                public BaseActivity getActivity() {
                    return ViolationDetailsActivity.this;
                }

                @Override
                public void print() {
                    zebraPrint(SettingsHelper.getZebraMacAddress(ViolationDetailsActivity.this));
                }

                @Override
                public void showNoZebraPrinterFound() {
                    showNoZebraPrinterFoundDialog();
                }

                @Override
                public void showPrintCompleteDialog() {
                    showPrintComplete();
                }

                @Override
                public void printComplete() {
                }
            });

            listPrinters = new ArrayList<>();

            // The dialog is given listPrinters itself, so entries added by foundPrinter appear
            // after updateListAdapter.
            zeebraPrinterDialog = new SelectZeebraPrinterDialog(this, listPrinters, new SelectZeebraPrinterDialog.Callback() {
                @Override
                public void onPrinterSelected(String selectedPrinterMacAddress, SelectZeebraPrinterDialog sender) {
                    // The chosen MAC address is saved, so later prints go to it without opening
                    // the selector.
                    SettingsHelper.setZebraMacAddress(ViolationDetailsActivity.this, selectedPrinterMacAddress);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            zeebraPrinterDialog.dismiss();
                        }
                    });

                    //PRINT
                    zebraPrint(selectedPrinterMacAddress);
                }

                @Override
                public void onRefresh() {
                    getNearbyBluetoothDevices(false);
                }
            });

            // Discovery starts as soon as the Zebra objects exist, without opening the dialog.
            getNearbyBluetoothDevices(false);
        }
    }

    private void zebraPrint(String zebraPrinterMacAddress){
        new Thread(new Runnable() {
            public void run() {
                // Gives the print thread a message queue. PrintTaskZebra.print prints on a thread of
                // its own, so this looper is quit first and Looper.loop() returns at once.
                Looper.prepare();

                // The ZPL stored with the violation is sent to the printer as it is.
                String zpl = mViolationItem.getZPL();

                PrintTaskZebra.print(zebraPrinterMacAddress, zpl);

                Looper.myLooper().quit();
                Looper.loop();
            }
        }).start();
    }

    /**
     * Discovery can report from another thread, so the list change and adapter refresh are posted
     * to the UI thread. A printer whose address is already listed is ignored.
     */
    @Override
    public void foundPrinter(DiscoveredPrinter discoveredPrinter) {
        runOnUiThread(new Runnable() {
            public void run() {

                if (isPrinterAlreadyAdded(discoveredPrinter) == false) {
                    listPrinters.add(discoveredPrinter);
                    if (zeebraPrinterDialog != null) {
                        zeebraPrinterDialog.updateListAdapter();
                    }
                }
            }
        });
    }

    @Override
    public void discoveryError(String message) {
        // Logs the discovery error, then shows the message in an error dialog on the GUI thread.
        Utils.log("About Activity - Zebra Discovery Error - Submit", Utils.nowTicks(), "", Utils.nowTicks(), "", message);
        new UIHelper(ViolationDetailsActivity.this).showErrorDialogOnGuiThread(message);
    }

    @Override
    public void discoveryFinished() {
        // Turns off the dialog's searching indicator. The count toast appears only when nothing
        // was found and no MAC is stored, so it always reads "Discovered 0 printers".
        runOnUiThread(new Runnable() {
            public void run() {

                if (zeebraPrinterDialog.isShowing()) {
                    //TURN OFF PROGRESS BAR
                    runOnUiThread(() -> zeebraPrinterDialog.showSearching(false));
                }

                if(listPrinters.size() == 0 && SettingsHelper.getZebraMacAddress(ViolationDetailsActivity.this) == null){
                    Toast.makeText(ViolationDetailsActivity.this, " Discovered " + listPrinters.size() + " printers", Toast.LENGTH_SHORT).show();
                    setProgressBarIndeterminateVisibility(false);
                }

            }
        });
    }

    /**
     * A linear scan over the listed printers, comparing addresses without regard to case.
     */
    boolean isPrinterAlreadyAdded(DiscoveredPrinter discoveredPrinter) {
        boolean found = false;
        for (DiscoveredPrinter printer : listPrinters) {
            if (printer.address.equalsIgnoreCase(discoveredPrinter.address)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * findPrinters runs on a background thread with a prepared looper and reports back through
     * this activity's DiscoveryHandler methods. A ConnectionException becomes an error dialog.
     * When showDialog is true, the selector is opened on the UI thread right away, without waiting
     * for results.
     */
    private void getNearbyBluetoothDevices(boolean showDialog) {
        new Thread() {
            public void run() {
                Looper.prepare();
                try {
                    BluetoothDiscoverer.findPrinters(ViolationDetailsActivity.this, ViolationDetailsActivity.this);
                    if (zeebraPrinterDialog.isShowing()) {
                        runOnUiThread(() -> zeebraPrinterDialog.showSearching(true));
                    }
                } catch (ConnectionException e) {
                    UIHelper helper = new UIHelper(ViolationDetailsActivity.this);
                    helper.showErrorDialogOnGuiThread(e.getMessage());
                } finally {
                    Looper.myLooper().quit();
                }
            }
        }.start();

        if (showDialog && zeebraPrinterDialog != null) {
            runOnUiThread(() -> zeebraPrinterDialog.show());
        }
    }

    /**
     * Skipped while finishing. Re-try starts a new discovery and opens the selector. Cancel goes
     * on to the print confirmation as if printing had ended.
     */
    private void showNoZebraPrinterFoundDialog(){

        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("No Printers Found! Click Re-try to search again, or Cancel to continue without printing.")
                .setPositiveButton("Re-try", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        getNearbyBluetoothDevices(true);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        showPrintComplete();
                    }
                })
                .show();
    }
    //endregion

    private void showPrintComplete() {

        // The dialog cannot be cancelled, so each path records an answer. Yes and print-later both
        // set result 10001 and finish. Try-again calls print again and leaves the activity open.
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.print_success_confirm_title)
                .setMessage(R.string.print_success_confirm)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "YES");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.yes);

                        setResult(10001);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setNeutralButton(R.string.no_try_again, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, TRY AGAIN");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_try_again);

                        dialog.dismiss();
                        print();
                    }
                })
                .setNegativeButton(R.string.no_print_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Utils.log("Enforcement - Issue Violation - Print confirmation", Utils.nowTicks(), "", null, null, "NO, PRINT LATER");
                        addDialogChoice(AppConstants.ViolationDialogChoiceType.PrintConfirmation, R.string.no_print_later);

                        setResult(10001);
                        dialog.dismiss();
                        finish();
                    }
                })
                .create()
                .show();
    }


    private void addDialogChoice(AppConstants.ViolationDialogChoiceType choice, int stringResId){
        // Each choice stores the secure current time, the enum's value and the localized label of
        // the chosen button.
        mDialogChoices.add(new DialogChoice(SecureParkApplication.getSecureNowDate().getTime(), choice.value, getString(stringResId)));
    }

    /**
     * A ticket counts as a Bixolon ticket when its stored ZPL is empty.
     */
    private boolean isBixolonPrinter(IssuedViolationItem violationItem) {
        return violationItem.getZPL().isEmpty();
    }

    private void showIncorrectPrinterSelected(boolean printedOnBixolon) {

        // The flag picks which printer the message names. OK logs the choice and dismisses the
        // dialog, and nothing is printed.
        new AlertDialog.Builder(this)
                .setTitle("Incorrect Printer")
                .setMessage(printedOnBixolon ?  "This ticket was printed using a Bixolon printer. Please select the Bixolon printer in the settings." :
                                                "This ticket was printed using a Zebra printer. Please select the Zebra printer in the settings.")
                .setCancelable(true)
                .setPositiveButton(R.string.ok, (di, i) -> {
                    Utils.log("Violation Details Activity - Incorrect Printer selected", Utils.nowTicks(), "", null, null, "YES");
                    di.dismiss();
                })
                .create()
                .show();
    }
}
