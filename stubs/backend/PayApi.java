// Part of the back end stand-in (see Backend): checking out and the payment service (the billing stand-in).
//
// Requests:
// - jiezhang (orderid, jine, paytype, userid, yingshou): an order paid in cash. yingshou is the
//   amount due as the waiter left it (empty: the whole balance yingfu - yifu); the balance less
//   yingshou becomes the order's discount (youhui). jine is the amount received (empty: exactly
//   yingshou) and must cover yingshou; the order keeps it as shishou, and the change as zhaoling.
//   Answers state 2 (with zhaoling) when paid, state 1 and a text when refused.
// - saomashoukuan (orderid, code, userid, yingshou): an order paid by the customer's payment code.
// - kj_shoukuan (orderid or none, code, jine): quick collect, a sum paid by payment code with no
//   dishes. It becomes an order of its own at table "fk" (the app shows it as a quick collect) with
//   one line of that sum; without an orderid the stand-in numbers it. Refused: no order is made.
// - saomashoukuanCheCK (orderid): checks a pending code payment. saomashoukuanClose (orderid):
//   closes it; the order goes back to open (state 2), a quick collect's order is cancelled (5).
// - getuserinfo (userid): a member of seed.json's "members"; state "0" when there is none. A
//   member named on a payment (userid other than 0) is kept on the order as hyid and earns one
//   point (jifen) for each whole unit paid.
// A paid order: state 4, paytype, paytime, jztime, yifu and youhui set, amounts recomputed, its
// table freed (no open order left on it) and orderPayOK pushed. A code payment that is pending
// leaves its order open (state 2) with its jztime set. A code payment's answers of paid (2) and
// pending (11) carry "audio", the sound that the app plays, served by the stand-in.
//
// The customer's payment service (billing stand-in) decides by the payment code, digits only, at
// least 10 of them: a code starting with 1 is a WeChat Pay code (paytype zxW), with 2 an Alipay
// code (zxA); any other code is refused. Then its last digit:
//   9  refused by the service (balance too low): state 0 and a text;
//   8  pending (state 11): the customer confirms on the phone, so the next check answers paid (2);
//   7  pending, and the customer never confirms: each check answers 12 until it is closed;
//   6  pending, and the service gives no answer: each check answers 13 until it is closed;
//   any other  paid at once (state 2).
// A check or close of an order with no pending payment answers state 0 and a text (a check of a
// paid order answers 2). A new payment of an order with a pending one closes that one first.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class PayApi {

    static void register(Backend b) throws IOException {
        Store s = b.store;
        JSONArray members = seedMembers();
        // orderid -> the pending code payment: amount, discount, paytype, member, last digit
        Map<String, JSONObject> pending = new HashMap<>();

        b.on("getuserinfo", null, r -> {
            JSONObject m = Store.find(members, "userid", r.get("userid").trim());
            JSONObject jb = new JSONObject(true);
            if (m == null) {
                jb.put("state", "0");
                return jb.toJSONString();
            }
            jb.put("state", "1");
            jb.put("userid", m.getString("userid"));
            jb.put("info", memberInfo(m));
            return jb.toJSONString();
        });

        b.on("jiezhang", "jiezhang_xx", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            JSONObject pay = new JSONObject(true);
            String err = o == null ? "This order does not exist" : claim(r, o, members, pay);
            double due = pay.getDoubleValue("amount");
            double got = r.get("jine").trim().isEmpty() ? due : parse(r.get("jine"));
            if (err == null && Double.isNaN(got)) err = "Enter the amount received";
            if (err == null && got < due - 0.005) err = "The amount received is less than the amount due";
            if (err != null) return answer(1, err);
            close(b, s, pending, o.getString("orderid"));
            pay.put("paytype", r.get("paytype").isEmpty() ? "xj" : r.get("paytype"));
            o.put("shishou", Orders.round(got));
            o.put("zhaoling", Orders.round(got - due));
            paid(b, o, pay, members);
            JSONObject jb = new JSONObject(true);
            jb.put("state", 2);
            jb.put("zhaoling", o.getDoubleValue("zhaoling"));
            return jb.toJSONString();
        });

        b.on("saomashoukuan", "jiezhang_zx", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            JSONObject pay = new JSONObject(true);
            String err = o == null ? "This order does not exist" : claim(r, o, members, pay);
            if (err == null && pay.getDoubleValue("amount") <= 0) err = "Nothing to pay";
            if (err == null) err = codeType(r.get("code"), pay);
            if (err != null) return answer(0, err);
            close(b, s, pending, o.getString("orderid"));
            return charge(b, o, pay, pending, members);
        });

        b.on("kj_shoukuan", "kj_shoukuan", r -> {
            double jine = parse(r.get("jine"));
            String id = r.get("orderid");
            JSONObject pay = new JSONObject(true);
            pay.put("amount", Double.isNaN(jine) ? 0 : Orders.round(jine));
            String err = Double.isNaN(jine) || jine <= 0 ? "Enter a valid amount" : null;
            if (err == null && Orders.find(s, id) != null) err = "This order number is already used";
            if (err == null) err = codeType(r.get("code"), pay);
            if (err != null) return answer(0, err);
            JSONObject o = quickCollect(s, id.isEmpty() ? s.newOrderId() : id, pay.getDoubleValue("amount"), r.staff);
            s.orders.add(o);
            return charge(b, o, pay, pending, members);
        });

        b.on("saomashoukuanCheCK", null, r -> {
            String id = r.get("orderid");
            JSONObject o = Orders.find(s, id);
            JSONObject pay = pending.get(id);
            if (pay == null) {
                if (o != null && o.getIntValue("state") == 4) return answer(2, "Paid");
                return answer(0, "No payment of this order is in progress");
            }
            switch (pay.getString("digit")) {
                case "7":
                    return answer(12, "The customer has not confirmed the payment yet");
                case "6":
                    return answer(13, "The payment service has not answered yet");
                default:
                    pending.remove(id);
                    paid(b, o, pay, members);
                    return JSON.parseObject(answer(2, "Paid")).fluentPut("audio", b.audioUrl("payOK")).toJSONString();
            }
        });

        b.on("saomashoukuanClose", null, r -> {
            if (!close(b, s, pending, r.get("orderid"))) return answer(0, "No payment of this order is in progress");
            return answer(1, "The payment was closed");
        });
    }

    private static JSONArray seedMembers() throws IOException {
        try (InputStream in = PayApi.class.getResourceAsStream("/backend/seed.json")) {
            JSONArray m = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("members");
            return m == null ? new JSONArray() : m;
        }
    }

    private static String memberInfo(JSONObject m) {
        return m.getString("name") + " · " + m.getString("phone") + " · " + m.getIntValue("jifen") + " points";
    }

    private static double parse(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static String answer(int state, String text) {
        JSONObject jb = new JSONObject(true);
        jb.put("state", state);
        jb.put("text", text);
        return jb.toJSONString();
    }

    /**
     * Checks that an order can be paid with the request's yingshou and member; fills pay with the
     * amount and the discount. Returns the refusal's text, or null.
     */
    private static String claim(Backend.Request r, JSONObject o, JSONArray members, JSONObject pay) {
        int state = o.getIntValue("state");
        if (state != 2) return "This order cannot be paid now";
        double balance = Orders.round(o.getDoubleValue("yingfu") - o.getDoubleValue("yifu"));
        double due = r.get("yingshou").trim().isEmpty() ? balance : parse(r.get("yingshou"));
        if (Double.isNaN(due) || due < 0 || due > balance + 0.005) return "The amount due must be between 0 and " + balance;
        String member = r.get("userid").trim();
        if (!member.isEmpty() && !member.equals("0")) {
            if (Store.find(members, "userid", member) == null) return "No such member";
            pay.put("member", member);
        }
        pay.put("amount", Orders.round(due));
        pay.put("discount", Orders.round(balance - due));
        return null;
    }

    /** The payment service's reading of a payment code; sets paytype and digit, or gives the refusal. */
    private static String codeType(String code, JSONObject pay) {
        if (!code.matches("[0-9]{10,}")) return "The payment code is not valid";
        if (code.startsWith("1")) pay.put("paytype", "zxW");
        else if (code.startsWith("2")) pay.put("paytype", "zxA");
        else return "The payment code is not valid";
        String digit = code.substring(code.length() - 1);
        if (digit.equals("9")) return "The payment was refused: the customer's balance is too low";
        pay.put("digit", digit);
        return null;
    }

    /** Starts a code payment the service accepted: paid at once, or pending (state 11). */
    private static String charge(Backend b, JSONObject o, JSONObject pay, Map<String, JSONObject> pending, JSONArray members) {
        if ("876".contains(pay.getString("digit"))) {
            o.put("jztime", Store.now());
            pending.put(o.getString("orderid"), pay);
            JSONObject jb = new JSONObject(true);
            jb.put("state", 11);
            jb.put("orderid", o.getString("orderid"));
            jb.put("audio", b.audioUrl("payWait"));
            jb.put("text", "Waiting for the customer to confirm the payment");
            return jb.toJSONString();
        }
        paid(b, o, pay, members);
        JSONObject jb = new JSONObject(true);
        jb.put("state", 2);
        jb.put("orderid", o.getString("orderid"));
        jb.put("audio", b.audioUrl("payOK"));
        return jb.toJSONString();
    }

    /** Closes a pending code payment of an order; false when there is none. */
    private static boolean close(Backend b, Store s, Map<String, JSONObject> pending, String orderid) {
        if (pending.remove(orderid) == null) return false;
        JSONObject o = Orders.find(s, orderid);
        if (o != null && o.getIntValue("state") == 2) {
            if (o.getString("czid").equals("fk")) {
                o.put("state", 5);
                b.push("OrderQuXiao", o);
            } else {
                o.put("state", 2);
                o.put("jztime", "");
            }
        }
        return true;
    }

    private static void paid(Backend b, JSONObject o, JSONObject pay, JSONArray members) {
        double amount = pay.getDoubleValue("amount");
        o.put("youhui", Orders.round(o.getDoubleValue("youhui") + pay.getDoubleValue("discount")));
        o.put("yifu", Orders.round(o.getDoubleValue("yifu") + amount));
        o.put("paytype", pay.getString("paytype"));
        o.put("paytime", Store.now());
        if (o.getString("jztime") == null || o.getString("jztime").isEmpty()) o.put("jztime", o.getString("paytime"));
        JSONObject m = pay.getString("member") == null ? null : Store.find(members, "userid", pay.getString("member"));
        if (m != null) {
            o.put("hyid", m.getString("userid"));
            m.put("jifen", m.getIntValue("jifen") + (int) Math.floor(amount));
        }
        o.put("state", 4);
        Orders.recompute(o);
        b.push("orderPayOK", o);
    }

    /** A quick collect's order: table "fk", one line of the sum, taken by the staff member. */
    private static JSONObject quickCollect(Store s, String id, double amount, JSONObject staff) {
        JSONObject line = new JSONObject(true);
        line.put("id", 1);
        line.put("gid", "");
        line.put("name", "Quick collect");
        line.put("uyname", "Tez yighish");
        line.put("gname", "");
        line.put("uygname", "");
        line.put("price", amount);
        line.put("num", 1);
        line.put("isjizhong", 0);
        line.put("beizhu", "");
        JSONObject o = Orders.create(s, id, "fk", "Quick collect", 2, staff.getString("name"), staff.getString("userid"));
        o.getJSONArray("list").add(line);
        return Orders.recompute(o);
    }
}
