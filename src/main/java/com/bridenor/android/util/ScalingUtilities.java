/*
 * Scales a bitmap into a target box with smooth filtering, either fitting it whole or
 * center-cropping it to fill the box.
 */
package com.bridenor.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class ScalingUtilities {

    /**
     * FIT keeps the whole image inside the box (aspect kept); CROP fills the box and cuts the
     * overflow.
     */
    public enum ScalingLogic {
        FIT, CROP
    }

    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic logic) {
        float srcAspect = (float) src.getWidth() / src.getHeight();
        float dstAspect = (float) dstWidth / dstHeight;
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        int width = dstWidth, height = dstHeight;
        if (logic == ScalingLogic.FIT) {
            if (srcAspect > dstAspect) {
                // Example: a 400x200 source in a 100x100 box is wider, so the result is 100x50;
                // max keeps each side at least 1 pixel, which createBitmap requires.
                height = Math.max(1, (int) (dstWidth / srcAspect));
            } else {
                width = Math.max(1, (int) (dstHeight * srcAspect));
            }
        } else if (srcAspect > dstAspect) {
            // For CROP the output is exactly the box, and a centered source slice with the box's
            // aspect is drawn: 400x200 into 100x100 takes columns 100 to 300.
            int w = (int) (src.getHeight() * dstAspect);
            srcRect.left = (src.getWidth() - w) / 2;
            srcRect.right = srcRect.left + w;
        } else {
            int h = (int) (src.getWidth() / dstAspect);
            srcRect.top = (src.getHeight() - h) / 2;
            srcRect.bottom = srcRect.top + h;
        }
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }
}
