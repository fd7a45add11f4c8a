/*
 * Downloads a ZPL print template through Retrofit, stores it per patroller in the local SQL store,
 * and switches the app's printer type to match. A fetch enqueues an asynchronous call. A non-empty
 * 2xx body is saved, updating an existing entry for the current patroller id or inserting a new
 * one, and selects Zebra. An empty body or an error status switches to Bixolon only when nothing
 * is stored. The instance variant reports each outcome to a ZPLFileListener, the companion variant
 * does the same work silently, and a bundled ZebraOutput.zpl asset supplies a fallback template.
 */
package com.sytatec.android.sierrasecureenforce.utils

import android.content.res.AssetManager
import android.preference.PreferenceManager
import android.widget.Toast
import com.sytatec.android.sierrasecureenforce.ContextHolder
import com.sytatec.android.sierrasecureenforce.R
import com.sytatec.android.sierrasecureenforce.SecureParkApplication
import com.sytatec.android.sierrasecureenforce.data.SQLDataManager
import com.sytatec.android.sierrasecureenforce.network.RetrofitClientInstance
import com.sytatec.android.sierrasecureenforce.network.utils.ZPLService
import com.sytatec.android.sierrasecureenforce.types.ZPLText
import com.sytatec.android.sierrasecureenforce.zeebra.TicketPrinterUtil
import com.sytatec.android.sierrasecureenforce.zeebra.util.SettingsHelper
import java.io.IOException
import java.io.InputStream
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Wraps a caller's listener and also implements ZPLFileListener itself, with each override
 * forwarding straight to zplFileListener.
 */
class ZPLFileHelper(var zplFileListener: ZPLFileListener) : ZPLFileListener {

    /**
     * Enqueues the download and reports to zplFileListener from Retrofit's callback, so results
     * arrive after this method has returned.
     */
    fun fetchZPLFile() {
        val service = RetrofitClientInstance.retrofitInstance.create<ZPLService>(ZPLService::class.java)
        val ctx = ContextHolder.getInstance().context

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Read before the request is sent, so the saved entry is tagged with the patroller id
        // stored when the fetch started.
        val patrollerId = prefs.getString(ctx.getString(R.string.patroller_id), "")

        val call = service.getZPLFile()

        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                val code = response.code()
                if (code == 200 || code == 201) {
                    // A 2xx response with a null body throws here, while an empty string falls to
                    // the else branch.
                    if (response.body()!!.length > 0/*response containing a ZPL file*/) {
                        Utils.log("ZPL fetch Complete", Utils.nowTicks(), "", Utils.nowTicks(), "Retrieved ZPL file.", "ZPL Retrieved")
                        val serverZPL = ZPLText(patrollerId, response.body())

                        // Checked before saving so it records whether a template existed before
                        // this download, and setZebraPrinter uses it to decide on the toast. On a
                        // first-ever fetch this is false, so the toast is shown.
                        val hasZPL: Boolean = hasZPL()

                        saveZPLEntry(serverZPL)
                        setZebraPrinter(hasZPL)

                        zplFileListener.ZPLRetrievedCallback()
                    } else {
                        Utils.log("ZPL fetch error: ", Utils.nowTicks(), "", Utils.nowTicks(), "No ZPL file returned.", "ZPL not retrieved $code")
                        // The printer is changed or the listener told only when no template is
                        // stored for this patroller. If one is stored, nothing further happens.
                        if (retrieveZPLEntry() == null) {
                            if (!hasZPL()) {
                                setBixolonPrinter()
                            }
                            zplFileListener.ZPLNotFound()
                        }
                    }
                } else {
                    //Error
                    Utils.log("ZPL fetch error: ", Utils.nowTicks(), "", Utils.nowTicks(), "No ZPL file returned.", "No ZPL file returned.")
                    // The same fallback applies to non-2xx statuses such as 404 or 500, but it is
                    // reported as a network error instead of not found.
                    if (retrieveZPLEntry() == null) {
                        if (!hasZPL()) {
                            setBixolonPrinter()
                        }
                        zplFileListener.ZPLRetrievedNetworkError()
                    }
                }
            }

