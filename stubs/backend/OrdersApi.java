// Part of the back end stand-in (see Backend): order lists, details, confirmation, cancelling and
// refunds.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class OrdersApi {

    static final int PAGE = 20;
    static final String[] STATES = {"", "Waiting", "Open", "Paying", "Paid", "Cancelled"};

    /** The address that a receipt's QR code links to (the running stand-in's). */
    private static String codeUrl = "";

    static void register(Backend b) {
        Store s = b.store;
        codeUrl = b.apiUrl();
        // One order with its lines; type=tuican is for refunds: only an open order, each line with
        // newnum, the quantity that stays (at first all of it).
        b.on("getorderinfo", null, r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            boolean tuican = r.get("type").equals("tuican");
            if (o == null || (tuican && o.getIntValue("state") != 2)) return "{\"state\":\"0\"}";
            JSONObject v = view(s, o);
            if (tuican) {
                for (int i = 0; i < v.getJSONArray("list").size(); i++) {
                    JSONObject line = v.getJSONArray("list").getJSONObject(i);
                    line.put("newnum", line.get("num"));
                }
            }
            return v.toJSONString();
        });
        // The orders that the logged-in staff member took, newest first, optionally of one state.
        b.on("myOrderList", null, r -> {
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < s.orders.size(); i++) {
                JSONObject o = s.orders.getJSONObject(i);
                if (!o.getString("userid").equals(r.staff.getString("userid"))) continue;
                if (!r.get("state").isEmpty() && !r.get("state").equals(o.getString("state"))) continue;
                mine.add(o);
            }
            mine.sort(Comparator.comparing((JSONObject o) -> o.getString("addtime")).reversed());
            JSONArray rows = new JSONArray();
            for (JSONObject o : page(mine, (int) r.num("page"))) {
                JSONObject row = new JSONObject(true);
                row.put("orderid", o.getString("orderid"));
                row.put("bianhao", o.getString("bianhao"));
                row.put("state", STATES[o.getIntValue("state")]);
                row.put("yingfu", money(Orders.recompute(o).getDoubleValue("yingfu")));
                row.put("czname", o.getString("czname"));
                row.put("time", o.getString("addtime"));
                rows.add(row);
            }
            return rows.isEmpty() ? "null" : rows.toJSONString();
        });
        // The orders waiting for confirmation, oldest first, each with its lines as "mall".
        b.on("yudingList", null, r -> {
            List<JSONObject> waiting = new ArrayList<>();
            for (int i = 0; i < s.orders.size(); i++) {
                JSONObject o = s.orders.getJSONObject(i);
                if (o.getIntValue("state") == 1) waiting.add(o);
            }
            JSONArray rows = new JSONArray();
            for (JSONObject o : page(waiting, (int) r.num("page"))) {
                JSONObject v = view(s, o);
                JSONObject row = new JSONObject(true);
                row.put("orderid", v.getString("orderid"));
                row.put("bianhao", v.getString("bianhao"));
                String czid = v.getString("czid");
                row.put("type", czid.equals("yy") ? "Reservation" : czid.equals("db") ? "Takeaway" : "Table " + v.getString("czname"));
                row.put("mall", v.getJSONArray("list"));
                row.put("yingfu", money(v.getDoubleValue("yingfu")));
                row.put("yifu", money(v.getDoubleValue("yifu")));
                row.put("addtime", v.getString("addtime"));
                rows.add(row);
            }
            return rows.isEmpty() ? "null" : rows.toJSONString();
        });
        // Confirms a waiting order: it becomes an open order of its table, or of the table newid
        // (a reservation, czid "yy", must be given one).
        b.on("orderQueRen", "queren", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            if (o == null || o.getIntValue("state") != 1) return fail("This order is not waiting for confirmation");
            String newid = r.get("newid");
            if (!newid.isEmpty() && !newid.equals("0")) {
                JSONObject table = Store.find(s.tables, "id", newid);
                if (table == null) return fail("No such table");
                o.put("czid", newid);
                o.put("czname", table.getString("name"));
            } else if (o.getString("czid").equals("yy")) {
                return fail("Choose a table for this reservation");
            }
            o.put("state", 2);
            return ok();
        });
        b.on("order_quxiao", "quxiao", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            JSONObject jb = new JSONObject(true);
            if (o == null || o.getIntValue("state") >= 4) {
                jb.put("state", 0);
                jb.put("text", "This order can no longer be cancelled");
                return jb.toJSONString();
            }
            o.put("state", 5);
            b.push("OrderQuXiao", o);
            jb.put("state", 2);
            return jb.toJSONString();
        });
        // Cancels an order that nobody has confirmed yet (waiting, or paid ahead while waiting).
        b.on("yuyue_quxiao", "quxiao", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            if (o == null || (o.getIntValue("state") != 1 && o.getIntValue("state") != 3)) {
                return fail("This reservation can no longer be cancelled");
            }
            o.put("state", 5);
            b.push("OrderQuXiao", o);
            return ok();
        });
        // Refunds dishes of an open order: list holds {id, num} with the quantity that stays on
        // each line; lines left with nothing go, and the sums follow.
        b.on("orderTuiCai", "tuican", r -> {
            JSONObject o = Orders.find(s, r.get("orderid"));
            if (o == null || o.getIntValue("state") != 2) return fail("Only an open order can have dishes refunded");
            JSONArray changes = JSON.parseArray(r.get("list"));
            if (changes == null || changes.isEmpty()) return fail("Nothing was changed");
            JSONArray lines = o.getJSONArray("list");
            double[] kept = new double[lines.size()];
            for (int i = 0; i < lines.size(); i++) kept[i] = lines.getJSONObject(i).getDoubleValue("num");
            for (int j = 0; j < changes.size(); j++) {
                JSONObject c = changes.getJSONObject(j);
                int i = indexOfLine(lines, c.getIntValue("id"));
                double num = c.getDoubleValue("num");
                if (i < 0) return fail("No such dish on this order");
                if (num < 0 || num >= kept[i]) return fail("A refund can only lower a quantity");
                kept[i] = num;
            }
            double left = 0;
            for (double k : kept) left += k;
            if (left == 0) return fail("Every dish would be refunded: cancel the order instead");
            for (int i = lines.size() - 1; i >= 0; i--) {
                if (kept[i] == 0) lines.remove(i);
                else lines.getJSONObject(i).put("num", plain(kept[i]));
            }
            Orders.recompute(o);
            return ok();
        });
    }

    /** A copy of an order for the app: sums worked out, money as "0.00", each line with its dish's pic. */
    static JSONObject view(Store s, JSONObject o) {
        JSONObject v = JSON.parseObject(Orders.recompute(o).toJSONString());
        JSONArray list = v.getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            JSONObject line = list.getJSONObject(i);
            JSONObject dish = Store.find(s.dishes, "id", line.getString("gid"));
            line.put("pic", dish == null ? "" : dish.getString("pic"));
            line.put("num", plain(line.getDoubleValue("num")));
            line.put("jine", money(line.getDoubleValue("jine")));
            line.put("heji", money(line.getDoubleValue("heji")));
        }
        // printUtil's slips also read mid (self-ordering member, "" for staff) and the QR code
        v.putIfAbsent("mid", "");
        v.put("code_url", codeUrl + "?go=getorderinfo&orderid=" + o.getString("orderid"));
        v.put("code_text", "扫码查看订单");
        v.put("code_uytext", "زاكازنى كۆرۈش ئۈچۈن سىكانېرلاڭ");
        return v;
    }

    static int indexOfLine(JSONArray lines, int id) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.getJSONObject(i).getIntValue("id") == id) return i;
        }
        return -1;
    }

    static <T> List<T> page(List<T> all, int page) {
        int from = Math.max(page, 0) * PAGE;
        return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(from + PAGE, all.size()));
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    /** A quantity as the app shows it: 2 rather than 2.0, 1.5 for a weighed dish. */
    static Number plain(double v) {
        BigDecimal d = BigDecimal.valueOf(v).stripTrailingZeros();
        return d.scale() <= 0 ? (Number) d.intValue() : (Number) d.doubleValue();
    }

    static String ok() {
        return "{\"state\":2}";
    }

    static String fail(String text) {
        JSONObject jb = new JSONObject(true);
        jb.put("state", 0);
        jb.put("text", text);
        return jb.toJSONString();
    }
}
