package com.dalbetix.Inc;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * The language chosen in the settings (its shown name) and the network state.
 */
public class MyServer {

    /** Puts the locale of the chosen language name on the context's resources. */
    public static void switchLanguage(String yy, Context ctx) {
        Locale locale;
        if ("English".equals(yy)) {
            locale = Locale.ENGLISH;
        } else if ("\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5".equals(yy)) {
            locale = new Locale("ug", "CN");
        } else {
            locale = Locale.SIMPLIFIED_CHINESE;
        }
        Resources resources = ctx.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
