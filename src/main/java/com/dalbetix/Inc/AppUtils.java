package com.dalbetix.Inc;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application's context for the helpers that have none at hand (ToastUtils). App, the
 * app's Application in the manifest, hands it over at start.
 */
public class AppUtils {
    private static Context context;

    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            context = this;
        }
    }

    public static Context getContext() {
        return context;
    }

    public static String getString(int resId) {
        return context.getString(resId);
    }
}
