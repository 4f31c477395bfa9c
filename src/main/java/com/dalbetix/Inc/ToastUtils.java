/*
 * Shows toasts; each overload fills in a default and passes on, ending at the one that takes a
 * Context.
 */
package com.dalbetix.Inc;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(int resId) {
        showToast(AppUtils.getString(resId));
    }

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public static void showToast(String text, int length) {
        showToast(AppUtils.getContext(), text, length);
    }

    public static void showToast(Context c, String text, int length) {
        // A space is appended to the text, so a null text shows as "null ".
        Toast.makeText(c, text + " ", length).show();
    }
}
