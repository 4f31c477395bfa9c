/*
 * Robolectric tests for the checkout screen OrderJieZhang and the quick-collect screen ShouKuan.
 * setUp logs in as the boss and puts seeded order 900 in state 2, open on table B1 with 64.00 due.
 * scan() drives the scanner screen by typing a code and passing its result back to the asking
 * activity. Each test then checks the stored order's state, paytype and amount fields. Pending
 * payments are rechecked by the screens on a timer, so those tests use long timeouts. They also
 * set the private payReCKNum check count by reflection, so that a test can start at a later check.
 */
package com.dalbetix.waiterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Orders;
import zxing.activity.CaptureActivity;

/** Checking out an order (cash, payment code) and quick collect, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends StandTest {
    /**
     * The stored order 900, which is read after each payment to check the fields the back end
     * wrote into it.
     */
    private JSONObject order;

    @Before
    public void setUp() throws Exception {
        // The scanner screen needs the camera permission, and granting it lets scan() open that
        // screen directly.
        shadowOf(Stand.app()).grantPermissions(Manifest.permission.CAMERA);
        // MediaInfo takes the sound's length in milliseconds (400) and its preparation delay (0).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0)); // the sounds play
        Stand.login("boss", "boss123");
        order = Orders.find(backend.store, "900");
        order.put("state", 2); // the seeded customer order, confirmed: open at table B1, 64.00 due
    }

    private OrderJieZhang checkout() throws Exception {
        OrderJieZhang a = Stand.open(OrderJieZhang.class, new Intent().putExtra("orderID", "900"));
        // The amount due arrives asynchronously, so the test polls for it before touching any
        // payment control.
        Waits.until(() -> text(a, R.id.yingfuTV).equals("￥64.00"));
        assertEquals("￥64.00", text(a, R.id.yingfuTV));
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Types the code into the scanner screen that the activity started, and hands its answer back. */
    private static void scan(Activity a, String code) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // setup() runs the scanner screen through its full start, so its views exist before
        // typing.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup().get();
        // The scanner's root layout holds the text field as child 0 and the submit button as child
        // 1.
        LinearLayout root = (LinearLayout) ((android.view.ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) root.getChildAt(0)).setText(code);
        root.getChildAt(1).performClick();
        // The scanner's result code and intent are passed back to the asking activity as its
        // activity result.
        shadowOf(a).receiveResult(asked.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
    }

    private static String alertText() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // An empty string stands for "no alert yet", so the waits can poll before any dialog
        // exists or when the latest dialog has no message field.
        TextView t = d == null ? null : d.findViewById(R.id.neirongTV);
        return t == null ? "" : t.getText().toString();
    }

    @Test
    public void cashWithAMemberAndALowerAmountDuePaysTheOrder() throws Exception {
        OrderJieZhang a = checkout();
        a.findViewById(R.id.getBtn).performClick();
        // The member's code is read through the scanner.
        scan(a, "50001");
        Waits.until(() -> text(a, R.id.userInfoTV).startsWith("Gulnar"));
        assertEquals("Gulnar · 13800001111 · 120 points", text(a, R.id.userInfoTV));
        a.findViewById(R.id.zheBtn).performClick();
        ((EditText) a.findViewById(R.id.yingfuET)).setText("60");
        assertEquals("￥4.00", text(a, R.id.youhuiTV));
        a.findViewById(R.id.button23).performClick();
        ((EditText) a.findViewById(R.id.jineET)).setText("100");
        // The change is 100 handed over minus 60 due, which gives 40.
        assertEquals("￥40.00", text(a, R.id.zhaolingTV));
        a.findViewById(R.id.jiezhangBtn).performClick();
        Waits.until(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(4, order.getIntValue("state"));
        // The payment made through button23 is stored with paytype "xj".
        assertEquals("xj", order.getString("paytype"));
        assertEquals(60.0, order.getDoubleValue("yifu"), 0.001);
        assertEquals(4.0, order.getDoubleValue("youhui"), 0.001);
        assertEquals(60.0, order.getDoubleValue("yingfu"), 0.001);
        assertEquals(40.0, order.getDoubleValue("zhaoling"), 0.001);
        assertEquals("50001", order.getString("hyid"));
        assertFalse(order.getString("paytime").isEmpty());
        // Once the order is paid, table "3" (B1) is no longer busy.
        assertFalse(Orders.busy(backend.store, "3"));
    }

    @Test
    public void aScannedCodeThatIsPendingIsPaidOnItsCheck() throws Exception {
        OrderJieZhang a = checkout();
        a.findViewById(R.id.saomaBtn).performClick();
        // The back end answers this code as pending, so the screen shows its waiting panel instead
        // of finishing.
        scan(a, "134567890123456788");
        Waits.until(() -> a.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE);
        assertEquals("Waiting for the customer to pay", text(a, R.id.paystateTV));
        assertEquals(2, order.getIntValue("state")); // open until the payment is confirmed
        Waits.until(a::isFinishing, 20000); // the screen checks again after ten seconds
        assertTrue(a.isFinishing());
        assertEquals(4, order.getIntValue("state"));
        // The recheck found the payment done and stored it with paytype "zxW", with the full 64.00
        // paid.
        assertEquals("zxW", order.getString("paytype"));
        assertEquals(64.0, order.getDoubleValue("yifu"), 0.001);
        assertFalse(Orders.busy(backend.store, "3"));
    }

    @Test
    public void aRefusedCodeLeavesTheOrderOpen() throws Exception {
        // The preference is set before the screen opens, so checkout comes up with codeET. There
        // the code is typed and sent with Enter instead of through the scanner.
        Stand.app().getSharedPreferences("SHARE_State", 0).edit().putString("DIANCANUI", "pb").commit();
        OrderJieZhang a = checkout();
        EditText code = a.findViewById(R.id.codeET);
        code.setText("234567890123456789");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Waits.until(() -> alertText().contains("refused"));
        // The refusal is shown as an alert, and the screen stays open.
        assertEquals("The payment was refused: the customer's balance is too low", alertText());
        assertFalse(a.isFinishing());
        assertEquals(2, order.getIntValue("state"));
        // The table stays busy because the order is still unpaid.
        assertTrue(Orders.busy(backend.store, "3"));
    }

    @Test
    public void quickCollectTakesTheKeypadAmountByCode() throws Exception {
        ShouKuan a = Stand.open(ShouKuan.class, new Intent());
        View keys = ((android.view.ViewGroup) a.findViewById(R.id.payingLayout)).getChildAt(2);
        for (int key : new int[]{0, 1, 9, 4, 4, 11}) { // 1 2 . 5 5, then Del
            ((android.view.ViewGroup) keys).getChildAt(key).performClick();
        }
        // The keys type "12.55", and Del removes the last character, which leaves "12.5".
        assertEquals("12.5", ((EditText) a.findViewById(R.id.jineET)).getText().toString());
        ((android.view.ViewGroup) a.findViewById(R.id.payingLayout)).getChildAt(3).performClick();
        scan(a, "281234567890123451");
        Waits.until(() -> a.findViewById(R.id.payOKLayout).getVisibility() == View.VISIBLE);
        assertEquals("￥12.50", text(a, R.id.jineTV));
        // Quick collect stores its payment as a new order at the end of the store's list, under
        // the table id "fk".
        JSONObject o = backend.store.orders.getJSONObject(backend.store.orders.size() - 1);
        assertEquals("fk", o.getString("czid"));
        assertEquals(4, o.getIntValue("state"));
        assertEquals("zxA", o.getString("paytype"));
        assertEquals(12.5, o.getDoubleValue("yifu"), 0.001);
    }

    @Test
    public void quickCollectClosesAPaymentTheCustomerNeverConfirms() throws Exception {
        ShouKuan a = Stand.open(ShouKuan.class, new Intent());
        ((EditText) a.findViewById(R.id.jineET)).setText("5");
        ((android.view.ViewGroup) a.findViewById(R.id.payingLayout)).getChildAt(3).performClick();
        scan(a, "134567890123456787");
        Waits.until(() -> a.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE);
        JSONObject o = backend.store.orders.getJSONObject(backend.store.orders.size() - 1);
        // State 2 means the payment is waiting for the customer.
        assertEquals(2, o.getIntValue("state"));
        java.lang.reflect.Field checks = ShouKuan.class.getDeclaredField("payReCKNum");
        checks.setAccessible(true);
        checks.setInt(a, 2); // two unconfirmed checks have passed already: the next one is the last
        // The last unconfirmed check ends with a "Payment failed" alert. The 20 s limit covers the
        // ten-second recheck interval.
        Waits.until(() -> alertText().equals("Payment failed"), 20000);
        ShadowDialog.getLatestDialog().findViewById(R.id.okBtnTV).performClick();
        // Only after the alert is dismissed is the pending order closed with state 5.
        Waits.until(() -> o.getIntValue("state") == 5);
        assertEquals(5, o.getIntValue("state")); // the close named the order
        // The keypad panel is shown again for the next amount.
        assertEquals(View.VISIBLE, a.findViewById(R.id.payingLayout).getVisibility());
    }

    @Test
    public void quickCollectChecksANewPendingPaymentAfterAnUnconfirmedOne() throws Exception {
        ShouKuan a = Stand.open(ShouKuan.class, new Intent());
        java.lang.reflect.Field checks = ShouKuan.class.getDeclaredField("payReCKNum");
        checks.setAccessible(true);
        checks.setInt(a, 3); // an earlier payment went through its three unconfirmed checks and was closed
        ((EditText) a.findViewById(R.id.jineET)).setText("5");
        ((android.view.ViewGroup) a.findViewById(R.id.payingLayout)).getChildAt(3).performClick();
        scan(a, "134567890123456788");
        // A count left at 3 by an earlier payment must not stop the new payment's checks. The
        // first recheck finds it paid and shows payOKLayout.
        Waits.until(() -> a.findViewById(R.id.payOKLayout).getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.payOKLayout).getVisibility()); // its check found it paid
        assertEquals(4, backend.store.orders.getJSONObject(backend.store.orders.size() - 1).getIntValue("state"));
    }

    @Test
    public void closedPaymentScreensCheckNoMore() throws Exception {
        // The controllers are kept so that each screen can be driven through pause, stop and
        // destroy.
        org.robolectric.android.controller.ActivityController<OrderJieZhang> checkout = Robolectric.buildActivity(OrderJieZhang.class, new Intent().putExtra("orderID", "900")).setup();
        OrderJieZhang a = checkout.get();
        Waits.until(() -> text(a, R.id.yingfuTV).equals("￥64.00"));
        a.findViewById(R.id.saomaBtn).performClick();
        scan(a, "134567890123456788");
        org.robolectric.android.controller.ActivityController<ShouKuan> collect = Robolectric.buildActivity(ShouKuan.class, new Intent()).setup();
        ShouKuan b = collect.get();
        ((EditText) b.findViewById(R.id.jineET)).setText("5");
        ((android.view.ViewGroup) b.findViewById(R.id.payingLayout)).getChildAt(3).performClick();
        // The quick-collect payment for 5 is left waiting, like the checkout's.
        scan(b, "234567890123456788");
        Waits.until(() -> a.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE
                && b.findViewById(R.id.errLayout).getVisibility() == View.VISIBLE);
        // The waiting quick-collect payment is the last order in the store.
        JSONObject quick = backend.store.orders.getJSONObject(backend.store.orders.size() - 1);
        a.findViewById(R.id.closeBtn).performClick(); // both screens are closed during their countdowns
        b.goFanhui(null);
        // The lifecycle is ended fully, so that any timer tied to the screens would have been
        // cancelled by now.
        checkout.pause().stop().destroy();
        collect.pause().stop().destroy();
        // The test waits up to 13 s, longer than one ten-second recheck, for either state to
        // change. The asserts then show that neither did.
        Waits.until(() -> order.getIntValue("state") != 2 || quick.getIntValue("state") != 2, 13000);
        assertEquals(2, order.getIntValue("state")); // no check was sent after the screens closed
        assertEquals(2, quick.getIntValue("state"));
    }

    @Test
    public void aLowerAmountDueCountsFromWhatIsLeftAfterAPrepayment() throws Exception {
        order.put("yifu", 20); // 20.00 paid ahead when the order was saved
        OrderJieZhang a = Stand.open(OrderJieZhang.class, new Intent().putExtra("orderID", "900"));
        // 64 - 20 = 44 is shown as due, since the prepayment comes off first.
        Waits.until(() -> text(a, R.id.yingfuTV).equals("￥44.00"));
        assertEquals("￥0.00", text(a, R.id.youhuiTV));
        a.findViewById(R.id.zheBtn).performClick();
        ((EditText) a.findViewById(R.id.yingfuET)).setText("0"); // the rest is waived
        // The discount is the whole remainder, 44 - 0, and not 64.
        assertEquals("￥44.00", text(a, R.id.youhuiTV));
        assertEquals(View.VISIBLE, a.findViewById(R.id.xianjinLayout).getVisibility()); // nothing left for a code payment
        a.findViewById(R.id.jiezhangBtn).performClick();
        Waits.until(a::isFinishing);
        assertEquals(4, order.getIntValue("state"));
        assertEquals(44.0, order.getDoubleValue("youhui"), 0.001);
        // The prepayment stays recorded as paid, while the waived 44 goes to the discount.
        assertEquals(20.0, order.getDoubleValue("yifu"), 0.001);
    }
}
