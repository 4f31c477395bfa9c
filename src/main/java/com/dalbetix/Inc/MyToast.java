package com.dalbetix.Inc;

import android.content.Context;
import android.widget.Toast;

/**
 * A short toast; the second form takes the chosen language name too, which a system toast leaves
 * as it is.
 */
public class MyToast {

    public static Toast makeText(Context ctx, String text) {
        return Toast.makeText(ctx, text, Toast.LENGTH_SHORT);
    }

    public static Toast makeText(Context ctx, String text, String yy) {
        return makeText(ctx, text);
    }
}
