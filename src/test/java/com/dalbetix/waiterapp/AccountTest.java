/*
 * Drives whole screens through Robolectric against a local back end that StandTest provides as
 * backend: Index at launch, UserLogin with good, wrong and empty input, the Main dashboard, and
 * logout from Setting. Work that finishes after the triggering call is awaited with Waits.until.
 * Each test then checks the next started activity, the APPInfo or UserInfo preferences, or the
 * back end's answers.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.dalbetix.Inc.HttpUitls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;


/** Launch, log in, the home dashboard and log out, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends StandTest {

    @Test
    public void launchStoresTheAddressesAndReachesLogin() throws Exception {
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        // Index leaves by finishing itself, so waiting for isFinishing marks the end of the launch
        // before the started intent is read.
        Waits.until(index::isFinishing);
        Intent next = shadowOf(Stand.app()).getNextStartedActivity();
        assertEquals(UserLogin.class.getName(), next.getComponent().getClassName());
        SharedPreferences info = Stand.app().getSharedPreferences("APPInfo", Context.MODE_MULTI_PROCESS);
        // The address Index stores must equal the local back end's API address, which shows the
        // lookup answer reached the app.
        assertEquals(backend.apiUrl(), info.getString("ServerApiUrl", ""));
    }

    @Test
    public void aNewerVersionShowsTheDownloadPanelAndEnqueuesIt() throws Exception {
        // A latest version of 2 makes Index show the update panel instead of moving on, as the
        // asserts below require.
        backend.latestVersion = 2;
        Index index = Robolectric.buildActivity(Index.class).setup().get();
        View panel = index.findViewById(R.id.downLayout);
        DownloadManager dm = (DownloadManager) Stand.app().getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        // The download is queued after the version answer arrives, so the test waits until the
        // shadow DownloadManager has recorded a request.
        Waits.until(() -> shadow.getRequestCount() > 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Index must stay open while the update downloads.
        assertFalse(index.isFinishing());
        assertTrue(shadowOf(shadow.getRequest(0)).getUri().toString().endsWith("/waiterapp.apk"));
    }

    @Test
    public void aGoodPasswordLogsInAndOpensTheTables() throws Exception {
        // Stand.login returns the intent of the screen opened after login, or null when login
        // stays on its screen, as the next test relies on.
        Intent next = Stand.login("waiter", "waiter123");
        assertEquals(CanTing.class.getName(), next.getComponent().getClassName());
        // Reading with MODE_PRIVATE while the app wrote with MODE_MULTI_PROCESS still opens the
        // same UserInfo file.
        SharedPreferences user = Stand.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        assertEquals("10002", user.getString("UserID", ""));
        assertEquals("20001", user.getString("DianPuID", ""));
        // The rights arrive as one string of names joined by |, stored as received.
        assertEquals("diancan|jiacan|jiezhang_xx|jiezhang_zx|kj_shoukuan", user.getString("UserQXList", ""));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldStaysOnLogin() throws Exception {
        assertNull(Stand.login("waiter", "nope"));
        // An empty account stops before any request; the final check shows neither failed attempt
        // stored a UserID.
        assertNull(Stand.login("", "waiter123"));
        assertEquals("", Stand.app().getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("UserID", ""));
    }

    @Test
    public void theDashboardShowsTodaysFigures() throws Exception {
        Stand.login("boss", "boss123");
        Main main = Stand.open(Main.class, new Intent());
        TextView today = main.findViewById(R.id.todayTV);
        // The dashboard figures load after the screen opens, so the test waits for any text before
        // comparing.
        Waits.until(() -> today.getText().length() > 0);
        assertEquals("Today: 1 orders, 64.00", today.getText().toString());
        assertEquals("Hello Aziz", ((TextView) main.findViewById(R.id.unameTV)).getText().toString());
        main.findViewById(R.id.todayTV).performClick();
        assertEquals(OrderList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutEndsTheSessionAndReturnsToLogin() throws Exception {
        Stand.login("boss", "boss123");
        Setting setting = Stand.open(Setting.class, new Intent());
        // GoLoinOut is called directly, as a click handler would be, with a null View.
        setting.GoLoinOut(null);
        // Either a started screen or a dialog ends the wait; the next step expects the
        // confirmation dialog.
        Waits.until(() -> shadowOf(Stand.app()).peekNextStartedActivity() != null
                || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        // the confirmation dialog's OK
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
        Waits.until(setting::isFinishing);
        // This reads the UserLogin intent that logout started, taking it off the queue.
        assertEquals(UserLogin.class.getName(), shadowOf(Stand.app()).getNextStartedActivity().getComponent().getClassName());
        // the old session is gone at the back end: a request now answers not_login
        String[] answer = new String[1];
        // A fresh request after logout shows the session also ended at the back end.
        HttpUitls task = new HttpUitls();
        task.Post(setting, "go=home_data");
        task.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            public void success(String r) { answer[0] = r; }
            public void error(String e) { answer[0] = e; }
        });
        Waits.until(() -> answer[0] != null);
        // The intent checked earlier was already taken, so this second UserLogin intent comes from
        // HttpUitls reacting to the not_login answer.
        assertEquals(UserLogin.class.getName(), shadowOf(Stand.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLoginAnsweredWithAnErrorCodeEndsItsWait() throws Exception {
        // The login handler now answers with the bare text "002" instead of JSON.
        backend.open("login", r -> "002"); // one of the answers that HttpUitls maps to a message of its own
        UserLogin login = Robolectric.buildActivity(UserLogin.class).setup().get();
        ((android.widget.EditText) login.findViewById(R.id.useridET)).setText("waiter");
        ((android.widget.EditText) login.findViewById(R.id.pwdET)).setText("waiter123");
        TextView info = login.findViewById(R.id.infoTV);
        login.findViewById(R.id.postBtn).performClick();
        // The message must be net_error, which only the listener's error branch shows; the second
        // argument allows a longer wait of 5000.
        Waits.until(() -> info.getText().toString().equals(login.getString(R.string.net_error)), 5000);
        assertEquals(login.getString(R.string.net_error), info.getText().toString());
    }
}