            // Transport failures are only logged, and no listener method is called.
            override fun onFailure(call: Call<String>, t: Throwable) {
                //Error
                Utils.log("ZPL fetch Error: ", Utils.nowTicks(), "", null, null, t.message)
            }

        })
    }

    /**
     * These overrides just pass each event on, letting this helper stand in wherever a
     * ZPLFileListener is expected.
     */
    override fun ZPLRetrievedCallback() {
        zplFileListener.ZPLRetrievedCallback()
    }

    override fun ZPLNotFound() {
        zplFileListener.ZPLNotFound()
    }

    override fun ZPLRetrievedNetworkError() {
        zplFileListener.ZPLRetrievedNetworkError()
    }

    companion object {

        /**
         * Runs the same request and storage flow as the instance method but with no listener, so
         * callers get no notice of the outcome.
         */
        fun fetchZPLFile() {
            val service = RetrofitClientInstance.retrofitInstance.create<ZPLService>(ZPLService::class.java)
            val ctx =  ContextHolder.getInstance().context
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val patrollerId = prefs.getString(ctx.getString(R.string.patroller_id), "")

            val call = service.getZPLFile()

            call.enqueue(object : Callback<String> {
                override fun onResponse(call: Call<String>, response: Response<String>) {
                    val code = response.code()
                    if (code == 200 || code == 201) {
                        if (response.body()!!.length > 0/*response containing a ZPL file*/) {
                            Utils.log("ZPL fetch Complete", Utils.nowTicks(), "", Utils.nowTicks(), "Retrieved ZPL file.", "ZPL Retrieved")
                            val serverZPL = ZPLText(patrollerId, response.body())

                            // As in the instance method, this is captured before the save so the
                            // toast in setZebraPrinter reflects whether a template was already
                            // stored.
                            val hasZPL: Boolean = hasZPL()

                            saveZPLEntry(serverZPL)
                            setZebraPrinter(hasZPL)
                        } else {
                            Utils.log("ZPL fetch error: ", Utils.nowTicks(), "", Utils.nowTicks(), "No ZPL file returned.", "ZPL not retrieved $code")
                            if (retrieveZPLEntry() == null) {
                                if (!hasZPL()) {
                                    setBixolonPrinter()
                                }
                            }
                        }
                    } else {
                        //Error
                        Utils.log("ZPL fetch error: ", Utils.nowTicks(), "", Utils.nowTicks(), "No ZPL file returned.", "New ticket book added.")
                        if (retrieveZPLEntry() == null) {
                            if (!hasZPL()) {
                                setBixolonPrinter()
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<String>, t: Throwable) {
                    //Error
                    Utils.log("ZPL fetch Error: ", Utils.nowTicks(), "", null, null, t.message)
                }

            })
        }

        /**
         * Loads the bundled ZebraOutput.zpl, runs it through getNewPrintableText and stores the
         * result as the current patroller's entry via saveZPLEntry, replacing any downloaded one.
         */
        fun storeBackupZPL() {        /*---------------------------------Backup ZPL file----------------------------------------------------*/
            val manager: AssetManager = SecureParkApplication.getAppContext().getAssets()

            var input: InputStream? = null

            try {
                // The asset is read from the app package. An IOException is printed and leaves
                // input null.
                input = manager.open("ZebraOutput.zpl")
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val zpl: String
            // If the asset could not be opened, an empty template is stored rather than aborting.
            if (input != null) {
                val stringZpl: String = SecureParkApplication.convertStreamToString(input)
                zpl = TicketPrinterUtil.getInstance().getNewPrintableText(stringZpl)
            } else {
                zpl = ""
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().context)
            val patrollerId = prefs.getString(SecureParkApplication.getAppContext().getString(R.string.patroller_id), "")

            val backupZPL = ZPLText(patrollerId, zpl)

            saveZPLEntry(backupZPL)
        }

        /**
         * Builds the same entry as storeBackupZPL from the bundled asset, not from the database,
         * and returns it without saving.
         */
        fun fetchStoredZPLBackup(): ZPLText {
            val manager: AssetManager = SecureParkApplication.getAppContext().getAssets()

            var input: InputStream? = null

            try {
                input = manager.open("ZebraOutput.zpl")
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val zpl: String
            if (input != null) {
                val stringZpl: String = SecureParkApplication.convertStreamToString(input)
                zpl = TicketPrinterUtil.getInstance().getNewPrintableText(stringZpl)
            } else {
                zpl = ""
            }

            val prefs = PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance().context)
            val patrollerId = prefs.getString(SecureParkApplication.getAppContext().getString(R.string.patroller_id), "")

            return ZPLText(patrollerId, zpl)
        }

        /**
         * Works as an upsert: retrieveZPLEntry checks by the current patroller id, so an existing
         * row is updated and otherwise a new one is inserted.
         */
        fun saveZPLEntry(item: ZPLText) {
            if (retrieveZPLEntry() != null) {
                updateZPLEntry(item)
            } else {
                insertZPLEntry(item)
            }
        }

        fun insertZPLEntry(item: ZPLText) {
            SQLDataManager.getInstance().saveZPL(item)
        }

        /**
         * The lookup is keyed only by the patroller id in default shared preferences, and null
         * means nothing is stored for that id.
         */
        fun retrieveZPLEntry(): ZPLText? {
            val ctx = ContextHolder.getInstance().context
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val patrollerId = prefs.getString(ctx.getString(R.string.patroller_id), "")

            //Get Zebra Printer Format Pattern
            return SQLDataManager.getInstance().getZPLFromStorage(patrollerId)
        }

        fun updateZPLEntry(item: ZPLText) {
            SQLDataManager.getInstance().updateZPL(item)
        }

        fun deleteZPLEntry(item: ZPLText) {
            SQLDataManager.getInstance().deleteZPL(item)
        }

        /**
         * Each call queries the store again, and no result is cached.
         */
        fun hasZPL(): Boolean {
            return retrieveZPLEntry() != null
        }

        /**
         * Compares the saved printer type with the Zebra resource string, ignoring case.
         */
        fun isZebraSelected(): Boolean {
            val ctx = ContextHolder.getInstance().context
            val printerType = SettingsHelper.getCurrentPrinterType(ctx)
            return printerType.equals(ContextHolder.getInstance().context.getString(R.string.printer_type_zebra), ignoreCase = true)

        }

        /**
         * Falls back to Bixolon only if Zebra is currently selected, so a user who already chose
         * another printer keeps it and sees no toast.
         */
        fun setBixolonPrinter() {
            if (isZebraSelected()) {
                val ctx = ContextHolder.getInstance().context
                val bixolon = ctx.getString(R.string.printer_type_bixolon)
                // Settings writes go through the application context, while the toast uses
                // ContextHolder's context.
                SettingsHelper.setCurrentPrinterType(SecureParkApplication.getAppContext(), bixolon)

                Toast.makeText(ctx, ctx.getString(R.string.zebra_print_template_unavailable_set_bixolon), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Always writes Zebra as the printer type. The toast shows when no template was stored
         * before this save or when the value read back is not Zebra.
         */
        fun setZebraPrinter(hasZPL: Boolean) {
            val ctx = ContextHolder.getInstance().context
            val zebra = ctx.getString(R.string.printer_type_zebra)
            SettingsHelper.setCurrentPrinterType(SecureParkApplication.getAppContext(), zebra)

            if (!hasZPL || !isZebraSelected()) {
                Toast.makeText(ctx, ctx.getString(R.string.zebra_print_template_found_set_zebra), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
