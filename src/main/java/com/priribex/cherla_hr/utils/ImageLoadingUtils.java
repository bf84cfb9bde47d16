/*
 * Decodes an image file into a bitmap sized for a 150 by 200 dp target. A bounds-only pass reads
 * the dimensions, calculateInSampleSize picks a reduction factor, and a second pass decodes with
 * it. convertDipToPixels turns the dp target into pixels for the current screen density.
 */
package com.priribex.cherla_hr.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * A Class with common utilities methods regarding images.
 */
public class ImageLoadingUtils {
    public Bitmap icon;
    private Context context;

    public ImageLoadingUtils(Context context, Bitmap icon) {
        this.context = context;
        this.icon = icon;
    }

    public int convertDipToPixels(float dips) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dips, displayMetrics);
    }

    /**
     * Starts from the smaller rounded ratio of actual to requested size, then raises the factor
     * one step at a time until the decoded pixel count is at most twice the requested area. For
     * example, 1000x1000 for 300x400: the ratios round(2.5)=3 and round(3.33)=3 give 3, and
     * 1000000/9 = 111111 is below 240000, so 3 is returned.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);


            inSampleSize = Math.min(heightRatio, widthRatio);
        }
        final float totalPixels = width * height;

 
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // If min gave 0, the float division is infinite and the loop lifts the factor to 1.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    public Bitmap decodeBitmapFromPath(String imagePath) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only outWidth and outHeight; no pixels are allocated in this pass.
        BitmapFactory.decodeFile(imagePath, options);


        options.inSampleSize = calculateInSampleSize(options, convertDipToPixels(150), convertDipToPixels(200));

        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(imagePath, options);
    }
}
