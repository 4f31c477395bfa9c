package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Orders;
import backend.Store;

/** The dining room, picking a table and a table's orders, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class TablesTest extends StandTest {

    /** An open order of one line of pulled noodles (28 each) at a table, as saving leaves it. */
    private void order(String id, String czid, int num) {
        // One line priced 28 with the given count, so its amount is 28 × num. With num 2 that is
        // the ￥56.00 the first test expects on table 1's row.
        JSONObject line = new JSONObject();
        line.put("id", 1);
        line.put("gid", "101");
        line.put("name", "Pulled noodles");
        line.put("price", 28);
        line.put("num", num);
        JSONObject o = new JSONObject();
        o.put("orderid", id);
        o.put("bianhao", id);
        o.put("czid", czid);
        o.put("state", 2);
        o.put("addtime", Store.now());
        o.put("list", new JSONArray());
        o.getJSONArray("list").add(line);
        // Locks the store as Backend.api does around every handler, because the app's requests are
        // answered on the server's own threads and could read or change the orders at the same
        // moment.
        synchronized (backend.store) {
            backend.store.orders.add(Orders.recompute(o));
        }
    }

    /** The screen's list once it has rows, laid out. */
    private static RecyclerView rows(Activity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.listView);
        // Waits up to 15 s for the first load to put rows in the adapter, then up to 2 s more for
        // position 0 to be laid out. If that second wait runs out, rows() still returns, and a
        // later row() call finds no view holder.
        Waits.until(() -> list.getAdapter().getItemCount() > 0);
        Waits.until(() -> list.findViewHolderForAdapterPosition(0) != null, 2000);
        return list;
    }

    private static View row(RecyclerView list, int position, int id) {
        // Works only for positions the RecyclerView has laid out; findViewHolderForAdapterPosition
        // gives null for the others.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static Intent next(Activity a) {
        // Removes the intent from Robolectric's queue of started activities. Each click's intent
        // has to be taken before the next click, or next() would return the earlier one.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent table(String id, String name) {
        // The extras that the table screens read to know which table they show.
        return new Intent().putExtra("canzhuoID", id).putExtra("canzhuoName", name);
    }

    @Test
    public void theTablesShowTheirStatesAndTheBadges() throws Exception {
        // Two lines of 28 at table 1 make 56. The order at "db" belongs to no table row and is
        // expected to be counted in dbNumTV instead.
        order("1001", "1", 2);
        order("1002", "db", 1);
        Stand.login("waiter", "waiter123");
        CanTing canting = Stand.open(CanTing.class, new Intent());
        RecyclerView list = rows(canting);
        // The dining room lists five tables. Row 0 (table 1, with an order) is expected in the
        // busy colour, and row 1, which has none, in white.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0xFFC8D9D3, ((ColorDrawable) row(list, 0, R.id.mLayout).getBackground()).getColor());
        assertEquals("￥56.00", ((TextView) row(list, 0, R.id.jineTV)).getText().toString());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row(list, 1, R.id.mLayout).getBackground()).getColor());
        assertEquals("1", ((TextView) canting.findViewById(R.id.dbNumTV)).getText().toString());
        // the seed's customer order and reservation wait for confirmation
        assertEquals("2", ((TextView) canting.findViewById(R.id.dqrNumTV)).getText().toString());
        assertEquals(View.VISIBLE, canting.findViewById(R.id.dqrNumTV).getVisibility());
    }

    @Test
    public void aBusyTableOpensItsOrdersAndAFreeOneOpensOrdering() throws Exception {
        order("1001", "1", 1);
        Stand.login("waiter", "waiter123");
        CanTing canting = Stand.open(CanTing.class, new Intent());
        RecyclerView list = rows(canting);
        // Row 1 is table A2, which has no order, so the click starts ordering (DianCan) with the
        // table's name. Its intent is taken before row 0 is clicked.
        row(list, 1, R.id.mLayout).performClick();
        Intent free = next(canting);
        assertEquals(DianCan.class.getName(), free.getComponent().getClassName());
        assertEquals("A2", free.getStringExtra("canzhuoName"));
        row(list, 0, R.id.mLayout).performClick();
        // Robolectric records a started activity without creating it, so the intent from row 0's
        // click is used to start CanZhuoOrder as the app would.
        CanZhuoOrder orders = Stand.open(CanZhuoOrder.class, next(canting));
        assertEquals("#1001", ((TextView) row(rows(orders), 0, R.id.bianhaoTV)).getText().toString());
        // One line with count 1 at 28 gives the table's total of 28.00.
        assertEquals("28.00", ((TextView) orders.findViewById(R.id.hejiTV)).getText().toString());
    }

    @Test
    public void onTheTabletATableWithOneOrderOpensThatOrder() throws Exception {
        order("1001", "1", 1);
        Stand.login("waiter", "waiter123");
        CanTingPad pad = Stand.open(CanTingPad.class, new Intent());
        // With only one open order at table 1, the tablet is expected to skip the table's order
        // list and open that order directly by its id.
        row(rows(pad), 0, R.id.mLayout).performClick();
        Intent show = next(pad);
        assertEquals(OrderShow.class.getName(), show.getComponent().getClassName());
        assertEquals("1001", show.getStringExtra("orderID"));
    }

    @Test
    public void mergingJoinsATablesOrdersAndGoesOnToCheckOut() throws Exception {
        // Table 2 holds 1 × 28 and 2 × 28, so the merged order is expected to ask for 28 + 56 =
        // 84.
        order("1001", "2", 1);
        order("1002", "2", 2);
        Stand.login("waiter", "waiter123");
        CanZhuoOrder screen = Stand.open(CanZhuoOrder.class, table("2", "A2"));
        View merge = screen.findViewById(R.id.jiezhangBtn);
        assertEquals(2, rows(screen).getAdapter().getItemCount());
        merge.performClick();
        // Confirms the dialog that the merge button shows. The merge is a request, so the checkout
        // intent appears only after Waits lets its answer reach the main thread.
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
        Waits.until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent pay = next(screen);
        assertEquals(OrderJieZhang.class.getName(), pay.getComponent().getClassName());
        assertEquals("1001", pay.getStringExtra("orderID"));
        assertEquals(84.0, pay.getDoubleExtra("orderYingFu", 0), 0.001);
        // In the store, 1002's line is expected to move into 1001. That leaves one open order with
        // two lines, and no order 1002.
        List<JSONObject> open = Orders.open(backend.store, "2");
        assertEquals(1, open.size());
        assertEquals(2, open.get(0).getJSONArray("list").size());
        assertNull(Orders.find(backend.store, "1002"));
        // a later reload of the list does not open checkout again
        Stand.app().sendBroadcast(new Intent("NewCZState"));
        // Waits returns without failing when its time runs out, so this 2 s wait only gives the
        // reload time to run. peek leaves any intent queued, and assertNull then checks that
        // nothing was started.
        Waits.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 2000);
        assertNull(next(screen));
    }

    @Test
    public void cancellingATablesLastOrderFreesTheTable() throws Exception {
        order("1001", "4", 1);
        order("1002", "4", 1);
        Stand.login("boss", "boss123");
        CanZhuoOrder screen = Stand.open(CanZhuoOrder.class, table("4", "B2"));
        RecyclerView list = rows(screen);
        for (String id : new String[]{"1001", "1002"}) {
            // After the first cancel the list reloads and 1002 moves to position 0, so each pass
            // waits until row 0 shows the order it is about to cancel.
            Waits.until(() -> list.findViewHolderForAdapterPosition(0) != null
                    && ((TextView) row(list, 0, R.id.bianhaoTV)).getText().toString().equals("#" + id));
            row(list, 0, R.id.quxiaoBtn).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
            // State 5 marks the cancel as done here. Table 4 stays busy after 1001 goes and is
            // expected to be free only once 1002, its last order, is cancelled.
            Waits.until(() -> Orders.find(backend.store, id).getIntValue("state") == 5);
            assertEquals(id.equals("1001"), Orders.busy(backend.store, "4"));
        }
        // With no order left, the screen is expected to close itself.
        Waits.until(screen::isFinishing);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theTablePickerReturnsThePickedTable() throws Exception {
        order("1001", "3", 1);
        Stand.login("waiter", "waiter123");
        CanZhuoList picker = Stand.open(CanZhuoList.class, new Intent());
        RecyclerView list = rows(picker);
        // Row 2 is table B1, the one with order 1001, and is expected to show the busy icon. Table
        // 1 in row 0 has no order and shows the plain one.
        ImageView b1 = (ImageView) row(list, 2, R.id.picIMG);
        assertEquals(R.mipmap.canzhuo_tubiao_yes, shadowOf(b1.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.canzhuo_tubiao, shadowOf(((ImageView) row(list, 0, R.id.picIMG)).getDrawable()).getCreatedFromResId());
        // The pick is expected to finish the picker at once, with no request, so its result is
        // checked without waiting.
        b1.performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("3", shadowOf(picker).getResultIntent().getStringExtra("canzhuoID"));
        assertEquals("B1", shadowOf(picker).getResultIntent().getStringExtra("canzhuoName"));
    }

    /** Collects 5.00 in the tablet's pay box by a typed payment code; its order, once answered. */
    private JSONObject collect(CanTingPad pad, String code) throws Exception {
        ((android.widget.EditText) pad.findViewById(R.id.jineET)).setText("5");
        // Enter in the code field submits a payment of the amount typed just before. The dialog
        // fetched right after is the one this key press opened.
        android.widget.EditText codeET = pad.findViewById(R.id.codeET);
        codeET.setText(code);
        codeET.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        android.app.Dialog paying = ShadowDialog.getLatestDialog();
        // Once the dialog closes, the store's newest order is taken to be the one this payment
        // made. It is the object the store holds, so later changes to its state show in it.
        Waits.until(() -> !paying.isShowing());
        return backend.store.orders.getJSONObject(backend.store.orders.size() - 1);
    }

    @Test
    public void onTheTabletANewPendingPaymentIsCheckedAfterAnEarlierOneUsedUpItsChecks() throws Exception {
        Stand.login("waiter", "waiter123");
        CanTingPad pad = Stand.open(CanTingPad.class, new Intent());
        // Sets the screen's private check counter to 3 by reflection, as if an earlier payment had
        // used up its checks, so the test shows that the new payment is still checked.
        java.lang.reflect.Field checks = CanTingPad.class.getDeclaredField("payReCKNum");
        checks.setAccessible(true);
        checks.setInt(pad, 3); // an earlier payment was closed after its three unconfirmed checks
        JSONObject o = collect(pad, "134567890123456788"); // pending, paid on its check
        assertEquals(View.VISIBLE, pad.findViewById(R.id.errLayout).getVisibility());
        // The limit is longer than the 15 s default. The error layout, shown while the payment is
        // pending, is expected to hide once a check finds it paid (state 4).
        Waits.until(() -> pad.findViewById(R.id.errLayout).getVisibility() == View.GONE, 20000);
        assertEquals(View.GONE, pad.findViewById(R.id.errLayout).getVisibility()); // the check answered paid
        assertEquals(4, o.getIntValue("state"));
    }

    @Test
    public void closingTheTabletStopsTheCountdownsOfItsPendingPayments() throws Exception {
        Stand.login("waiter", "waiter123");
        org.robolectric.android.controller.ActivityController<CanTingPad> screen =
                org.robolectric.Robolectric.buildActivity(CanTingPad.class).setup();
        // Both payments start before either is checked, and then the screen is taken through
        // pause, stop and destroy.
        collect(screen.get(), "134567890123456788");
        JSONObject o = collect(screen.get(), "134567890123456788"); // a second one before the first is checked
        screen.pause().stop().destroy();
        // This wait is expected to run out: Waits returns after 13 s without failing. The order
        // must then still be in state 2, never checked after the screen closed.
        Waits.until(() -> o.getIntValue("state") == 4, 13000);
        assertEquals(2, o.getIntValue("state")); // never checked after the screen closed
    }

    @Test
    public void onTheTabletTheTablesLoadWhenTheHomeDataFails() throws Exception {
        order("1001", "1", 1);
        Stand.login("waiter", "waiter123");
        // Makes home_data throw, which Backend.serve turns into a 500 answer. The tablet must
        // still list all five tables and stop its refresh spinner.
        backend.on("home_data", null, r -> { throw new IllegalStateException("home data down"); });
        CanTingPad pad = Stand.open(CanTingPad.class, new Intent());
        assertEquals(5, rows(pad).getAdapter().getItemCount());
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout spinner = pad.findViewById(R.id.swipe_refresh_layout);
        Waits.until(() -> !spinner.isRefreshing());
        org.junit.Assert.assertFalse(spinner.isRefreshing());
    }

    @Test
    public void anAnswerWithoutTheTablesListLeavesTheDiningRoomReloading() throws Exception {
        Stand.login("waiter", "waiter123");
        // One-element arrays let the lambda below change the answer and count the calls, since
        // captured locals must be effectively final.
        String[] answer = {"{\"dabao\":{\"num\":0},\"queren\":{\"num\":0}}"};
        int[] asked = {0};
        backend.on("mycanzhuo", null, r -> { asked[0]++; return answer[0]; });
        org.robolectric.android.controller.ActivityController<CanTing> screen =
                org.robolectric.Robolectric.buildActivity(CanTing.class).setup();
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout spinner = screen.get().findViewById(R.id.swipe_refresh_layout);
        // The first answer has no list. Once it is handled and the spinner has stopped, the answer
        // is swapped for one with a single table, and pause then resume is expected to load it.
        Waits.until(() -> asked[0] == 1 && !spinner.isRefreshing());
        answer[0] = "{\"dabao\":{\"num\":0},\"queren\":{\"num\":0},\"list\":[{\"id\":\"1\",\"name\":\"A1\","
                + "\"jiage\":0,\"state\":1,\"num\":\"0\",\"orderid\":\"\",\"jine\":\"0.00\"}]}";
        screen.pause().resume();
        assertEquals(1, rows(screen.get()).getAdapter().getItemCount());
    }

    @Test
    public void aTableAnsweredWithNoOrdersShowsNoRows() throws Exception {
        order("1001", "2", 1);
        Stand.login("waiter", "waiter123");
        CanZhuoOrder screen = Stand.open(CanZhuoOrder.class, table("2", "A2"));
        RecyclerView list = rows(screen);
        // Replaced after the first load, so that only the reload sent by NewCZState gets the empty
        // answer. The screen must then drop its rows and show notDataLayout.
        backend.on("canzhuoorderlist", null, r -> "{\"state\":0,\"jine\":0}"); // state 0: no orders
        Stand.app().sendBroadcast(new Intent("NewCZState"));
        Waits.until(() -> list.getChildCount() == 0, 3000);
        assertEquals(0, list.getChildCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notDataLayout).getVisibility());
    }

    @Test
    public void theCashiersRefreshReloadsTheTablesAndATablesOrders() throws Exception {
        Stand.login("waiter", "waiter123");
        CanTing canting = Stand.open(CanTing.class, new Intent());
        CanTingPad pad = Stand.open(CanTingPad.class, new Intent());
        CanZhuoOrder orders = Stand.open(CanZhuoOrder.class, table("2", "A2"));
        RecyclerView phone = rows(canting), tablet = rows(pad), table = orders.findViewById(R.id.listView);
        // Table 2 has no order yet, so its screen must show the empty layout before the test goes
        // on.
        Waits.until(() -> orders.findViewById(R.id.notDataLayout).getVisibility() == View.VISIBLE);
        order("1001", "2", 1); // saved at the cashier's desk, which then sends its refresh
        // The order goes straight into the store with no request, so only this broadcast makes the
        // three screens reload. The table's list should then hold one order, and row 1 (table A2)
        // should show 28.00 on both dining rooms.
        Stand.app().sendBroadcast(new Intent("CZStateReloadData"));
        Waits.until(() -> table.getAdapter().getItemCount() == 1
                && ((TextView) row(tablet, 1, R.id.jineTV)).getText().toString().contains("28.00"));
        Waits.until(() -> ((TextView) row(phone, 1, R.id.jineTV)).getText().toString().equals("￥28.00"), 2000);
        assertEquals("￥28.00", ((TextView) row(phone, 1, R.id.jineTV)).getText().toString());
        assertTrue(((TextView) row(tablet, 1, R.id.jineTV)).getText().toString().contains("28.00"));
        assertEquals(1, table.getAdapter().getItemCount());
    }
}
