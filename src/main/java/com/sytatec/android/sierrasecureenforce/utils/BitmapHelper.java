package com.sytatec.android.sierrasecureenforce.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Helper methods for Bitmaps. Also contains Base64 encoding and decoding.
 * May be a bit superfluous.
 */
public class BitmapHelper {

    /**
     * Encode a file to base64.
     */
    public static String base64Encode(File file) {
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream buf = new BufferedInputStream(fis);
            buf.read(bytes, 0, bytes.length);
            buf.close();
            fis.close();
        }
        catch (IOException ignore) {
        }

        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Given a base64 encoded string, return the decoded Bitmap.
     *
     * @param base64EncodedBitmap the bitmap in base64 form.
     * @param maxDimension        not used.
     * @return Bitmap.
     */
    public static Bitmap base64Decode(String base64EncodedBitmap, float maxDimension) {
        byte[] decodedBytes = Base64.decode(base64EncodedBitmap, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Resize a bitmap.
     *
     * @param bitmap       Bitmap to scale.
     * @param maxDimension Maximum dimension the scaled bitmap will be.   Height/width will be scaled proportionally.
     * @return Scaled Bitmap.
     */
    public static Bitmap scaledBitmap(Bitmap bitmap, float maxDimension) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if (w == 0 || h == 0) // just being safe I guess.
            return bitmap;

        float ratio = (float) w / h;

        float scaledWidth, scaledHeight;
        if (w > h) {
            scaledHeight = maxDimension / ratio;
            scaledWidth = maxDimension;
        }
        else if (h > w) {
            scaledWidth = ratio * maxDimension;
            scaledHeight = maxDimension;
        }
        else {
            scaledWidth = maxDimension;
            scaledHeight = maxDimension;
        }

        if (scaledHeight == h && scaledWidth == w)
            return bitmap;

        Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, false);
        bitmap.recycle();
        return resized;
    }

    /**
     * Turn a Bitmap into a base64 String.
     *
     * @param bitmap Bitmap to encode.
     * @return Bitmap in base64 encoded form.
     */
    public static String bitmapBase64Encode(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Swap an ImageView's Bitmap resource.
     *
     * @param imageView Target ImageView
     * @param bitmap    The Bitmap to set.
     */
    public static void replaceBitmap(ImageView imageView, Bitmap bitmap) {
        if (imageView == null || bitmap == null)
            return;

        removeDrawable(imageView);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Releases an ImageView's Bitmap resource.
     *
     * @param imageView Target ImageView.
     */
    public static void removeDrawable(ImageView imageView) {
        if (imageView == null)
            return;

        Drawable currentDrawable = imageView.getDrawable();
        imageView.setImageDrawable(null);

        if (currentDrawable != null && currentDrawable instanceof BitmapDrawable) {
            Bitmap currentBitmap = ((BitmapDrawable) currentDrawable).getBitmap();
            if (currentBitmap != null && !currentBitmap.isRecycled()) {
                currentBitmap.recycle();
            }
        }
    }
}
