/*
 * Builds a ZPL label by filling a stored template's [[...]] placeholders with ticket fields from a
 * PrintModel and the logged-in user's details, then putting the user's signature, rendered as a
 * ZPL image, in place of [[GFA]]. generateZPL fetches the template, passes it through
 * getPrintableText, and then splices in the output of generateSignature. Both helpers read the
 * current login from SecureParkApplication, so a login must be set before printing.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;
import com.sytatec.android.sierrasecureenforce.types.LoginItem;
import com.sytatec.android.sierrasecureenforce.types.UserSignature;
import com.sytatec.android.sierrasecureenforce.types.ZPLText;
import com.sytatec.android.sierrasecureenforce.zeebra.util.ZPLConverter;

import org.apache.commons.lang.WordUtils;

public class ZPLGeneratorJAVA {

    public static String generateZPL(PrintModel printModel) {

        ZPLText zpl = ZPLFileHelper.Companion.retrieveZPLEntry();

        // The stored backup is used only when no current template entry is retrieved.
        if (zpl == null)
            zpl = ZPLFileHelper.Companion.fetchStoredZPLBackup();

        String printData = getPrintableText(zpl.getZplText(), printModel);

        //generate signature
        String signature = generateSignature();

        // String.replace swaps every literal occurrence; the signature is rendered even when the
        // template has no [[GFA]] marker.
        return printData.replace("[[GFA]]", signature);
    }

    public static String getPrintableText(String zplText, PrintModel printModel) {
        LoginItem loginItem = SecureParkApplication.getLoginItem();
        String currencyCode = printModel.currencyCode;
        String currencySymbol = printModel.currencySymbol;

        // Wraps to 33 columns and splits into lines, but only the first two lines are used, so a
        // location long enough to need three lines loses its third.
        String[] locationDetails = WordUtils.wrap(printModel.locationDetails, 33).split("\n");
        // Wrapped at 46 columns; up to three lines fill the description slots and any further
        // lines are dropped.
        String[] description = WordUtils.wrap(printModel.comment, 46).split("\n");
        String[] location = WordUtils.wrap(printModel.location, 33).split("\n");

        // Indexing [0] directly works because split always returns at least one element, even for
        // an empty string.
        zplText = zplText.replace("[[INVOICENO]]", printModel.invoiceNumber)
                .replace("[[ISSUEDDATE]]", printModel.issuedDate)
                .replace("[[PLATENO]]", printModel.licensePlate)
                .replace("[[PLATEEXPIRY]]", printModel.plateExpiry)
                .replace("[[VEHICLEMAKE]]", printModel.vehicleMake)
                .replace("[[PROVINCE]]", printModel.provinceState)
                .replace("[[ATORNEAR1]]", locationDetails[0])
                .replace("[[ATORNEAR2]]", locationDetails.length > 1 ? locationDetails[1] : "")
                .replace("[[INFRACTIONTITLE]]", printModel.type)
                .replace("[[INFRACTIONDESC1]]", description.length > 0 ? description[0] : "")
                .replace("[[INFRACTIONDESC2]]", description.length > 1 ? description[1] : "")
                .replace("[[INFRACTIONDESC3]]", description.length > 2 ? description[2] : "")
                .replace("[[FINE]]", currencyCode + " " + currencySymbol + " " + String.format("%.2f", printModel.amountDue))
                .replace("[[OFFICERNUMBER]]", loginItem.getBadgeno())
                .replace("[[CHALKEDDATE]]", "")
                .replace("[[NAME]]", loginItem.getFirstName() + " " + loginItem.getLastName())
                .replace("[[LOCATION1]]", location[0])
                .replace("[[LOCATION2]]", location.length > 1 ? location[1] : "");

        return zplText;
    }

    public static String generateSignature() {
        LoginItem loginItem = SecureParkApplication.getLoginItem();

        // The signature is looked up by the logged-in user's guid.
        UserSignature userSignature = SignatureHandler.Companion.getSignature(loginItem.getGuid());

        Context context = SecureParkApplication.getAppContext();
        int signatureSize = context.getResources().getDimensionPixelSize(R.dimen.signature_size);

        Bitmap signature = SignatureHandler.Companion.getImageFromSignature(userSignature, signatureSize);

        int width = signature.getWidth();
        int height = signature.getHeight();

        Matrix matrix = new Matrix();
        // A 180 degree rotation turns the signature upside down before conversion.
        matrix.preRotate(180);

        Bitmap bm = Bitmap.createBitmap(signature, 0, 0, width, height, matrix, true);
        // Stretched to a fixed 530 by 120 pixels whatever the source aspect ratio.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, 530, 120, true);

        // The intermediate bitmaps are freed once the scaled copy exists; they must not be touched
        // after this.
        bm.recycle();
        signature.recycle();

        ZPLConverter zplConverter = new ZPLConverter();
        zplConverter.setCompressHex(true);
        zplConverter.setBlacknessLimitPercentage(50);
        String signatureZPL = zplConverter.convertFromImage(resizedBitmap, false);

        // Freed after conversion because only the ZPL string is returned.
        resizedBitmap.recycle();

        return signatureZPL;
    }

}
