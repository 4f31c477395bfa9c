/*
 * Robolectric tests for the push path. BackService connects to the back end's websocket, and the
 * back end pushes saved orders, customer orders and table calls. The tests check that screens
 * reload, notifications appear, alert sounds are released and slips print. joined() starts the
 * service and waits until the back end counts one connected device. The tests then create events
 * either through backend helpers or through an HTTP order save made with HttpUitls, as another
 * device would. The last test stops the back end and reads BackService's private reconnect counter
 * by reflection.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.TextView;

import com.dalbetix.Inc.BackService;
import com.dalbetix.Inc.HttpUitls;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.URLEncoder;
import java.util.Map;

import woyou.aidlservice.jiuiv5.StandInPrinter;

/** Push messages: the stand-in's websocket, BackService and the screens that they refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandTest {

    @Before
    public void setUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the alert sounds play
    }

    /** Starts BackService as the host does for the table screens, and waits until it has joined. */
    private BackService joined() throws Exception {
        BackService service = Robolectric.buildService(BackService.class).create().get();
        // pushDevices counts the websocket connections, and the wait ends once the service has
        // joined.
        Waits.until(() -> backend.pushDevices() > 0, 5000);
        assertEquals(1, backend.pushDevices());
        return service;
    }

    /** Another device saves an order through the stand-in, as DianCanBuy does. */
    private void anotherDeviceSavesAnOrderFor(String table) throws Exception {
        // A one-element array lets the anonymous listener hand back the answer.
        String[] answer = new String[1];
        HttpUitls post = new HttpUitls();
        // The order is one dish 101, quantity 1, with its list sent as URL-encoded JSON text.
        post.Post(Stand.app(), "go=saveOrder&czid=" + table + "&ren=2&isdabao=1&list="
                + URLEncoder.encode("[{\"sid\":\"101\",\"gid\":\"101\",\"num\":1,\"bz\":\"\"}]", "UTF-8"));
        post.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            public void success(String r) { answer[0] = r; }
            public void error(String e) { answer[0] = e; }
        });
        // Either a success or an error answer ends the wait, so a failed save does not hang the
        // test.
        Waits.until(() -> answer[0] != null);
    }

    @Test
    public void aSavedOrderReachesTheTableScreenThroughThePush() throws Exception {
        Stand.login("waiter", "waiter123");
        CanTing tables = Stand.open(CanTing.class, new Intent());
        RecyclerView grid = tables.findViewById(R.id.listView);
        // The table grid has loaded all five tables before the service joins.
        Waits.until(() -> grid.getAdapter().getItemCount() == 5);
        joined();
        anotherDeviceSavesAnOrderFor("1");
        Waits.until(() -> grid.findViewHolderForAdapterPosition(0) != null
                && "￥28.00".equals(((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.jineTV)).getText().toString()));
        assertEquals("￥28.00", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.jineTV)).getText().toString());
    }

    @Test
    public void onTheOwnerDeskANewOrderPrintsASlip() throws Exception {
        StandInPrinter printer = new StandInPrinter();
        // Binding to the printer service's intent yields the test's printer object, which records
        // each call as text.
        shadowOf(Stand.app()).setComponentNameAndServiceForBindServiceForIntent(StandInPrinter.intent(), StandInPrinter.COMPONENT, printer);
        Stand.app().getSharedPreferences("SHARE_State", Context.MODE_PRIVATE).edit()
                .putBoolean("isZongJi", true).putString("PrintType", "h").commit();
        Stand.login("boss", "boss123");
        joined();
        anotherDeviceSavesAnOrderFor("2");
        // "wrap 3" is recorded after the slip's bitmap, so its arrival means the slip has been
        // sent.
        Waits.until(() -> printer.calls.contains("wrap 3"));
        assertEquals("align 1", printer.calls.get(0));
        assertTrue(printer.calls.get(1).startsWith("bitmap 380x")); // the 58 mm new-order slip
    }

    @Test
    public void aNewQueRenRefreshesTheListAndPostsANotification() throws Exception {
        Stand.login("waiter", "waiter123");
        OrderQueRen screen = Stand.open(OrderQueRen.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.listView);
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        joined();
        // A customer order for table "1" with one dish 101 reaches the queue through the push.
        backend.customerOrder("1", Map.of("101", 1));
        Waits.until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        NotificationManager nm = (NotificationManager) Stand.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the new order.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aCallFromATableNotifiesWithItsName() throws Exception {
        Stand.login("waiter", "waiter123");
        joined();
        backend.callWaiter("2");
        NotificationManager nm = (NotificationManager) Stand.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until(() -> shadowOf(nm).getAllNotifications().size() > 0, 5000);
        // "android.text" is the notification's body text extra, and it names table "2" as A2.
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text").contains("A2"));
    }

    @Test
    public void theAlertSoundOfACallReleasesItsPlayerWhenDone() throws Exception {
        java.util.List<ShadowMediaPlayer> players = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Each created player's shadow is recorded, so the alert's player can be checked after
        // playback.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Stand.login("waiter", "waiter123");
        joined();
        backend.callWaiter("2");
        Waits.until(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 5000);
        // Advancing the clock 500 ms, past the 300 ms sound length set in setUp, lets playback
        // complete.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        // END is the state of a released player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void whileTheBackEndStaysDownTheReconnectTriesAddUp() throws Exception {
        Stand.login("waiter", "waiter123");
        BackService service = joined();
        // The back end stops after the service has joined, so each later reconnect attempt fails.
        backend.stop();
        // the count of failed reconnects, which lengthens the wait from 3 s to 10 s and more
        java.lang.reflect.Field tries = BackService.class.getDeclaredField("StarNum");
        tries.setAccessible(true);
        // The lambda cannot throw the checked reflection exception, so it is wrapped.
        Waits.until(() -> {
            try {
                return tries.getInt(service) >= 3;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 15000);
        // At least three failed attempts are counted within 15 s.
        assertTrue(tries.getInt(service) >= 3);
    }
}
