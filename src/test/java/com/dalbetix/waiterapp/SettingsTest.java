/*
 * Robolectric tests for the settings screen, the printer settings and printing, and the in-app web
 * page. NATIVE graphics mode gives drawn bitmaps real pixels, which the last test reads. Each test
 * binds the printer service to a StandInPrinter that records calls in order, along with the files
 * and bitmaps it receives. click() finds a view by its shown text and taps its nearest clickable
 * ancestor, and pick() chooses an entry of the latest list dialog. post() sends a form request
 * through HttpUitls and waits for the answer.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.printUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Store;
import woyou.aidlservice.jiuiv5.StandInPrinter;

/** Settings, printer settings and printing, the web page; the printer is the stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends StandTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with an empty call
     * record.
     */
    private final StandInPrinter printer = new StandInPrinter();

    @Before
    public void setUp() throws Exception {
        shadowOf(Stand.app()).setComponentNameAndServiceForBindServiceForIntent(
                StandInPrinter.intent(), StandInPrinter.COMPONENT, printer);
    }

    /** Clicks the row or button that shows a text, as a user taps it. */
    private static void click(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first view that shows the text is used.
        View v = found.get(0);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Picks an entry of the list dialog that is showing. */
    private static void pick(int which) {
        // This always works on the most recently created alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    }

    private static String post(Context ctx, String data) throws Exception {
        // A one-element array lets the anonymous listener hand back the answer.
        String[] answer = new String[1];
        HttpUitls task = new HttpUitls();
        task.Post(ctx, data);
        task.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            public void success(String r) { answer[0] = r; }
            public void error(String e) { answer[0] = e; }
        });
        Waits.until(() -> answer[0] != null);
        // Either the success text or the error text is returned.
        return answer[0];
    }

    @Test
    public void theTabletLayoutChosenInSettingsIsTheOneLoginOpens() throws Exception {
        Setting setting = Stand.open(Setting.class, new Intent());
        click(setting, "Layout");
        // Entry 1 of the layout list is "Tablet".
        pick(1);
        assertEquals("Tablet", ((TextView) setting.findViewById(R.id.TextView09)).getText().toString());
        // The choice is kept, and the next login opens the tablet table screen.
        assertEquals(CanTingPad.class.getName(), Stand.login("waiter", "waiter123").getComponent().getClassName());
    }

    @Test
    public void uyghurIsSentToTheBackEndAndStaysChosen() throws Exception {
        Stand.login("boss", "boss123");
        Setting setting = Stand.open(Setting.class, new Intent());
        click(setting, "Language");
        // Entry 2 of the language list is sent to the back end as "UG".
        pick(2);
        // The change is saved on the boss's staff record, under "yuyan".
        Waits.until(() -> "UG".equals(Store.find(backend.store.staff, "uname", "boss").getString("yuyan")));
        assertEquals("UG", Store.find(backend.store.staff, "uname", "boss").getString("yuyan"));
        Setting again = Stand.open(Setting.class, new Intent());
        TextView yy = again.findViewById(R.id.TextView06);
        assertEquals("\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5", yy.getText().toString());
        // A freshly opened settings screen also runs under the "ug" locale.
        assertEquals("ug", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The language row and the user name share one typeface.
        assertEquals(yy.getTypeface(), ((TextView) again.findViewById(R.id.unameTV)).getTypeface());
    }

    @Test
    public void theUpdateCheckOffersTheNewerVersion() throws Exception {
        // The back end reports version 2, which the app offers as an update.
        backend.latestVersion = 2;
        Setting setting = Stand.open(Setting.class, new Intent());
        click(setting, "Check for updates");
        // Idling the main looper lets the check's posted steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String upYes = setting.getString(R.string.alert_UPYes);
        // The test polls until the latest alert shows the alert_UPYes message.
        Waits.until(() -> upYes.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(upYes, shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(setting).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Accepting starts a view intent for the apk address.
        assertTrue(view.getDataString().endsWith("/waiterapp.apk"));
    }

    @Test
    public void aFailedUpdateCheckClosesItsLoadingDialog() throws Exception {
        System.setProperty("http.proxyPort", "9");
        Setting setting = Stand.open(Setting.class, new Intent());
        click(setting, "Check for updates");
        AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The loading dialog shown by the check must close once the check fails.
        Waits.until(() -> !loading.isShowing());
        assertFalse(loading.isShowing());
    }

    @Test
    public void offlineTheNetworkPanelShowsAndReloadBringsTheSettings() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Stand.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the settings screen starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Setting setting = Stand.open(Setting.class, new Intent());
        // Offline, the settings rows are not in the view tree.
        assertNull(setting.findViewById(R.id.TextView06));
        // The saved network is restored, so the reload can succeed.
        shadowOf(cm).setActiveNetworkInfo(online);
        click(setting, "Reload");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After the reload the settings rows exist again.
        assertNotNull(setting.findViewById(R.id.TextView06));
    }

    @Test
    public void thePrivacyPageLoadsItsAddressInMyWeb() throws Exception {
        Setting setting = Stand.open(Setting.class, new Intent());
        click(setting, "Privacy policy");
        Intent next = shadowOf(setting).getNextStartedActivity();
        MyWeb web = Stand.open(MyWeb.class, next);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        // MyWeb loads exactly the address passed in the "URL" extra.
        assertEquals(next.getStringExtra("URL"), url);
        assertTrue(url.endsWith("go=app_yinsi"));
    }

    @Test
    public void aReceiptOfAStandInOrderReachesThePrinterInTheChosenSize() throws Exception {
        Stand.login("boss", "boss123");
        SettingPrinter sp = Stand.open(SettingPrinter.class, new Intent());
        click(sp, "Print language");
        // Entry 0 of the print language list is chosen.
        pick(0);
        sp.findViewById(R.id.size80).performClick();
        printUtil print = new printUtil(sp);
        // Order 900's details are fetched the way the app fetches them.
        String order = post(sp, "go=getorderinfo&orderid=900");
        print.goPrint(JSON.parseObject(order));
        Waits.until(() -> printer.calls.size() == 4);
        // two lines, both languages, the QR code, 80 mm: 2*90 + 860 + 100 + 2*15 high
        assertEquals(List.of("align 1", "bitmap 580x1170", "wrap 3", "raw 1d564100"), printer.calls);
        // A non-empty print file was recorded for the job.
        assertTrue(printer.files.get(0).length() > 0);
    }

    @Test
    public void theTestPagePrints() throws Exception {
        SettingPrinter sp = Stand.open(SettingPrinter.class, new Intent());
        click(sp, "Print a test page");
        Waits.until(() -> printer.calls.contains("wrap 3"));
        // The test page is a single 360 x 150 bitmap, and unlike the receipt it has no "raw" call
        // after the wrap.
        assertEquals(List.of("align 1", "bitmap 360x150", "wrap 3"), printer.calls);
    }

    @Test
    public void ownerDeskModeIsKeptOnlyWhenConfirmedAndLogsOut() throws Exception {
        Stand.login("boss", "boss123");
        SettingPrinter sp = Stand.open(SettingPrinter.class, new Intent());
        CheckBox box = sp.findViewById(R.id.checkBox);
        // Ticking the box opens a confirmation dialog before the setting is kept.
        box.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.qxBtnTV).performClick();
        // Cancelling leaves the box unticked.
        assertFalse(box.isChecked());
        box.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
        Waits.until(sp::isFinishing);
        // Confirming stores isZongJi as true and closes the screen.
        assertTrue(sp.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE).getBoolean("isZongJi", false));
        // The app is sent back to the login screen.
        assertEquals(UserLogin.class.getName(), shadowOf(Stand.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReloadKeepsTheLanguageJustChosen() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Stand.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        Setting setting = Stand.open(Setting.class, new Intent());
        // The test goes offline before changing the language, so the reload must rebuild the rows
        // under the new locale.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(setting, "Language");
        // Entry 1 of the language list is English.
        pick(1);
        Waits.until(() -> "en".equals(setting.getResources().getConfiguration().getLocales().get(0).getLanguage()));
        // Offline, the rows are still absent after the language change.
        assertNull(setting.findViewById(R.id.TextView06));
        shadowOf(cm).setActiveNetworkInfo(online);
        click(setting, "Reload");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The reloaded rows show English, the language just chosen.
        assertEquals("English", ((TextView) setting.findViewById(R.id.TextView06)).getText().toString());
        assertEquals("en", setting.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aSixDishUyghurReceiptAt80mmKeepsItsFooterInside() throws Exception {
        Stand.login("boss", "boss123");
        SettingPrinter sp = Stand.open(SettingPrinter.class, new Intent());
        click(sp, "Print language");
        pick(2);
        sp.findViewById(R.id.size80).performClick();
        String dish = "{\"sid\":\"101\",\"gid\":\"101\",\"num\":1,\"bz\":\"\"}";
        // Six copies of dish 101 are saved as one order on table "1".
        String saved = post(sp, "go=saveOrder&czid=1&ren=2&isdabao=1&list="
                + java.net.URLEncoder.encode("[" + String.join(",", java.util.Collections.nCopies(6, dish)) + "]", "UTF-8"));
        printUtil print = new printUtil(sp);
        // The saved answer carries the new order's id, and the order's details are then printed.
        print.goPrint(JSON.parseObject(post(sp, "go=getorderinfo&orderid=" + JSON.parseObject(saved).getString("orderid"))));
        Waits.until(() -> printer.bitmaps.size() == 1);
        android.graphics.Bitmap receipt = printer.bitmaps.get(0);
        for (int x = 0; x < receipt.getWidth(); x++) { // the last footer line is not cut by the bottom edge
            // Every pixel of the bottom row must be white.
            assertEquals(android.graphics.Color.WHITE, receipt.getPixel(x, receipt.getHeight() - 1));
        }
    }
}
