/*
 * Fills a stored ZPL label template with ticket data and the logged-in officer's signature.
 * generateZPL fetches the template and passes it to getPrintableText, which replaces each [[...]]
 * token with values from the PrintModel and the login item. It then replaces [[GFA]] with the
 * graphic built by generateSignature. Whether the template contains [[OFNO]] also selects a
 * narrower signature width. getPrintableText changes geoLocationAddress and location on the given
 * model itself, not on a copy.
 */
package com.sytatec.android.sierrasecureenforce.utils

import android.graphics.Bitmap
import android.graphics.Matrix

import com.sytatec.android.sierrasecureenforce.R
import com.sytatec.android.sierrasecureenforce.SecureParkApplication
import com.sytatec.android.sierrasecureenforce.zeebra.util.ZPLConverter

import org.apache.commons.lang.WordUtils

class ZPLGenerator {

    companion object {
        fun generateZPL(printModel: PrintModel): String {
            // With no stored template entry, the result is an empty string rather than a label.
            val zplText = ZPLFileHelper.retrieveZPLEntry() ?: return ""

            // This is checked on the raw template because getPrintableText replaces this token
            // before the signature is built.
            val hasOFNO = zplText.zplText.contains("[[OFNO]]")
            val printableText = getPrintableText(zplText.zplText, printModel)

            return printableText.replace("[[GFA]]", generateSignature(hasOFNO))
        }

        fun getPrintableText(data: String, printModel: PrintModel): String {
            val loginItem = SecureParkApplication.getLoginItem()
            var output = data.replace("[[INVOICENO]]", printModel.invoiceNumber)

            output = output.replace("[[ISSUEDDATE]]", printModel.issuedDate)
            output = output.replace("[[PLATENO]]", printModel.licensePlate)
            output = output.replace("[[PLATEEXPIRY]]", printModel.plateExpiry)
            output = output.replace("[[VEHICLEMAKE]]", printModel.vehicleMake)
            output = output.replace("[[PROVINCE]]", printModel.provinceState)
            // Commas are written as the ZPL hex escape \2c
            printModel.geoLocationAddress = printModel.geoLocationAddress.replace(",", "\\2c")
            output = output.replace("[[ATORNEAR]]", printModel.geoLocationAddress)
            output = output.replace("[[INFRACTIONTITLE]]", printModel.type)

            // Wraps at 33 characters on whitespace, and only the first three lines fill slots, so
            // any further text is dropped. Missing lines become empty strings, which clears unused
            // slots.
            val parkingLines = WordUtils.wrap(printModel.type, 33).split("\n").toTypedArray()
            val line1 = if (parkingLines.isNotEmpty()) parkingLines[0] else ""
            output = output.replace("[[INFRACTIONDESC1]]", line1)
            val line2 = if (parkingLines.size > 1) parkingLines[1] else ""
            output = output.replace("[[INFRACTIONDESC2]]", line2)
            val line3 = if (parkingLines.size > 2) parkingLines[2] else ""
            output = output.replace("[[INFRACTIONDESC3]]", line3)

            // Comments wrap at 32 characters and use the same three-slot rule.
            val commentLines = WordUtils.wrap(printModel.comment, 32).split("\n").toTypedArray()
            val comment1 = if (commentLines.isNotEmpty()) commentLines[0] else ""
            output = output.replace("[[COMMENT1]]", comment1)
            val comment2 = if (commentLines.size > 1) commentLines[1] else ""
            output = output.replace("[[COMMENT2]]", comment2)
            val comment3 = if (commentLines.size > 2) commentLines[2] else ""
            output = output.replace("[[COMMENT3]]", comment3)

            // This runs after the text fields are inserted, so a "||" typed into a comment or
            // address also becomes the currency symbol.
            if (output.contains("||")) {
                output = output.replace("||", printModel.currencySymbol)
            }

            // A positive early payment amount wins over amountDue. For example, earlyPaymentAmount
            // 25.0, amountDue 40.0, code CAD and symbol $ give "CAD $ 25.00". String.format uses
            // the default locale, so the decimal separator can differ.
            if (output.contains("[[FINE]]")) {
                val value = printModel.currencyCode + " " + printModel.currencySymbol +
                        String.format(
                            " %.2f",
                            if (printModel.earlyPaymentAmount > 0) printModel.earlyPaymentAmount else printModel.amountDue)
                output = output.replace("[[FINE]]", value)
            } else {
                // Without [[FINE]], [[VIOLATIONAMOUNT]] always gets earlyPaymentAmount, even when
                // it is zero.
                val value = String.format(" %.2f", printModel.earlyPaymentAmount)
                output = output.replace("[[VIOLATIONAMOUNT]]", value)
            }

            if (output.contains("[[OVERDUETIER1]]")) {
                val amount = String.format(" %.2f", printModel.amountDue)
                output = output.replace("[[OVERDUETIER1]]", amount)
            }
            if (output.contains("[[OVERDUETIER2]]")) {
                val amount = String.format(" %.2f", printModel.overdueTier2Amount)
                output = output.replace("[[OVERDUETIER2]]", amount)
            }

            // The badge number fills [[OFNO]] when present, otherwise [[OFFICERNUMBER]]. The same
            // token also decides the signature width.
            if (output.contains("[[OFNO]]")) {
                output = output.replace("[[OFNO]]", loginItem.badgeno)
            } else {
                output = output.replace("[[OFFICERNUMBER]]", loginItem.badgeno)
            }


            // A lastChalkedDate of zero or less leaves the chalked date blank.
            val chalkedDate =
                if (printModel.lastChalkedDate > 0) {
                    SecureParkApplication.getInvoiceDateTimeFormat().format(printModel.lastChalkedDate)
                } else {
                    ""
                }

            output = output.replace("[[CHALKEDDATE]]", chalkedDate)
            output = output.replace("[[NAME]]", loginItem.firstName + " " + loginItem.lastName)

            printModel.location = printModel.location.replace(",", "\\2c")
            // split always returns at least one element, so index 0 exists. Only two location
            // lines are used, and the commas were already escaped above.
            val locationLines = WordUtils.wrap(printModel.location, 33).split("\n").toTypedArray()
            var location1 = locationLines[0]
            output = output.replace("[[LOCATION1]]", location1)
            location1 = if (locationLines.size > 1) locationLines[1] else ""
            output = output.replace("[[LOCATION2]]", location1)
            output = output.replace("[[BYLAW]]", printModel.byLaw)

            return output
        }

        /**
         * Loads the officer's saved signature and renders it at the signature_size dimension. It
         * turns the image 180 degrees, stretches it to 480 or 530 by 80 pixels, and encodes it
         * with ZPLConverter. The !! throws if no image can be made from the signature.
         */
        fun generateSignature(reduceImageSize: Boolean): String {
            val loginItem = SecureParkApplication.getLoginItem()
            val userSignature = SignatureHandler.getSignature(loginItem.guid)
            val sigSize =
                SecureParkApplication.getAppContext().resources.getDimensionPixelSize(R.dimen.signature_size)
            val signature = SignatureHandler.getImageFromSignature(userSignature, sigSize.toFloat())!!

            val w = signature.width
            val h = signature.height

            val matrix = Matrix()
            val width = if (reduceImageSize) 480 else 530
            matrix.preRotate(180f)
            val rotatedSignature = Bitmap.createBitmap(signature, 0, 0, w, h, matrix, true)
            val resized = Bitmap.createScaledBitmap(rotatedSignature, width, 80, true)
            // The source and rotated bitmaps are recycled once the scaled copy exists. The scaled
            // copy is kept until conversion finishes and is recycled after that.
            rotatedSignature.recycle()
            signature.recycle()

            val converter = ZPLConverter()
            converter.compressHex = true
            converter.blacknessLimitPercentage = 50
            val finalImageValue = converter.convertFromImage(resized, false)
            resized.recycle()

            return finalImageValue
        }
    }
}
