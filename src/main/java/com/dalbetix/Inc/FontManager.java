package com.dalbetix.Inc;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Puts the Uyghur font (assets/fonts/UKIJTuT.ttf, the same file that printUtil loads) on every
 * TextView of a view tree.
 */
public class FontManager {
    private static Typeface font;

    public static void changeFonts(ViewGroup root, Context ctx) {
        if (font == null) {
            font = Typeface.createFromAsset(ctx.getAssets(), "fonts/UKIJTuT.ttf");
        }
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof TextView) {
                ((TextView) v).setTypeface(font);
            } else if (v instanceof ViewGroup) {
                changeFonts((ViewGroup) v, ctx);
            }
        }
    }
}
