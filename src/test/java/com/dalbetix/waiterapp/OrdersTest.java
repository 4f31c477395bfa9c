/*
 * Robolectric tests for the order screens, run against the in-process back end reached through
 * `backend.store`. They cover the waiter's own order list, the queue of orders waiting for
 * confirmation, and an order's detail screen with its confirm, cancel and refund actions. They
 * also cover the broadcasts that make these lists reload. Each test logs in, then adds or changes
 * orders directly in the store while holding its lock. It then clicks through views and polls with
 * Waits.until until the asynchronous loads land, and checks both the screen text and the stored
 * order. The put helper clones seeded order 900, so a test gets an order with known dishes and a
 * known total.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Orders;

/** My orders, orders to confirm, an order's details (confirm, cancel) and refunds. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends StandTest {

    /** A copy of the seed's waiting order 900 (2 x 28 + 8 = 64 on B1) with another id, state and taker. */
    private JSONObject put(String id, int state, String userid) {
        // The store's lock is held across the find, the copy and the add, the same lock the tests
        // take wherever they change stored orders.
        synchronized (backend.store) {
            // Writing to JSON text and parsing it back gives a separate deep copy, so changes to
            // the clone's dishes (the refund test lowers a count) leave order 900 as seeded.
            JSONObject o = JSON.parseObject(Orders.find(backend.store, "900").toJSONString());
            o.put("orderid", id);
            // The number shown in lists is the id without its first two characters: "9551" gives
            // "51", which the list shows as "#51".
            o.put("bianhao", id.substring(2));
            // States as these tests show them: 1 puts the order in the confirmation queue, 2 is
            // shown as "Open", and 5 is shown as "Cancelled".
            o.put("state", state);
            // The taker decides whose list the order joins. A waiter login shows 9551 (taker
            // 10002) but not 9552 (taker 10001).
            o.put("userid", userid);
            backend.store.orders.add(o);
            return o;
        }
    }

    /**
     * OrderShow and OrderQueRen started but not attached to a window, so that their dish rows
     * (order_show_list_item, the dining room's layout) are never laid out.
     */
    private static <T extends Activity> T unattached(Class<T> cls, Intent intent) {
        // Stopping at resume without visible() leaves the window detached, so the tests read rows
        // through the adapter rather than through laid-out child views.
        return Robolectric.buildActivity(cls, intent).create().start().resume().get();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void confirmDialog() {
        // Each order action asks through a dialog first, and the waits that follow each call show
        // that the change reaches the store only after this OK click.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
    }

    @Test
    public void myOrdersAreListedOpenTheOrderAndReloadOnNewCZState() throws Exception {
        Stand.login("waiter", "waiter123");
        put("9551", 2, "10002");
        put("9552", 2, "10001");
        OrderList list = Stand.open(OrderList.class, new Intent());
        RecyclerView rv = list.findViewById(R.id.listView);
        Waits.until(() -> rv.getChildCount() > 0);
        // Exactly one row, because 9552 belongs to another taker.
        assertEquals(1, rv.getChildCount());
        View row = rv.getChildAt(0);
        // "#51" comes from the clone's id, B1 and 64.00 come from order 900 (2 x 28 + 8), and
        // "Open" comes from state 2.
        assertEquals("#51 B1 Open 64.00", text(row, R.id.bianhaoTV) + " " + text(row, R.id.czNameTV) + " "
                + text(row, R.id.stateTV) + " " + text(row, R.id.jineTV));
        row.findViewById(R.id.mlayout).performClick();
        // A row click starts the detail screen, with the order's id passed in the "orderID" extra.
        assertEquals("9551", shadowOf(list).getNextStartedActivity().getStringExtra("orderID"));

        put("9553", 4, "10002");
        // 9553 has the same taker and is only picked up after the NewCZState broadcast makes the
        // list reload, which gives two rows: 9551 and 9553.
        list.sendBroadcast(new Intent("NewCZState"));
        Waits.until(() -> rv.getChildCount() == 2);
        assertEquals(2, rv.getChildCount());
    }

    @Test
    public void theWaitingOrderIsListedLiveAndConfirmedOntoItsTable() throws Exception {
        Stand.login("boss", "boss123");
        OrderQueRen queue = unattached(OrderQueRen.class, new Intent());
        // The adapter is read directly because the detached list never creates child views.
        RecyclerView.Adapter rows = ((RecyclerView) queue.findViewById(R.id.listView)).getAdapter();
        Waits.until(() -> rows.getItemCount() == 2);
        assertEquals(2, rows.getItemCount()); // 900 and the reservation 901
        put("9601", 1, "");
        // The new state-1 order appears only after the NewQueRen broadcast reloads the queue.
        queue.sendBroadcast(new Intent("NewQueRen"));
        Waits.until(() -> rows.getItemCount() == 3);
        assertEquals(3, rows.getItemCount());

        // Nothing lays out the detached list, so the holder for position 0 is created and bound by
        // hand to read its texts and click it.
        RecyclerView.ViewHolder row = rows.createViewHolder(queue.findViewById(R.id.listView), 0);
        rows.bindViewHolder(row, 0);
        assertEquals("#1 Table B1 64.00", text(row.itemView, R.id.bianhaoTV) + " "
                + text(row.itemView, R.id.stateTV) + " " + text(row.itemView, R.id.jineTV));
        row.itemView.findViewById(R.id.mlayout).performClick();
        // The intent the queue started is given to the new activity, so OrderShow receives the
        // same "orderID" extra.
        OrderShow show = unattached(OrderShow.class, shadowOf(queue).getNextStartedActivity());
        // The confirm button only becomes visible once the order has loaded, so clicking any
        // earlier would do nothing.
        Waits.until(() -> show.findViewById(R.id.querenBtn).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.querenBtn).performClick();
        confirmDialog();
        Waits.until(() -> text(show, R.id.orderStateTV).equals("In progress"));
        assertEquals("In progress", text(show, R.id.orderStateTV));
        // Table id "3" is B1. After confirmation, order 900 is the only open order on it.
        assertEquals(List.of(Orders.find(backend.store, "900")), Orders.open(backend.store, "3"));
    }

    @Test
    public void aReservationIsConfirmedOntoThePickedTable() throws Exception {
        Stand.login("boss", "boss123");
        // 901 is the seeded reservation, which has no table until it is confirmed.
        OrderShow show = unattached(OrderShow.class, new Intent().putExtra("orderID", "901"));
        Waits.until(() -> show.findViewById(R.id.querenBtn).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.querenBtn).performClick();
        // Confirming a reservation first asks for a table by starting CanZhuoList for a result,
        // before any dialog appears.
        ShadowActivity.IntentForResult pick = shadowOf(show).getNextStartedActivityForResult();
        assertEquals(CanZhuoList.class.getName(), pick.intent.getComponent().getClassName());
        // The handed-back result carries a table id and a table name, the two extras the detail
        // screen reads from the picker.
        shadowOf(show).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("canzhuoID", "2").putExtra("canzhuoName", "A2"));
        confirmDialog();
        Waits.until(() -> text(show, R.id.canzhuoTV).equals("A2"));
        assertEquals("A2 In progress", text(show, R.id.canzhuoTV) + " " + text(show, R.id.orderStateTV));
        // The reservation now sits alone on table "2", which is A2.
        assertEquals(List.of(Orders.find(backend.store, "901")), Orders.open(backend.store, "2"));
    }

    @Test
    public void anOrderIsCancelled() throws Exception {
        Stand.login("boss", "boss123");
        OrderShow show = unattached(OrderShow.class, new Intent().putExtra("orderID", "900"));
        Waits.until(() -> show.findViewById(R.id.closeBtn).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.closeBtn).performClick();
        confirmDialog();
        Waits.until(() -> text(show, R.id.orderStateTV).equals("Cancelled"));
        assertEquals("Cancelled", text(show, R.id.orderStateTV));
        // A cancelled order no longer offers the cancel button.
        assertEquals(View.GONE, show.findViewById(R.id.closeBtn).getVisibility());
        // State 5 is stored for the cancelled order.
        assertEquals(5, Orders.find(backend.store, "900").getIntValue("state"));
    }

    @Test
    public void aRefundLowersTheTotal() throws Exception {
        Stand.login("boss", "boss123");
        // The reference is kept because the stored object itself is checked after the refund.
        JSONObject order = put("9701", 2, "10001");
        OrderShow show = unattached(OrderShow.class, new Intent().putExtra("orderID", "9701"));
        Waits.until(() -> show.findViewById(R.id.tuicanBtn).getVisibility() == View.VISIBLE);
        show.findViewById(R.id.tuicanBtn).performClick();
        // Opened attached, unlike the detail screens, so that dish rows are laid out and their
        // buttons can be reached as child views.
        OrderTuiCan refund = Stand.open(OrderTuiCan.class, shadowOf(show).getNextStartedActivity());
        RecyclerView rv = refund.findViewById(R.id.listView);
        Waits.until(() -> rv.getChildCount() == 2);
        rv.getChildAt(0).findViewById(R.id.jianBtn).performClick(); // pulled noodles: keep 1 of 2
        // One pulled-noodles portion of 28 comes off: 64 - 28 = 36.
        assertEquals("64.00 -> 36.00", text(refund, R.id.yuanlaiTV) + " -> " + text(refund, R.id.xianzaiTV));
        // goSave is called directly with a null view, which is what the save button would trigger.
        refund.goSave(null);
        confirmDialog();
        Waits.until(refund::isFinishing);
        assertTrue(refund.isFinishing());
        // The amount due ("yingfu") is lowered to the new total, and the first dish keeps a count
        // of 1.
        assertEquals(36.0, order.getDoubleValue("yingfu"), 0.001);
        assertEquals(1, order.getJSONArray("list").getJSONObject(0).getIntValue("num"));
    }

    @Test
    public void theWaitingOrdersReloadOnNewCZState() throws Exception {
        Stand.login("boss", "boss123");
        OrderQueRen queue = unattached(OrderQueRen.class, new Intent());
        RecyclerView.Adapter rows = ((RecyclerView) queue.findViewById(R.id.listView)).getAdapter();
        Waits.until(() -> rows.getItemCount() == 2);
        assertEquals(2, rows.getItemCount());
        synchronized (backend.store) {
            Orders.find(backend.store, "900").put("state", 5); // cancelled on another device
        }
        queue.sendBroadcast(new Intent("NewCZState")); // as BackService sends it for OrderQuXiao
        // Only the reservation 901 is left in the queue.
        Waits.until(() -> rows.getItemCount() == 1);
        assertEquals(1, rows.getItemCount());
    }

    @Test
    public void myOrdersAndTheWaitingOrdersReloadOnTheRefreshAction() throws Exception {
        Stand.login("boss", "boss123");
        OrderList mine = Stand.open(OrderList.class, new Intent());
        OrderQueRen queue = unattached(OrderQueRen.class, new Intent());
        RecyclerView.Adapter mineRows = ((RecyclerView) mine.findViewById(R.id.listView)).getAdapter();
        RecyclerView.Adapter queueRows = ((RecyclerView) queue.findViewById(R.id.listView)).getAdapter();
        Waits.until(() -> queueRows.getItemCount() == 2);
        // The boss's own list depends on the seed, so the test checks growth from this count.
        int before = mineRows.getItemCount();
        put("9561", 2, "10001");
        synchronized (backend.store) {
            Orders.find(backend.store, "900").put("state", 5); // cancelled at the cashier's desk
        }
        // Sent app-wide rather than to one activity, and both screens react. The queue drops the
        // cancelled 900, and the boss's list (taker 10001) gains 9561.
        Stand.app().sendBroadcast(new Intent("CZStateReloadData"));
        Waits.until(() -> queueRows.getItemCount() == 1 && mineRows.getItemCount() == before + 1);
        assertEquals(1, queueRows.getItemCount());
        assertEquals(before + 1, mineRows.getItemCount());
    }
}
