/*
 * Builds a camera capture request that writes into a new MediaStore image entry, then turns the
 * captured photo into a base64 JPEG and a scaled Bitmap. A caller gets a CameraIntent from
 * getCameraIntent and starts its requestIntent. On a result that isValidCameraResult accepts, the
 * caller passes the same CameraIntent to processPicture, which stores the base64 text back on it.
 * Failures in either step are logged, shown as a toast on the UI thread and reported as a null
 * return.
 */
package com.sytatec.android.sierrasecureenforce.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import com.sytatec.android.sierrasecureenforce.R;
import com.sytatec.android.sierrasecureenforce.SecureParkApplication;

import id.zelory.compressor.Compressor;

import java.io.File;

public class CameraHelper {

    /**
     * isValidCameraResult accepts only results that carry this request code together with
     * RESULT_OK.
     */
    public static final int REQUEST_TAKE_PHOTO = 100008;

    /**
     * Carries the capture Intent, whose EXTRA_OUTPUT holds the MediaStore Uri, and, once
     * processPicture has run, the base64 JPEG. Because it is Parcelable, it can be written into a
     * Parcel and rebuilt through CREATOR.
     */
    public static class CameraIntent implements Parcelable {
        public Intent requestIntent;

        public Uri getContentUri(){
            return requestIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        }

        public String base64Encoded;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the Parcel constructor, which reads the Intent first and
            // the string second.
            dest.writeParcelable(this.requestIntent, 0);
            dest.writeString(this.base64Encoded);
        }

        public CameraIntent() {
        }

        public CameraIntent(Parcel in) {
            this.requestIntent = in.readParcelable(Intent.class.getClassLoader());
            this.base64Encoded = in.readString();
        }

        public static final Parcelable.Creator<CameraIntent> CREATOR = new Parcelable.Creator<CameraIntent>() {
            @Override
            public CameraIntent createFromParcel(Parcel source) {
                return new CameraIntent(source);
            }

            @Override
            public CameraIntent[] newArray(int size) {
                return new CameraIntent[size];
            }
        };
    }

    /**
     * Bounds for the Bitmap that processPicture returns; the two maxima are passed to Compressor
     * for the second pass.
     */
    public static class Options {
        public int maxWidthInPixels;
        public int maxHeightInPixels;
        public Boolean grayScale;
    }

    public static CameraIntent getCameraIntent(final Activity activity) {

        // Returns null when the permission check reports false, and in that case nothing is logged
        // or shown.
        if (!Utils.checkAndRequestPermissions(activity,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"},
                Utils.CAMERA_PERMISSION_REQUEST_CODE, true))
            return null;

        try {

            ContentResolver resolver = activity.getContentResolver();
            // Inserts an empty row so the camera app has a Uri to write the photo to; a null Uri
            // is treated as a failure.
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());

            if(uri == null)
                throw new Exception(activity.getString(R.string.error_cannot_create_external_content_URI));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            // Ensure that there's a camera activity to handle the intent
            if (intent.resolveActivity(activity.getPackageManager()) == null)
                throw new Exception(activity.getString(R.string.error_cannot_open_camera));

            CameraIntent cameraIntent = new CameraIntent();
            cameraIntent.requestIntent = intent;

            return cameraIntent;

        }
        catch (final Exception e) {
            // Any exception in this block, including the two thrown above, ends in a log entry, a
            // toast and a null return.
            SecureParkApplication.LogError(e);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error_cannot_open_camera, Toast.LENGTH_LONG).show();
                }
            });
        }

        return null;
    }

    public static Boolean isValidCameraResult(int requestCode, int resultCode) {
        return requestCode == CameraHelper.REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK;
    }

    public static Bitmap processPicture(final Activity activity, CameraIntent cameraIntent, Options options) {
        if (activity == null || cameraIntent == null || options == null)
            return null;

        try {

            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            String path = null;
            Cursor cursor = null;
            try
            {
                // Resolves the content Uri to a file path through the DATA column. A null cursor
                // or an empty result throws into the catch below, which shows a toast and leaves
                // path null.
                cursor = activity.getContentResolver()
                        .query(cameraIntent.getContentUri(), filePathColumn, null, null, null);

                if (cursor == null || !cursor.moveToFirst())
                    throw new Exception();

                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                path =  cursor.getString(columnIndex);
            }
            catch (Exception e)
            {
                SecureParkApplication.LogError(e);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, R.string.error_loading_image, Toast.LENGTH_LONG).show();
                    }
                });
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            // A null path throws again, so the outer catch also logs and shows its own toast after
            // the inner one.
            if (path == null)
                throw new Exception();

            // Compress the picture to at most 512px and keep it base64 encoded.
            File originalImage = new File(path);
            // First pass: a JPEG at quality 75 within 512 by 512 pixels, saved to a file. The
            // full-size file behind the MediaStore entry is then deleted.
            File compressedImage = new Compressor(activity).setMaxWidth(512).setMaxHeight(512).setQuality(75).setCompressFormat(Bitmap.CompressFormat.JPEG).compressToFile(originalImage);
            originalImage.delete();

            // The base64 text comes from the 512-pixel file, so it does not depend on the options
            // passed in.
            cameraIntent.base64Encoded = BitmapHelper.base64Encode(compressedImage);

            // Rescale the compressed image according to the options supplied and return it.
            Bitmap bitmap = new Compressor(activity).setMaxWidth(options.maxWidthInPixels).setMaxHeight(options.maxHeightInPixels)
                    .setQuality(100).setCompressFormat(Bitmap.CompressFormat.JPEG).compressToBitmap(compressedImage);
            // The second pass decodes the 512-pixel file into a Bitmap bounded by the options at
            // quality 100, then deletes that file as well, so neither image file is kept.
            compressedImage.delete();

            return bitmap;
        }
        catch (Exception e) {
            SecureParkApplication.LogError(e);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.error_converting_image, Toast.LENGTH_LONG).show();
                }
            });
        }

        return null;
    }
}
