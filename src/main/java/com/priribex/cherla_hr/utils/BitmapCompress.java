/*
 * Picks the largest power-of-two sample size that keeps both decoded dimensions at or above the
 * requested size, and returns 1 when the image is already within it.
 */
package com.priribex.cherla_hr.utils;

import android.graphics.BitmapFactory;

/**
 * Computes a power-of-two sample size for decoding bitmaps.
 */
public class BitmapCompress {

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // For example, 4000x3000 with 1000x750 requested: the halves are 2000x1500, doubling
            // passes at 1 and 2 and stops at 4, which decodes to 1000x750.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
}
