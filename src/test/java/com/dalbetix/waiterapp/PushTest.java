package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dalbetix.Inc.BackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Map;

import backend.Backend;
import woyou.aidlservice.jiuiv5.StandInPrinter;

/** Push messages: the stand-in's websocket, BackService and the screens that they refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Stand.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0)); // the alert sounds play
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Starts BackService as the host does for the table screens, and waits until it has joined. */
    private BackService joined() throws Exception {
        BackService service = Robolectric.buildService(BackService.class).create().get();
        Waits.until(() -> backend.pushDevices() > 0, 5000);
        assertEquals(1, backend.pushDevices());
        return service;
    }

    @Test
    public void aNewQueRenRefreshesTheListAndPostsANotification() throws Exception {
        Stand.login("waiter", "waiter123");
        OrderQueRen screen = Stand.open(OrderQueRen.class, new Intent());
        RecyclerView list = screen.findViewById(R.id.listView);
        Waits.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        joined();
        backend.customerOrder("1", Map.of("101", 1));
        Waits.until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        NotificationManager nm = (NotificationManager) Stand.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    public void aCallFromATableNotifiesWithItsName() throws Exception {
        Stand.login("waiter", "waiter123");
        joined();
        backend.callWaiter("2");
        NotificationManager nm = (NotificationManager) Stand.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Waits.until(() -> shadowOf(nm).getAllNotifications().size() > 0, 5000);
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text").contains("A2"));
    }
}
