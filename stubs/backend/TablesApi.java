// Part of the back end stand-in (see Backend): the dining room's tables and a table's orders.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;

class TablesApi {

    static void register(Backend b) {
        Store s = b.store;
        // The tables, each busy (state 2) while it has an open order, else free (state 1), with the
        // number, the first and the sum of its open orders. A bare array, or for the dining room
        // (laizi=pad) an object that also counts open takeaway orders and orders to confirm.
        b.on("mycanzhuo", null, r -> {
            if (r.num("page") > 0 || s.tables.isEmpty()) return "null";
            JSONArray list = new JSONArray();
            for (int i = 0; i < s.tables.size(); i++) {
                JSONObject t = s.tables.getJSONObject(i);
                List<JSONObject> open = Orders.open(s, t.getString("id"));
                JSONObject jb = new JSONObject(true);
                jb.put("id", t.getString("id"));
                jb.put("name", t.getString("name"));
                jb.put("jiage", t.getIntValue("jiage"));
                jb.put("state", Orders.busy(s, t.getString("id")) ? 2 : 1);
                jb.put("num", String.valueOf(open.size()));
                jb.put("orderid", open.isEmpty() ? "" : open.get(0).getString("orderid"));
                jb.put("jine", money(due(open)));
                list.add(jb);
            }
            if (!r.get("laizi").equals("pad")) return list.toJSONString();
            int queren = 0;
            for (int i = 0; i < s.orders.size(); i++) {
                if (s.orders.getJSONObject(i).getIntValue("state") == 1) queren++;
            }
            JSONObject jb = new JSONObject(true);
            jb.put("dabao", count(Orders.open(s, "db").size()));
            jb.put("queren", count(queren));
            jb.put("list", list);
            return jb.toJSONString();
        });
        // A table's open orders ("db": takeaway), optionally of one state, with their lines and the
        // table's total; "null" when it has none.
        b.on("canzhuoorderlist", null, r -> {
            String state = r.get("state");
            List<JSONObject> open = Orders.open(s, r.get("czid"));
            open.removeIf(o -> !state.isEmpty() && !state.equals(o.getString("state")));
            if (open.isEmpty() || r.num("page") > 0) return "null";
            JSONArray list = new JSONArray();
            for (JSONObject o : open) {
                Orders.recompute(o);
                JSONObject jb = new JSONObject(true);
                for (String k : new String[]{"orderid", "bianhao", "czid", "czname", "state"}) jb.put(k, o.get(k));
                jb.put("yingfu", money(o.getDoubleValue("yingfu")));
                jb.put("yifu", money(o.getDoubleValue("yifu")));
                jb.put("time", o.getString("addtime"));
                jb.put("ckallBtn", "1");
                JSONArray mall = new JSONArray();
                for (int i = 0; i < o.getJSONArray("list").size(); i++) {
                    JSONObject line = (JSONObject) o.getJSONArray("list").getJSONObject(i).clone();
                    JSONObject dish = Store.find(s.dishes, "id", line.getString("gid"));
                    line.put("jine", money(line.getDoubleValue("price")));
                    line.put("pic", dish == null ? "" : dish.getString("pic"));
                    mall.add(line);
                }
                jb.put("mall", mall);
                list.add(jb);
            }
            JSONObject jb = new JSONObject(true);
            jb.put("state", 1);
            jb.put("jine", Orders.round(due(open)));
            jb.put("list", list);
            return jb.toJSONString();
        });
        // Joins a table's open orders into its first one: their lines, charges and payments; the
        // others are gone.
        b.on("orderhebing", null, r -> {
            List<JSONObject> open = Orders.open(s, r.get("czid"));
            JSONObject jb = new JSONObject(true);
            if (open.isEmpty()) {
                jb.put("state", "0");
                jb.put("text", "This table has no open orders");
                return jb.toJSONString();
            }
            JSONObject first = open.get(0);
            JSONArray lines = first.getJSONArray("list");
            int id = 0;
            for (int i = 0; i < lines.size(); i++) id = Math.max(id, lines.getJSONObject(i).getIntValue("id"));
            for (JSONObject o : open.subList(1, open.size())) {
                for (int i = 0; i < o.getJSONArray("list").size(); i++) {
                    JSONObject line = o.getJSONArray("list").getJSONObject(i);
                    line.put("id", ++id);
                    lines.add(line);
                }
                for (String k : new String[]{"dabaofei", "psf", "youhui", "yifu"}) {
                    first.put(k, Orders.round(first.getDoubleValue(k) + o.getDoubleValue(k)));
                }
                first.put("renshu", first.getIntValue("renshu") + o.getIntValue("renshu"));
                s.orders.remove(o);
            }
            Orders.recompute(first);
            if (open.size() > 1) b.push("orderHeBing", first);
            jb.put("state", "1");
            jb.put("orderid", first.getString("orderid"));
            return jb.toJSONString();
        });
    }

    private static double due(List<JSONObject> orders) {
        double sum = 0;
        for (JSONObject o : orders) sum += Orders.recompute(o).getDoubleValue("yingfu");
        return sum;
    }

    private static String money(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static JSONObject count(int n) {
        JSONObject jb = new JSONObject(true);
        jb.put("num", n);
        return jb;
    }
}
