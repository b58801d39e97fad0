/*
 * Static helpers used across screens: app version lookup, pressed-state backgrounds, toast and
 * alert messages, dp-to-pixel conversion, HTML text, intent availability checks and base64
 * conversion of bitmaps. Each method stands alone and keeps no state.
 */
package com.bridenor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.bridenor.android.R;
import com.bridenor.android.dao.Response;

import java.io.ByteArrayOutputStream;

public class CommonUtils {

    public static String getCurrentVersion(Context context) {
        try {
            // Any lookup failure yields an empty string, so callers can show the result without a
            // null check.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Background of the given colour that turns darker while pressed.
     */
    public static void setSelector(View view, int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales the HSV value by 0.8, so a brightness of 1.0 becomes 0.8, while hue, saturation
        // and alpha stay the same.
        hsv[2] *= 0.8f;
        StateListDrawable drawable = new StateListDrawable();
        // The pressed state is added first because StateListDrawable uses the first matching entry
        // and the empty state set matches every state.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.HSVToColor(Color.alpha(color), hsv)));
        drawable.addState(new int[]{}, new ColorDrawable(color));
        view.setBackground(drawable);
    }

    public static void showToast(Context context, String message) {
        if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The reply's error text, or the connection error when there is no reply or no text.
     */
    public static void showServerError(Context context, Response response) {
        if (context == null) {
            return;
        }
        // A null reply and an empty error text both fall back to the connection error string.
        String error = response != null ? response.getError() : null;
        showToast(context, !TextUtils.isEmpty(error) ? error : context.getString(R.string.common_error_connect_server));
    }

    public static void showOKAlert(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static int convertDpToPixel(float dp, Context context) {
        // applyDimension multiplies by the display density, so 16dp at density 2.0 rounds to 32
        // pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }

    /** True when some activity can handle the intent. */
    public static boolean isCallable(Intent intent, PackageManager packageManager) {
        // MATCH_DEFAULT_ONLY counts only activities that declare the default category.
        return !packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** Decodes a base64 image (e.g. the "img_64" signature); null when it is not one. */
    public static Bitmap getBitmap(String base64) {
        try {
            // Malformed base64 throws and yields null; bytes that are not an image make
            // decodeByteArray return null as well.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** The bitmap as base64 PNG; null for no bitmap. */
    public static String getBitmapInBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value has no effect; NO_WRAP keeps the result on one
        // line without newlines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
