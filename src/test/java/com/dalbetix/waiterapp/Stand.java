package com.dalbetix.waiterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * The stand-in back end for a test: started on a free port of this machine, with the lookup's
 * fixed address sent to it through the proxy setting, and the API address stored where Index
 * stores it.
 */
public final class Stand {
    private Stand() {}

    public static Backend start() throws Exception {
        Backend b = Backend.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(b.port()));
        app().getSharedPreferences("APPInfo", Context.MODE_MULTI_PROCESS).edit()
                .putString("ServerApiUrl", b.apiUrl()).putString("ServerWSS", b.wssUrl).commit();
        return b;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the login screen; returns the screen it opens, or null. */
    public static Intent login(String uname, String pwd) throws Exception {
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.useridET)).setText(uname);
        ((EditText) login.findViewById(R.id.pwdET)).setText(pwd);
        android.widget.TextView info = login.findViewById(R.id.infoTV);
        CharSequence hint = info.getText().toString();
        login.findViewById(R.id.postBtn).performClick();
        Waits.until(() -> login.isFinishing() || !info.getText().toString().equals(hint));
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Starts the screen that an intent names, as the app would. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
