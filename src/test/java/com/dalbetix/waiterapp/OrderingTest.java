/*
 * Runs the ordering screens end to end against the local back end: dishes are picked on DianCan or
 * DianCanPad, the cart goes to DianCanBuy or straight to checkout, and each test then reads the
 * saved order from backend.store through newest() or Orders. The private helpers keep steps in
 * line with Robolectric's main looper: frame idles it for 50 ms, row and click call it so
 * RecyclerView rows exist and taps take effect, loaded waits for the first dishes, and save
 * confirms the dialog and returns the next screen's intent.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Orders;

/** Ordering dishes on the phone (DianCan, DianCanBuy) and the tablet (DianCanPad). */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest extends StandTest {

    /**
     * Saves append to the store's orders, so the last one is the order just saved; a test that
     * adds to an existing order uses this to show nothing new was appended.
     */
    private JSONObject newest() {
        return backend.store.orders.getJSONObject(backend.store.orders.size() - 1);
    }

    @Test
    public void aPhoneOrderFromTwoCategoriesIsSavedWithItsLinesAndTotal() throws Exception {
        Stand.login("waiter", "waiter123");
        // The extras give the table id and name; the buy screen later shows the name as its title.
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView list = loaded(dc);
        // Row 0 gets one through the new-add button, then its count dialog sets 2 and picks the
        // second remark before OK.
        click(row(list, 0), R.id.newJiaBtn);
        click(row(list, 0), R.id.numTV);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.numET)).setText("2");
        click(row(d.findViewById(R.id.listView), 1), R.id.mLayout);
        click(d, R.id.okBtn);
        // Selecting the third category reloads the list, which then holds a single dish.
        row(dc.findViewById(R.id.fenleiList), 2).performClick();
        Waits.until(() -> list.getAdapter().getItemCount() == 1);
        click(row(list, 0), R.id.newJiaBtn);
        // The cart total across both categories must already read 64.00 here, and the buy screen
        // and saved order repeat it.
        assertEquals("￥64.00", text(dc, R.id.hejiTV));
        click(dc, R.id.postBtn);
        DianCanBuy buy = Stand.open(DianCanBuy.class, shadowOf(dc).getNextStartedActivity());
        frame();
        assertEquals("A1", text(buy, R.id.titleTV));
        assertEquals("￥64.00", text(buy, R.id.yingshouTV));
        ((EditText) buy.findViewById(R.id.renshuET)).setText("3");
        // The phone's save button leads to OrderShow, unlike the tablet's checkout button.
        assertEquals(OrderShow.class.getName(), save(buy, R.id.postBtn).getComponent().getClassName());
        JSONObject o = newest();
        // The saved order is open with state 2, and the table counts as busy at the back end
        // afterwards.
        assertEquals(2, o.getIntValue("state"));
        assertEquals(3, o.getIntValue("renshu"));
        assertEquals(64.0, o.getDoubleValue("yingfu"), 0.001);
        // The remark picked in the count dialog is stored on the first line, row 0's dish.
        assertEquals("No onion", o.getJSONArray("list").getJSONObject(0).getString("beizhu"));
        assertEquals("Milk tea", o.getJSONArray("list").getJSONObject(1).getString("name"));
        assertTrue(Orders.busy(backend.store, "1"));
    }

    @Test
    public void aTabletTakeawayOrderIsSavedAndCheckedOut() throws Exception {
        Stand.login("waiter", "waiter123");
        DianCanPad pad = Stand.open(DianCanPad.class, new Intent().putExtra("canzhuoID", "db").putExtra("canzhuoName", "Takeaway"));
        RecyclerView list = loaded(pad);
        // On the tablet a tap on the grid cell opens the spec dialog for the dish in row 1.
        click(row(list, 1), R.id.mLayout);
        Dialog d = ShadowDialog.getLatestDialog();
        click(row(d.findViewById(R.id.listView), 1), R.id.mLayout);
        click(d, R.id.newjiaBtn);
        click(d, R.id.jiaBtn);
        // Two of the chosen spec, by new-add then plus, already total 60.00 before the dialog
        // closes.
        assertEquals("60.00", text(pad, R.id.hejiTV));
        // button21 closes the spec dialog.
        click(d, R.id.button21);
        EditText so = pad.findViewById(R.id.soET);
        so.setText("TEA");
        // Action code 3 is EditorInfo.IME_ACTION_SEARCH, so this runs the screen's search as the
        // keyboard key would.
        so.onEditorAction(3);
        Waits.until(() -> list.getAdapter().getItemCount() == 1);
        click(row(list, 0), R.id.mLayout);
        // The dish found by the search adds 8.00 to the earlier 60.00.
        assertEquals("68.00", text(pad, R.id.hejiTV));
        // The view tagged "2" is the option the saved dabao value of "2" is checked against.
        pad.getWindow().getDecorView().findViewWithTag("2").performClick();
        // postBtn2 saves and moves to checkout, OrderJieZhang, instead of OrderShow.
        assertEquals(OrderJieZhang.class.getName(), save(pad, R.id.postBtn2).getComponent().getClassName());
        JSONObject o = newest();
        assertEquals("db", o.getString("czid"));
        assertEquals("2", o.getString("dabao"));
        assertEquals(2, o.getIntValue("renshu"));
        assertEquals("Large", o.getJSONArray("list").getJSONObject(0).getString("gname"));
        // The saved total, 70.5, is not the 68.00 cart shown before the "2" option was tapped.
        assertEquals(70.5, o.getDoubleValue("yingfu"), 0.001);
    }

    @Test
    public void dishesAreAddedToAnExistingOrder() throws Exception {
        // An open order for table 2 with two Pulled noodles at 28 is put in the store before
        // login, so DianCan loads it as the table's earlier order.
        backend.store.orders.add(JSON.parseObject("{orderid:'5001',czid:'2',czname:'A2',state:2,renshu:4,dabao:'1',addtime:'2025-01-01 12:00:00',"
                + "list:[{id:1,gid:'101',name:'Pulled noodles',gname:'',price:28,num:2}]}"));
        Stand.login("boss", "boss123");
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("orderID", "5001")
                .putExtra("canzhuoID", "2").putExtra("canzhuoName", "A2"));
        RecyclerView list = loaded(dc);
        // Row 0 is that same dish, showing the 2 already ordered.
        assertEquals("Ordered before: 2.0", ((TextView) row(list, 0).findViewById(R.id.yuanlaiTV)).getText().toString());
        click(row(list, 0), R.id.newJiaBtn);
        click(dc, R.id.postBtn);
        DianCanBuy buy = Stand.open(DianCanBuy.class, shadowOf(dc).getNextStartedActivity());
        // The buy screen takes the guest count 4 from the existing order; waiting for it makes
        // sure the order has loaded before saving.
        Waits.until(() -> text(buy, R.id.renshuET).equals("4"));
        Intent shown = save(buy, R.id.postBtn);
        // Saving passes the existing order id on to OrderShow.
        assertEquals("5001", shown.getStringExtra("orderID"));
        assertEquals("5001", newest().getString("orderid")); // no new order
        JSONObject o = Orders.find(backend.store, "5001");
        assertEquals(2, o.getJSONArray("list").size());
        // 84.00 is the earlier two at 28 (56.00) plus the one added now (28.00), kept as a second
        // line.
        assertEquals(84.0, o.getDoubleValue("yingfu"), 0.001);
    }

    @Test
    public void aSpecDishAndAWeighedDishGoThroughTheirDialogs() throws Exception {
        Stand.login("waiter", "waiter123");
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("canzhuoID", "3").putExtra("canzhuoName", "B1"));
        RecyclerView list = loaded(dc);
        // The spec button opens the spec dialog; the second spec is added once and the dialog is
        // closed.
        click(row(list, 1), R.id.guigeBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        click(row(d.findViewById(R.id.listView), 1), R.id.mLayout);
        click(d, R.id.newjiaBtn);
        click(d, R.id.button21);
        click(row(list, 3), R.id.chengzhongBtn);
        d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.keshuET)).setText("750");
        // 750 typed in keshuET shows as 0.75 kg, and its ￥120.00 works out to 160 per kg.
        assertEquals("0.75 kg, ￥120.00", text(d, R.id.kgTV));
        click(d, R.id.okBtn);
        // After OK the weigh button shows the weight in Kg instead of its label.
        assertEquals("0.75Kg", text(row(list, 3), R.id.chengzhongBtn));
        // 150.00 is the spec line's 30.00 plus the weighed 120.00.
        assertEquals("￥150.00", text(dc, R.id.hejiTV));
        click(dc, R.id.postBtn);
        save(Stand.open(DianCanBuy.class, shadowOf(dc).getNextStartedActivity()), R.id.postBtn);
        JSONArray lines = newest().getJSONArray("list");
        // The spec line keeps the chosen spec's price of 30.
        assertEquals(30.0, lines.getJSONObject(0).getDoubleValue("price"), 0.001);
        // The weighed line's num is the weight in kg, a fraction, not a count.
        assertEquals(0.75, lines.getJSONObject(1).getDoubleValue("num"), 0.001);
        assertEquals(150.0, newest().getDoubleValue("yingfu"), 0.001);
    }

    /** Waits for the screen's dishes and returns their list. */
    private static RecyclerView loaded(Activity a) throws Exception {
        RecyclerView list = a.findViewById(R.id.listView);
        // The adapter is filled after the back end answers, so the wait ends once any dish is
        // listed; the frame lets its rows bind.
        Waits.until(() -> list.getAdapter().getItemCount() > 0);
        frame();
        return list;
    }

    /** Taps save (and checkout), confirms, waits for the save and returns the screen it opens. */
    private static Intent save(Activity a, int button) throws Exception {
        // The button opens a confirmation dialog, taken as the latest dialog; its OK view is
        // okBtnTV.
        click(a, button);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
        // The screen finishes once the save is answered, so the next started intent is only read
        // after that.
        Waits.until(a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    private static void frame() {
        // Idling the main looper 50 ms runs posted work such as adapter updates, layout and
        // delayed callbacks that a tap schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static View row(View list, int i) {
        // findViewHolderForAdapterPosition returns null for a row not yet laid out, so a frame
        // runs first.
        frame();
        return ((RecyclerView) list).findViewHolderForAdapterPosition(i).itemView;
    }

    private static void click(Object in, int id) {
        // The container may be an Activity, a Dialog or a View, each searched with its own
        // findViewById; any other object fails the View cast.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        v.performClick();
        // A frame after each tap lets its effects, such as a dialog opening or a total updating,
        // show before the next assert.
        frame();
    }

    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    @Test
    public void aTabletWithNoDishesLoadedRefusesToSaveAndTogglesPacking() throws Exception {
        // With the dish table emptied the tablet shows its empty layout, and saving stops at a
        // toast.
        backend.store.dishes.clear();
        Stand.login("waiter", "waiter123");
        DianCanPad pad = Stand.open(DianCanPad.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        Waits.until(() -> pad.findViewById(R.id.notDataLayout).getVisibility() == View.VISIBLE);
        click(pad, R.id.postBtn);
        // The trailing space is part of the expected toast text.
        assertEquals("Nothing to pay ", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        click(pad, R.id.isDaBaoBox);
        // Toggling packing with an empty cart keeps the total at 0.00.
        assertEquals("0.00", text(pad, R.id.hejiTV));
    }

    @Test
    public void aRemarkPickedForADishNotInTheCartGoesOnNoOtherDish() throws Exception {
        Stand.login("waiter", "waiter123");
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView list = loaded(dc);
        click(row(list, 0), R.id.newJiaBtn);
        // Row 2 only gets its count dialog and a remark; the saved first line, row 0's dish, must
        // keep an empty remark.
        click(row(list, 2), R.id.numTV);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.numET)).setText("1");
        click(row(d.findViewById(R.id.listView), 1), R.id.mLayout);
        click(d, R.id.okBtn);
        click(dc, R.id.postBtn);
        save(Stand.open(DianCanBuy.class, shadowOf(dc).getNextStartedActivity()), R.id.postBtn);
        assertEquals("", newest().getJSONArray("list").getJSONObject(0).getString("beizhu"));
    }

    @Test
    public void aDishWithTwoSpecsInTheCartCountsBothAfterAReload() throws Exception {
        Stand.login("waiter", "waiter123");
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView list = loaded(dc);
        click(row(list, 1), R.id.guigeBtn);
        // One of the first spec and two of the second make 3 of this dish.
        twoSpecs(ShadowDialog.getLatestDialog());
        // Reselecting the first category reloads its dishes; the spec button must still count 3.0,
        // both specs together.
        row(dc.findViewById(R.id.fenleiList), 0).performClick();
        Waits.until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Specs: 3.0", text(row(list, 1), R.id.guigeBtn));
        // The tablet repeats the same steps on its own screen and must also show 3.0 in the cell's
        // numTV.
        DianCanPad pad = Stand.open(DianCanPad.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView grid = loaded(pad);
        click(row(grid, 1), R.id.mLayout);
        twoSpecs(ShadowDialog.getLatestDialog());
        row(pad.findViewById(R.id.fenleiList), 0).performClick();
        Waits.until(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals("3.0", text(row(grid, 1), R.id.numTV));
    }

    @Test
    public void thePhoneKeepsItsCategoryBadgesAndSelectionWhenItResumes() throws Exception {
        Stand.login("waiter", "waiter123");
        org.robolectric.android.controller.ActivityController<DianCan> c = org.robolectric.Robolectric.buildActivity(DianCan.class,
                new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1")).setup();
        RecyclerView list = loaded(c.get());
        click(row(list, 0), R.id.newJiaBtn);
        RecyclerView fl = c.get().findViewById(R.id.fenleiList);
        row(fl, 0).performClick();
        Waits.until(() -> list.getAdapter().getItemCount() == 2);
        // Pausing and resuming makes the screen reload on resume; settled waits for that refresh
        // to end.
        c.pause().resume();
        settled(c.get());
        // After the reload the first category still shows a badge of 1.0 for the dish added
        // before.
        assertEquals("1.0", badge(fl, 0));
        // The first category's name keeps the dark colour 0xFF333333 it shows while selected.
        assertEquals(0xFF333333, ((TextView) row(fl, 0).findViewById(R.id.nameTV)).getCurrentTextColor());
    }

    @Test
    public void theTabletGridAndCategoryBadgeFollowTheCart() throws Exception {
        Stand.login("waiter", "waiter123");
        org.robolectric.android.controller.ActivityController<DianCanPad> c = org.robolectric.Robolectric.buildActivity(DianCanPad.class,
                new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1")).setup();
        RecyclerView grid = loaded(c.get());
        RecyclerView fl = c.get().findViewById(R.id.fenleiList);
        // A tap on a grid cell adds one of that dish, so its cell and its category badge both read
        // 1.0.
        click(row(grid, 0), R.id.mLayout);
        assertEquals("1.0", text(row(grid, 0), R.id.numTV));
        assertEquals("1.0", badge(fl, 0));
        // Plus in the cart list must update the category badge at once, without a reload.
        click(row(c.get().findViewById(R.id.cartList), 0), R.id.jiaBtn);
        assertEquals("2.0", badge(fl, 0));
        c.pause().resume();
        settled(c.get());
        assertEquals("2.0", badge(fl, 0));
    }

    @Test
    public void twoLoadsUnderWayListEachDishOnce() throws Exception {
        Stand.login("waiter", "waiter123");
        DianCanPad pad = Stand.open(DianCanPad.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView grid = loaded(pad);
        View noodles = row(pad.findViewById(R.id.fenleiList), 0);
        // Two quick taps start two loads of the same category; the wait gives a doubled list up to
        // 2000 to appear, and the count must still be 2, each dish once.
        noodles.performClick();
        noodles.performClick();
        Waits.until(() -> grid.getAdapter().getItemCount() > 2, 2000);
        assertEquals(2, grid.getAdapter().getItemCount());
        DianCan dc = Stand.open(DianCan.class, new Intent().putExtra("canzhuoID", "1").putExtra("canzhuoName", "A1"));
        RecyclerView list = loaded(dc);
        View drinks = row(dc.findViewById(R.id.fenleiList), 2);
        // The phone repeats the double load on the third category, which holds one dish.
        drinks.performClick();
        drinks.performClick();
        Waits.until(() -> list.getAdapter().getItemCount() > 1, 2000);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** In an open spec dialog: one of the first spec, two of the second, then close. */
    private static void twoSpecs(Dialog d) {
        click(d, R.id.newjiaBtn);
        click(row(d.findViewById(R.id.listView), 1), R.id.mLayout);
        click(d, R.id.newjiaBtn);
        // Plus on the spec just added makes two of it before button21 closes the dialog.
        click(d, R.id.jiaBtn);
        click(d, R.id.button21);
    }

    /** A category's badge, or "" while it is hidden. */
    private static String badge(RecyclerView categories, int i) {
        TextView num = row(categories, i).findViewById(R.id.numTV);
        // A hidden badge counts as "" so a category without dishes in the cart compares as empty.
        return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "";
    }

    /** Waits until a resumed ordering screen has reloaded its categories and dishes. */
    private static void settled(Activity a) throws Exception {
        frame();
        // The refreshing flag of the swipe layout marks the reload; frames on both sides let the
        // reload start and then let its rows bind.
        Waits.until(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) a.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
        frame();
    }
}
